package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import fi.dallatra.ape.tds.ReservationListActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.dispatch.DispatchServer;

/** Steps of the meter and payment jobs shared by their tests: the app's own screens driven as a user would. */
public class TripSteps {
	public final AppDriver driver;
	public MainActivity main;
	public MeterActivity meter;
	public Intent meterIntent, paymentIntent;
	/**
	 * Position reported by drive()'s GPS fixes; only lon changes, so movement is always east.
	 */
	private double lat = 60.1700, lon = 24.9400;

	public TripSteps(AppDriver driver) {
		this.driver = driver;
	}

	/** Sets a key of the client.conf that AppDriver wrote, before start. */
	public TripSteps conf(String key, Object value) throws Exception {
		java.io.File f = new java.io.File(driver.app.getFilesDir(), "client.conf");
		org.json.JSONObject conf = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8"));
		java.nio.file.Files.write(f.toPath(), conf.put(key, value).toString().getBytes("UTF-8"));
		return this;
	}

	/** Adds a row to a table of the stand-in's data by column name (in-memory, this test's server only). */
	public TripSteps row(String table, String... colValue) {
		stubs.dispatch.DispatchData.Table t = driver.server.data().table(table, colValue[0]);
		for (int i = 0; i < colValue.length; i += 2) {
			if (t.col(colValue[i]) < 0) { // a column the sample table leaves out: added, empty in its rows
				String[] h = java.util.Arrays.copyOf(t.header, t.header.length + 1);
				h[h.length - 1] = colValue[i];
				// copyOf pads the new column with null, and the next line turns those nulls into
				// "".
				for (int j = 0; j < t.rows.size(); j++) t.rows.set(j, java.util.Arrays.copyOf(t.rows.get(j), h.length));
				for (String[] old : t.rows) if (old[h.length - 1] == null) old[h.length - 1] = "";
				t.header = h;
			}
		}
		// The row is sized to the widened header, because Table.add rejects a length mismatch.
		String[] r = new String[t.header.length];
		java.util.Arrays.fill(r, "");
		for (int i = 0; i < colValue.length; i += 2) t.set(r, colValue[i], colValue[i + 1]);
		t.add(r);
		return this;
	}

	/** A km reservation (type 2) of the car due in 5 minutes, one pick-up point and the fees it allows, in the stand-in's data. */
	public TripSteps reservation(String id, String name, String... paymentTypes) {
		for (String type : paymentTypes) row("vehicle_reservations_payment_types", "reservations_export_system_id", id, "payment_type_id", type);
		String due = fi.dallatra.ape.util.ApeFormat.sqlDateTimeFormat().format(new java.util.Date(System.currentTimeMillis() + 5 * 60000));
		row("vehicle_reservations", "reservations_export_system_id", id, "reservations_type", "2", "reservations_car_id", "ABC-123",
				"reservations_starttime", due, "reservations_endtime", due, "reservations_name", name, "reservations_price", "0", "reservations_state", "0",
				"reservations_data_extra1", due.substring(0, 10), "reservations_data_extra2", "L-" + id);
		row("vehicle_reservations_routepoints", "routepoints_id", "91011", "reservations_export_system_id", id, "routepoints_time", due,
				"routepoints_order", "1", "routepoints_address_readable", "Mannerheimintie 5, Helsinki", "routepoints_customer_name", "Liisa Laine",
				"routepoints_lat", "60.16868", "routepoints_lon", "24.94142", "routepoints_type", "0", "routepoints_customer_count", "1", "routepoints_state", "0",
				"routepoints_export_id", "E-91011", "routepoints_destination_export_id", "");
		for (String[] fee : new String[][] { { "taksa1", "1.59", "1", "4" }, { "perus1", "5.90", "", "" }, { "perus2", "8.90", "", "" }, { "odotus", "62.40", "", "" }, { "extra1", "4.00", "", "" } }) {
			row("vehicle_reservations_allowed_fees", "reservations_export_system_id", id, "tm_fee_type_id", fee[0], "unit_price", fee[1],
					"customer_count_min", fee[2], "customer_count_max", fee[3], "tm_fee_label", fee[0]);
		}
		return this;
	}

	/** Waits until the reservation is in the app's database. */
	public static void imported(String id) {
		// Polls the database. The cursor is closed on each try.
		assertTrue("reservation imported", AppDriver.idleUntil(() -> {
			try (android.database.Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT 1 FROM vehicle_reservations WHERE reservations_export_system_id=?", new String[] { id })) {
				return c.getCount() > 0;
			}
		}, 10000));
	}

	/** Presses the reservation's begin button in the drive list. */
	public static void begin(ReservationListActivity list, String id) {
		android.widget.ExpandableListView lv = (android.widget.ExpandableListView) list.findViewById(R.id.reservation_listview);
		android.widget.ExpandableListAdapter la = lv.getExpandableListAdapter();
		int g = 0;
		while (!((fi.dallatra.ape.tds.Reservation) la.getGroup(g)).exportSystemId.equals(id)) g++;
		// The begin button sits in the group's first child.
		la.getChildView(g, 0, true, null, lv).findViewById(R.id.reservationlist_child_beginbutton).performClick();
	}

