package fi.dallatra.ape.printer;

import fi.dallatra.ape.bt.BluetoothService;

import java.io.IOException;

/**
 * Builds receipt text in a 48-column layout and sends it as UTF-8 over a Bluetooth link. printL,
 * printLR, printUnderline and feed append rows to the shared buffer sb. toString returns the
 * buffer, load replaces its contents, and sendToPrinter transmits it as it stands.
 */
class IWL250ReceiptFormatter extends ReceiptFormatter {

	private static final String TAG = "IWL250";

	/**
	 * Width of each half of a printLR row; together they fill the 48 columns of FORMAT_LR.
	 */
	final int maximumLengthLeft, maximumLengthRight;
	final String FORMAT_LR, FORMAT_L;
	final String UNDERLINE;
	final String NL;
	
	/**
	 * Set by enableBigFont: "normal" for big font, otherwise "small".
	 */
	private String font; 
	private StringBuilder sb;

	public IWL250ReceiptFormatter() {
		maximumLengthLeft = 24;
		maximumLengthRight = 24;
		FORMAT_LR = "%-24s%24s%n";
		FORMAT_L = "%s%n";
		UNDERLINE = "________________________________________________";
		NL="\n";
		font = "small";
		sb = new StringBuilder();
	}

	@Override
	public void printL(String s) {
		// Inserts a newline after every 48th character, so each row holds at most 48
		// characters.
		if (s.length()>48) {
			StringBuilder sbb=new StringBuilder();
			sbb.append(s.charAt(0));
			// Example: for 100 characters, newlines follow indexes 47 and 95, giving rows of 48,
			// 48 and 4.
			for (int i=1;i<s.length();i++) {
				sbb.append(s.charAt(i));
				if ((i+1)%48==0 && i+1<s.length())
					sbb.append(NL);
			}
			s=sbb.toString();	
		}
		sb.append(String.format(FORMAT_L, s));
	}

	@Override
	public void printLR(final String left, final String right) {
		// fits on 1 row
		if (left.length() <= 24 && right.length() <= 24) {
			// Left is padded to 24 columns and right is right-aligned in 24, so two full
			// 24-character values meet with no gap.
			sb.append(String.format(FORMAT_LR, left, right));
		} else {

			String tempLeft=left, tempRight=right, tmpLeft=left, tmpRight=right;
			boolean left_more =true, right_more = true;

			// Each pass takes up to 24 characters from each side, and a side that has run out
			// prints empty. Example: a 30-character left and 5-character right give two rows. The
			// first holds 24 left characters beside the right text, the second the last 6 left
			// characters beside nothing.
			while(left_more || right_more){
				if (tmpLeft.length() > maximumLengthLeft) {
					StringBuilder sbb=new StringBuilder();
					for (int i=0;i<maximumLengthLeft;i++)
						sbb.append(tmpLeft.charAt(i));
					tempLeft=sbb.toString();
					tmpLeft = tmpLeft.substring(maximumLengthLeft);
				} else {
					tempLeft = tmpLeft;
					tmpLeft = "";
					left_more = false;
				}
				
				if (tmpRight.length() > maximumLengthRight) {
					StringBuilder sbb=new StringBuilder();
					sbb.append(tmpRight.charAt(0));
					for(int j=1;j<maximumLengthRight;j++)
						sbb.append(tmpRight.charAt(j));
					tempRight=sbb.toString();
					tmpRight = tmpRight.substring(maximumLengthRight);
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
		// Ends with "\n" rather than the %n separator used by formatted rows.
		sb.append(UNDERLINE);
		sb.append(NL);
	}

	@Override
	public void enableBigFont(boolean enabled) {
			if (enabled) {
				font = "normal";
			} else {
				font = "small";
			}
	}

	@Override
	public void feed(int lines) {
		// Each fed row holds one space, and a count of zero or less adds nothing.
		for (int i = 0; i < lines; i++)
			sb.append(" ").append(NL);
	}

	@Override
	public String toString() {
		return sb.toString();
	}

	@Override
	public void load(String formattedReceipt) {
		// Clears and reuses the buffer, so rows formatted before load are discarded.
		sb.setLength(0);
		sb.append(formattedReceipt);
	}

	@Override
	public void sendToPrinter(BluetoothService bts) throws IOException {
		// A null service sends nothing and raises no error.
		if (bts != null) {
			if (!bts.isEndPointConnected()) {
				throw new IOException("BT endpoint is not connected");
			}
			// The text goes out with no printer control bytes before it.
			bts.send(sb.toString().getBytes("UTF-8"));
		}
	}
	
	@Override
	public boolean isConnectedPrintable() {
		// Returns true regardless of the link; the connection is checked only in sendToPrinter.
		return true;
	}

}
