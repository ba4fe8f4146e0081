package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;

import fi.dallatra.ape.printer.ReceiptFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Receipt text: the model's column layout and the receipt number read back from the text. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptRulesTest {

	@Test
	public void columnsFollowThePrinterModel() {
		// MTP-40 rows have a 24-wide left column, a space and a 17-wide right column, 42
		// characters in all.
		ReceiptFormatter mtp = ReceiptFormatter.getForModel("MTP-40");
		mtp.printLR("Yhteensä", "12,35");
		assertEquals(String.format("%-24s %17s%n", "Yhteensä", "12,35"), mtp.toString());

		// iwl250 has two 24-wide columns with no separator, 48 characters.
		ReceiptFormatter iwl = ReceiptFormatter.getForModel("iwl250");
		iwl.printLR("Yhteensä", "12,35");
		assertEquals(String.format("%-24s%24s%n", "Yhteensä", "12,35"), iwl.toString());

		// MPT-II has two 16-wide columns, 32 characters. "Kuljettu matka (km)" is 19 characters,
		// so its last 3 ("km)") go on a second row with an empty right side.
		ReceiptFormatter mpt = ReceiptFormatter.getForModel("MPT-II");
		mpt.printLR("Kuljettu matka (km)", "3,4");
		// a left text over 16 wraps onto the next row
		assertEquals(String.format("%-16s%16s%n%-16s%16s%n", "Kuljettu matka (", "3,4", "km)", ""), mpt.toString());

		// a longer text is cut into rows as wide as the paper
		String forty = "0123456789012345678901234567890123456789";
		// Uses a fresh formatter, because a formatter keeps everything printed into it. The break
		// inside the cut text is expected as "\n" and only the last one as the platform separator.
		ReceiptFormatter rows = ReceiptFormatter.getForModel("MPT-II");
		rows.printL(forty);
		assertEquals(forty.substring(0, 32) + "\n" + forty.substring(32) + String.format("%n"), rows.toString());

		// A null or unknown model gets the same formatter class as MTP-40.
		assertEquals(ReceiptFormatter.getForModel(null).getClass(), ReceiptFormatter.getForModel("tuntematon").getClass());
		assertEquals(mtp.getClass(), ReceiptFormatter.getForModel(null).getClass());
	}

	@Test
	public void receiptNumberIsReadFromItsLine() {
		String text = String.format("%-24s %17s%n%-24s %17s%n", "Kuitin numero", "12/2001", "Summa", "9,40");
		assertEquals("12/2001", Receipt.ParseReceiptNumber(text, "Kuitin numero"));
	}
}
