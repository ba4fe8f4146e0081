package eu.quamera.baxi.threadIO;

import eu.quamera.baxi.threadIO.message.Message;

/**
 * Raw bytes passed between threads: a terminal frame for the link layer, or host data.
 */
public class DataReceived extends Message {
	private byte[] _data;

	public DataReceived(Message.Type msgType) {
		super(msgType);
	}

	@Override
	public String getName() {
		// Shows only the length, never the bytes; null data shows as DATA(0).
		return "DATA(" + (_data == null ? 0 : _data.length) + ")";
	}

	public void setdata(byte[] data) {
		_data = data;
	}

	public byte[] getdata() {
		return _data;
	}
}
