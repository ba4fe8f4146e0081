/*
 * Holds a received barcode-reader frame tagged as barcode-reader text with command byte 0xBC.
 * getBarcodeReaderText returns its converted content without the first character.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.util.Conversions;

public class DFS13BarcodeReader extends DFS13Message {


	/**
	 * length must not exceed data.length, or the copy throws. The private copy keeps later changes
	 * to data out of this message.
	 */
	public DFS13BarcodeReader(final byte[] data, final int length) {
		super(eu.quamera.baxi.threadIO.message.Message.Type.DFS_13_FRAME);
		_dataLength = length;
		_data = new byte[_dataLength];
		_usrMsgType = eu.quamera.baxi.threadIO.message.Message.UsrMsgType.BARCODE_READER_TEXT;
		_cmd = -68;// 0xBC
		System.arraycopy(data, 0, _data, 0, _dataLength);
	}

	@Override
	public String getBarcodeReaderText() {
		// If the converted text is empty, substring(1) throws.
		return new String(Conversions.byteArr2CharArr(_data, _dataLength)).substring(1);
	}

}
