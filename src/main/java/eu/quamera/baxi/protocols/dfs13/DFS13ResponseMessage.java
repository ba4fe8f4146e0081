/*
 * Models the standard response frame. A received frame is copied so its two code characters can be
 * read back, and a locally built one is written out as a fixed four-byte frame that carries only
 * an ok or fail flag.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.util.Conversions;

public class DFS13ResponseMessage extends DFS13Message {

	@Override
	public byte[] getByteArray() {
		
		// Frame: '[' '0' <'0' ok / '3' fail> ']'
		byte[] bytes = new byte[4];
		bytes[0] = (byte)91;
		bytes[1] = (byte)0x30;
		// bRespOk is set only by the boolean constructor, so frames copied from received data
		// leave it false and serialise with the fail code.
		if(bRespOk)
			bytes[2] = (byte)0x30;
		else
			bytes[2] = (byte)0x33;
		
		bytes[3] = (byte)93; 
		
		return bytes;
	}
	
	public DFS13ResponseMessage(byte[] data, int dataLength){
		super(Message.Type.DFS_13_FRAME);
		
		_dataLength = dataLength;
		_data = new byte[_dataLength];
		_usrMsgType = Message.UsrMsgType.STANDARD_RESPONSE;
		_cmd = 91;

		System.arraycopy(data, 0, _data, 0, _dataLength);
	}
	
	public DFS13ResponseMessage(boolean bRespOk){
		super(Message.Type.DFS_13_FRAME);
		_usrMsgType = Message.UsrMsgType.STANDARD_RESPONSE;
		_cmd = 91;
		this.bRespOk = bRespOk;
	}
	

	@Override
	public String getStdRspCodeString(){
		byte[] respCode = new byte[2];
		String code = null;
		
		// Only a four-byte frame yields a code, taken from bytes 1 and 2. For example, "[00]"
		// gives "00", and any other length returns null.
		if(_data.length == 4){
			System.arraycopy(_data, 1, respCode, 0, 2);
			code = new String(Conversions.byteArr2CharArr(respCode, 2));
		}
		
		return code;
	}
	
	private boolean bRespOk;
}
