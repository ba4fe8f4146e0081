package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.message.Message;

/**
 * Status request response without TLD ('b'), sent by terminals too old for this library; the
 * controller reports it as an obsolete terminal version.
 */
public class DFS13StatusRequestResponseMessage extends DFS13Message {

	public DFS13StatusRequestResponseMessage(byte[] data, int dataLength) {
		super(Message.Type.DFS_13_FRAME);
		_dataLength = dataLength;
		_data = new byte[_dataLength];
		// Tagged SRR so the controller can spot the old-terminal response without parsing its
		// data.
		_usrMsgType = Message.UsrMsgType.SRR;
		System.arraycopy(data, 0, _data, 0, _dataLength);
		_cmd = Cmd.STATUS_REQUEST_RESPONSE;
	}
}
