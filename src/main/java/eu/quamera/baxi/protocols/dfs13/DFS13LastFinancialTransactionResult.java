/*
 * Parses a last financial result frame received from the terminal and exposes its fields through
 * getters. The constructor copies the bytes, keeps them as a string and splits that string on ';'
 * into positional fields. A few getters read fixed positions in the raw bytes or in the first
 * field, and the rest read fields 1 to 26 through getElement. Missing or unparseable fields come
 * back as "" or 0, while the result and acknowledgement getters index the raw bytes directly.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.log.BaxiDebug;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.util.Conversions;

/**
 * Concrete IDFSMessage
 *
 */
public class DFS13LastFinancialTransactionResult extends DFS13Message {
        
    private DFS13LocalModeMessage.EnLMMessageTemplate messageTemplate =
            DFS13LocalModeMessage.EnLMMessageTemplate.NOT_USED;
    
    private String _dataString;
    private String _tokens[];
    
    public DFS13LastFinancialTransactionResult (byte[] data, int length)        
    {
        super(Message.Type.DFS_13_FRAME);
               
        // copy data from read array
        _dataLength = length;
        _data = new byte[_dataLength];
        System.arraycopy(data, 0, _data, 0, _dataLength);
        _dataString = new String(Conversions.byteArr2CharArr(_data, _dataLength));
        
        // Without any ';', _tokens stays null and every field getter falls back to "" or 0. The
        // limit of 50 keeps trailing empty fields, so positions stay stable, and caps the array at
        // 50 entries, with the last entry holding the rest of the string.
        if (-1 != _dataString.indexOf(';')) {
            _tokens = _dataString.split(";", 50);
        }
        
        _usrMsgType = Message.UsrMsgType.LAST_FINANCIAL_RESULT;
        _cmd = 0x45;    
    }

    /**
    * Result is taken from _data[2] when _data[1] is 0x20
    * @return Transaction result 0 - 0x20 or 0x22 OK, 1 - 0x30, 2 - 0x21 rejected
    */
    @Override
    public int getLMResult() {
        // Checks run in order: an unknown template gives 99, then verification method 3 gives 3.
        // Only after that are bytes 1 and 2 read, so the frame needs at least three bytes.
        if (messageTemplate == DFS13LocalModeMessage.EnLMMessageTemplate.SIMPLE_UNKNOWN) {
            return 99;
        }
        if (3 == getLMVerificationMethod()) {
            return 3;
        }
        // Example: bytes 0x45 0x20 0x30 give 1 and 0x45 0x20 0x21 give 2. Any byte 1 other than
        // 0x20 gives 2, and an unlisted byte 2 after 0x20 gives 0.
        if(_data[1] == 0x20)
            switch (_data[2]) {
                case 0x20:
                case 0x22:
                    return 0;
                case 0x30:
                    return 1;
                case 0x21:
                    return 2;
                default:
                    return 0;
            }
        else 
            return 2;
    }
    
    @Override
    public String getLMResultData() {
        return _dataString;
    }

    @Override
    public int getLMAckUpdate() {
        // Masking with 0xFF returns byte 2 as an unsigned value from 0 to 255 instead of a
        // negative number for bytes above 0x7F.
        return (int)(_data[2]&0xFF);
    }
    
    
    @Override
    public int getLMIssuer() {
        // Reads characters 3 and 4 as a number, so "E  07;..." gives 7. A string shorter than five
        // characters, a ';' in either position or a parse failure gives 0.
        if (_dataString != null && _dataString.length() >= 5 ) {
            if (_dataString.charAt (3)!=';' && _dataString.charAt(4)!=';') {
                try {
                    int res = Integer.parseInt(_dataString.substring(3, 5));
                    return res;
                } catch (RuntimeException e) {
                    // return some default value
                    BaxiDebug.Print(e.getStackTrace().toString());
                    return 0;
                }
            } else{
                return 0;
            }
        } else {
            return 0;
        }
    }

    @Override
    public String getLMTruncatedPan() {
        if (_tokens == null){
            return "";
        }
        // Skips the first five characters of the first field, which hold the positions read by
        // getLMResult and getLMIssuer. For example, "E  07123456" gives "123456", and a field of
        // five characters or fewer gives "".
        if (_tokens[0].length()>5){
            return _tokens [0].substring(5);
        } else {
            return "";
        }
    }

