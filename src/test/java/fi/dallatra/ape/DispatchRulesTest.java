/*
 * Checks dispatch rules against the test dispatch server: which station radius and which area
 * border a coordinate falls in, how a reservation offer is declined, left to expire, answered by
 * an occupied car or closed by a server error, and how a pick-up route point moves between states.
 * Each step is checked in what the app sends, in its dialogs, in the car state or in the stored
 * database row.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import fi.dallatra.ape.tds.Coordinate;
import fi.dallatra.ape.tds.CustomerListActivity;
import fi.dallatra.ape.tds.LocationsContainer;

import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.dispatch.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class DispatchRulesTest extends DispatchTestBase {

	@Test
	public void stationsByRadiusAreasByBorder() throws Exception {
		// The container is loaded straight from the sample XML, with no app or server running.
		LocationsContainer loc = new LocationsContainer();
		try (InputStream in = new FileInputStream("stubs/dispatch/data/locations.xml")) {
			loc.loadLocationsXml(in);
		}
		// Rautatientori S1 at 60.17103,24.94322 has a 60 m radius; 0.00045 deg of latitude is 50 m
		assertEquals(1, loc.runPoiTest(new Coordinate(60.17103f + 0.00045f, 24.94322f)).id);
		// 70 m is outside the 60 m radius, so no station is found.
		assertNull(loc.runPoiTest(new Coordinate(60.17103f + 0.00063f, 24.94322f))); // 70 m
		assertEquals(1, loc.runAreaTest(new Coordinate(60.1700f, 24.9300f)).getId()); // Keskusta
		assertEquals(2, loc.runAreaTest(new Coordinate(60.1990f, 24.9330f)).getId()); // Pasila
		// A point north of both areas lies in neither, and null is returned rather than the
		// nearest area.
		assertNull(loc.runAreaTest(new Coordinate(60.2500f, 24.9300f)));
	}

	/**
	 * Waits until the latest dialog is showing and holds the offer's OK button, so other dialogs
	 * do not count; the one-slot array lets the lambda hand the dialog out.
	 */
	private Dialog offerDialog(int ms) {
		Dialog[] d = new Dialog[1];
		assertTrue("offer shown", AppDriver.idleUntil(() -> (d[0] = ShadowDialog.getLatestDialog()) != null && d[0].isShowing() && d[0].findViewById(R.id.reservationdialog_ok) != null, ms));
		return d[0];
	}

	@Test
	public void offerDeclineExpiryOccupiedAndError() throws Exception {
		MainActivity main = loginMain();
		carState(main, R.id.state_actions_vacant);
		// declined: the reason goes to the server and the car is vacant again
		driver.server.send("1001", "RESERVATION_OFFER", offer("R-7201", "Kyyti A", 60));
		offerDialog(3000).findViewById(R.id.reservationdialog_cancel).performClick();
		// Field 1 of the answer is base64; decoded, it must say accepted "false" and name the
		// offer.
		String no = DispatchServer.unb64(sent(m -> m.type.equals("RESERVATION_OFFER_ANSWER"), 3000).field(1));
		assertTrue(no, no.contains("accepted: \"false\"") && no.contains("R-7201"));
		Dialog[] why = new Dialog[1];
		assertTrue("reason asked", AppDriver.idleUntil(() -> (why[0] = ShadowDialog.getLatestDialog()) != null && why[0].isShowing() && why[0].findViewById(R.id.offer_decline_info_send) != null, 3000));
		// The send button starts disabled while the reason text is empty.
		assertTrue(!why[0].findViewById(R.id.offer_decline_info_send).isEnabled());
		((EditText) why[0].findViewById(R.id.offer_decline_info_text)).setText("Liian kaukana");
		why[0].findViewById(R.id.offer_decline_info_send).performClick();
		DispatchServer.Msg info = sent(m -> m.type.equals("RESERVATION_OFFER_DECLINE_INFO"), 3000);
		assertEquals("R-7201", DispatchServer.unb64(info.field(1)));
		assertEquals("Liian kaukana", DispatchServer.unb64(info.field(2)));
		assertEquals(0, AppGlobals.TDS.getCarState());
		// unanswered: at expiry a vacant car goes on break and the driver is told
		assertTrue("rebuilt", AppDriver.idleUntil(() -> resumed != main && !resumed.isDestroyed(), 3000)); // the decline rebuilt MainActivity
		// A short pause before the received list is cleared, so the next checks see only messages
		// that follow the second offer.
		AppDriver.idleUntil(() -> false, 500);
		driver.server.clearReceived();
		driver.server.send("1001", "RESERVATION_OFFER", offer("R-7202", "Kyyti B", 5));
		offerDialog(3000);
		// Showing the offer sends SET_STATE with 1, and expiry sends it with 2; the second is
		// awaited for up to 8 s, which the offer's value of 5, against 60 elsewhere, has to fit
		// in.
		assertNotNull(sent(m -> m.type.equals("SET_STATE") && m.field(1).equals("1"), 3000));
		assertNotNull("expired", sent(m -> m.type.equals("SET_STATE") && m.field(1).equals("2"), 8000));
		assertNotNull(dialogSaying(main.getString(R.string.received_reservation_timeout)));
		// The timeout notice is closed with its neutral button before the next offer arrives.
		dialogSaying(main.getString(R.string.received_reservation_timeout)).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// an occupied car answers at once and shows nothing
		AppDriver.idleUntil(() -> false, 1500);
		// The rebuilt activity, not the first one, holds the state buttons now on screen.
		carState((MainActivity) resumed, R.id.state_actions_occupied);
		driver.server.clearReceived();
		driver.server.send("1001", "RESERVATION_OFFER", offer("R-7203", "Kyyti C", 60));
		DispatchServer.Msg busy = sent(m -> m.type.equals("RESERVATION_OFFER_OCCUPIED"), 3000);
		assertTrue(DispatchServer.unb64(busy.field(1)).contains("R-7203"));
		// An ACK follows the occupied answer within 1 s.
		assertNotNull(sent(m -> m.type.equals("RESERVATION_OFFER_ACK"), 1000));
		// an error about the offer on screen closes it and shows the message
		carState((MainActivity) resumed, R.id.state_actions_vacant);
		driver.server.send("1001", "RESERVATION_OFFER", offer("R-7204", "Kyyti D", 60));
		Dialog shown = offerDialog(3000);
		// The error payload is base64 JSON naming the same reservation as the open offer.
		driver.server.send("1001", "RESERVATION_OFFER_ERROR", DispatchServer.b64("{\"errorMessage\":\"Reservation has been locked for modification\",\"name\":\"Kyyti D\",\"exportSystemId\":\"R-7204\"}"));
		// The expected text is two string resources around the quoted offer name.
		String text = main.getString(R.string.received_reservation_error_modification_1a) + " 'Kyyti D' " + main.getString(R.string.received_reservation_error_modification_1b);
		assertTrue("error shown", AppDriver.idleUntil(() -> dialogSaying(text) != null, 3000));
		dialogSaying(text).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Dismissing the error also closes the offer dialog, and the car stays in state 0.
		assertTrue("offer closed", AppDriver.idleUntil(() -> !shown.isShowing(), 3000));
		assertEquals(0, AppGlobals.TDS.getCarState());
	}

	/** The state stored for route point 70011. */
	private void assertPointStates(String dbState) {
		// Reads the single state column for route point 70011, so the state is compared as text.
		assertEquals(dbState, dbString("SELECT routepoints_state FROM vehicle_reservations_routepoints WHERE routepoints_id=?", "70011"));
	}

	private View rebind(CustomerListActivity customers, int group) {
		ExpandableListView lv = (ExpandableListView) customers.findViewById(R.id.customer_listview);
		// Asks the adapter for a fresh child view with no view to reuse, so the buttons'
		// visibility reflects the current state, not an earlier binding.
		return lv.getExpandableListAdapter().getChildView(group, 0, true, null, lv);
	}

	/**
	 * Waits up to 2 s for a dialog with this text, accepts it and then gives the app 200 ms to
	 * store the change.
	 */
	private void confirm(String text) {
		AlertDialog[] d = new AlertDialog[1];
		assertTrue(text, AppDriver.idleUntil(() -> (d[0] = dialogSaying(text)) != null, 2000));
		d[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idleUntil(() -> false, 200);
	}

	@Test
	public void pickUpPointStates() throws Exception {
		CustomerListActivity customers = startRoute("R-7001");
		// not there: not OK (2), then marked for a new pick-up (0)
		arrive(customers, 0).findViewById(R.id.customerlist_notok_button).performClick();
		confirm(customers.getString(R.string.customerlist_not_ok_text));
		assertPointStates("2");
		View v = rebind(customers, 0);
		// After not OK, the new pick-up button is offered.
		assertEquals(View.VISIBLE, v.findViewById(R.id.customerlist_newpickup_button).getVisibility());
		v.findViewById(R.id.customerlist_newpickup_button).performClick();
		confirm("Liisa Laine");
		assertPointStates("0");
		// picked up (3), then changed to not OK (2)
		v = arrive(customers, 0);
		v.findViewById(R.id.customerlist_ok_button).performClick();
		// A plain OK asks no confirmation, so a short pause is all that comes before the check.
		AppDriver.idleUntil(() -> false, 200);
		assertPointStates("3");
		v = rebind(customers, 0);
		// After a pick-up, the change button is offered.
		assertEquals(View.VISIBLE, v.findViewById(R.id.customerlist_changeok_button).getVisibility());
		v.findViewById(R.id.customerlist_changeok_button).performClick();
		confirm(customers.getString(R.string.customer_list_state_change_confirm));
		assertPointStates("2");
		// the server gets each change (a not OK as its start and stop info); queue file names keep their order
		assertNotNull(pointInfo(70011, "Muutettu EI OK"));
		// Waits up to 3 s for six queued sends for this point; the result is not checked, so fewer
		// sends fail only at the final comparison.
		AppDriver.idleUntil(() -> driver.server.received().stream().filter(m -> m.type.equals("QSEND") && m.field(3).startsWith("misc_70011_")).count() >= 6, 3000);
		// A TreeMap keyed by queue file name lists the states in name order, which follows the
		// order of the changes.
		java.util.TreeMap<String, String> states = new java.util.TreeMap<String, String>();
		for (DispatchServer.Msg m : driver.server.received()) {
			if (m.type.equals("QSEND") && m.field(3).startsWith("misc_70011_") && m.payload.startsWith("RoutePointStateInfo2\n")) {
				// 21 is the length of the "RoutePointStateInfo2\n" header; the rest is base64 XML
				// whose routepoints_state may be negative.
				java.util.regex.Matcher x = java.util.regex.Pattern.compile("<routepoints_state>(-?\\d+)<").matcher(DispatchServer.unb64(m.payload.substring(21)));
				if (x.find()) states.put(m.field(3), x.group(1));
			}
		}
		// The four stored states 2, 0, 3, 2 give six entries because each of the two not OK
		// changes appears twice.
		assertEquals("[2, 2, 0, 3, 2, 2]", states.values().toString());
	}
}
