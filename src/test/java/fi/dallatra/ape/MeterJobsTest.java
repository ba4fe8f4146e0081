/*
 * Runs whole meter trips through TripSteps against the dispatch server. One trip goes through
 * passenger class, hold, waiting, an extra, the actions and debug screens, then cash payment, and
 * checks that travel and payment events are queued to the server. The other checks that a
 * reservation trip left running resumes after a restart with its travel id and saved distance.
 * TripSteps holds the trip's state and is released in tearDown before the driver stops.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fi.dallatra.ape.tds.ReservationListActivity;

import stubs.dispatch.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class MeterJobsTest {
	private AppDriver driver;

	@After
	public void tearDown() {
		TripSteps.release();
		if (driver != null) driver.stop();
	}

	@Test
	public void meterTripEndsInPaidTravelEventAtServer() throws Exception {
		driver = new AppDriver(true);
		TripSteps trip = new TripSteps(driver).login();
		MeterActivity meter = trip.startMeter();
		FeeCounter fc = MeterActivity.getFeeCounter();
		FeeTable ft = FeeTable.getInstance();
		// The day fee perus1 applies by day, perus2 otherwise.
		assertEquals(ft.getInitialFee(fc.isDayTime() ? "perus1" : "perus2"), fc.getInitialPrice(), 0.001f);

		// passenger class 3 (5-6): its fee and crossover speed
		TripSteps.pickFromList(meter.findViewById(R.id.passengersButton), 2);
		// List position 2 selects fee type 3, positions counting from 0.
		assertEquals(3, fc.getFeeType());
		// 62.40 / 1.99 ≈ 31.4 km/h; the 15 m/s drive (54 km/h) is above it, so distance is
		// charged.
		assertEquals(62.40f / 1.99f, fc.getCrossoverSpeed(), 0.01f);
		trip.drive(200, 15f);
		float km3 = fc.getFares()[2].distance;
		// 200 m should give about 0.2 km, with 50 m of slack either way.
		assertTrue("class 3 km " + km3, km3 > 0.15f && km3 < 0.25f);

		// hold: driving adds nothing
		meter.findViewById(R.id.buttonHold).performClick();
		assertTrue(fc.isPaused());
		trip.drive(100, 15f);
		// While held the class 3 distance must not change; the second click releases the hold.
		assertEquals(km3, fc.getFares()[2].distance, 0.0001f);
		meter.findViewById(R.id.buttonHold).performClick();

		// wait: standing time is charged by the hour
		TripSteps.pickFromList(meter.findViewById(R.id.passengersButton), ft.getFeeLabels().size());
		// The position just past all fee labels selects waiting.
		assertTrue(fc.isWaiting());
		trip.drive(0, 0f);
		trip.drive(0, 0f);
		// Two standing fixes must add at least 0.4 s of wait time.
		assertTrue("wait s " + fc.getSecondsWait(), fc.getSecondsWait() >= 0.4f);

		// extras: one "Avustuslisä" from the extras dialog
		meter.findViewById(R.id.extrasButton).performClick();
		AppDriver.idleUntil(() -> false, 100);
		Dialog extras = TripSteps.dialog();
		ListView lv = (ListView) extras.findViewById(R.id.extras_listview);
		// Row 1 is the 5.00 extra; its increase button adds one.
		View row = lv.getAdapter().getView(1, null, lv);
		row.findViewById(R.id.extraIncrease).performClick();
		assertEquals(5.00f, fc.getTotalExtras(), 0.001f);
		extras.findViewById(R.id.extraClose).performClick();

		// actions dialog: the drive list opens over the running meter
		meter.onActionsClicked(null);
		// The drive list opens from the actions dialog while the meter keeps running.
		TripSteps.dialog().findViewById(R.id.meter_actions_drivelist).performClick();
		assertEquals(fi.dallatra.ape.tds.ReservationListActivity.class.getName(), AppDriver.waitForActivity(meter, 2000).getComponent().getClassName());

		// CounterDebug shows the running counter
		meter.counterDebug(null);
		CounterDebug debug = TripSteps.next(meter, CounterDebug.class);
		TextView dump = (TextView) debug.findViewById(R.id.counterDebug);
		// Waits up to 3 s for the dump to show this trip's travel id.
		assertTrue(AppDriver.idleUntil(() -> dump.getText().toString().contains("TravelId : " + fc.getTravelId().FullId), 3000));
		assertTrue(dump.getText().toString(), dump.getText().toString().contains("feeType: 3"));

		// Initial fee, class 3 km at 1.99, wait at 62.40 an hour, and the 5.00 extra; e.g. 6.50 +
		// 1.99 × 0.2 + 62.40 / 3600 × 0.5 + 5.00 ≈ 11.91.
		float expected = fc.getInitialPrice() + 1.99f * km3 + 62.40f / 3600f * fc.getSecondsWait() + 5.00f;
		assertEquals(expected, fc.getTotalSum(), 0.01f);

		// Stop, pay 50 in cash, close the receipt and go back; the meter must then be finishing.
		PaymentActivity payment = trip.stopMeter();
		Receipt receipt = TripSteps.payCash(payment, "50");
		TripSteps.closeReceipt(receipt);
		trip.returnToMeter(payment);
		assertTrue(meter.isFinishing());
		// The travel event file is matched by its travel_ prefix; its payload must carry the
		// normal type and this trip's id.
		DispatchServer.Msg travel = trip.queued("travel_", 15000);
		assertNotNull("travel event at server", travel);
		assertTrue(travel.payload, travel.payload.contains("<TRAVEL_TYPE>normaali</TRAVEL_TYPE>"));
		assertTrue(travel.payload, travel.payload.contains("<TRAVEL_ID>" + fc.getTravelId().FullId + "</TRAVEL_ID>"));
		assertNotNull("payment event at server", trip.queued("payment_", 15000));
	}

	/** A reservation trip left running goes on after a restart with the counter it saved. */
	@Test
	public void unfinishedTripContinuesAfterRestart() throws Exception {
		driver = new AppDriver(true);
		TripSteps trip = new TripSteps(driver).reservation("R-9102", "Jatkuva ajo").login();
		// Waits until the reservation has been imported before it can be chosen.
		TripSteps.imported("R-9102");
		trip.main.findViewById(R.id.main_meterdrive_button).performClick();
		ReservationListActivity list = TripSteps.next(trip.main, ReservationListActivity.class);
		TripSteps.begin(list, "R-9102");
		trip.meter = TripSteps.next(list, MeterActivity.class);
		FeeCounter fc = MeterActivity.getFeeCounter();
		trip.drive(160, 15f); // the counter is saved at most every 3 s
		// The live distance, above 0.1 km after 160 m.
		float km = fc.getTripDistance();
		assertTrue(km > 0.1f);
		String travelId = fc.getTravelId().FullId;

		// restart: the trip's process ends and a new one logs in again against the server
		org.robolectric.Shadows.shadowOf(trip.meter).clearNextStartedActivities();
		// Pending starts are cleared, the trip state released and the driver stopped, ending the
		// first run; a new driver logs in again with the same reservation.
		TripSteps.release();
		driver.stop();
		driver = new AppDriver(true);
		trip = new TripSteps(driver).reservation("R-9102", "Jatkuva ajo").login();
		TripSteps.imported("R-9102");
		trip.main.findViewById(R.id.main_meterdrive_button).performClick();
		ReservationListActivity list2 = TripSteps.next(trip.main, ReservationListActivity.class);
		TripSteps.begin(list2, "R-9102");
		android.content.Intent mi = AppDriver.waitForActivity(list2, 3000);
		// Beginning the same reservation now asks the meter to continue the earlier trip.
		assertTrue(mi.getBooleanExtra("continuePrevTrip", false));
		org.robolectric.Robolectric.buildActivity(MeterActivity.class, mi).setup();
		FeeCounter resumed = MeterActivity.getFeeCounter();
		// The resumed counter keeps the first run's travel id.
		assertEquals(travelId, resumed.getTravelId().FullId);
		// The restored distance is the last saved one, so it may trail the live km but never
		// exceed it; over 0.03 km shows a save happened.
		assertTrue("saved km " + resumed.getTripDistance(), resumed.getTripDistance() > 0.03f && resumed.getTripDistance() <= km);
	}
}
