package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.dispatch.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class RefundJobsTest {
	/**
	 * Set inside the test, so it stays null if the test fails before the driver is built; tearDown
	 * checks for that.
	 */
	private AppDriver driver;

	@After
	public void tearDown() {
		// Removes this trip's fee counter from the static location listeners so that a later test
		// does not receive its fixes.
		TripSteps.release();
		if (driver != null) driver.stop();
	}

	/**
	 * Fills the refund form as a user would (cash type, receipt number, reason) and presses the
	 * make button.
	 */
	private void ask(RefundActivity refund, String receiptNo) {
		((RadioButton) refund.findViewById(R.id.refund_cash)).setChecked(true);
		((EditText) refund.findViewById(R.id.refund_receipt_id)).setText(receiptNo);
		((EditText) refund.findViewById(R.id.refund_brief)).setText("Asiakas maksoi kahdesti");
		refund.findViewById(R.id.refund_make_button).performClick();
	}

	/** A paid cash receipt is refunded: GETRECEIPT2 -> RECEIPT -> payment_<id>H with the negated sum; an unknown number shows NOTFOUND's message. */
	@Test
	public void refundQueuesNegativePaymentAndNotFoundIsShown() throws Exception {
		driver = new AppDriver(true);
		TripSteps trip = new TripSteps(driver).login();
		trip.startMeter();
		PaymentActivity payment = trip.stopMeter();
		Receipt receipt = TripSteps.payCash(payment, "");
		TripSteps.closeReceipt(receipt);
		DispatchServer.Msg paid = trip.queued("payment_", 15000);
		assertNotNull(paid);
		// Keeps only the digits after "12/" in PAYMENT_ID, e.g. "<PAYMENT_ID>12/2002</PAYMENT_ID>"
		// gives "2002"; the refund form takes the number without that prefix.
		String pid = paid.payload.replaceAll("(?s).*<PAYMENT_ID>12/(\\d+)</PAYMENT_ID>.*", "$1");
		String sum = paid.payload.replaceAll("(?s).*<SUM>([^<]*)</SUM>.*", "$1");

		trip.main.onRefund(null);
		RefundActivity refund = TripSteps.next(trip.main, RefundActivity.class);
		ask(refund, "999");
		// The app asks for "12/999"; no payment was queued under that id, so the server answers
		// NOTFOUND.
		assertNotNull(driver.server.waitFor(m -> m.type.equals("GETRECEIPT2") && m.field(1).equals("12/999"), 5000));
		// The button turning enabled again shows the answer was handled, and only then is the
		// toast read.
		assertTrue(AppDriver.idleUntil(() -> refund.findViewById(R.id.refund_make_button).isEnabled(), 5000));
		assertEquals(driver.app.getString(R.string.refund_receipt_not_found_cash), ShadowToast.getTextOfLatestToast());

		ask(refund, pid);
		// A refund's queue file carries the original number with an "H" suffix.
		DispatchServer.Msg back = trip.queued("payment_" + pid + "H", 15000);
		assertNotNull("refund event at server", back);
		assertTrue(back.payload, back.payload.contains("<PAYMENT_ID>12/" + pid + "H</PAYMENT_ID>"));
		// Compares within 0.001, because the sums are parsed as floats from text.
		assertEquals(-Float.parseFloat(sum), Float.parseFloat(back.payload.replaceAll("(?s).*<SUM>([^<]*)</SUM>.*", "$1")), 0.001f);
		assertTrue(driver.server.payments.get("12/" + pid).refunded);
	}
}
