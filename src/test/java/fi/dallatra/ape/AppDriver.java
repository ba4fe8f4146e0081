package fi.dallatra.ape;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.util.ApeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.dispatch.DispatchServer;

/** Runs the app from its start (LoginActivity) against the stand-in dispatch server on loopback. */
public class AppDriver {
	public final DispatchServer server;
	public final Application app = RuntimeEnvironment.getApplication();
	public ActivityController<LoginActivity> loginController;

	/** Starts the stand-in with the sample data and points client.conf at it; carReady as given. */
	public AppDriver(boolean carRegistered) throws Exception {
		AppGlobals.deinitialize(); // statics outlive Robolectric's app between tests, as they would not a new process
		// Port 0 picks a free port, which is read back with getPort.
		server = new DispatchServer(new File("stubs/dispatch/data")).start(0);
		InputStream is = app.getResources().openRawResource(R.raw.client);
		JSONObject conf = new JSONObject(ApeUtil.streamReadToEnd(is));
		is.close();
		conf.put("tmcpPort", server.getPort());
		if (carRegistered) {
			// YID Y12 is the value the GETA request carries.
			conf.put("carReady", true).put("carReg", "ABC-123").put("carPIN", "8271").put("carId", "12").put("YID", "Y12");
		}
		try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "client.conf"))) {
			out.write(conf.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Granted up front, so the app's use of location is not refused.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	public LoginActivity start() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		loginController = Robolectric.buildActivity(LoginActivity.class, intent).setup();
		return loginController.get();
	}

	/** Types the driver's id and PIN, presses login and waits until MainActivity is asked for; returns it started. */
	public MainActivity login(String userId, String pin) {
		LoginActivity login = loginController.get();
		// The condition never holds, so this always waits the full 1100 ms, 100 ms past the 1 s
		// window.
		idleUntil(() -> false, 1100); // a click within 1 s of onResume is ignored
		((EditText) login.findViewById(R.id.editTextUserId)).setText(userId);
		((EditText) login.findViewById(R.id.editTextUserPIN)).setText(pin);
		login.findViewById(R.id.btnLoginOK).performClick();
		Intent next = waitForActivity(login, 15000);
		assertTrue("MainActivity expected, got " + next, next != null && next.getComponent().getClassName().equals(MainActivity.class.getName()));
		// Robolectric does not start the intent itself; the activity is built here from it.
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	/** The next activity that the given one started, or null after ms. */
	public static Intent waitForActivity(Activity from, long ms) {
		Intent[] found = new Intent[1];
		// Each call takes the intent off the list, so a second wait finds only a later one.
		idleUntil(() -> (found[0] = shadowOf(from).getNextStartedActivity()) != null, ms);
		return found[0];
	}

	/** A GPS fix as the location service gets it from the platform. */
	public static void gpsFix(double lat, double lon, float speedMs, float bearing) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speedMs);
		l.setBearing(bearing);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		// Stamped with both the wall clock and elapsed realtime, so the fix is current by either
		// clock.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
	}

	/** Runs the main looper, its clock going on with real time, until the condition holds; false after ms. */
	public static boolean idleUntil(BooleanSupplier condition, long ms) {
		// Converts ms to nanoseconds: 5000 ms becomes 5,000,000,000 ns.
		long end = System.nanoTime() + ms * 1000000;
		while (System.nanoTime() < end) {
			// The looper clock moves 20 ms per round and the thread sleeps 20 ms, so posted delays
			// keep pace with the real time that the server and background threads run on.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) return true;
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
		return false;
	}

	public void stop() {
		for (ApeComm comm : AppGlobals.Comm.values()) {
			// Each comm's handler is dropped before that comm stops; the server is stopped last.
			comm.setConnHandler(null);
			comm.stop(0);
		}
		server.stop();
	}
}
