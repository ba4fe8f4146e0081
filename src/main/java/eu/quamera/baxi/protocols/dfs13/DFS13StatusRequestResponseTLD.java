/*
 * Holds a received 'c' frame and serves its content after the leading command byte, either whole
 * or as the value of one tag found by TLDParser.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.util.Conversions;

class DFS13StatusRequestResponseTLD extends DFS13Message {

	public DFS13StatusRequestResponseTLD(byte[] data, int dataLength) {
		super(Message.Type.DFS_13_FRAME);

		_dataLength = dataLength;
		_data = new byte[_dataLength];
		_usrMsgType = Message.UsrMsgType.SRR_TLD;
		_cmd = 99; // 'c'

		System.arraycopy(data, 0, _data, 0, _dataLength);
	}
	
	@Override
	public synchronized String getTLDEntryAsString(byte[] tag){
		// Byte 0, the command byte, is skipped, so _dataLength must be at least 1. A tag that is
		// not found gives null.
		byte[] noCmdLenBytes = new byte[_dataLength - 1];
		System.arraycopy(_data, 1 , noCmdLenBytes , 0, _dataLength - 1);
		byte[] data = TLDParser.getTLDTag(tag, noCmdLenBytes);
		if (data != null) {
			return new String(Conversions.byteArr2CharArr(
					data, data.length));
		}
		else {
			return null;
		}
	}

	@Override
	public byte[] getTerminalDeviceData(){
		// This copy skips byte 0 as above, and the returned array is a new array each call.
		byte[] noCmdLenBytes = new byte[_dataLength - 1];
		System.arraycopy(_data, 1 , noCmdLenBytes , 0, _dataLength - 1);
		return noCmdLenBytes;
	}
}
