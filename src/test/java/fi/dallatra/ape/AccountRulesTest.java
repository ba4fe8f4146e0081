/*
 * Checks the exact texts the account viewer builds: the report laid out in fixed columns, the raw
 * XML shown with print and email disabled when one report value is not a number, and the fee
 * list's heading and person groups after client.conf is rewritten to another initial fee type.
 * Both tests reach the viewer through the helpers of AccountJobsTest.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.dispatch.DispatchData;

/** Rules of the account viewer's texts: the report layout, a report it cannot read, the fee list's groups. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
	/**
	 * Created per test and stopped in tearDown.
	 */
	private AppDriver driver;

	@After
	public void tearDown() {
		if (driver != null) driver.stop();
	}

	/**
	 * Reads any TextView of the viewer as a plain string.
	 */
	static String text(AccountViewerActivity viewer, int id) {
		return ((TextView) viewer.findViewById(id)).getText().toString();
	}

	@Test
	public void reportIsLaidOutInColumnsAndAnUnreadableOneShowsRaw() throws Exception {
		driver = new AppDriver(true);
		AccountViewerActivity viewer = AccountJobsTest.openAccountViewer(driver);
		((EditText) viewer.findViewById(R.id.account_pin_value)).setText("2468");
		AccountJobsTest.button(viewer, "Hae tiedot").performClick();
		assertTrue(AppDriver.idleUntil(() -> AccountJobsTest.info(viewer).startsWith("TILITYSRAPORTTI"), 5000));
		// No dates were picked, so the start and end lines of the report both carry the text of
		// the start date field.
		String day = text(viewer, R.id.account_startdate_value);
		// Every line is compared in full, so any change to a label, a padding width or the
		// decimals fails here.
		assertEquals("TILITYSRAPORTTI\n\n"
				+ "Kuljettaja               1001\n"
				+ "Matti Virtanen\n"
				+ "Alku                 " + day + "\n"
				+ "Loppu                " + day + "\n"
				+ "\nKILOMETRIT\n"
				+ "Tuottamaton          182.4 km\n"
				+ "Tuottava             356.9 km\n"
				+ "Oma-ajo               12.0 km\n"
				+ "\nTILITETTÄVÄÄ\n"
				+ "Käteinen               845.50\n"
				+ "Kortit                1320.20\n"
				+ "Laskutus               410.00\n"
				+ "------------------------------------\n"
				+ "Yhteensä              2575.70\n"
				+ "Summa ALV 0%          2298.00\n", AccountJobsTest.info(viewer));
		assertTrue(viewer.findViewById(R.id.account_print_button).isEnabled());

		DispatchData.Table accounts = driver.server.data().accounts;
		// Sets brutto in the account row of user 101, the user whose report was just fetched, to
		// text that is not a number.
		accounts.set(accounts.first("shortUserId", "101"), "brutto", "n/a");
		AccountJobsTest.button(viewer, "Hae tiedot").performClick();
		// The viewer then falls back to showing the XML it received.
		assertTrue(AppDriver.idleUntil(() -> AccountJobsTest.info(viewer).contains("<brutto>n/a</brutto>"), 5000));
		assertTrue(AccountJobsTest.info(viewer).startsWith("<?xml"));
		// Neither printing nor mailing is offered for the raw text.
		assertFalse(viewer.findViewById(R.id.account_print_button).isEnabled());
		assertFalse(viewer.findViewById(R.id.account_email_button).isEnabled());
	}

	@Test
	public void feeListNamesTheMultiplierGroupsOfInitialFeeType() throws Exception {
		driver = new AppDriver(true);
		// This is the client.conf AppDriver wrote; it is read, changed and written back before the
		// app is started.
		File conf = new File(driver.app.getFilesDir(), "client.conf");
		JSONObject json;
		try (InputStream in = new FileInputStream(conf)) {
			json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		try (FileOutputStream out = new FileOutputStream(conf)) {
			// JSONObject.put returns the same object, so the whole config is written back with
			// only initialFeeType changed.
			out.write(json.put("initialFeeType", "2").toString().getBytes(StandardCharsets.UTF_8));
		}
		AccountViewerActivity viewer = AccountJobsTest.openAccountViewer(driver);
		AccountJobsTest.button(viewer, "Maksut").performClick();
		// With fee type 2 the heading names the multiplier step, and only the groups 5-6 and 7-8
		// carry the (Aloitus x 2) mark.
		assertEquals("TAKSAT\n\n"
				+ "Kerroin 2 taksaluokan välein\n"
				+ "Perusmaksu arki          5.90\n"
				+ "Perusmaksu yö ja pyhä     8.90\n"
				+ "Odotus €/h              62.40\n"
				+ "\n"
				+ "HENKILÖT                 €/km\n"
				+ "1-2                      1.59\n"
				+ "3-4                      1.79\n"
				+ "5-6 (Aloitus x 2)        1.99\n"
				+ "7-8 (Aloitus x 2)        2.19\n"
				+ "\n"
				+ "LISÄT\n"
				+ "Ennakkotilaus            4.00\n"
				+ "Avustuslisä              5.00\n"
				+ "Paarit                   3.00\n"
				+ "Lentokenttälisä          8.00\n"
				+ "Tavaralisä              10.00\n", AccountJobsTest.info(viewer));
	}
}
