/*
 * Checks FeeCounter's arithmetic with no activity or meter running. Each counter gets a fixed
 * contract price, so every expected number follows from that sum alone. setUp first clears
 * AppGlobals and then installs an empty configuration, a file store in the app's files dir, a
 * TravelPaymentManager and the car fee table, so each test starts from the same shared state.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import fi.dallatra.ape.afs.ApeFS;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FeeCounter's payment arithmetic: cash rounding and change, discount, split shares. */
@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// AppGlobals fields are static and outlive a test in the same JVM, so they are cleared and
		// rebuilt before each one.
		AppGlobals.deinitialize();
		AppGlobals.Conf = new ApeConf(new JSONObject());
		AppGlobals.AFS = new ApeFS(app, app.getFilesDir().getPath());
		AppGlobals.TPM = new TravelPaymentManager(app, 12, 1000, 2000, "Y12");
		FeeTable.setCurrentFeetable(FeeTable.Feetables.CAR_FEETABLE);
	}

	private FeeCounter contract(float sum) {
		FeeCounter fc = new FeeCounter(app);
		fc.setIsContractPrice(true);
		fc.setContractAmount(sum);
		return fc;
	}

	@Test
	public void cashIsRoundedToFiveCentsAndChangeReturned() {
		// Cash rounds to the nearest five cents: 12.34 to 12.35, 12.32 to 12.30 and 12.38 to
		// 12.40. With false, the exact sum stays.
		assertEquals(12.35f, contract(12.34f).getAmountToPay(true), 0.0001f);
		assertEquals(12.30f, contract(12.32f).getAmountToPay(true), 0.0001f);
		assertEquals(12.40f, contract(12.38f).getAmountToPay(true), 0.0001f);
		assertEquals(12.34f, contract(12.34f).getAmountToPay(false), 0.0001f);

		FeeCounter fc = contract(12.34f);
		// Paying 20 in cash records 12.35 as paid and 20 as cash received, so 7.65 goes back as
		// change and nothing is owed at the rounded figure.
		fc.Pay(20f, true);
		assertEquals(12.35f, fc.getSumOfLatestPayment(), 0.0001f);
		assertEquals(20f, fc.getLatestCash(), 0.0001f);
		assertEquals(0f, fc.getAmountRemaining(true), 0.0001f);
		assertTrue(fc.isAmountRemainingSmallerThanOneCent(true));

		FeeCounter part = contract(30f);
		part.Pay(10f);
		assertEquals(10f, part.getAmountPaid(), 0.0001f); // too little cash: all of it is paid, 20 still owed
		assertEquals(20f, part.getAmountRemaining(), 0.0001f);
	}

	@Test
	public void discountIsAFractionOfTheTotal() {
		FeeCounter fc = contract(50f);
		fc.setDiscount(0.1f);
		assertEquals(45f, fc.getTotalSum(), 0.0001f);
		assertEquals(50f, fc.getTotalSumWithoutDiscount(), 0.0001f);
		assertEquals(-5f, fc.getDiscountAmount(), 0.0001f);
		fc.Pay(45f);
		assertTrue(fc.isAmountRemainingSmallerThanOneCent());
	}

	@Test
	public void splitIntoEqualSharesOrAGivenShare() {
		FeeCounter fc = contract(30f);
		// Three shares of 30 are 10 each. Each payment lowers the share count by one, and an
		// overpayment of 15 still counts only 10.
		fc.setNumberOfSharesPayment(3);
		assertEquals(10f, fc.getAmountToPay(), 0.0001f);
		fc.Pay(10f);
		assertEquals(2, fc.getNumberOfSharesPayment());
		assertEquals(10f, fc.getAmountToPay(), 0.0001f);
		fc.Pay(15f); // change 5
		assertEquals(10f, fc.getSumOfLatestPayment(), 0.0001f);
		assertEquals(1, fc.getNumberOfSharesPayment());
		assertEquals(10f, fc.getAmountToPay(), 0.0001f);
		fc.Pay(10f);
		assertTrue(fc.isAmountRemainingSmallerThanOneCent());

		FeeCounter given = contract(30f);
		// A given share sets one payment. Afterwards the amount to pay returns to the remaining
		// 18.
		given.setAmountToPay(12f);
		assertEquals(12f, given.getAmountToPay(), 0.0001f);
		given.Pay(12f);
		assertEquals(18f, given.getAmountToPay(), 0.0001f);
	}
}
