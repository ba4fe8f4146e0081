package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.message.Message;

/**
 * Device attributes request (0x60) from the terminal; in bank mode it means the terminal has
 * restarted and wants the device attributes again.
 */
public class DFS13DeviceAttributeRequest extends DFS13Message {

	public DFS13DeviceAttributeRequest(byte[] data, int dataLength) {
		super(Message.Type.DFS_13_FRAME);
		_dataLength = dataLength;
		// Copies the first dataLength bytes, so the caller may reuse its receive buffer.
		_data = new byte[_dataLength];
		System.arraycopy(data, 0, _data, 0, _dataLength);
		_cmd = Cmd.DEVICE_ATTRIBUTE_REQUEST;
	}
}
