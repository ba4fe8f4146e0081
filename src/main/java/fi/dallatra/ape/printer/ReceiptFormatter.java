package fi.dallatra.ape.printer;

import fi.dallatra.ape.bt.BluetoothService;

import java.io.IOException;

/**
 * ReceiptFormatter formats a String representation of receipt. Depending on
 * printer paper size, each element in receipt itself should fit within
 * constraints given by the printer.
 */
public abstract class ReceiptFormatter {

	/** Initialize printer. Returns printer to standard mode */
	public static final byte[] INIT_PRINTER = new byte[] { 27, 64 };

	/** Underline ON, 1 dot thick */
	public static final byte[] UNDERLINE_ON = new byte[] { 27, 45, 1 };

	/* Underline OFF */
	public static final byte[] UNDERLINE_OFF = new byte[] { 27, 45, 0 };

	/* Cancels Chinese character print mode */
	public static final byte[] CANCEL_CHINESE_MODE = new byte[] { 28, 46 };

	/* Selects Chinese character print mode */
	public static final byte[] CHINESE_MODE = new byte[] { 28, 38 };

	/* Swedish international character set */
	public static final byte[] CHARACTER_SET_SWEDISH = new byte[] { 27, 82, 5 };

	/* Nordic character code table */
	public static final byte[] CHARACTER_CODE_TABLE_NORDIC = new byte[] { 27,
			116, 5 };

	/* Western character 12x24 (default) */
	public static final byte[] CHARACTER_WESTERN_12x24 = new byte[] { 27, 33, 0 };

	/* Western character 8x16 */
	public static final byte[] CHARACTER_WESTERN_8x16 = new byte[] { 27, 33, 1 };

	/* Western character 9x24 */
	public static final byte[] CHARACTER_WESTERN_9x24 = new byte[] { 27, 33, 17 };

	/**
	 * Get correct ReceiptFormatter based on model.
	 * 
	 * @param modelName
	 *            model name (for example "MTP-40", default if modelName is null
	 *            or no known handler is found)
	 * @return ReceiptFormatter
	 */
	public static ReceiptFormatter getForModel(String modelName) {
		// A null model and any unrecognised name both fall back to MTP-40; matching ignores case,
		// and the MPT-II variants differ only by their suffix, which must match exactly, including
		// the space.
		if (modelName == null)
			return new MTP40ReceiptFormatter();
		if (modelName.equalsIgnoreCase("MTP-40"))
			return new MTP40ReceiptFormatter();
		else if (modelName.equalsIgnoreCase("iWL250"))
			return new IWL250ReceiptFormatter();
		else if (modelName.equalsIgnoreCase("MPT-II"))
			return new MPTIIReceiptFormatter();
		else if (modelName.equalsIgnoreCase("MPT-II 2"))
			return new MPTIIReceiptFormatter2();
		else if (modelName.equalsIgnoreCase("MPT-II 3"))
			return new MPTIIReceiptFormatter3();
		else
			// default printer
			return new MTP40ReceiptFormatter();
	}

	/**
	 * Prints string s.
	 * 
	 * @param s
	 *            string to print
	 */
	public abstract void printL(final String s);

	/**
	 * Prints left aligned s and right aligned s2 on one line.
	 * 
	 * @param s
	 *            left aligned string to print
	 * @param s2
	 *            right aligned string to print on a same line as s
	 */
	public abstract void printLR(final String s, final String s2);

	/**
	 * Prints line underline. Implementation may draw several rows of line beyond
	 * display dimension. In this case implementation should make sure that
	 * there is no double lines in case the line reaches end of page or changing
	 * of font.
	 */
	public abstract void printUnderline();

	/**
	 * Enables large font printing when enabled is true.
	 * 
	 * @param enabled
	 *            enables large printing
	 */
	public abstract void enableBigFont(final boolean enabled);

	/**
	 * Adds user declared amount of new empty lines. Feed-function shall not
	 * override large printing set by enableBigFont() method.
	 * 
	 * Note that lines == 3 do not mean that printer advances 3 lines due to
	 * printing current line. This means that value of 3 is reached only when
	 * enough feed() amount of newlines has been fed and may also include current
	 * line.
	 * 
	 * 
	 * @param lines
	 *            how many lines to feed
	 */
	public abstract void feed(final int lines);

	/**
	 * Loads previously serialized receipt in its native format.
	 */
	public abstract void load(String formattedReceipt);

	/**
	 * Send formatted String of receipt to printer.
	 * 
	 * @param bt
	 *            The BluetoothService instance which contains link to printer.
	 */
	public abstract void sendToPrinter(final BluetoothService bt)
			throws IOException;

	/** Returns true if printer is declared to be connected. */
	public abstract boolean isConnectedPrintable();
}
