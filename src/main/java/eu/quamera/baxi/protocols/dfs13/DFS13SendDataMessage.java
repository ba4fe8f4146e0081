/*
 * Represents the 'I' send-data frame, whose payload comes from a GUI command string, from received
 * bytes, or from an explicit code with data. The payload's first two bytes select a SendDataCode.
 * getByteArray prepends the command byte for transmission. Static helpers build payloads passed
 * between host and ITU: a host reply loses its two-byte length prefix and gains a fixed ten-byte
 * header, and an error frame is assembled from a control command.
 * createDataFromITUToHostSendBuffer cuts an outbound payload past its header and adds a length
 * prefix for the host.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.util.Conversions;

public class DFS13SendDataMessage extends DFS13Message {

	/**
	 * Each value is the first two payload bytes read as a big-endian int; REPORTS_DATA_HEADER,
	 * 0x3031, is the byte pair '0','1'.
	 */
	public enum SendDataCode {
		UNDEFINED(0x0000),

		REPORTS_DATA_HEADER(0x3031),
		REC_DATA_AMOUNTS(0x3032),
		TURNOVER_DATA_AMOUNTS(0x3033),
		X_REPORT_DATA_AMOUNTS(0x3034),
		Z_REPORT_DATA_AMOUNTS(0x3035),
		NOT_USED(0x3036),
		INFO_FIELD(0x3037),

		REQ_ENCR_CARD_NUM(0x3038),
		ENCR_CARD_NUM(0x3039),
		REQ_ENCR_CARD_NUM_AND_ISSUER_ID(0x303A),
		ENCR_CARD_NUM_AND_ISSUER_ID(0x303B),

		DATA_FROM_ITU_TO_HOST(0x3130),

		DATA_FROM_HOST_TO_ITU(0x3131),

		DATA_PARAMS_FROM_ITU_TO_ECR(0x3132),
		DATA_PARAMS_FROM_ECR_TO_ITU(0x3133),

		HOST_DISCONNECT(0x3134),

		ERROR_CMD_FROM_ECR_TO_ITU(0x3135),
		
		B2B_FROM_ECR_TO_HOST_VIA_ITU(0x3136),
		B2B_FROM_HOST_TO_ECR(0x3137),

		TOPUP_DATA_FROM_ITU_TO_ECR(0x3138),
		
		TLD_REQUEST_FROM_ECR_TO_ITU(0x3139),
		TLD_RESPONSE_FROM_ITU_TO_ECR(0x313a),
		
		TLD_TERM_STAT_FROM_ITU_TO_ECR(0x313b),
		
		TERMINAL_READY(0x313d),
		
		JSON_REQUEST_FROM_ECR_TO_ITU(0x313e),
		JSON_RESPONSE_FROM_ITU_TO_ECR(0x313f);
		
		private int code;

		private SendDataCode(int c) {
			code = c;
		}

		public int getValue() {
			return code;
		}

		/**
		 * Each listed constant maps to text equal to its own name.
		 */
		public static String toString(SendDataCode sendDataCode) {
			switch (sendDataCode) {
			case UNDEFINED:
				return "UNDEFINED";
			case REPORTS_DATA_HEADER:
				return "REPORTS_DATA_HEADER";
			case REC_DATA_AMOUNTS:
				return "REC_DATA_AMOUNTS";
			case TURNOVER_DATA_AMOUNTS:
				return "TURNOVER_DATA_AMOUNTS";
			case X_REPORT_DATA_AMOUNTS:
				return "X_REPORT_DATA_AMOUNTS";
			case Z_REPORT_DATA_AMOUNTS:
				return "Z_REPORT_DATA_AMOUNTS";
			case NOT_USED:
				return "NOT_USED";
			case INFO_FIELD:
				return "INFO_FIELD";
			case REQ_ENCR_CARD_NUM:
				return "REQ_ENCR_CARD_NUM";
			case ENCR_CARD_NUM:
				return "ENCR_CARD_NUM";
			case REQ_ENCR_CARD_NUM_AND_ISSUER_ID:
				return "REQ_ENCR_CARD_NUM_AND_ISSUER_ID";
			case ENCR_CARD_NUM_AND_ISSUER_ID:
				return "ENCR_CARD_NUM_AND_ISSUER_ID";
			case DATA_FROM_ITU_TO_HOST:
				return "DATA_FROM_ITU_TO_HOST";
			case DATA_FROM_HOST_TO_ITU:
				return "DATA_FROM_HOST_TO_ITU";
			case DATA_PARAMS_FROM_ITU_TO_ECR:
				return "DATA_PARAMS_FROM_ITU_TO_ECR";
			case DATA_PARAMS_FROM_ECR_TO_ITU:
				return "DATA_PARAMS_FROM_ECR_TO_ITU";
			case HOST_DISCONNECT:
				return "HOST_DISCONNECT";
			case ERROR_CMD_FROM_ECR_TO_ITU:
				return "ERROR_CMD_FROM_ECR_TO_ITU";
			case B2B_FROM_ECR_TO_HOST_VIA_ITU:
				return "B2B_FROM_ECR_TO_HOST_VIA_ITU";
			case B2B_FROM_HOST_TO_ECR:
				return "B2B_FROM_HOST_TO_ECR";
			case TOPUP_DATA_FROM_ITU_TO_ECR:
				return "TOPUP_DATA_FROM_ITU_TO_ECR";
			case TLD_REQUEST_FROM_ECR_TO_ITU:
				return "TLD_REQUEST_FROM_ECR_TO_ITU";
			case TLD_RESPONSE_FROM_ITU_TO_ECR:
				return "TLD_RESPONSE_FROM_ITU_TO_ECR";
			case TLD_TERM_STAT_FROM_ITU_TO_ECR:
				return "TLD_TERM_STAT_FROM_ITU_TO_ECR";
			case TERMINAL_READY:
				return "TERMINAL_READY";
			case JSON_REQUEST_FROM_ECR_TO_ITU:
				return "JSON_REQUEST_FROM_ECR_TO_ITU";
			case JSON_RESPONSE_FROM_ITU_TO_ECR:
				return "JSON_RESPONSE_FROM_ITU_TO_ECR";
			default:
				return "UNKNOWN";
			}
		}

		/**
		 * Inverse of getValue. Values not listed, including 0x0000 and 0x313c, map to UNDEFINED.
		 */
		public static SendDataCode getSendDataCodeEnumValue(int nVal) {
			switch (nVal) {
			case 0x3031:
				return REPORTS_DATA_HEADER;
			case 0x3032:
				return REC_DATA_AMOUNTS;
			case 0x3033:
				return TURNOVER_DATA_AMOUNTS;
			case 0x3034:
				return X_REPORT_DATA_AMOUNTS;
			case 0x3035:
				return Z_REPORT_DATA_AMOUNTS;
			case 0x3036:
				return NOT_USED;
			case 0x3037:
				return INFO_FIELD;
			case 0x3038:
				return REQ_ENCR_CARD_NUM;
			case 0x3039:
				return ENCR_CARD_NUM;
			case 0x303A:
				return REQ_ENCR_CARD_NUM_AND_ISSUER_ID;
			case 0x303B:
				return ENCR_CARD_NUM_AND_ISSUER_ID;
				
			case 0x3130:
				return DATA_FROM_ITU_TO_HOST;
			case 0x3131:
				return DATA_FROM_HOST_TO_ITU;
			case 0x3132:
				return DATA_PARAMS_FROM_ITU_TO_ECR;
			case 0x3133:
				return DATA_PARAMS_FROM_ECR_TO_ITU;
			case 0x3134:
				return HOST_DISCONNECT;
			case 0x3135:
				return ERROR_CMD_FROM_ECR_TO_ITU;
			case 0x3136:
				return B2B_FROM_ECR_TO_HOST_VIA_ITU;
			case 0x3137:
				return B2B_FROM_HOST_TO_ECR;
			case 0x3138:
				return TOPUP_DATA_FROM_ITU_TO_ECR;
			case 0x3139:
				return TLD_REQUEST_FROM_ECR_TO_ITU;
			case 0x313a:
				return TLD_RESPONSE_FROM_ITU_TO_ECR;
			case 0x313b:	
				return TLD_TERM_STAT_FROM_ITU_TO_ECR;
				
			case 0x313d:
				return TERMINAL_READY;	
			case 0x313e:
				return JSON_REQUEST_FROM_ECR_TO_ITU;
			case 0x313f:
				return JSON_RESPONSE_FROM_ITU_TO_ECR;
				
			default:
				return UNDEFINED;
			}
		}

	}

	/**
	 * One byte, for the command byte that getByteArray puts before the payload.
	 */
	private final static int HEADER_SIZE = 1;

	/**
	 * The GUI command's data string becomes the whole payload, so its first two characters must be
	 * the send-data code.
	 */
	public DFS13SendDataMessage(GuiCommand guiCmd) {
		super(Message.Type.DFS_13_FRAME);

		_GuiCmd = guiCmd;

		_data = Conversions.charArr2ByteArr(_GuiCmd.getData().toCharArray(),
				_GuiCmd.getData().length());
		_dataLength = _data.length;
		_usrMsgType = Message.UsrMsgType.SEND_DATA;
		setSendDataCode();
		_cmd = 73; // 'I'
	}

	/**
	 * The code is derived after the copy because setSendDataCode reads _data.
	 */
	public DFS13SendDataMessage(byte[] data, int dataLength) {
		super(Message.Type.DFS_13_FRAME);

		_dataLength = dataLength;
		_data = new byte[_dataLength];
		_cmd = 73;

		System.arraycopy(data, 0, _data, 0, _dataLength);

		setSendDataCode();

		_usrMsgType = Message.UsrMsgType.SEND_DATA;
		_GuiCmd = null;
	}
	
	/**
	 * The given code is stored as is and is not checked against the first two data bytes.
	 */
	DFS13SendDataMessage(SendDataCode sendDataCode, byte[] data, int dataLength) {
		super(Message.Type.DFS_13_FRAME);
		_code = sendDataCode;
		_dataLength = dataLength;
		_data = new byte[_dataLength];
		_cmd = 73;
		_usrMsgType = Message.UsrMsgType.SEND_DATA;
		System.arraycopy(data, 0, _data, 0, _dataLength);

		_GuiCmd = null;

	}

	private void setSendDataCode() {
		// Fewer than two bytes cannot hold a code, so UNDEFINED is used.
		if (_data == null || _dataLength < 2 || _data.length < 2) {
			_code = SendDataCode.UNDEFINED;
			return;
		}
		// The first two bytes form the big-endian send data code
		int a = (_data[0]&0xFF) << 8;
		int b = _data[1]&0xFF;
		// For example, bytes '1','>' give 0x3100 + 0x3E = 0x313E, which is
		// JSON_REQUEST_FROM_ECR_TO_ITU.
		int val = a + b;
 
		
		_code = SendDataCode.getSendDataCodeEnumValue(val);
	}

	public byte[] getDataFieldInSendDataBuffer(){
		byte[] dataField = null;
		
		// Returns null unless the payload is longer than the ten fixed bytes. A 25-byte payload
		// yields its last 15 bytes.
		if(_dataLength > DFS13SendDataMessage.SEND_DATA_FIXED_FIELD_SIZE){
			int _dataFieldSize = _dataLength - DFS13SendDataMessage.SEND_DATA_FIXED_FIELD_SIZE;
			dataField = new byte[_dataFieldSize];
			System.arraycopy(_data, DFS13SendDataMessage.SEND_DATA_FIXED_FIELD_SIZE, dataField, 0, _dataFieldSize);
		}
		return dataField;
	}

	@Override
	public String getReceivedData() {
		return new String(Conversions.byteArr2CharArr(_data, _dataLength));
	}
	
	@Override
	public byte[] getByteArray() {
		// The command byte goes at offset 0 and the payload follows unchanged from offset 1.
		byte[] buffer = new byte[_dataLength + HEADER_SIZE];

		buffer[0] = (byte) 73;

		System.arraycopy(_data, 0, buffer, 1, _dataLength);
		
		return buffer;
	}
	
	public SendDataCode getSendDataCode(){
		return _code;
	}

	/**
	 * Ten bytes, the same length as the static frame headers below, of which the first two are the
	 * code.
	 */
	private static final int SEND_DATA_FIXED_FIELD_SIZE = 10;
	private SendDataCode _code;
	
	
	
	/**
	 * setSendDataCode reads this header's leading '1','1' as 0x3131, DATA_FROM_HOST_TO_ITU.
	 */
	static byte[] hostToITUFrameHeader = {'1', '1', '2', '0', '0', '0', '0', '0', '0', '0'};
	public static byte[] createFromHostToITUSendDataFrame(byte[] buffer, int length){
		// Drops the two-byte length prefix and prepends the send data header
		int newLength = length - 2;
		byte[] newBuf = new byte[newLength + hostToITUFrameHeader.length];
		System.arraycopy(hostToITUFrameHeader, 0, newBuf, 0, hostToITUFrameHeader.length);
		System.arraycopy(buffer, 2, newBuf, hostToITUFrameHeader.length, newLength);
		return newBuf;
	}
	
	
	
	/**
	 * The leading '1','5' give code 0x3135, ERROR_CMD_FROM_ECR_TO_ITU.
	 */
	static byte[] errorCommandFromECRToITUFrameHeader = {'1', '5', '2', '0', '0', '0', '0', '0', '0', '0'};


	public static byte[] createErrorCommandFromECRToITUFrame(ControlCommand.EnCommand errCmd){
		int errVal = 0;
		String errString = "";
		// Any command other than the three listed gets the same value as HOST_SEND_FAIL but a
		// different text.
		switch(errCmd){
		case HOST_CONNECT_FAILED: 
			errVal = 0x30;
			errString = "Oppkobling feilet";
			break;
			
		case HOST_NO_RESPONSE:
			errVal = 0x31;
			errString = "Mottak tidsavbrudd";
			break;
					
		case HOST_SEND_FAIL:
			errVal = 0x32;
			errString = "Sending feilet"; 
			break;
			
		
		default:
			errVal = 0x32;
			errString = "Sending feilet 2";
			break;
		}
		
		// The frame is one byte longer than header plus text, and the text is written from offset
		// 11, so byte 10 stays zero.
		byte[] errFrame = new byte[1+ errorCommandFromECRToITUFrameHeader.length + errString.length()];
		
		System.arraycopy(errorCommandFromECRToITUFrameHeader, 0, errFrame, 0, errorCommandFromECRToITUFrameHeader.length);
		// The error value replaces the header's third byte, the '2'.
		errFrame[2] = (byte) errVal;
		
		System.arraycopy(Conversions.charArr2ByteArr(errString.toCharArray(), errString.length()), 0, errFrame, errorCommandFromECRToITUFrameHeader.length+1 , errString.length());

		return errFrame;
	}
	
	
	public byte[] createDataFromITUToHostSendBuffer(){
		byte[] sendBuff = null;
		
		// Any other code returns null.
		if(getSendDataCode() == SendDataCode.DATA_FROM_ITU_TO_HOST){
			byte[] data = getData();
			
			if (data == null || data.length < SEND_DATA_FIXED_FIELD_SIZE + 5) {
				return null;
			}
			
			// Payload follows 15 header bytes and is sent with a two-byte length prefix
			int newLen = data.length - SEND_DATA_FIXED_FIELD_SIZE - 5;
			sendBuff = new byte[newLen + 2];
			
			// The length is written high byte first in two bytes, so newLen must fit in 16 bits.
			sendBuff[0] = (byte) (newLen >> 8);
			sendBuff[1] = (byte) (newLen & 0xff);
			
			System.arraycopy(data, SEND_DATA_FIXED_FIELD_SIZE + 5, sendBuff, 2, newLen);
		}
		
		return sendBuff;
	}
	
}
