/*
 * Base type for DFS13 terminal frames. It holds the command byte, payload and length shared by its
 * subclasses, names a frame by its command byte, and builds the matching subclass from a received
 * buffer. createMessageFromITU is the entry point for incoming data and picks the subclass from
 * the first byte. The sending methods getByteArray and getLength throw NotImplementedException
 * here, so any frame that is sent must be a subclass overriding them.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.threadIO.NotImplementedException;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.util.Conversions;

/**
 * Message used for storing DFS Messages
 */
public class DFS13Message extends Message {

    /**
     * Command byte values; BIB and BARCODE_READER_TEXT exceed 0x7F, become negative when cast to
     * byte, and still match in switches on a byte such as data[0].
     */
    public static class Cmd {
        public static final byte LINKLAYER_CONTROL_MESSAGE = 0x01;
        public static final byte BIB = ((byte) 0xAA);
        public static final byte DISPLAY_TEXT = ((byte) 'A');
        public static final byte PRINT_TEXT = ((byte) 'B');
        public static final byte RESET_TIMER = ((byte) 'C');
        public static final byte LOCAL_MODE = ((byte) 'D');
        public static final byte LAST_FINANCIAL_RESULT = ((byte) 'E');
        public static final byte SEND_DATA = ((byte) 'I');
        public static final byte TRANSFER_AMOUNT = ((byte) 'Q');
        public static final byte TRANSFER_CARD_DATA = ((byte) 'R');
        public static final byte ADMINISTRATION = ((byte) 'S');
        public static final byte STANDARD_RESP = ((byte) '[');
        public static final byte BARCODE_READER_TEXT = ((byte) 0xBC);
        public static final byte DEVICE_ATTRIBUTE_REQUEST = ((byte) '`');    //#define CMD_DEVICE_ATTRIBUTES_REQ 0x60
        public static final byte DEVICE_ATTRIBUTE = ((byte) 'a');    //#define CMD_DEVICE_ATTRIBUTES 0x61
        public static final byte STATUS_REQUEST_RESPONSE = ((byte) 'b');
        public static final byte STATUS_REQUEST_RESPONSE_TLD = ((byte) 'c');

    }

    protected byte _cmd;
    protected int _dataLength;
    protected byte[] _data;
    protected GuiCommand _GuiCmd;        //to be used with GUI

    public DFS13Message(Type msgType) {
        super(msgType);
    }

    /* Can only be used for sending*/
    public byte[] getByteArray() {
        // Throws here; a frame passed to the link layer for sending must be a subclass that
        // overrides this method.
        throw new NotImplementedException();
    }

    /* Can only be used for sending*/
    public void getByteArray(byte[] array_to_send) {
        throw new NotImplementedException();
    }

    public int getLength() {
        throw new NotImplementedException();
    }

    public byte getCmd() {
        return _cmd;
    }

    byte[] getData() {
        return _data;
    }

    @Override
    public String getName() {
        // Unknown command bytes give a generic label instead of throwing.
        switch (getCmd()) {
            case Cmd.LINKLAYER_CONTROL_MESSAGE:
                return "LINKLAYER_CONTROL_MESSAGE";
            case Cmd.DISPLAY_TEXT:
                return "DISPLAY_TEXT: " + getDisplayText();
            case Cmd.PRINT_TEXT:
                return "PRINT_TEXT";
            case Cmd.RESET_TIMER:
                return "RESET_TIMER";
            case Cmd.LOCAL_MODE:
                return "LOCAL_MODE";
            case Cmd.LAST_FINANCIAL_RESULT:
                return "LAST_FINANCIAL_RESULT";
            case Cmd.SEND_DATA:
                // Requires any frame with the SEND_DATA command to be a DFS13SendDataMessage,
                // otherwise the cast throws ClassCastException.
                return "SEND_DATA: " + ((DFS13SendDataMessage) this).getSendDataCode().getValue();
            case Cmd.TRANSFER_AMOUNT:
                return "TRANSFER_AMOUNT";
            case Cmd.TRANSFER_CARD_DATA:
                return "TRANSFER_CARD_DATA";
            case Cmd.ADMINISTRATION:
                return "ADMINISTRATION";
            case Cmd.STANDARD_RESP:
                return "SR";
            case Cmd.BARCODE_READER_TEXT:
                return "BARCODE_READER_TEXT";
            case Cmd.DEVICE_ATTRIBUTE_REQUEST:    //#define CMD_DEVICE_ATTRIBUTES_REQ 0x60
                return "DAR";
            case Cmd.DEVICE_ATTRIBUTE:    //#define CMD_DEVICE_ATTRIBUTES 0x61
                return "DA";
            case Cmd.STATUS_REQUEST_RESPONSE:
                return "SRR";
            case Cmd.STATUS_REQUEST_RESPONSE_TLD:
                return "SRR_TLD";
            default:
                return "Unknown terminal cmd";
        }
    }

