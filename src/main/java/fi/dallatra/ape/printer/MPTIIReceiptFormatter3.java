package fi.dallatra.ape.printer;

import android.util.Log;

import fi.dallatra.ape.bt.BluetoothService;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Uses the same 32-column layout as the other MPT-II formatters. sendToPrinter sends the reset
 * command, then the Western 12x24 font selection, then the buffer in the constructor's charset.
 * Print and feed calls append rows to sb, and load replaces it with saved text.
 */
public class MPTIIReceiptFormatter3 extends ReceiptFormatter {

	private static final String TAG = "MPT-II";

	final int maximumLengthLeft, maximumLengthRight;
	final String FORMAT_LR, FORMAT_L;
	final String UNDERLINE;

	private StringBuilder sb;
	/**
	 * UTF-8, or the platform default if the UTF-8 lookup throws.
	 */
	private Charset charset;

	public MPTIIReceiptFormatter3() {
		maximumLengthLeft = 16;
		maximumLengthRight = 16;
		FORMAT_LR = "%-16s%16s%n";
		FORMAT_L = "%s%n";
		UNDERLINE = "________________________________";
		sb = new StringBuilder();
		try {
			charset = Charset.forName("UTF-8");
			Log.d(TAG, "charset 1: " + charset.displayName() + " "
					+ charset.name());
		} catch (UnsupportedCharsetException ex) {
			Log.e(TAG, "JAVA DOES NOT SUPPORT UTF8???");
			charset = Charset.defaultCharset();
		}
	}

	@Override
	public void printL(String s) {
		// Newlines follow indexes 31, 63, ..., so every row gets 32 characters.
		if (s.length() > 32) {
			StringBuilder sbb = new StringBuilder();
			sbb.append(s.charAt(0));
			// Example: 33 characters give a row of 32 and a row holding the last character.
			for (int i = 1; i < s.length(); i++) {
				sbb.append(s.charAt(i));
				if ((i + 1) % 32 == 0 && i + 1 < s.length())
					sbb.append("\n");
			}
			s = sbb.toString();
		}
		sb.append(String.format(FORMAT_L, s));
	}

	@Override
	public void printLR(final String left, final String right) {
		// fits on 1 row

		if (left.length() <= 16 && right.length() <= 16) {
			// Left is padded to 16 columns and right is right-aligned in 16.
			sb.append(String.format(FORMAT_LR, left, right));
		} else {
			String tempLeft = left, tempRight = right, tmpLeft = left, tmpRight = right;
			boolean left_more = true, right_more = true;

			// Each pass cuts up to 16 characters per side. Example: a 40-character left and
			// 3-character right give rows 16|3, 16|empty and 8|empty.
			while (left_more || right_more) {

				if (tmpLeft.length() > 16) {
					StringBuilder sbb = new StringBuilder();
					for (int i = 0; i < 16; i++) {
						sbb.append(tmpLeft.charAt(i));
					}
					tempLeft = sbb.toString();
					tmpLeft = tmpLeft.substring(16);
				} else {
					tempLeft = tmpLeft;
					tmpLeft = "";
					left_more = false;
				}

				if (tmpRight.length() > 16) {
					StringBuilder sbb = new StringBuilder();
					sbb.append(tmpRight.charAt(0));
					for (int j = 1; j < 16; j++) {
						sbb.append(tmpRight.charAt(j));
					}
					tempRight = sbb.toString();
					tmpRight = tmpRight.substring(16);
				} else {
					tempRight = tmpRight;
					tmpRight = "";
					right_more = false;
				}
				sb.append(String.format("%-16s%16s%n", tempLeft, tempRight));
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
			// The font selection follows the reset so the reset does not clear it. A null service
			// sends nothing.
			bts.send(INIT_PRINTER);
			bts.send(CHARACTER_WESTERN_12x24);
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
