/*
 * Drives the account viewer from a logged-in main screen through AppDriver: dates are picked, a
 * wrong PIN and then a right one are tried, and the report, fuel card info and fee list are each
 * checked on screen, on the printer or in the messages the test dispatch server receives. The
 * static helpers are shared with AccountRulesTest, so their asserts hold in both classes.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.dispatch.DispatchServer.Msg;

/** Account report, fuel card and fee list job: from the main screen's reports button to the server and the printer. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * Set per test and stopped in tearDown, so the server and the app's comm links do not carry
	 * over into the next test.
	 */
	private AppDriver driver;

	@After
	public void tearDown() {
		// Still null when a test failed before creating its driver.
		if (driver != null) driver.stop();
	}

	/** Logs in (printer configured) and opens the account viewer from the main screen. */
	static AccountViewerActivity openAccountViewer(AppDriver driver) throws Exception {
		MainActivity main = MessagesJobsTest.loggedIn(driver);
		// the fee table of the stand-in (FEETABLE) has replaced the built-in one
		assertTrue(AppDriver.idleUntil(() -> FeeTable.getInstance().getFee("taksa1") == 1.59f, 5000));
		assertTrue(main.findViewById(R.id.main_account_viewer_button).isEnabled()); // enableReports
		main.findViewById(R.id.main_account_viewer_button).performClick();
		// The click is followed for up to 2 s, and the recorded intent is then used to build and
		// set up the viewer, because Robolectric does not start the next activity by itself.
		Intent next = AppDriver.waitForActivity(main, 2000);
		assertEquals(AccountViewerActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(AccountViewerActivity.class, next).setup().get();
	}

	/** Opens the date field's picker, checks its title and picks the date. */
	static void pickDate(AccountViewerActivity viewer, int field, int titleId, int year, int month, int day) {
		viewer.findViewById(field).performClick();
		// The picker is taken as the latest dialog, so the click on the field must be what opened
		// it.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(viewer.getString(titleId), String.valueOf(shadowOf(picker).getTitle()));
		// DatePicker months count from zero, so a call with (2026, 10, 1) shows as 01.11.2026.
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits up to 1 s for the dialog to close; the result is not checked.
		AppDriver.idleUntil(() -> !picker.isShowing(), 1000);
	}

	/** The layout's button with this text (the get-info and fee buttons have no id). */
	static View button(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Fails unless exactly one view matches, so a second view with the same text would break
		// every caller.
		assertEquals(1, found.size());
		return found.get(0);
	}

	static String info(AccountViewerActivity viewer) {
		return ((TextView) viewer.findViewById(R.id.account_infofield)).getText().toString();
	}

	@Test
	public void reportFuelCardAndFeesArePrintedAndMailed() throws Exception {
		driver = new AppDriver(true);
		AccountViewerActivity viewer = openAccountViewer(driver);
		pickDate(viewer, R.id.account_startdate_value, R.string.choose_start_date, 2026, 10, 1);
		pickDate(viewer, R.id.account_enddate_value, R.string.choose_end_date, 2026, 10, 30);
		assertEquals("01.11.2026", ((TextView) viewer.findViewById(R.id.account_startdate_value)).getText().toString());
		EditText pin = viewer.findViewById(R.id.account_pin_value);

		pin.setText("1111");
		button(viewer, "Hae tiedot").performClick();
		// A wrong PIN puts only the error text in the info field and leaves printing disabled.
		assertTrue(AppDriver.idleUntil(() -> info(viewer).equals("error_pin_incorrect"), 5000));
		assertFalse(viewer.findViewById(R.id.account_print_button).isEnabled());

		// Clearing the received messages first means the GETA awaited below comes from the second
		// attempt.
		driver.server.clearReceived();
		pin.setText("2468");
		button(viewer, "Hae tiedot").performClick();
		Msg geta = driver.server.waitFor("GETA", 5000);
		assertNotNull(geta);
		// Fields 1 to 5 of the request are the picked days widened to 00:00 and 23:59, the user
		// 101, the PIN and the YID that AppDriver wrote into client.conf.
		assertEquals("2026-11-01 00:00|2026-11-30 23:59|101|2468|Y12", String.join("|", Arrays.copyOfRange(geta.fields, 1, 6)));
		assertTrue(AppDriver.idleUntil(() -> info(viewer).startsWith("TILITYSRAPORTTI"), 5000));
		assertTrue(info(viewer).contains("Matti Virtanen"));
		// "%-20s %8s" pads the label to 20 characters and right-aligns the amount in 8; the total
		// 2575.70 is the report's 845.50 + 1320.20 + 410.00.
		assertTrue(info(viewer).contains(String.format("%-20s %8s", "Yhteensä", "2575.70")));
		assertTrue(viewer.findViewById(R.id.account_print_button).isEnabled());
		viewer.findViewById(R.id.account_print_button).performClick();
		String paper = MessagesJobsTest.printed(5000);
		// The printout is checked for the title and the 2298.00 sum, which the screen checks above
		// do not cover.
		assertTrue(paper, paper.contains("TILITYSRAPORTTI") && paper.contains("2298.00"));

		viewer.findViewById(R.id.account_polttoaine).performClick();
		Msg fuel = driver.server.waitFor("GetPolttoaineInfo", 5000);
		// The fuel card request carries the PIN as its field 1.
		assertEquals("2468", fuel.field(1));
		assertTrue(AppDriver.idleUntil(() -> info(viewer).startsWith("Polttoainekortti 7080 0012 3456\nKulutettu"), 5000));

		button(viewer, "Maksut").performClick();
		// Fee rows use the same 20 + 8 column layout as the report.
		assertTrue(info(viewer), info(viewer).contains(String.format("%-20s %8s", "3-4", "1.79")));
		assertTrue(info(viewer).contains(String.format("%-20s %8s", "Lentokenttälisä", "8.00")));
		viewer.findViewById(R.id.account_email_button).performClick();
		Dialog mail = ShadowDialog.getLatestDialog();
		((EditText) mail.findViewById(R.id.send_email_address)).setText("matti@example.com");
		mail.findViewById(R.id.email_dialog_send).performClick();
		// Sending finishes the viewer at once, and the SEND_EMAIL message is awaited afterwards
		// for up to 15 s.
		assertTrue(viewer.isFinishing());
		Msg email = driver.server.waitFor("SEND_EMAIL", 15000);
		assertNotNull(email);
		// The typed address arrives as field 1, and the payload is the fee list text from its
		// TAKSAT title down to a closing Taksat line.
		assertEquals("matti@example.com", email.field(1));
		assertTrue(email.payload.startsWith("TAKSAT") && email.payload.endsWith("\nTaksat"));
	}
}
