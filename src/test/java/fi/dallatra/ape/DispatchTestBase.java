package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListView;

import fi.dallatra.ape.tds.CustomerListActivity;
import fi.dallatra.ape.tds.Reservation;
import fi.dallatra.ape.tds.ReservationListActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.dispatch.DispatchData;
import stubs.dispatch.DispatchServer;

/** Runs the app against the stand-in dispatch server; helpers of the dispatch job and rule tests. */
public abstract class DispatchTestBase {
	/**
	 * Made on first use by loginMain or startRoute, so startRoute can change the server's data
	 * before the app starts. Stopped in tearDown.
	 */
	protected AppDriver driver;
	/**
	 * The activity resumed last, kept by the lifecycle callback that loginMain registers.
	 */
	protected Activity resumed;

	@Before
	public void setUp() {
		if (AppGlobals.TDS != null) AppGlobals.TDS.stop(); // a new process has no TDS thread of an earlier run
		AppGlobals.TDS = null;
		// Offers are held in a static list that outlives a test, so offers from an earlier test
		// would show up in this one.
		AppGlobals.newOrders.clear();
		// the notification sound the app plays, as a device has it
		Context c = RuntimeEnvironment.getApplication();
		// Registers a 500 ms clip with no preparation delay, so the shadow player has media for
		// the notification sound the app plays.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c, Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	@After
	public void tearDown() {
		// The TDS is stopped before the driver.
		if (AppGlobals.TDS != null) AppGlobals.TDS.stop();
		if (driver != null) driver.stop();
	}

	/** Logs in (starting the stand-in unless the test did) and waits until the first-time update has rebuilt MainActivity; returns it. */
	protected MainActivity loginMain() throws Exception {
		// Skipped when the test made the driver itself, for example to change server data before
		// login.
		if (driver == null) driver = new AppDriver(true);
		// Every activity's resume lands in resumed. The wait below can then tell when the rebuilt
		// MainActivity replaces the one login opened.
		driver.app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity a) { resumed = a; }
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
		driver.start();
		driver.login("1001", "2468");
		// the first database import rebuilds MainActivity
		assertTrue("first-time update", AppDriver.idleUntil(() -> !BaseActivity.isFirstTimeUpdate() && resumed instanceof MainActivity && !resumed.isDestroyed(), 15000));
		return (MainActivity) resumed;
	}

	/** The driver sets the car state from the state button's dialog. */
	protected static void carState(MainActivity main, int buttonId) {
		// The state button opens a dialog, and the latest dialog is that one.
		main.findViewById(R.id.main_accepttds).performClick();
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
	}

	/** A GPS fix, then the main looper runs a while. */
	protected static void gpsFix(double lat, double lon, float speedMs, float bearing) {
		AppDriver.gpsFix(lat, lon, speedMs, bearing);
		// The condition is never true, so the main looper runs for the full 100 ms.
		AppDriver.idleUntil(() -> false, 100);
	}

	/** What the app sent that matches, running the main looper meanwhile; null after ms. */
	protected DispatchServer.Msg sent(Predicate<DispatchServer.Msg> p, long ms) {
		DispatchServer.Msg[] m = new DispatchServer.Msg[1];
		// The one-element array carries the match out of the lambda. The first matching message,
		// in order received, wins.
		AppDriver.idleUntil(() -> (m[0] = driver.server.received().stream().filter(p).findFirst().orElse(null)) != null, ms);
		return m[0];
	}

	/** The showing alert dialog whose message has the text, else null. */
	protected static AlertDialog dialogSaying(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Only the latest alert dialog is looked at, so an older dialog with the text still
		// showing gives null.
		return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(text) ? d : null;
	}

	/** The route point state info that the app queued for the point, decoded; null if none came. */
	protected String pointInfo(int routePointId, String state) {
		// The trailing "_" in the file-name prefix keeps point 12 from matching "misc_123_". The
		// header "RoutePointStateInfo2\n" is 21 characters, so the base64 body starts at index 21.
		DispatchServer.Msg m = sent(x -> x.type.equals("QSEND") && x.field(3).startsWith("misc_" + routePointId + "_") && x.payload.startsWith("RoutePointStateInfo2\n")
				&& DispatchServer.unb64(x.payload.substring(21)).contains(state), 12000);
		return m == null ? null : DispatchServer.unb64(m.payload.substring(21));
	}

