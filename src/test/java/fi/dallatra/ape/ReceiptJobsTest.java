/*
 * Follows one cash receipt from display to archive. The shown text must equal the single stored
 * receipt_N.sto file, and an e-mailed copy must reach the server as SEND_EMAIL. Closing the
 * receipt must queue a payment event with the shown number, and the archive must list, show and
 * e-mail that same copy. emailed fills the open e-mail dialog and waits up to 15 s for the message
 * addressed to it.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fi.dallatra.ape.tds.ReceiptArchive;
import fi.dallatra.ape.util.ReceiptView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.dispatch.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class ReceiptJobsTest {
	private AppDriver driver;

	@After
	public void tearDown() {
		TripSteps.release();
		if (driver != null) driver.stop();
	}

	private static String text(Activity a) {
		return ((TextView) a.findViewById(R.id.receiptLabel)).getText().toString();
	}

	private DispatchServer.Msg emailed(String address) throws Exception {
		Dialog d = TripSteps.dialog();
		((EditText) d.findViewById(R.id.send_email_address)).setText(address);
		d.findViewById(R.id.email_dialog_send).performClick();
		// Field 1 of SEND_EMAIL is the address; the caller checks that the payload starts with the
		// receipt text.
		return driver.server.waitFor(m -> m.type.equals("SEND_EMAIL") && m.field(1).equals(address), 15000);
	}

	/** Receipt shown and stored; e-mailed (SEND_EMAIL); the payment event reaches the server; the archive lists the copy, shows and e-mails it. */
	@Test
	public void receiptStoredEmailedSentAndArchived() throws Exception {
		driver = new AppDriver(true);
		TripSteps trip = new TripSteps(driver).conf("enableReceiptArchive", true).login();
		trip.startMeter();
		PaymentActivity payment = trip.stopMeter();
		FeeCounter fc = MeterActivity.getFeeCounter();
		Receipt receipt = TripSteps.payCash(payment, "");
		String shown = text(receipt);
		String number = Receipt.ParseReceiptNumber(shown, driver.app.getString(R.string.receipt_number));
		// The receipt number must begin with 12/, and the text must show the latest payment's sum
		// in the app's money format.
		assertTrue(shown, number.startsWith("12/"));
		assertTrue(shown, shown.contains(fi.dallatra.ape.util.ApeFormat.moneyFormat().format(fc.getSumOfLatestPayment())));

		// Exactly one file matching receipt_<digits>.sto must exist, holding the shown text as
		// UTF-8.
		File[] copies = driver.app.getFilesDir().listFiles((dir, name) -> name.matches("receipt_\\d+\\.sto"));
		assertEquals(1, copies.length);
		assertEquals(shown, new String(Files.readAllBytes(copies[0].toPath()), "UTF-8"));

		receipt.sendReceiptByEmail(null);
		DispatchServer.Msg mail = emailed("asiakas@example.com");
		assertNotNull("SEND_EMAIL at server", mail);
		assertTrue(mail.payload.startsWith(shown));

		TripSteps.closeReceipt(receipt);
		DispatchServer.Msg pay = trip.queued("payment_", 15000);
		assertNotNull(pay);
		assertTrue(pay.payload.contains("<PAYMENT_ID>" + number + "</PAYMENT_ID>"));
		assertTrue(pay.payload.contains("<PAYMENT_TYPE>kateinen</PAYMENT_TYPE>"));

		assertTrue(trip.main.findViewById(R.id.main_receipt_archive_button).isEnabled());
		trip.main.findViewById(R.id.main_receipt_archive_button).performClick();
		ReceiptArchive archive = TripSteps.next(trip.main, ReceiptArchive.class);
		ListView list = archive.getListView();
		assertEquals(1, list.getAdapter().getCount());
		// The archive's single entry must end with the receipt number, and opening it must show
		// the same text.
		assertTrue(list.getAdapter().getItem(0).toString().endsWith(number));
		list.performItemClick(null, 0, 0);
		ReceiptView view = TripSteps.next(archive, ReceiptView.class);
		assertEquals(shown, text(view));
		view.sendReceiptByEmail(null);
		assertNotNull(emailed("toinen@example.com"));
	}
}