	/** Logs in, waits for the server's fee table and starts the location service. */
	public TripSteps login() throws Exception {
		driver.start();
		main = driver.login("1001", "2468");
		assertNotNull(driver.server.waitFor("GET_FEETABLE_VALID", 5000));
		// 1.59f is taksa1's price in the server's table, so this waits until the server's table
		// has replaced the app's own.
		assertTrue("server fee table loaded", AppDriver.idleUntil(() -> FeeTable.getInstance().getFee("taksa1") == 1.59f, 5000));
		// Created but not started.
		Robolectric.buildService(ApeLocationService.class).create();
		return this;
	}

	/** The intent of the activity that next() started last. */
	public static Intent lastIntent;

	/** The next activity asked for by from, of the given class, created and resumed. */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Also stores the intent in lastIntent. If no intent comes within 5 s, the assert fails.
		Intent i = lastIntent = AppDriver.waitForActivity(from, 5000);
		assertNotNull(cls.getSimpleName() + " expected", i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** Main's meter button -> drive list -> "not from list" -> the running meter. */
	public MeterActivity startMeter() {
		main.findViewById(R.id.main_meterdrive_button).performClick();
		ReservationListActivity list = next(main, ReservationListActivity.class);
		View notFromList = list.findViewById(R.id.reservationlist_notfromlist_button);
		assertEquals(View.VISIBLE, notFromList.getVisibility());
		notFromList.performClick();
		meterIntent = AppDriver.waitForActivity(list, 5000);
		assertEquals(MeterActivity.class.getName(), meterIntent.getComponent().getClassName());
		meter = Robolectric.buildActivity(MeterActivity.class, meterIntent).setup().get();
		return meter;
	}

	/** Drives metres towards east at speedMs (0 stands), a GPS fix every 0.5 s through the location shadow. */
	public void drive(int metres, float speedMs) {
		// One step per 20 m, at least one. Step 0 sends a fix without moving, so there are steps +
		// 1 fixes. For example, 100 m gives 5 steps, 6 fixes and about 2.5 s. Under 20 m, the
		// whole distance goes in one step; 0 m sends two fixes at the same point.
		int steps = Math.max(1, metres / 20);
		for (int s = 0; s <= steps; s++) {
			if (s > 0) {
				// Metres to degrees of longitude: 111320 m per degree at the equator, times
				// cos(lat). At 60.17° that is about 55370 m per degree, so 20 m is about 0.00036°.
				lon += (metres / (double) steps) / (111320 * Math.cos(Math.toRadians(lat)));
				// The condition is never true, so this just lets 500 ms pass between fixes.
				AppDriver.idleUntil(() -> false, 500);
			}
			AppDriver.gpsFix(lat, lon, speedMs, 0);
			AppDriver.idleUntil(() -> true, 50);
		}
	}

	/** Stops the meter and returns the payment screen it opened. */
	public PaymentActivity stopMeter() {
		meter.onStopMeter(null);
		paymentIntent = AppDriver.waitForActivity(meter, 5000);
		assertEquals(PaymentActivity.class.getName(), paymentIntent.getComponent().getClassName());
		return Robolectric.buildActivity(PaymentActivity.class, paymentIntent).setup().get();
	}

	/** Picks an entry of the list dialog that the view's click opened. */
	public static void pickFromList(View opener, int index) {
		opener.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("list dialog expected", d);
		shadowOf(d).clickOnItem(index);
	}

	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull("dialog expected", d);
		return d;
	}

	/** Pays cash in the payment screen; returns the receipt screen it opened. */
	public static Receipt payCash(PaymentActivity payment, String given) {
		payment.findViewById(R.id.cashButton).performClick();
		Dialog d = dialog();
		((EditText) d.findViewById(R.id.cashField)).setText(given);
		d.findViewById(R.id.cashDialogOk).performClick();
		return next(payment, Receipt.class);
	}

	/** Closes the receipt without a comment: the payment event is queued. */
	public static void closeReceipt(Receipt receipt) {
		receipt.onBackPressed();
		// Gives the back press time to open the comment dialog before dialog() reads it.
		AppDriver.idleUntil(() -> false, 100);
		dialog().findViewById(R.id.reservation_comments_dont_send).performClick();
		assertTrue(receipt.isFinishing());
	}

	/** Closes the receipt with a comment (a short reservation trip asks for one): the payment event is queued with it. */
	public static void closeReceipt(Receipt receipt, String comment) {
		receipt.onBackPressed();
		AppDriver.idleUntil(() -> false, 100);
		Dialog d = dialog();
		((EditText) d.findViewById(R.id.reservation_comments_text)).setText(comment);
		d.findViewById(R.id.reservation_comments_send).performClick();
		assertTrue(receipt.isFinishing());
	}

	/** Hands the finished payment screen's result back to the meter. */
	public void returnToMeter(PaymentActivity payment) {
		assertTrue("payment closed", payment.isFinishing());
		// Passes the payment's result code and intent to the meter by hand, since the two
		// activities were built separately.
		shadowOf(meter).receiveResult(paymentIntent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
	}

	/** Ends the test's trip for the location service, whose listeners are static and outlive the test here as they would not a process. */
	public static void release() {
		// The FeeCounter is null when no meter was started.
		if (MeterActivity.getFeeCounter() != null) ApeLocationService.removeListener(MeterActivity.getFeeCounter());
	}

	/** The QSEND of a queue file with the prefix, as it reached the server. */
	public DispatchServer.Msg queued(String prefix, long ms) throws InterruptedException {
		// Field 3 of QSEND is the queue file name. "payment_" matches any payment, and
		// "payment_<id>H" matches only that refund.
		return driver.server.waitFor(m -> m.type.equals("QSEND") && m.field(3).startsWith(prefix), ms);
	}
}
