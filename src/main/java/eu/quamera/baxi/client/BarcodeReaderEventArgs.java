package eu.quamera.baxi.client;

/**
 * Text read by the terminal's barcode reader; it has no event source.
 */
public class BarcodeReaderEventArgs {
	private final String barcodeText;

	/**
	 * Not an EventObject, so unlike the other event args it has no getSource.
	 */
	public BarcodeReaderEventArgs(String barcodeText) {
		this.barcodeText = barcodeText;
	}

	public String getBarcodeText() {
		return barcodeText;
	}
}
