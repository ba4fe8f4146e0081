package fi.dallatra.ape.printer;

import android.util.Log;

import fi.dallatra.ape.bt.BluetoothService;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Builds receipt text whose two-part rows are 42 columns wide and whose single rows wrap at 41. It
 * sends the text over Bluetooth without control bytes. ReceiptFormatter.getForModel returns this
 * formatter for a null or unrecognised model. The print and feed methods append rows to sb, load
 * replaces it, and sendToPrinter encodes it with the charset picked in the constructor.
 */
class MTP40ReceiptFormatter extends ReceiptFormatter {

	private static final String TAG = "MTP40";

	/**
	 * FORMAT_LR puts one space between the 24-column left and the 17-column right, so each row is
	 * 42 columns.
	 */
	final int maximumLengthLeft, maximumLengthRight;
	final String FORMAT_LR, FORMAT_L;
	final String UNDERLINE;

	private StringBuilder sb;
	/**
	 * IBM850, or ISO-8859-1 if the IBM850 lookup throws.
	 */
	private Charset charset;

	public MTP40ReceiptFormatter() {
		maximumLengthLeft = 24;
		maximumLengthRight = 17;
		FORMAT_LR = "%-24s %17s%n";
		FORMAT_L = "%s%n";
		UNDERLINE = "_________________________________________";
		sb = new StringBuilder();
		try {
			charset = Charset.forName("IBM850");
			Log.d(TAG, "Charset: " + charset.displayName());
		} catch (UnsupportedCharsetException ex) {
			Log.e(TAG, "Charset IBM850 not supported, fallback to ISO-8859-1");
			charset = Charset.forName("ISO-8859-1");
		}
	}

	@Override
	public void printL(String s) {
		// Newlines follow indexes 40, 81, ..., so every row gets at most 41 characters.
		if (s.length() > 41) {
			StringBuilder sbb = new StringBuilder();
			sbb.append(s.charAt(0));
			// Example: 90 characters become rows of 41, 41 and 8.
			for (int i = 1; i < s.length(); i++) {
				sbb.append(s.charAt(i));
				if ((i + 1) % 41 == 0 && i + 1 < s.length())
					sbb.append("\n");
			}
			s = sbb.toString();
		}
		sb.append(String.format(FORMAT_L, s));
	}

	@Override
	public void printLR(final String left, final String right) {
		// fits on 1 row

		if (left.length() <= 24 && right.length() <= 17) {
			// Both parts must fit their own width; a 25-character left wraps even with an empty
			// right.
			sb.append(String.format(FORMAT_LR, left, right));
		} else {

			String tempLeft = left, tempRight = right, tmpLeft = left, tmpRight = right;
			boolean left_more = true, right_more = true;

			// Each pass cuts up to 24 left and 17 right characters. Example: a 30-character left
			// and 20-character right give two rows, 24|17 then 6|3.
			while (left_more || right_more) {

				if (tmpLeft.length() > 24) {
					StringBuilder sbb = new StringBuilder();
					for (int i = 0; i < 24; i++) {
						sbb.append(tmpLeft.charAt(i));
					}
					tempLeft = sbb.toString();
					tmpLeft = tmpLeft.substring(24);
				} else {
					tempLeft = tmpLeft;
					tmpLeft = "";
					left_more = false;
				}

				if (tmpRight.length() > 17) {
					StringBuilder sbb = new StringBuilder();
					sbb.append(tmpRight.charAt(0));
					for (int j = 1; j < 17; j++) {
						sbb.append(tmpRight.charAt(j));
					}
					tempRight = sbb.toString();
					tmpRight = tmpRight.substring(17);
				} else {
					tempRight = tmpRight;
					tmpRight = "";
					right_more = false;
				}
				sb.append(String.format(FORMAT_LR, tempLeft, tempRight));

			}

		}
	}

	@Override
	public void printUnderline() {
		sb.append(UNDERLINE);
		// Ends with '\n' rather than the %n separator.
		sb.append('\n');
	}

	@Override
	public void feed(int lines) {
		// One space per fed row, and zero or less adds nothing.
		for (int i = 0; i < lines; i++)
			sb.append(String.format("%s%n", " "));
	}

	@Override
	public String toString() {
		return sb.toString();
	}

	@Override
	public void load(String formattedReceipt) {
		// Replaces the buffer, discarding earlier rows.
		sb = new StringBuilder(formattedReceipt);
	}

	@Override
	public void sendToPrinter(BluetoothService bts) throws IOException {
		if (bts != null) {
			if (!bts.isEndPointConnected()) {
				throw new IOException("BT endpoint is not connected");
			}
			// Characters missing from the charset are replaced. A null service sends nothing.
			bts.send(sb.toString().getBytes(charset));
		}
	}

	@Override
	public boolean isConnectedPrintable() {
		// Returns true regardless of the link.
		return true;
	}

	/**
	 * Big font is ignored in this layout.
	 */
	@Override
	public void enableBigFont(boolean bigFont) {
	}

}