	/** Answers yes to "arrived?" at the route point of the customer list; returns the point's view. */
	protected View arrive(CustomerListActivity customers, int group) {
		ExpandableListView lv = (ExpandableListView) customers.findViewById(R.id.customer_listview);
		lv.expandGroup(group);
		AppDriver.idleUntil(() -> false, 200);
		// With a null convertView the adapter builds a new child view. Clicks on it reach the
		// adapter's listeners, not the list's own row.
		View child = lv.getExpandableListAdapter().getChildView(group, 0, true, null, lv);
		child.findViewById(R.id.customerlist_destination_button).performClick();
		AlertDialog[] arrived = new AlertDialog[1];
		// The arrival question may take up to 2 s to show.
		assertTrue("arrived asked", AppDriver.idleUntil(() -> (arrived[0] = dialogSaying(customers.getString(R.string.customer_list_arrived))) != null, 2000));
		arrived[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idleUntil(() -> false, 200);
		return child;
	}

	protected MeterActivity routeMeter;
	protected Intent routeListIntent;

	/** Begins the reservation (its start moved to 20 min from now) from the reservation list into the meter; returns the customer list the meter opens. */
	protected CustomerListActivity startRoute(String exportId) throws Exception {
		if (driver == null) driver = new AppDriver(true);
		DispatchData.Table res = driver.server.data().tables.get("vehicle_reservations");
		// The start time must be changed before loginMain, because the first-time import loads the
		// reservation from the server. The format matches the table's text times.
		res.set(res.first("reservations_export_system_id", exportId), "reservations_starttime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 20 * 60000L)));
		MainActivity main = loginMain();
		// The server's taksa1 is 1.59 and the bundled table's is 1.60, so 1.59 shows the server's
		// fee table has loaded.
		assertTrue("fee table", AppDriver.idleUntil(() -> FeeTable.getInstance().getFee("taksa1") == 1.59f, 5000));
		// Robolectric only records started services, so the location service is created here.
		Robolectric.buildService(ApeLocationService.class).create();
		main.findViewById(R.id.main_reservations_button).performClick();
		// Robolectric starts no activity itself. The started intent is built into the list by
		// hand, and likewise for the meter and the customer list below.
		ReservationListActivity list = Robolectric.buildActivity(ReservationListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ExpandableListView lv = (ExpandableListView) list.findViewById(R.id.reservation_listview);
		int group = 0;
		while (!((Reservation) lv.getExpandableListAdapter().getGroup(group)).exportSystemId.equals(exportId)) group++;
		lv.getExpandableListAdapter().getChildView(group, 0, true, null, lv).findViewById(R.id.reservationlist_child_beginbutton).performClick();
		Intent meterIntent = AppDriver.waitForActivity(list, 3000);
		MeterActivity meter = Robolectric.buildActivity(MeterActivity.class, meterIntent).setup().get();
		// The meter opens the customer list straight after it is set up.
		Intent listIntent = AppDriver.waitForActivity(meter, 3000);
		assertEquals(CustomerListActivity.class.getName(), listIntent.getComponent().getClassName());
		CustomerListActivity customers = Robolectric.buildActivity(CustomerListActivity.class, listIntent).setup().get();
		// Kept so tests can reach the meter and reopen the customer list after the route has
		// begun.
		routeMeter = meter;
		routeListIntent = listIntent;
		return customers;
	}

	/** An offer as the dispatch server sends it, starting 14:00 on 12.12.2026 and expiring in secs. */
	static String[] offer(String id, String name, int secs) {
		// The route points are given with order 2 before order 1 in the array.
		String json = "{\"exportSystemId\":\"" + id + "\",\"name\":\"" + name + "\",\"starttime\":\"2026-12-12T14:00:00\",\"endtime\":\"2026-12-12T14:40:00\","
				+ "\"routepoints\":[{\"order\":2,\"type\":1,\"time\":\"2026-12-12T14:40:00\",\"addressReadable\":\"Tilkanmäki 2, Helsinki\",\"customerCount\":2,\"equipmentRequirements\":[]},"
				+ "{\"order\":1,\"type\":0,\"time\":\"2026-12-12T14:00:00\",\"addressReadable\":\"Bulevardi 20, Helsinki\",\"customerCount\":2,\"equipmentRequirements\":[1]}],"
				+ "\"price\":31.5}";
		// The expiry is local time in the table's text format, secs seconds from now.
		String expires = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + secs * 1000L));
		// The JSON goes base64-encoded and the expiry goes as plain text, in that order.
		return new String[] { DispatchServer.b64(json), expires };
	}

	static String dbString(String sql, String... args) {
		try (Cursor c = AppGlobals.Database.getDatabase().rawQuery(sql, args)) {
			// Gives null when the query returns no row.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}
}
