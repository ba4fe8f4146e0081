package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.util.Conversions;

/**
 * Reset timer frame from the terminal: 'C' followed by the new bank-mode timeout in seconds as
 * ASCII digits, e.g. "C120".
 */
public class DFS13ResetTimerMessage extends DFS13Message {
	/**
	 * In ms, so 58.5 s; used whenever the frame carries no positive seconds value.
	 */
	static final int DEFAULT_RESET_TIME = 58500;

	public DFS13ResetTimerMessage(byte[] data, int dataLength) {
		super(Message.Type.DFS_13_FRAME);
		_dataLength = dataLength;
		_data = new byte[_dataLength];
		System.arraycopy(data, 0, _data, 0, _dataLength);
		_cmd = Cmd.RESET_TIMER;
	}

	/**
	 * @return the timeout in ms; DEFAULT_RESET_TIME when the frame carries no positive number
	 */
	public int getResetTime() {
		if (_dataLength > 1) {
			// Drops the 'C' and surrounding spaces: "C120" gives "120", returned as 120000 ms.
			String seconds = new String(Conversions.byteArr2CharArr(_data, _dataLength)).substring(1).trim();
			try {
				int s = Integer.parseInt(seconds);
				if (s > 0) {
					return s * 1000;
				}
			} catch (RuntimeException e) {
				// falls back to the default
			}
		}
		return DEFAULT_RESET_TIME;
	}
}
