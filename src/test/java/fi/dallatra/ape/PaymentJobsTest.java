/*
 * End-to-end payment flows driven through the app's activities under Robolectric, with a
 * DispatchServer that records each message the app sends. Each test logs in through TripSteps,
 * runs or opens a meter trip and reaches PaymentActivity. It then works the dialogs by view id,
 * closes each Receipt and waits for the server to see the resulting QSEND or VCARD_VERIFY
 * messages, checking their XML fields with tag(). FeeCounter is read through MeterActivity's
 * static accessor, so UI actions are compared with the counter's state. tearDown calls
 * TripSteps.release and stops the driver after every test.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import fi.dallatra.ape.tds.ReservationListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.dispatch.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {
	private AppDriver driver;
	private TripSteps trip;

	@After
	public void tearDown() {
		// Runs after every test, passed or failed. driver is still null when a test failed before
		// creating it, hence the check.
		TripSteps.release();
		if (driver != null) driver.stop();
	}

	/**
	 * Shared opening of most tests: a fresh AppDriver, login, and the meter started and stopped.
	 * It returns the PaymentActivity that stopMeter gives and also sets the driver and trip fields
	 * that tearDown and later steps use.
	 */
	private PaymentActivity meterTripToPayment() throws Exception {
		driver = new AppDriver(true);
		trip = new TripSteps(driver).login();
		trip.startMeter();
		return trip.stopMeter();
	}

	private static String tag(DispatchServer.Msg m, String tag) {
		String p = m.payload;
		// Cuts the text between the first opening tag and its closing tag; the +2 skips the two
		// angle brackets. A missing tag makes indexOf return -1 and substring throw. A
		// CDATA-wrapped value would come back with its wrapper, so it is used only on plain
		// numeric fields here.
		return p.substring(p.indexOf("<" + tag + ">") + tag.length() + 2, p.indexOf("</" + tag + ">"));
	}

	/** Split in two: a typed share of 2.92 (2.90 rounded) in cash with change, the rest by card; each ends in a receipt and a payment event. */
	@Test
	public void splitPaymentCashWithChangeThenCard() throws Exception {
		PaymentActivity payment = meterTripToPayment();
		FeeCounter fc = MeterActivity.getFeeCounter();
		float total = fc.getTotalSum();
		payment.onShareClicked(null);
		Dialog share = TripSteps.dialog();
		((EditText) share.findViewById(R.id.shareSumField)).setText("2.92");
		share.findViewById(R.id.shareDialogOk).performClick();
		// A typed share sets the amount for this payment only, not the trip total, and the share
		// is stored unrounded.
		assertEquals(2.92f, fc.getAmountToPay(), 0.001f);

		payment.findViewById(R.id.cashButton).performClick();
		Dialog cash = TripSteps.dialog();
		((EditText) cash.findViewById(R.id.cashField)).setText("20");
		float rounded = fc.getAmountToPay(true); // 2.90
		// The change shown for a 20 note is 20 minus the rounded share, 17.10, formatted with two
		// decimals as the dialog's field is.
		assertEquals(String.format("%.2f", 20 - rounded), ((TextView) cash.findViewById(R.id.cashBackSum)).getText().toString());
		cash.findViewById(R.id.cashDialogOk).performClick();
		// Paying starts a Receipt. The test builds it from the intent that waitForActivity yields
		// within 2000 ms.
		Intent cashReceiptIntent = AppDriver.waitForActivity(payment, 2000);
		Receipt cashReceipt = Robolectric.buildActivity(Receipt.class, cashReceiptIntent).setup().get();
		String text = ((TextView) cashReceipt.findViewById(R.id.receiptLabel)).getText().toString();
		assertTrue(text, text.contains(money(20 - rounded)));
		TripSteps.closeReceipt(cashReceipt);
		// Robolectric does not deliver the Receipt's result by itself, so it is handed back by
		// hand. With only the share paid, PaymentActivity must stay open for the rest.
		shadowOf(payment).receiveResult(cashReceiptIntent, 0, null);
		assertFalse("the rest still to pay", payment.isFinishing());

		payment.findViewById(R.id.cardButton).performClick();
		// The card pays the remainder. After that receipt closes, the payment finishes with -1,
		// the value of Activity.RESULT_OK.
		TripSteps.dialog().findViewById(R.id.cardDialogOk).performClick();
		Receipt cardReceipt = TripSteps.next(payment, Receipt.class);
		TripSteps.closeReceipt(cardReceipt);
		assertTrue(payment.isFinishing());
		assertEquals(-1, shadowOf(payment).getResultCode());

		// The two events are found by their PAYMENT_TYPE, not by arrival order. Their sums must
		// add up to the total within 0.06, which leaves room for the cash rounding of the first
		// share.
		DispatchServer.Msg first = driver.server.waitFor(m -> m.type.equals("QSEND") && m.payload.contains("<PAYMENT_TYPE>kateinen<"), 15000);
		DispatchServer.Msg second = driver.server.waitFor(m -> m.type.equals("QSEND") && m.payload.contains("<PAYMENT_TYPE>Korttimaksu<"), 15000);
		assertNotNull(first);
		assertNotNull(second);
		assertEquals(total, Float.parseFloat(tag(first, "SUM")) + Float.parseFloat(tag(second, "SUM")), 0.06f);
	}

	private static String money(float f) {
		// Uses the app's money format so the expected change text matches the receipt label
		// character for character.
		return fi.dallatra.ape.util.ApeFormat.moneyFormat().format(f);
	}

	/** VAT 25.5 % chosen and 10 % off in DiscountActivity; paid exactly in cash. */
	@Test
	public void vatRateAndDiscountReachThePaymentEvent() throws Exception {
		PaymentActivity payment = meterTripToPayment();
		FeeCounter fc = MeterActivity.getFeeCounter();
		float base = fc.getTotalSum();
		// Index 2 of the tax list gives 25.5 %. The total is recomputed from the 14 % base, for
		// example 20.00 / 1.14 × 1.255 ≈ 22.02.
		TripSteps.pickFromList(payment.findViewById(R.id.taxButton), 2);
		assertEquals(25.5f, fc.getTaxPercent(), 0.001f);
		assertEquals(base / 1.14f * 1.255f, fc.getTotalSum(), 0.01f);
		float withVat = fc.getTotalSum();

		payment.onDiscountClicked(null);
		DiscountActivity discount = TripSteps.next(payment, DiscountActivity.class);
		((EditText) discount.findViewById(R.id.discountAmount)).setText("10");
		discount.findViewById(R.id.discountOkButton).performClick();
		assertTrue(discount.isFinishing());
		// DiscountActivity's result code and intent are copied into PaymentActivity by hand. There
		// the typed 10 becomes the fraction 0.1 on the counter.
		shadowOf(payment).receiveResult(TripSteps.lastIntent, shadowOf(discount).getResultCode(), shadowOf(discount).getResultIntent());
		assertEquals(0.1f, fc.getDiscount(), 0.0001f);

		Receipt receipt = TripSteps.payCash(payment, "");
		TripSteps.closeReceipt(receipt);
		DispatchServer.Msg m = trip.queued("payment_", 15000);
		assertNotNull(m);
		assertEquals(25.5f, Float.parseFloat(tag(m, "TAX_PERCENT")), 0.001f);
		assertEquals(0.1f, Float.parseFloat(tag(m, "DISCOUNT")), 0.0001f);
		// The 0.03 tolerance covers cash rounding of withVat × 0.9, for example 22.02 × 0.9 =
		// 19.818, paid as 19.80.
		assertEquals(withVat * 0.9f, Float.parseFloat(tag(m, "SUM")), 0.03f);
	}

	/** An interim payment (valimaksu) by card returns to the running meter. */
	@Test
	public void interimPaymentReturnsToTheMeter() throws Exception {
		driver = new AppDriver(true);
		trip = new TripSteps(driver).login();
		MeterActivity meter = trip.startMeter();
		FeeCounter fc = MeterActivity.getFeeCounter();
		meter.findViewById(R.id.buttonValimaksu).performClick();
		// The interim-payment button starts PaymentActivity from the running meter. The intent is
		// kept on trip so that returnToMeter can use it.
		Intent pi = AppDriver.waitForActivity(meter, 2000);
		trip.paymentIntent = pi;
		PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, pi).setup().get();
		payment.findViewById(R.id.cardButton).performClick();
		TripSteps.dialog().findViewById(R.id.cardDialogOk).performClick();
		TripSteps.closeReceipt(TripSteps.next(payment, Receipt.class));
		trip.returnToMeter(payment);
		assertFalse(meter.isFinishing());
		// After returning, the meter must still be open, its counter not paused and the card sum
		// counted as paid.
		assertFalse(fc.isPaused());
		assertTrue(fc.getAmountPaid() > 0);
		assertNotNull(trip.queued("payment_", 15000));
	}

	/** VIP card: VCARD_VERIFY -> the stand-in's VCARD_RESULT; a discount card's percent is applied and shown. */
	@Test
	public void vipCardVerifiedAtServerGivesItsDiscount() throws Exception {
		PaymentActivity payment = meterTripToPayment();
		FeeCounter fc = MeterActivity.getFeeCounter();
		payment.onVIPClicked(null);
		Dialog vip = TripSteps.dialog();
		((EditText) vip.findViewById(R.id.vip_dialog_cardnumber_edit)).setText("900100");
		vip.findViewById(R.id.dialog_vip_ok).performClick();
		// The typed card number travels as field 1 of VCARD_VERIFY. The discount arrives only
		// after the server's reply, so the test waits with idleUntil until it is set.
		assertNotNull(driver.server.waitFor(m -> m.type.equals("VCARD_VERIFY") && m.field(1).equals("900100"), 5000));
		assertTrue(AppDriver.idleUntil(() -> fc.getDiscount() > 0, 5000));
		assertEquals(0.10f, fc.getDiscount(), 0.0001f);
		// Applying the card's discount also shows an alert dialog, which must be on screen within
		// 3 s.
		assertTrue(AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 3000));

		// a bonus card given goes with the payment to the receipt
		payment.openBonusDialog(null);
		Dialog bonus = TripSteps.dialog();
		((EditText) bonus.findViewById(R.id.payment_bonuscard_number)).setText("7001234");
		bonus.findViewById(R.id.payment_bonuscard_ok).performClick();
		Receipt receipt = TripSteps.payCash(payment, "");
		// The bonus card number given in the dialog must reach Receipt as the pbCardNumber extra
		// of its intent.
		assertEquals("7001234", TripSteps.lastIntent.getStringExtra("pbCardNumber"));
		TripSteps.closeReceipt(receipt);
		assertNotNull(trip.queued("payment_", 15000));
	}

	/** KELA: the deductible (omavastuu) paid in cash, the rest billed to a customer of customer_companies2 found by search. */
	@Test
	public void kelaDeductibleInCashRestBilledToCustomer() throws Exception {
		PaymentActivity payment = meterTripToPayment();
		FeeCounter fc = MeterActivity.getFeeCounter();
		float total = fc.getTotalSum();
		payment.findViewById(R.id.payment_kela_button).performClick();
		payment.findViewById(R.id.payment_omavastuu_button).performClick();
		Dialog own = TripSteps.dialog();
		((EditText) own.findViewById(R.id.dialog_omavastuu_sum)).setText("2");
		own.findViewById(R.id.dialog_omavastuu_ok).performClick();
		// In KELA mode a deductible of 2 makes the amount to pay 2, and the label shows the KELA
		// share as the total minus 2, in money format.
		assertEquals(2f, fc.getAmountToPay(), 0.001f);
		assertEquals(String.format("Kelan osuus %s €", fi.dallatra.ape.util.ApeFormat.moneyFormat().format(total - 2)),
				((TextView) payment.findViewById(R.id.payment_kela_share)).getText().toString());

		Receipt ownReceipt = TripSteps.payCash(payment, "");
		Intent ownIntent = TripSteps.lastIntent;
		TripSteps.closeReceipt(ownReceipt);
		shadowOf(payment).receiveResult(ownIntent, 0, null);
		// Once the deductible's receipt result is handed back, cash is disabled and an event of
		// type oma kateinen is queued.
		assertFalse(payment.findViewById(R.id.cashButton).isEnabled());
		assertNotNull(driver.server.waitFor(m -> m.type.equals("QSEND") && m.payload.contains("<PAYMENT_TYPE>oma kateinen<"), 15000));

		payment.findViewById(R.id.payment_choose_kela_button).performClick();
		Dialog billing = TripSteps.dialog();
		((EditText) billing.findViewById(R.id.billing_customer_search)).setText("sosiaali");
		// The condition never holds, so this only idles the main looper for 200 ms while the typed
		// search takes effect before OK.
		AppDriver.idleUntil(() -> false, 200);
		((EditText) billing.findViewById(R.id.billing_custom_brief_field)).setText("Kela-kyyti");
		billing.findViewById(R.id.billing_custom_ok).performClick();
		Receipt kela = TripSteps.next(payment, Receipt.class);
		assertTrue(payment.isFinishing());
		String text = ((TextView) kela.findViewById(R.id.receiptLabel)).getText().toString();
		// Whitespace is stripped so the label and the customer name match whatever the receipt's
		// line layout is.
		assertTrue(text, text.replaceAll("\\s", "").contains("Laskutettava:Kaupunginsosiaalitoimi"));
		TripSteps.closeReceipt(kela);
		DispatchServer.Msg billed = driver.server.waitFor(m -> m.type.equals("QSEND") && m.payload.contains("<PAYMENT_TYPE>laskutus<"), 15000);
		assertNotNull(billed);
		// The billed event carries the rest, the total minus 2, and the row id of the customer
		// found by the search.
		assertEquals(total - 2, Float.parseFloat(tag(billed, "SUM")), 0.01f);
		assertEquals("7502", tag(billed, "CUSTOMER_ROW_ID"));
	}

	/** A reservation trip begun from the drive list; its interim payment is billed to the reservation's customer. */
	@Test
	public void reservationTripBilledToCustomer() throws Exception {
		driver = new AppDriver(true);
		trip = new TripSteps(driver).reservation("R-9101", "Laskutusajo Laine").login();
		PaymentActivity payment = reservationInterimPayment("R-9101");
		// A reservation's interim payment disables cash and enables billing. The receipt then
		// names the reservation's text and the closing brief goes into the event as CDATA.
		assertFalse(payment.findViewById(R.id.cashButton).isEnabled());
		assertTrue(payment.findViewById(R.id.billingButton).isEnabled());
		payment.findViewById(R.id.billingButton).performClick();
		TripSteps.dialog().findViewById(R.id.billingDialogOk).performClick();
		Receipt receipt = TripSteps.next(payment, Receipt.class);
		String text = ((TextView) receipt.findViewById(R.id.receiptLabel)).getText().toString();
		assertTrue(text, text.contains("Laskutusajo Laine"));
		TripSteps.closeReceipt(receipt, "Lyhyt ajo");
		DispatchServer.Msg billed = driver.server.waitFor(m -> m.type.equals("QSEND") && m.payload.contains("<PAYMENT_TYPE>laskutus<"), 15000);
		assertNotNull(billed);
		assertTrue(billed.payload, billed.payload.contains("<BRIEF><![CDATA[Lyhyt ajo]]></BRIEF>"));
	}

	/** Begins the reservation from the meter button's drive list and opens its interim payment. */
	private PaymentActivity reservationInterimPayment(String id) {
		// The reservation is marked imported before the drive list opens. After begin, the meter's
		// active order must be the reservation id.
		TripSteps.imported(id);
		trip.main.findViewById(R.id.main_meterdrive_button).performClick();
		ReservationListActivity list = TripSteps.next(trip.main, ReservationListActivity.class);
		TripSteps.begin(list, id);
		MeterActivity meter = trip.meter = TripSteps.next(list, MeterActivity.class);
		assertEquals(id, MeterActivity.getFeeCounter().getActiveOrder());
		// Cleared so that the next started activity found after the button click is
		// PaymentActivity and not that list.
		shadowOf(meter).clearNextStartedActivities(); // the drive list the meter opens
		meter.findViewById(R.id.buttonValimaksu).performClick();
		return TripSteps.next(meter, PaymentActivity.class);
	}

	/** A school trip: only school billing is allowed; the bill carries the list's billing number. */
	@Test
	public void reservationTripSchoolBilled() throws Exception {
		driver = new AppDriver(true);
		trip = new TripSteps(driver).reservation("R-9103", "Koululista 42", "schoolBilling").login();
		PaymentActivity payment = reservationInterimPayment("R-9103");
		// A school reservation disables ordinary billing and enables the school button. The dialog
		// shows the list text, and the billed event's BILLING_NUMBER is the reservation id with an
		// L- prefix, plus the typed brief.
		assertFalse(payment.findViewById(R.id.billingButton).isEnabled());
		assertTrue(payment.findViewById(R.id.payment_school_button).isEnabled());
		payment.findViewById(R.id.payment_school_button).performClick();
		Dialog school = TripSteps.dialog();
		assertEquals("Koululista 42", ((TextView) school.findViewById(R.id.school_dialog_listnumber_value)).getText().toString());
		((EditText) school.findViewById(R.id.school_dialog_briefing_value)).setText("Aamukyyti");
		school.findViewById(R.id.school_dialog_ok).performClick();
		TripSteps.closeReceipt(TripSteps.next(payment, Receipt.class), "Lyhyt ajo");
		DispatchServer.Msg billed = driver.server.waitFor(m -> m.type.equals("QSEND") && m.payload.contains("<PAYMENT_TYPE>laskutus<"), 15000);
		assertNotNull(billed);
		assertTrue(billed.payload, billed.payload.contains("<BILLING_NUMBER><![CDATA[L-R-9103]]></BILLING_NUMBER>"));
		assertTrue(billed.payload, billed.payload.contains("Aamukyyti"));
	}

	/** Contract button -> contract price dialog -> contract meter; the sum changed in payment is what is paid. */
	@Test
	public void contractTripWithChangedSum() throws Exception {
		driver = new AppDriver(true);
		trip = new TripSteps(driver).login();
		trip.main.findViewById(R.id.contractButton).performClick();
		ReservationListActivity list = TripSteps.next(trip.main, ReservationListActivity.class);
		// The "not from list" button skips choosing a reservation. A price of 30 with the default
		// tax starts MeterActivity with the contract extra, and the counter's total is that fixed
		// price.
		list.findViewById(R.id.reservationlist_notfromlist_button).performClick();
		Dialog price = TripSteps.dialog();
		((EditText) price.findViewById(R.id.contractPriceField)).setText("30");
		((RadioButton) price.findViewById(R.id.contractDefaultTaxRadio)).setChecked(true);
		price.findViewById(R.id.contractPriceOkButton).performClick();
		Intent mi = AppDriver.waitForActivity(list, 2000);
		assertTrue(mi.getBooleanExtra("contract", false));
		trip.meter = Robolectric.buildActivity(MeterActivity.class, mi).setup().get();
		FeeCounter fc = MeterActivity.getFeeCounter();
		assertTrue(fc.isContractPrice());
		assertEquals(30f, fc.getTotalSum(), 0.001f);

		PaymentActivity payment = trip.stopMeter();
		payment.findViewById(R.id.changeSumButton).performClick();
		Dialog change = TripSteps.dialog();
		((EditText) change.findViewById(R.id.change_contractsum_valuefield)).setText("25");
		change.findViewById(R.id.change_contractsum_ok).performClick();
		// Changing the contract sum to 25 sets the amount to pay. The payment event's SUM is then
		// 25, and the travel event is typed sopimus.
		assertEquals(25f, fc.getAmountToPay(), 0.001f);
		payment.findViewById(R.id.cardButton).performClick();
		TripSteps.dialog().findViewById(R.id.cardDialogOk).performClick();
		TripSteps.closeReceipt(TripSteps.next(payment, Receipt.class));
		trip.returnToMeter(payment);
		DispatchServer.Msg travel = trip.queued("travel_", 15000);
		assertNotNull(travel);
		assertTrue(travel.payload.contains("<TRAVEL_TYPE>sopimus</TRAVEL_TYPE>"));
		DispatchServer.Msg pay = trip.queued("payment_", 15000);
		assertEquals(25f, Float.parseFloat(tag(pay, "SUM")), 0.001f);
	}
}
