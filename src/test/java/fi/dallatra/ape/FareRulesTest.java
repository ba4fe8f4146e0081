/*
 * Checks FeeCounter's pricing on the bundled car fee table: distance against time around the
 * crossover speed, hold, waiting, extras, VAT conversion, initial fees per passenger group, and
 * hourly reservation pricing. Each test resets AppGlobals, starts a location service and feeds it
 * GPS fixes by hand. A fix is given before each PositionUpdate so the counter has a new position
 * to price. The fixes step east along one latitude with real sleeps between them, so both distance
 * and time come from the wall clock, and every assertion allows a tolerance.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import fi.dallatra.ape.afs.ApeFS;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FeeCounter's fare rules on the bundled fee table (res/raw/feetable.json: taksa1 1.60, taksa2 1.90, perus1 6.50, perus2 9.50, odotus 52.00/h, VAT 14 and 25.5). */
@RunWith(RobolectricTestRunner.class)
public class FareRulesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ApeLocationService gps;
	/**
	 * Longitude of the last fix; each fix adds to it, so one test's fixes keep moving east from
	 * 24.94.
	 */
	private double lon = 24.94;

	@Before
	public void setUp() throws Exception {
		// Drops whatever an earlier test left in AppGlobals before each global is set afresh; the
		// empty configuration has no initialFeeType until a test puts one.
		AppGlobals.deinitialize();
		AppGlobals.Conf = new ApeConf(new JSONObject());
		AppGlobals.AFS = new ApeFS(app, app.getFilesDir().getPath());
		AppGlobals.AppDataRoot = app.getFilesDir().getPath();
		AppGlobals.TPM = new TravelPaymentManager(app, 12, 1000, 2000, "Y12");
		FeeTable.setCurrentFeetable(FeeTable.Feetables.CAR_FEETABLE);
		// Granted before the service is built, so it starts with location access.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		gps = Robolectric.buildService(ApeLocationService.class).create().get();
	}

	/** A GPS fix metres east of the last one, after a real second (the service drops jumps over 50 m/s). */
	private void fix(int metres, float speedMs) throws InterruptedException {
		// Sleeping only when moving keeps the implied speed under the 50 m/s limit: 45 m over one
		// second is 45 m/s.
		if (metres > 0) Thread.sleep(1000);
		// Metres to degrees of longitude at 60.17° N: one degree there is about 111320 × cos
		// 60.17° ≈ 55,370 m, so 45 m adds about 0.00081°.
		lon += metres / (111320 * Math.cos(Math.toRadians(60.17)));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(60.17);
		l.setLongitude(lon);
		l.setSpeed(speedMs);
		gps.onLocationChanged(l);
	}

	private FeeCounter counter() throws InterruptedException {
		// A zero-distance fix, with no sleep, gives the service a start position before the
		// counter is made.
		fix(0, 0);
		return new FeeCounter(app);
	}

	@Test
	public void distanceChargedByClassAboveCrossoverSpeedTimeBelowAndNothingOnHold() throws Exception {
		FeeCounter fc = counter();
		fc.setFeeType(2);
		// The crossover is the hourly wait price over the per-km price: 52.00 / 1.90 ≈ 27.4 km/h,
		// between the 54 km/h and 18 km/h fixes below.
		assertEquals(52.00f / 1.90f, fc.getCrossoverSpeed(), 0.001f);
		float initial = fc.getInitialPrice();
		// The day fee perus1 applies by day, perus2 otherwise.
		assertEquals(fc.isDayTime() ? 6.50f : 9.50f, initial, 0.001f);

		fix(45, 15f); // 54 km/h, above crossover: km at class 2
		fc.PositionUpdate();
		// Index 1 holds fee class 2; 45 m is 0.045 km, with 2 m of slack for the degree
		// conversion.
		float km = fc.getFares()[1].distance;
		assertEquals(0.045f, km, 0.002f);
		assertEquals(initial + 1.90f * km, fc.getTotalSum(), 0.001f);

		fix(40, 5f); // 18 km/h, below crossover: time, not km
		fc.PositionUpdate();
		assertEquals(km, fc.getFares()[1].distance, 0.0001f);
		// The one-second sleep counts as slow time, priced at 52.00 / 3600 ≈ 0.0144 per second.
		assertTrue(fc.getSecondsSlow() >= 0.9f);
		assertEquals(initial + 1.90f * km + 52.00f / 3600f * fc.getSecondsSlow(), fc.getTotalSum(), 0.001f);

		fc.Stop();
		// After Stop the same fast move must leave the total where it was.
		float held = fc.getTotalSum();
		fix(45, 15f);
		fc.PositionUpdate();
		assertEquals(held, fc.getTotalSum(), 0.0001f);
	}

	@Test
	public void waitExtrasAndVatRates() throws Exception {
		FeeCounter fc = counter();
		fc.setFeeType(1);
		float initial = fc.getInitialPrice();
		// Waiting is set and the last event time reset, so only the 500 ms sleep counts as wait
		// time.
		fc.setWaiting(true);
		fc.resetLastEventTime();
		Thread.sleep(500);
		fc.PositionUpdate();
		// Wait price: 52.00 / 3600 per second, e.g. 0.5 s gives about 0.0072.
		float wait = 52.00f / 3600f * fc.getSecondsWait();
		assertTrue(fc.getSecondsWait() >= 0.5f);

		for (int i = 0; i < 6; i++) fc.AddExtra(0); // at most 5 of one extra
		// Extra 3 added and taken back leaves nothing; extra 0 at 16.50 is capped at five and
		// extra 4 adds 30.00: 5 × 16.50 + 30.00 = 112.50.
		fc.AddExtra(3);
		fc.SubstractExtra(3);
		fc.AddExtra(4);
		assertEquals(5 * 16.50f + 30.00f, fc.getTotalExtras(), 0.001f);
		float extras = fc.getTotalExtras();
		assertEquals(initial + wait + extras, fc.getTotalSum(), 0.001f);

		// the fare parts are priced with 14 % VAT: the other rate converts them, extras stay
		fc.setOtherTaxPercent();
		assertEquals(25.5f, fc.getTaxPercent(), 0.001f);
		// E.g. fare parts of 10.00 become 10.00 / 1.14 × 1.255 ≈ 11.01, while the extras are added
		// unchanged.
		assertEquals((initial + wait) / 1.14f * 1.255f + extras, fc.getTotalSum(), 0.001f);
		fc.setZeroTaxPercent();
		// The zero rate only strips the 14 % VAT: 10.00 becomes about 8.77.
		assertEquals((initial + wait) / 1.14f + extras, fc.getTotalSum(), 0.001f);
		fc.setDefaultTaxPercent();
		assertEquals(initial + wait + extras, fc.getTotalSum(), 0.001f);
	}

	@Test
	public void initialFeeMultipliesByPassengerGroupsWithInitialFeeType() throws Exception {
		FeeCounter fc = counter();
		fc.setFeeType(1);
		float one = fc.getInitialPrice();
		assertEquals(fc.isDayTime() ? 6.50f : 9.50f, one, 0.001f);
		AppGlobals.Conf.put("initialFeeType", 2); // one initial fee per 2 fee classes begun
		fc.setFeeType(3);
		// With one initial fee per two classes begun, type 3 gives ceil(3 / 2) = 2 fees, type 2
		// gives ceil(2 / 2) = 1.
		assertEquals(2 * one, fc.getInitialPrice(), 0.001f);
		fc.setFeeType(2);
		assertEquals(one, fc.getInitialPrice(), 0.001f);
		AppGlobals.Conf.put("initialFeeType", 0); // always one
		// With initialFeeType 0 even type 4 keeps a single initial fee.
		fc.setFeeType(4);
		assertEquals(one, fc.getInitialPrice(), 0.001f);
	}

	/** Pricing type 3: a start fee per customer period plus the hourly price for the time with customers on board. */
	@Test
	public void hourlyPricingCountsPartHoursWithCustomers() throws Exception {
		// The reservation is built directly, with no server or GPS involved.
		fi.dallatra.ape.tds.Reservation res = new fi.dallatra.ape.tds.Reservation();
		res.exportSystemId = "R-3";
		res.pricingTypesId = 3;
		res.dataExtra3 = "";
		res.price_startfee = 5f;
		res.price_hourly_with_customers = 40f;
		res.routePoints = new java.util.ArrayList<fi.dallatra.ape.tds.RoutePoint>();
		// Pickup and drop-off 90 minutes apart; point() gives each the same planned, start and
		// stop time, so 1.5 h is on board.
		res.routePoints.add(point(0, "P1", "D1", "2026-12-01 10:00:00"));
		res.routePoints.add(point(1, "D1", "P1", "2026-12-01 11:30:00"));
		FeeCounter fc = new FeeCounter(app, res);
		// 5 + 1.5 × 40 = 65.00.
		assertEquals(5f + 1.5f * 40f, fc.getTotalSum(), 0.001f);
	}

	/**
	 * Every point made here has state "1" and equal planned and actual times.
	 */
	private static fi.dallatra.ape.tds.RoutePoint point(int type, String exportId, String destination, String time) {
		fi.dallatra.ape.tds.RoutePoint p = new fi.dallatra.ape.tds.RoutePoint();
		p.routePointType = type;
		p.exportId = exportId;
		p.destinationExportId = destination;
		p.state = "1";
		p.time = p.actualStartTime = p.actualStopTime = time;
		return p;
	}
}