    @Override
    public String getLMTimeStamp() {
        return getElement(1);
    }

    @Override
    public int getLMVerificationMethod() {
        // Only the exact strings "0" to "3" match. An empty, absent or padded field such as " 1"
        // gives -1.
        String merchantVerificationMethod = getElement(2);
        if (merchantVerificationMethod.equals("0")){
            return 0; 
        }
        if (merchantVerificationMethod.equals("1")){
            return 1; 
        }
        if (merchantVerificationMethod.equals("2")){
            return 2; 
        }
        if (merchantVerificationMethod.equals("3")){
            return 3; 
        }
        return -1;
    }

    @Override
    public String getLMSessionNumber() {
        return getElement(3);
    }

    @Override
    public String getLMStanAuth() {
        return getElement(4);
    }

    @Override
    public String getLMSequenceNumber() {
        return getElement(5);
    }

    @Override
    public int getLMTotalAmount() {
        // An empty or absent field gives 0, as does any text Integer.parseInt rejects, including
        // values beyond int range; for example "12500" gives 12500. The rejection source, tip and
        // surcharge getters apply the same rule to fields 7, 9 and 10.
        if(getElement(6).length()>0) {
            try {
                int res = Integer.parseInt(getElement(6));
                return res;
            } catch (RuntimeException e) {
                // return some default value
                BaxiDebug.Print(e.getStackTrace().toString());
                return 0;
            }
        }
        return 0;
    }

    @Override
    public int getLMRejectionSource() {
        if(getElement(7).length()>0) {
            try {
                int res = Integer.parseInt(getElement(7));
                return res;
            } catch (RuntimeException e) {
                // return some default value
                BaxiDebug.Print(e.getStackTrace().toString());
                return 0;
            }
        }
        return 0;
    }

    @Override
    public String getLMRejectionReason() {
        return getElement(8);
    }

    @Override
    public int getLMTipAmount() {
        if(getElement(9).length()>0) {
            try {
                int res = Integer.parseInt(getElement(9));
                return res;
            } catch (RuntimeException e) {
                // return some default value
                BaxiDebug.Print(e.getStackTrace().toString());
                return 0;
            }
        }
        return 0;
    }

    @Override
    public int getLMSurchargeAmount() {
        if(getElement(10).length()>0) {
            try {
                int res = Integer.parseInt(getElement(10));
                return res;
            } catch (RuntimeException e) {
                // return some default value
                BaxiDebug.Print(e.getStackTrace().toString());
                return 0;
            }
        }
        return 0;
    }

    @Override
    public String getLM_TerminalID() {
        // Fields 11 to 26 are returned exactly as received, or "" when the frame has fewer fields.
        return getElement(11);
    }

    @Override
    public String getLM_AcquirerMerchantID() {
        return getElement(12);
    }

    @Override
    public String getLM_CardIssuerName() {
        return getElement(13);
    }

    @Override
    public String getLM_ResponseCode() {
        return getElement(14);
    }

    @Override
    public String getLM_TCC() {
        return getElement(15);
    }

    @Override
    public String getLM_AID() {
        return getElement(16);
    }

    @Override
    public String getLM_TVR() {
        return getElement(17);
    }

    @Override
    public String getLM_TSI() {
        return getElement(18);
    }

    @Override
    public String getLM_ATC() {
        return getElement(19);
    }

    @Override
    public String getLM_AED() {
        return getElement(20);
    }

    @Override
    public String getLM_IAC() {
        return getElement(21);
    }

    @Override
    public String getLM_OrganisationNumber() {
        return getElement(22);
    }

    @Override
    public String getLM_BankAgent() {
        return getElement(23);    
    }

    @Override
    public String getLM_EncryptedPAN() {
        return getElement(24); 
    }

    @Override
    public String getLM_AccountType() {
        return getElement(25); 
    }

    @Override
    public String getLM_OptionalData() {
        return getElement(26); 
    }
    
    // returns "" for missing elements
    private String getElement(int index){
        // Index 0 is the first field, header included, so named fields start at index 1. The
        // getters pass fixed indexes 1 to 26.
        if(_tokens==null) {
            return "";
        }
        if (index < _tokens.length) {
            return _tokens[index];
        } else {
            return "";
        }
    }
}
