/*
 * Drives the dispatch app's jobs under Robolectric against a DispatchServer. Each test logs in to
 * the main screen and works the real activities and dialogs by clicking views. It then checks both
 * the messages the server received and the rows the app wrote to its local database. Tests that
 * change the server's seed data build a new AppDriver(true) and edit its tables before logging in
 * or starting the route, so the app fetches the edited rows. sent waits up to the given
 * milliseconds for a received message that matches, and clearReceived empties that record so later
 * searches see only new messages. Activities started for a result are built by hand from the
 * recorded intent, and their results are passed back with receiveResult.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import fi.dallatra.ape.tds.CustomerListActivity;
import fi.dallatra.ape.tds.OpenOrdersActivity;
import fi.dallatra.ape.tds.ReservationListActivity;
import fi.dallatra.ape.tds.ServiceReservationActivity;

import stubs.dispatch.DispatchData;
import stubs.dispatch.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class DispatchJobsTest extends DispatchTestBase {

	/**
	 * Follows a vacant car into the Rautatientori queue and out again, checking the location,
	 * state and position messages the app sends as GPS fixes move it.
	 */
	@Test
	public void taxiStandQueue() throws Exception {
		MainActivity main = loginMain();
		// Stations and areas must be loaded before the first fix, or the fix could not be matched
		// to a station.
		assertTrue("locations loaded", AppDriver.idleUntil(() -> AppGlobals.TDS.isLocationsReady(), 5000));
		LocationManager lm = (LocationManager) driver.app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled and the location service created so the fixes from gpsFix reach the app.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Robolectric.buildService(ApeLocationService.class).create();
		// the driver marks the car vacant
		carState(main, R.id.state_actions_vacant);
		assertNotNull(sent(m -> m.type.equals("SET_STATE") && m.field(1).equals("0"), 3000));
		// Cleared so the searches below see only messages sent after the car went vacant.
		driver.server.clearReceived();
		// another car is queued at Rautatientori first
		MessagesJobsTest.otherDriver(driver.server, "1002", "1357").getOutputStream().write("SETLOCATION\n1\n1<EOF>".getBytes());
		// at Rautatientori (S1, radius 60 m), 20 m from its centre
		gpsFix(60.17103 + 0.00018, 24.94322, 0, 0);
		// A one-element array lets the lambda hand back the dialog it found; idleUntil polls for
		// up to 12 s until a dialog naming the station shows.
		AlertDialog[] ask = new AlertDialog[1];
		assertTrue("enter station asked", AppDriver.idleUntil(() -> (ask[0] = dialogSaying("Rautatientori")) != null, 12000));
		ask[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming sends SETLOCATION with station 1 in its first field and area 1 in its second.
		DispatchServer.Msg set = sent(m -> m.type.equals("SETLOCATION") && m.field(1).equals("1"), 3000);
		assertNotNull(set);
		assertEquals("1", set.field(2)); // area Keskusta (A1)
		assertNotNull(sent(m -> m.type.equals("SET_STATE") && m.field(1).equals("3"), 3000));
		TextView label = (TextView) main.findViewById(R.id.main_tdslocation);
		assertTrue("label " + label.getText(), AppDriver.idleUntil(() -> label.getText().toString().startsWith("Rautatientori ("), 3000));
		// the car asks its status (about every 20 s): second in the queue
		assertTrue("label " + label.getText(), AppDriver.idleUntil(() -> label.getText().toString().matches("Rautatientori \\(\\d+ m\\), jonosija 2"), 25000));
		// a queued car stays in the station while it is in range
		driver.server.clearReceived();
		// The car is still 20 m from the centre, inside the 60 m radius, so no SETLOCATION within
		// 5.5 s shows it stays queued.
		assertEquals(null, sent(m -> m.type.equals("SETLOCATION"), 5500));
		// 300 m north at 8 m/s heading east: out of the station, still in Keskusta
		gpsFix(60.17103 + 0.0027, 24.94322, 8.0f, 90f);
		// The new fix is 0.0027 degrees north, about 300 m, far outside the 60 m radius, so the
		// app sends SETLOCATION 0 while the area stays 1.
		DispatchServer.Msg left = sent(m -> m.type.equals("SETLOCATION") && m.field(1).equals("0"), 12000);
		assertNotNull("left station", left);
		assertEquals("1", left.field(2));
		assertNotNull("vacant again", sent(m -> m.type.equals("SET_STATE") && m.field(1).equals("0"), 1000));
		// The position report's first field is the fix's latitude: 60.17103 + 0.0027 = 60.17373.
		DispatchServer.Msg pos = sent(m -> m.type.equals("IPOSG") && m.field(1).equals("60.17373"), 1000);
		assertEquals("90", pos.field(3)); // bearing
		// The fix's 8 m/s is sent converted: 8 × 3.6 = 28.8.
		assertEquals("28.8", pos.field(4)); // km/h
	}

	/**
	 * Accepts a reservation offer pushed by the server and follows the booking into the local
	 * database.
	 */
	@Test
	public void reservationOfferAccepted() throws Exception {
		MainActivity main = loginMain();
		carState(main, R.id.state_actions_vacant);
		driver.server.send("1001", "RESERVATION_OFFER", offer("R-7100", "Kyyti Virtanen", 60));
		// The app acknowledges the offer; the payload is base64, so unb64 decodes it before the id
		// is looked for.
		assertNotNull(sent(m -> m.type.equals("RESERVATION_OFFER_ACK") && DispatchServer.unb64(m.field(1)).contains("R-7100"), 3000));
		Dialog[] d = new Dialog[1];
		// The offer dialog is recognised by its OK view, since another dialog could also be the
		// latest one.
		assertTrue("offer shown", AppDriver.idleUntil(() -> (d[0] = ShadowDialog.getLatestDialog()) != null && d[0].isShowing() && d[0].findViewById(R.id.reservationdialog_ok) != null, 3000));
		TextView info = (TextView) d[0].findViewById(R.id.reservationdialog_info);
		assertTrue(info.getText().toString(), info.getText().toString().contains("Bulevardi 20, Helsinki"));
		TextView timer = (TextView) d[0].findViewById(R.id.reservationdialog_timer);
		// The timer line ends in a count of seconds; (?s) lets the match run across its line
		// breaks.
		assertTrue(timer.getText().toString(), AppDriver.idleUntil(() -> timer.getText().toString().matches("(?s).*\\d+s"), 3000));
		// R-7001 (14:30-15:10) of the car's own list overlaps
		TextView overlap = (TextView) d[0].findViewById(R.id.reservationdialog_overlapping);
		assertTrue(overlap.getText().toString(), overlap.getText().toString().contains("Lentokenttäkuljetus Laine"));
		d[0].findViewById(R.id.reservationdialog_ok).performClick();
		DispatchServer.Msg answer = sent(m -> m.type.equals("RESERVATION_OFFER_ANSWER"), 3000);
		String a = DispatchServer.unb64(answer.field(1));
		// The answer is base64 too, and must carry both the acceptance and the offered id.
		assertTrue(a, a.contains("accepted: \"true\"") && a.contains("exportSystemId: \"R-7100\""));
		// the dispatch server books it for the car and tells the app to fetch it
		driver.server.data().tables.get("vehicle_reservations").add("R-7100", "1", "ABC-123", "2026-12-12 14:00:00", "2026-12-12 14:40:00", "", "Kyyti Virtanen", "31.50", "0", "");
		driver.server.data().tables.get("vehicle_reservations_routepoints").add("71001", "R-7100", "2026-12-12 14:00:00", "1", "Bulevardi", "20", "Helsinki", "00120",
				"Bulevardi 20, Helsinki", "Aino Virtanen", "0407778889", "60.16440", "24.93570", "0", "2", "0", "", "", "", "-1", "71001");
		// The rows are put on the server before CHANGE_UPDATE_SQLITE, so the fetch the app makes
		// in reply finds them.
		driver.server.send("1001", "CHANGE_UPDATE_SQLITE", "R-7100", "1");
		assertNotNull(sent(m -> m.type.equals("A_SQLiteChangeUpdateRequest") && m.field(1).equals("R-7100"), 3000));
		String[] row = new String[1];
		// The row appears only after the app's A_SQLiteChangeUpdateRequest is answered, so it is
		// polled for up to 5 s.
		assertTrue("order in database", AppDriver.idleUntil(() -> (row[0] = dbString("SELECT reservations_name FROM vehicle_reservations WHERE reservations_export_system_id=?", "R-7100")) != null, 5000));
		assertEquals("Kyyti Virtanen", row[0]);
		assertEquals("Bulevardi 20, Helsinki", dbString("SELECT routepoints_address_readable FROM vehicle_reservations_routepoints WHERE reservations_export_system_id=?", "R-7100"));
	}

	/** Opens the open orders list from the main button and picks the order; returns the answer dialog's text. */
	private String takeOpenOrder(MainActivity main, String orderId, Runnable beforePick) {
		main.findViewById(R.id.main_openordersbtn).performClick();
		// The list is started for a result; the recorded intent is then built into a real
		// OpenOrdersActivity.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(OpenOrdersActivity.class.getName(), started.intent.getComponent().getClassName());
		OpenOrdersActivity list = Robolectric.buildActivity(OpenOrdersActivity.class, started.intent).setup().get();
		assertTrue("orders listed", AppDriver.idleUntil(() -> list.getListAdapter().getCount() > 0, 3000));
		int pos = -1;
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			// Matching the id followed by a space keeps OO-5001 from matching a longer id such as
			// OO-50010; the last such row wins.
			if (list.getListAdapter().getItem(i).toString().startsWith(orderId + " ")) pos = i;
		}
		assertTrue(orderId + " listed", pos >= 0);
		String row = list.getListAdapter().getItem(pos).toString();
		assertTrue(row, row.matches(orderId + " [-0-9]+ [:0-9]+\n[^\n]+\n[^\n]+")); // time, from and to apart
		// beforePick runs after the list is shown and before the pick, so the server's state can
		// change behind an open list.
		beforePick.run();
		list.getListView().performItemClick(null, pos, pos);
		// Picking finishes the list with a result, which is handed back to main with
		// receiveResult.
		assertTrue(list.isFinishing());
		shadowOf(main).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertNotNull(sent(m -> m.type.equals("GETORDERMANUALLY") && m.field(1).equals(orderId), 3000));
		AlertDialog[] d = new AlertDialog[1];
		// The answer dialog is told apart from others by its title.
		assertTrue("answer shown", AppDriver.idleUntil(() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && d[0].isShowing()
				&& shadowOf(d[0]).getTitle().toString().equals(main.getString(R.string.open_order_dialog_title)), 3000));
		String text = shadowOf(d[0]).getMessage().toString();
		d[0].dismiss();
		return text;
	}

	/**
	 * Takes two open orders from the server's list. One has been taken by another car meanwhile
	 * and fails; the other succeeds and changes the car's state.
	 */
	@Test
	public void openOrders() throws Exception {
		MainActivity main = loginMain();
		assertNotNull("the main screen asks for open orders", sent(m -> m.type.equals("TDS_GETOPENORDERS"), 3000));
		// The server answers TDS_GETOPENORDERS with its open orders XML in base64.
		driver.server.send("1001", "TDS_OPENORDERS", DispatchServer.b64(driver.server.data().openOrdersXml));
		TextView button = (TextView) main.findViewById(R.id.main_openordersbtn);
		// The button text gains the order count in brackets, here (2).
		assertTrue(button.getText().toString(), AppDriver.idleUntil(() -> button.getText().toString().equals(main.getString(R.string.main_openorders) + "(2)"), 3000));
		// another car takes OO-5001 while the list is open
		assertEquals(main.getString(R.string.open_order_response_fail), takeOpenOrder(main, "OO-5001", () -> driver.server.data().takenOrders.put("OO-5001", "27")));
		// Cleared so the SET_STATE 2 found below comes from taking OO-5002.
		driver.server.clearReceived();
		assertEquals(main.getString(R.string.open_order_response_ok), takeOpenOrder(main, "OO-5002", () -> {}));
		assertNotNull(sent(m -> m.type.equals("SET_STATE") && m.field(1).equals("2"), 3000));
		// The server records OO-5002 as taken under 12, while OO-5001 was put under 27 before the
		// pick.
		assertEquals("12", driver.server.data().takenOrders.get("OO-5002"));
	}

	/**
	 * Begins reservations from the list. One starting too far ahead is refused; one starting soon
	 * is warned about, then begun into the meter after navigating to its pick-up.
	 */
	@Test
	public void reservationListBeginsAndNavigates() throws Exception {
		// A new AppDriver(true), so the start times can be edited before login fetches the
		// reservations.
		driver = new AppDriver(true);
		// R-7001 starts in 2 h (warned), R-7002 in 12 h (refused)
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DispatchData.Table res = driver.server.data().tables.get("vehicle_reservations");
		// Start times are set relative to now, 2 h and 12 h ahead, so the warn and refuse cases
		// hold whenever the test runs.
		res.set(res.first("reservations_export_system_id", "R-7001"), "reservations_starttime", f.format(new Date(System.currentTimeMillis() + 2 * 3600000L)));
		res.set(res.first("reservations_export_system_id", "R-7002"), "reservations_starttime", f.format(new Date(System.currentTimeMillis() + 12 * 3600000L)));
		MainActivity main = loginMain();
		main.findViewById(R.id.main_reservations_button).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		ReservationListActivity list = Robolectric.buildActivity(ReservationListActivity.class, next).setup().get();
		ExpandableListView lv = (ExpandableListView) list.findViewById(R.id.reservation_listview);
		ExpandableListAdapter a = lv.getExpandableListAdapter();
		assertEquals(2, a.getGroupCount());
		View group = a.getGroupView(0, false, null, lv);
		assertEquals("Mannerheimintie 5, Helsinki", ((TextView) group.findViewById(R.id.reservationlist_header_extra)).getText().toString());
		// too early: refused
		a.getChildView(1, 0, true, null, lv).findViewById(R.id.reservationlist_child_beginbutton).performClick();
		// The refusal is recognised by its title, then dismissed so the warning dialog can be told
		// apart later.
		assertTrue("refused", AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals(list.getString(R.string.reservation_begin_too_early_title)), 2000));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		View child = a.getChildView(0, 0, true, null, lv);
		// navigation to the first pick-up
		shadowOf(list.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
		// The maps activity is registered first so the navigation intent resolves; its data
		// carries the pick-up's coordinates.
		child.findViewById(R.id.reservation_list_navibutton).performClick();
		assertEquals("google.navigation:q=60.1687,24.9414", shadowOf(list).getNextStartedActivity().getData().toString());
		// early: warned, then begun into the meter
		child.findViewById(R.id.reservationlist_child_beginbutton).performClick();
		AlertDialog[] warn = new AlertDialog[1];
		assertTrue("warned", AppDriver.idleUntil(() -> (warn[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && warn[0].isShowing()
				&& shadowOf(warn[0]).getTitle().toString().equals(list.getString(R.string.reservation_begin_nb)), 2000));
		// Confirming the warning finishes the list and starts MeterActivity with the reservation's
		// id as an extra.
		warn[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idleUntil(() -> list.isFinishing(), 2000);
		Intent meter = shadowOf(list).getNextStartedActivity();
		assertEquals(MeterActivity.class.getName(), meter.getComponent().getClassName());
		assertEquals("R-7001", meter.getStringExtra("id"));
		// Beginning sets reservations_state to 1 locally; the server hears of it only through the
		// send queue, hence the 12 s wait for QSEND.
		assertEquals("1", dbString("SELECT reservations_state FROM vehicle_reservations WHERE reservations_export_system_id=?", "R-7001"));
		DispatchServer.Msg state = sent(m -> m.type.equals("QSEND") && m.payload.startsWith("SEND_ReservationStateInfo"), 12000);
		assertNotNull("state to server", state);
		assertTrue(state.payload, state.payload.contains("R-7001"));
	}

	/**
	 * Creates, edits and deletes service reservations, checking the start warning in the mailbox,
	 * the local states and the three queued messages the server receives.
	 */
	@Test
	public void servicesCreatedDeletedAndWarned() throws Exception {
		driver = new AppDriver(true);
		// the car's own service S-7301 starts in 5 min
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis();
		// S-7301 is seeded to start 5 minutes from now, so the warning after login names it with 5
		// minutes.
		driver.server.data().tables.get("vehicle_reservations").add("S-7301", "6", "ABC-123", f.format(new Date(now + 5 * 60000L)), f.format(new Date(now + 65 * 60000L)), "", "Katsastus", "0", "0", "");
		MainActivity main = loginMain();
		// start warning in the mailbox
		assertTrue("warned", AppDriver.idleUntil(() -> AppGlobals.Mailbox.getGroupCount() > 0
				&& ((Mailbox.IMsgEntry) AppGlobals.Mailbox.getGroup(0)).MessageBody.equals(main.getString(R.string.service_start_warning_text, "Katsastus", 5)), 3000));
		main.findViewById(R.id.main_reservations_button).performClick();
		ReservationListActivity list = Robolectric.buildActivity(ReservationListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// a new service: pickers, addresses, save
		list.findViewById(R.id.reservationlist_notfromlist_button).performClick();
		ShadowActivity.IntentForResult form = shadowOf(list).getNextStartedActivityForResult();
		ServiceReservationActivity service = Robolectric.buildActivity(ServiceReservationActivity.class, form.intent).setup().get();
		((EditText) service.findViewById(R.id.service_name_input)).setText("Renkaanvaihto");
		// Two days ahead; used for both the start date and the end date.
		java.util.Calendar day = java.util.Calendar.getInstance();
		day.add(java.util.Calendar.DAY_OF_MONTH, 2);
		// Each date button opens a DatePickerDialog; the test waits for it, sets the day and
		// confirms.
		for (int id : new int[] { R.id.set_start_date, R.id.set_end_date }) {
			service.findViewById(id).performClick();
			AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog, 1000);
			DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
			dp.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
			dp.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		}
		// The start is set to 9:05 and the end to 11:05; the end shows as 11:05, and the start
		// reaches the server as 09:05:00.
		int[][] times = { { R.id.set_start_time, 9 }, { R.id.set_end_time, 11 } };
		for (int[] t : times) {
			service.findViewById(t[0]).performClick();
			AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog, 1000);
			TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
			tp.updateTime(t[1], 5);
			tp.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		}
		String date = new SimpleDateFormat("dd.MM.yyyy").format(day.getTime());
		assertEquals(date, ((TextView) service.findViewById(R.id.set_end_date)).getText().toString());
		assertEquals("11:05", ((TextView) service.findViewById(R.id.set_end_time)).getText().toString());
		service.onAdditionalInfoClick(null);
		AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().findViewById(R.id.frag_service_start_street) != null, 1000);
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) info.findViewById(R.id.frag_service_start_street)).setText("Sörnäisten rantatie 22");
		((EditText) info.findViewById(R.id.frag_service_start_city)).setText("Helsinki");
		((EditText) info.findViewById(R.id.frag_service_end_street)).setText("5"); // a house number alone
		((EditText) info.findViewById(R.id.frag_service_info)).setText("Kesärenkaat takakontissa");
		info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A condition that never holds makes idleUntil simply idle for 200 ms, letting the
		// dialog's click be processed.
		AppDriver.idleUntil(() -> false, 200);
		// Saving asks for confirmation in a dialog that names the service.
		service.findViewById(R.id.service_create).performClick();
		AlertDialog[] ok = new AlertDialog[1];
		assertTrue(AppDriver.idleUntil(() -> (ok[0] = dialogSaying("Renkaanvaihto")) != null, 2000));
		ok[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idleUntil(() -> service.isFinishing(), 2000);
		ExpandableListView lv = (ExpandableListView) list.findViewById(R.id.reservation_listview);
		ExpandableListAdapter a = lv.getExpandableListAdapter();
		// S-7301 is found by its id, not by a fixed position.
		int pos = -1;
		for (int i = 0; i < a.getGroupCount(); i++) {
			if (((fi.dallatra.ape.tds.Reservation) a.getGroup(i)).exportSystemId.equals("S-7301")) pos = i;
		}
		// This child view is reused for the delete after the edit.
		View child = a.getChildView(pos, 0, true, null, lv);
		// editing S-7301 keeps its id and state
		assertEquals(list.getString(R.string.edit), ((TextView) child.findViewById(R.id.reservationlist_child_beginbutton)).getText().toString());
		// On a service row the begin button reads Edit and opens the form with the stored name.
		child.findViewById(R.id.reservationlist_child_beginbutton).performClick();
		ServiceReservationActivity edit = Robolectric.buildActivity(ServiceReservationActivity.class, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("Katsastus", ((EditText) edit.findViewById(R.id.service_name_input)).getText().toString());
		((EditText) edit.findViewById(R.id.service_name_input)).setText("Katsastus ja huolto");
		edit.findViewById(R.id.service_create).performClick();
		assertTrue(AppDriver.idleUntil(() -> (ok[0] = dialogSaying("Katsastus ja huolto")) != null, 2000));
		ok[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// deleting S-7301
		child.findViewById(R.id.reservationlist_delete).performClick();
		AlertDialog[] del = new AlertDialog[1];
		assertTrue(AppDriver.idleUntil(() -> (del[0] = dialogSaying("Katsastus")) != null, 2000));
		del[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idleUntil(() -> false, 300);
		// Deleting leaves the row in place with state 9, and that state is what reaches the
		// server.
		assertEquals("9", dbString("SELECT reservations_state FROM vehicle_reservations WHERE reservations_export_system_id=?", "S-7301"));
		// all three reach the server from the send queue
		DispatchServer.Msg sentNew = sent(m -> m.type.equals("QSEND") && m.payload.startsWith("SEND_ReservationService") && m.payload.contains("Renkaanvaihto"), 12000);
		assertNotNull("service to server", sentNew);
		String x = sentNew.payload;
		// The start field Sörnäisten rantatie 22 is split into street and number 22; the bare 5
		// becomes the end street number, with the end street left empty.
		assertTrue(x, x.contains("<starttime>" + new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " 09:05:00</starttime>") && x.contains("<state>0</state>")
				&& x.contains("<start_street>Sörnäisten rantatie</start_street><start_street_number>22</start_street_number>")
				&& x.contains("<end_street></end_street><end_street_number>5</end_street_number>") && x.contains("<info>Kesärenkaat takakontissa</info>"));
		// The edit keeps the id S-7301 and state 0.
		assertNotNull("edit to server", sent(m -> m.type.equals("QSEND") && m.payload.contains("<export_system_id>S-7301</export_system_id><name>Katsastus ja huolto</name>") && m.payload.contains("<state>0</state>"), 12000));
		assertNotNull("delete to server", sent(m -> m.type.equals("QSEND") && m.payload.startsWith("SEND_ReservationService") && m.payload.contains("S-7301") && m.payload.contains("<state>9</state>"), 12000));
	}

	/**
	 * Drives a dispatch trip with two customers from one pick-up address. One customer is
	 * delivered by their row and the rest at once; the trip is then paid in cash, and the finish
	 * and each route point message are checked.
	 */
	@Test
	public void routeDrive() throws Exception {
		driver = new AppDriver(true);
		// a dispatch trip (type 2), free at its drop-off, with a second customer from the same address
		DispatchData.Table res = driver.server.data().tables.get("vehicle_reservations");
		res.set(res.first("reservations_export_system_id", "R-7001"), "reservations_type", "2");
		DispatchData.Table rps = driver.server.data().tables.get("vehicle_reservations_routepoints");
		// The drop-off is made free and moved to order 3, so the added pick-up 70013, at order 2,
		// comes before it.
		rps.set(rps.first("routepoints_id", "70012"), "routepoints_point_price", "0");
		rps.set(rps.first("routepoints_id", "70012"), "routepoints_order", "3");
		rps.add("70013", "R-7001", "2026-12-12 14:35:00", "2", "Mannerheimintie", "5", "Helsinki", "00100", "Mannerheimintie 5, Helsinki", "Pertti Laine", "", "60.16868", "24.94142",
				"0", "1", "0", "", "", "70012", "-1", "70013");
		// startRoute begins R-7001 and opens its customer list; routeMeter is the meter it came
		// from.
		CustomerListActivity customers = startRoute("R-7001");
		MeterActivity meter = routeMeter;
		// pick up at Mannerheimintie 5
		View pickup = arrive(customers, 0);
		// two customers come instead of one
		pickup.findViewById(R.id.customer_list_change_count_button).performClick();
		Dialog count = ShadowDialog.getLatestDialog();
		((EditText) count.findViewById(R.id.dialog_customer_count_value)).setText("2");
		count.findViewById(R.id.dialog_customer_count_ok).performClick();
		assertTrue(!count.isShowing());
		// After the count is confirmed the pick-up's OK shows, and pressing it moves 70011 to
		// state 3.
		assertEquals(View.VISIBLE, pickup.findViewById(R.id.customerlist_ok_button).getVisibility());
		pickup.findViewById(R.id.customerlist_ok_button).performClick();
		assertEquals("3", dbString("SELECT routepoints_state FROM vehicle_reservations_routepoints WHERE routepoints_id=?", "70011"));
		arrive(customers, 1).findViewById(R.id.customerlist_ok_button).performClick();
		// deliver at Lentoasemantie 1: Liisa by her row, then drop all
		View drop = arrive(customers, 2);
		android.widget.TableLayout table = (android.widget.TableLayout) drop.findViewById(R.id.customerlist_customers);
		assertEquals(View.VISIBLE, table.getVisibility());
		android.view.ViewGroup row = (android.view.ViewGroup) table.getChildAt(0);
		// The last cell of the first row is its OK; it delivers 70011 alone, so 70013 stays at 3.
		row.getChildAt(row.getChildCount() - 1).performClick(); // OK
		AppDriver.idleUntil(() -> false, 300);
		assertEquals("1", dbString("SELECT routepoints_state FROM vehicle_reservations_routepoints WHERE routepoints_id=?", "70011"));
		assertEquals("3", dbString("SELECT routepoints_state FROM vehicle_reservations_routepoints WHERE routepoints_id=?", "70013"));
		// Dropping all delivers the rest: 70013 and the drop-off 70012 both go to 1.
		drop.findViewById(R.id.customerlist_exportall_button).performClick();
		assertTrue("list done", AppDriver.idleUntil(() -> dialogSaying(customers.getString(R.string.customerlist_complete_text)) != null, 2000));
		assertEquals("1", dbString("SELECT routepoints_state FROM vehicle_reservations_routepoints WHERE routepoints_id=?", "70013"));
		assertEquals("1", dbString("SELECT routepoints_state FROM vehicle_reservations_routepoints WHERE routepoints_id=?", "70012"));
		// back to the meter, paid in cash: the reservation is finished
		customers.close(null);
		AppDriver.idleUntil(() -> customers.isFinishing(), 2000);
		shadowOf(meter).receiveResult(routeListIntent, shadowOf(customers).getResultCode(), shadowOf(customers).getResultIntent());
		meter.onStopMeter(null);
		Intent payIntent = AppDriver.waitForActivity(meter, 3000);
		PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class, payIntent).setup().get();
		pay.findViewById(R.id.cashButton).performClick();
		Dialog cash = ShadowDialog.getLatestDialog();
		((EditText) cash.findViewById(R.id.cashField)).setText("100");
		cash.findViewById(R.id.cashDialogOk).performClick();
		Receipt receipt = Robolectric.buildActivity(Receipt.class, AppDriver.waitForActivity(pay, 3000)).setup().get();
		// Leaving the receipt asks about comments, which are not sent, and payment then finishes.
		receipt.onBackPressed();
		AppDriver.idleUntil(() -> false, 100);
		ShadowDialog.getLatestDialog().findViewById(R.id.reservation_comments_dont_send).performClick();
		AppDriver.idleUntil(() -> pay.isFinishing(), 2000);
		shadowOf(meter).receiveResult(payIntent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		// A completed_reservations row and reservations_state 2 mark the reservation finished.
		assertEquals("R-7001", dbString("SELECT completed_export_system_id FROM completed_reservations WHERE completed_export_system_id=?", "R-7001"));
		assertEquals("2", dbString("SELECT reservations_state FROM vehicle_reservations WHERE reservations_export_system_id=?", "R-7001"));
		// the changes and the finish reach the server from the send queue
		DispatchServer.Msg done = sent(m -> m.type.equals("QSEND") && m.payload.startsWith("SEND_ReservationUpdate") && m.payload.contains("R-7001"), 12000);
		assertNotNull("finish sent", done);
		assertTrue(done.payload, done.payload.contains("<status>2</status>"));
		assertNotNull("delivery sent", pointInfo(70011, "<routepoints_state>1</routepoints_state>"));
		assertNotNull("count sent", pointInfo(70011, "<routepoints_actual_customer_count>2<"));
		// The count of 2 set at the pick-up is sent for 70011, and as -2 for its drop-off 70012.
		assertNotNull("count at the drop-off", pointInfo(70012, "<routepoints_actual_customer_count>-2<"));
		// With the drop-off priced 0, the payment message in the queue carries a zero receipt with
		// SUM 0.0.
		DispatchServer.Msg zero = sent(m -> m.type.equals("QSEND") && m.field(3).startsWith("payment_") && m.payload.contains(customers.getString(R.string.customer_list_zero_receipt)), 1000);
		assertNotNull("zero-sum receipt", zero);
		assertTrue(zero.payload, zero.payload.contains("<SUM>0.0</SUM>"));
		assertNotNull("pick-up sent", pointInfo(70011, "<routepoints_state>3</routepoints_state>"));
		assertNotNull("dropped with all", pointInfo(70013, "<routepoints_state>1</routepoints_state>"));
	}

	/**
	 * Checks that a count change of 3 at the first pick-up is sent as -3 to drop-off 70012, even
	 * with 70015 listed first at the same time.
	 */
	@Test
	public void countChangeReachesTheCustomersOwnDropOff() throws Exception {
		driver = new AppDriver(true);
		// another customer's drop-off, listed first, at the same time as Liisa's
		DispatchData.Table rps = driver.server.data().tables.get("vehicle_reservations_routepoints");
		rps.set(rps.first("routepoints_id", "70012"), "routepoints_order", "3");
		rps.add("70015", "R-7001", "2026-12-12 15:10:00", "2", "Tietotie", "1", "Vantaa", "01530", "Tietotie 1, Vantaa", "Kalle Koski", "", "60.31000", "24.95000",
				"1", "1", "0", "", "", "", "-1", "70015");
		CustomerListActivity customers = startRoute("R-7001");
		arrive(customers, 0).findViewById(R.id.customer_list_change_count_button).performClick();
		Dialog count = ShadowDialog.getLatestDialog();
		((EditText) count.findViewById(R.id.dialog_customer_count_value)).setText("3");
		count.findViewById(R.id.dialog_customer_count_ok).performClick();
		assertNotNull("count at Liisa's drop-off", pointInfo(70012, "<routepoints_actual_customer_count>-3<"));
	}

	/**
	 * Adds an allowed extra from the customer list onto the meter, then marks a drop-off with no
	 * pick-up as not delivered.
	 */
	@Test
	public void routeDriveExtrasAndNotDelivered() throws Exception {
		driver = new AppDriver(true);
		// a drop-off of its own after the airport: no pick-up leads to it
		driver.server.data().tables.get("vehicle_reservations_routepoints").add("70014", "R-7001", "2026-12-12 15:20:00", "3", "Tietotie", "1", "Vantaa", "01530",
				"Tietotie 1, Vantaa", "Kalle Koski", "", "60.31000", "24.95000", "1", "1", "0", "", "", "", "-1", "70014");
		driver.server.data().tables.get("vehicle_reservations_allowed_fees").add("R-7001", "extra5", "4.00", "", "", "Paarilisä"); // above the count of its fees
		CustomerListActivity customers = startRoute("R-7001");
		// the extra the reservation allows, added from the customer list, goes on the meter's counter
		customers.findViewById(R.id.customer_extrasButton).performClick();
		Dialog[] d = new Dialog[1];
		assertTrue("extras shown", AppDriver.idleUntil(() -> (d[0] = ShadowDialog.getLatestDialog()) != null && d[0].isShowing() && d[0].findViewById(R.id.extras_listview) != null, 2000));
		android.widget.ListView lv = (android.widget.ListView) d[0].findViewById(R.id.extras_listview);
		// Only the fee the reservation allows, extra5, is offered.
		assertEquals(1, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		row.findViewById(R.id.extraIncrease).performClick();
		assertTrue(((TextView) row.findViewById(R.id.extraText)).getText().toString().endsWith("\n1x4.00€"));
		d[0].findViewById(R.id.extraClose).performClick();
		// One extra at 4.00 leaves 4.0 on the meter's shared fee counter.
		assertEquals(4.0f, MeterActivity.getFeeCounter().getTotalExtras(), 0.001f);
		// nobody to deliver at Tietotie 1: not delivered
		View notDelivered = arrive(customers, 2).findViewById(R.id.customerlist_notok_button);
		// No pick-up leads to 70014, so its row offers not-delivered.
		assertEquals(View.VISIBLE, notDelivered.getVisibility());
		notDelivered.performClick();
		AlertDialog[] no = new AlertDialog[1];
		assertTrue(AppDriver.idleUntil(() -> (no[0] = dialogSaying(customers.getString(R.string.customerlist_not_ok_text))) != null, 2000));
		no[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idleUntil(() -> false, 200);
		// Not delivered is state 2 locally, and the message sent for it carries EI OK.
		assertEquals("2", dbString("SELECT routepoints_state FROM vehicle_reservations_routepoints WHERE routepoints_id=?", "70014"));
		String info = pointInfo(70014, "<routepoints_state>2</routepoints_state>");
		assertNotNull("not delivered sent", info);
		assertTrue(info, info.contains("EI OK"));
	}

	/**
	 * A type 5 food delivery: confirming the food on board at the restaurant sets both home
	 * drop-offs to state 3 at once, and each is reported to the server.
	 */
	@Test
	public void foodPickedUpForAllDeliveries() throws Exception {
		driver = new AppDriver(true);
		// a food delivery (type 5): the restaurant, then two homes
		DispatchData d = driver.server.data();
		d.tables.get("vehicle_reservations").add("R-7005", "5", "ABC-123", "2026-12-12 11:00:00", "2026-12-12 11:45:00", "", "Lounaskuljetus", "0", "0", "");
		String[][] points = { { "70051", "1", "Ravintola Kulma, Helsinki", "0" }, { "70052", "2", "Kalevankatu 8, Helsinki", "1" }, { "70053", "3", "Fredrikinkatu 40, Helsinki", "1" } };
		for (String[] p : points) {
			d.tables.get("vehicle_reservations_routepoints").add(p[0], "R-7005", "2026-12-12 11:00:00", p[1], "", "", "Helsinki", "", p[2], "Asiakas " + p[1], "", "60.1650", "24.9380", p[3], "1", "0", "", "", "", "-1", p[0]);
		}
		// The fees are seeded so the route can start with allowed fees for R-7005.
		for (String[] f : new String[][] { { "taksa1", "1.59" }, { "perus1", "6.90" }, { "perus2", "9.90" }, { "odotus", "54.00" } }) {
			d.tables.get("vehicle_reservations_allowed_fees").add("R-7005", f[0], f[1], "1", "4", f[0]);
		}
		CustomerListActivity customers = startRoute("R-7005");
		// at the restaurant the food goes on board for every home
		View food = arrive(customers, 0).findViewById(R.id.customerlist_food_onboard_button);
		assertEquals(View.VISIBLE, food.getVisibility());
		food.performClick();
		AppDriver.idleUntil(() -> false, 300);
		assertEquals("3", dbString("SELECT routepoints_state FROM vehicle_reservations_routepoints WHERE routepoints_id=?", "70052"));
		assertEquals("3", dbString("SELECT routepoints_state FROM vehicle_reservations_routepoints WHERE routepoints_id=?", "70053"));
		assertNotNull(pointInfo(70052, "<routepoints_state>3</routepoints_state>"));
		assertNotNull(pointInfo(70053, "<routepoints_state>3</routepoints_state>"));
	}
}
