/*
 * Parses a display text frame received from the terminal, or builds one to send, and keeps the
 * text and, in the ID format, a source ID and text ID for the getters. The receiving constructor
 * reads the format flag from the raw bytes before converting them. It then takes everything after
 * the four-byte header and, in the ID format, splits it on ';'. isFormatOK reports whether parsing
 * matched the expected format; the sending constructor always sets it true.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.util.Conversions;

/**
 * Concrete IDFSMessage
 *
 */
public class DFS13DisplayTextMessage extends DFS13Message {
    
    /**
     * Bytes before the text: the command byte plus three more. A received frame needs at least one
     * byte past them to carry any text.
     */
    private static final int HEADER_LENGTH = 4;
    
    private int _sourceID = 0;
    private int _textID = 0;

    private boolean _succsess;  
    
    private String _text;
    
    private boolean _bTextID;  
    
    public DFS13DisplayTextMessage (byte[] data, int length)        
    {
        super(Message.Type.DFS_13_FRAME); 
        _succsess = false;
        _text = "";
       
        _dataLength = length;
        _data = new byte[_dataLength];
        _usrMsgType = Message.UsrMsgType.DISPLAY_TEXT;
        _cmd = 0x41;
        
        System.arraycopy(data, 0, _data, 0, _dataLength);

        // check if DisplayText ID is supported format
        _bTextID = (0x31==_data[3]);
        
        // convert it
        convertFromISOR646(_data, _dataLength);
        
        String tmp = new String(Conversions.byteArr2CharArr(_data, _dataLength));
        
        // display text is part of message
        if ((tmp.length() >= HEADER_LENGTH + 1) ) {
            // Example: with the ID flag set, text "12;7;Hello" gives source 12, text ID 7 and text
            // "Hello". A frame of four bytes or fewer leaves the text empty and the format flag
            // false.
            String subStr = tmp.substring(HEADER_LENGTH);
            // check if displaytext id should be present
            _sourceID = 0;
            _textID = 0;
            if (_bTextID) {
                // format: <source ID>;<text ID>;<text>
                String[] tokens = subStr.split(";");
                // String.split drops trailing empty fields, so "12;7;" yields only two tokens and
                // fails this check.
                _succsess = (tokens.length >= 3);
                
                if (_succsess) { 
                    try {
                        _sourceID = Integer.parseInt(tokens[0]);
                    } catch (RuntimeException e){
                        _succsess = false;
                    }
                } else {
                    _succsess = false;
                }
                if (_succsess) { 
                    try {
                        _textID = Integer.parseInt(tokens[1]);
                    } catch (RuntimeException e){
                        _succsess = false;
                    }
                } else {
                    _succsess = false;
                }
                // On failure, any ID already parsed keeps its value, and the whole remainder,
                // separators included, becomes the text.
                if (_succsess) {
                    _text = tokens[2]; 
                } else {
                    // take whole string
                    _text = subStr;
                    _succsess = false;
                }
            } else { // no display text ID
                _text = subStr;
                _succsess = true;
            }   
        }
    }
        
    public DFS13DisplayTextMessage (String text){
        super(Message.Type.DFS_13_FRAME);
        // just append string after cmd code and 3 characters sequence
        _dataLength = text.length()+ HEADER_LENGTH;
        _data = new byte[_dataLength];
        // The text starts right after the header. The fourth byte is 0x30, not the 0x31 that marks
        // the ID format on receipt, and the length allows one byte per character.
        int firstStringCharsLen = 4;

        _data[0] = 0x41;
        _data[1] = 0x30;
        _data[2] = 0x30;
        _data[3] = 0x30;
                
        System.arraycopy(Conversions.charArr2ByteArr(text.toCharArray(), text.length()), 0, _data, firstStringCharsLen, text.length());
        
        _usrMsgType = Message.UsrMsgType.DISPLAY_TEXT;
        _cmd = 0x41;
        _text = text;
        _succsess = true;
    }
    
    @Override
    public String getDisplayText() {
        return _text;
    }

    @Override    
    public int getDisplayTextSourceID() {
        return _sourceID;
    }

    @Override    
    public int getDisplayTextID() {
        return _textID;
    }
    
    @Override
    public boolean isFormatOK() { 
        return _succsess;
    }
    
}
