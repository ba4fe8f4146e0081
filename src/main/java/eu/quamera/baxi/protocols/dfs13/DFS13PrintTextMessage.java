/*
 * Wraps a print-text frame, either copied from received bytes or built from a string behind a
 * four-byte header whose first byte is the command byte, and gives back the text with that header
 * removed.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.util.Conversions;

public class DFS13PrintTextMessage extends DFS13Message{

	private final static int PRINT_HEADER_LENGTH = 4;

	public DFS13PrintTextMessage(byte[] data, int dataLength) {
		super(Message.Type.DFS_13_FRAME);

		_dataLength = dataLength;
		_data = new byte[_dataLength];
		_usrMsgType = Message.UsrMsgType.PRINT_TEXT;
		_cmd = 66; // 'B'

		System.arraycopy(data, 0, _data, 0, _dataLength);
	}

	public DFS13PrintTextMessage(String text) {
		super(Message.Type.DFS_13_FRAME);

		// For example, "Hi" gives a six-byte frame: 'B', two spaces, '*', 'H', 'i'.
		_dataLength = PRINT_HEADER_LENGTH + text.length();
		_data = new byte[_dataLength];
		_data[0] = 66;
		_data[1] = ' ';
		_data[2] = ' ';
		_data[3] = '*';

		System.arraycopy(Conversions.charArr2ByteArr(text.toCharArray(), text.length()), 0, _data, PRINT_HEADER_LENGTH,
				text.length());
		_usrMsgType = Message.UsrMsgType.PRINT_TEXT;
		_cmd = 66;
	}

	@Override
	public String getPrintText() {
		convertFromISOR646(_data, _dataLength);
		// The substring drops the four header bytes, so a frame built from a string returns that
		// string.
		return new String(Conversions.byteArr2CharArr(_data, _dataLength)).substring(PRINT_HEADER_LENGTH);
	}
}