    public static DFS13Message createMessageFromITU(Message.Type msgType, byte[] data, int dataLength) {
        // An empty data array throws ArrayIndexOutOfBoundsException here, since the first byte is
        // read unchecked.
        switch (data[0]) {
            case Cmd.SEND_DATA:
                // the command byte is stripped off
                byte[] sendData = new byte[--dataLength];
                // dataLength was decremented above, so a 10-byte frame becomes a 9-byte payload
                // copied from index 1; every other subclass receives the full buffer with the
                // command byte at index 0.
                System.arraycopy(data, 1, sendData, 0, dataLength);
                return new DFS13SendDataMessage(sendData, dataLength);
            case Cmd.DISPLAY_TEXT:
                return new DFS13DisplayTextMessage(data, dataLength);
            case Cmd.PRINT_TEXT:
                return new DFS13PrintTextMessage(data, dataLength);
            case Cmd.RESET_TIMER:
                return new DFS13ResetTimerMessage(data, dataLength);
            case Cmd.LAST_FINANCIAL_RESULT:
                return new DFS13LastFinancialTransactionResult(data, dataLength);
            case Cmd.LOCAL_MODE:
                return new DFS13LocalModeMessage(data, dataLength);
            case Cmd.BARCODE_READER_TEXT:
                return new DFS13BarcodeReader(data, dataLength);
            case Cmd.DEVICE_ATTRIBUTE_REQUEST:    //#define CMD_DEVICE_ATTRIBUTES_REQ 0x60
                return new DFS13DeviceAttributeRequest(data, dataLength);
            case Cmd.STANDARD_RESP:
                return new DFS13ResponseMessage(data, dataLength);
            case Cmd.STATUS_REQUEST_RESPONSE:
                return new DFS13StatusRequestResponseMessage(data, dataLength);
            case Cmd.STATUS_REQUEST_RESPONSE_TLD:
                return new DFS13StatusRequestResponseTLD(data, dataLength);
            default:
                // An unrecognised first byte does not throw; it becomes an UNKNOWN_TERMINAL_FRAME
                // ControlCommand of type ERROR, which the link layer still forwards to the
                // controller.
                return new ControlCommand(ControlCommand.EnCommand.UNKNOWN_TERMINAL_FRAME, UsrMsgType.ERROR);
        }
    }

    /**
     * Replaces six ISO 646 national-variant punctuation characters with Latin-1 letters: '[' with
     * 0xC6 (Æ), '\' with 0xD8 (Ø), ']' with 0xC5 (Å), and '{', '|', '}' with the lower-case 0xE6,
     * 0xF8 and 0xE5.
     */
    void convertFromISOR646(byte[] data, int dataLength) {
        Conversions.replaceCharInByteArr('[', (char) 0xC6, data, dataLength);
        Conversions.replaceCharInByteArr('\\', (char) 0xD8, data, dataLength);
        Conversions.replaceCharInByteArr(']', (char) 0xC5, data, dataLength);
        Conversions.replaceCharInByteArr('{', (char) 0xE6, data, dataLength);
        Conversions.replaceCharInByteArr('|', (char) 0xF8, data, dataLength);
        Conversions.replaceCharInByteArr('}', (char) 0xE5, data, dataLength);
    }


}
