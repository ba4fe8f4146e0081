/*
 * Robolectric tests that run the app's login and session flows end to end against a stub dispatch
 * server, reached through AppDriver: car registration, online and offline login, the first start's
 * data load, version checks, car state and GPS reporting, menu dialogs, logout, server commands
 * and forced logout. setUp registers lifecycle callbacks that fill the activity list and the
 * MainActivity counter. The helpers read these to find recreated activities and the dialogs they
 * show. Waiting is done by polling with AppDriver.idleUntil and a timeout, and tearDown resets the
 * static app state so one test does not leak into the next.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.util.ApeUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.dispatch.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
	/**
	 * Created by each test; tearDown stops it only when set, so a test that fails before assigning
	 * it leaves nothing to stop.
	 */
	private AppDriver driver;
	/** Live activities, newest created last. */
	private final List<Activity> activities = new ArrayList<Activity>();
	/**
	 * Counts every MainActivity creation, recreations included; JUnit builds a new instance per
	 * test, so it starts at zero each time and callers compare it with a snapshot they took
	 * earlier.
	 */
	private int mainCreated;

	@Before
	public void setUp() throws Exception {
		// log4j is configured once a process; let it write into this test's files again
		java.lang.reflect.Field configured = ConfigureLog4J.class.getDeclaredField("alreadyConfigured");
		// set(null, false) works because the field is static; setAccessible lets reflection write
		// it whatever its declared access.
		configured.setAccessible(true);
		configured.set(null, false);
		// Registered on the application before driver.start(), so the first LoginActivity and
		// every later activity of the test are tracked.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) {
				// Appended, so mainCreatedAfter can scan from the end to find the newest
				// MainActivity.
				activities.add(a);
				if (a instanceof MainActivity) mainCreated++;
			}
			// Destroyed activities leave the list, so helpers never return or unregister a dead
			// one.
			public void onActivityDestroyed(Activity a) { activities.remove(a); }
			public void onActivityStarted(Activity a) { }
			public void onActivityResumed(Activity a) { }
			public void onActivityPaused(Activity a) { }
			public void onActivityStopped(Activity a) { }
			public void onActivitySaveInstanceState(Activity a, Bundle b) { }
		});
	}

	@After
	public void tearDown() {
		// The driver is stopped before the statics are cleared below.
		if (driver != null) driver.stop();
		// statics outlive a test in Robolectric as they would not a new process
		if (AppGlobals.TDS != null) AppGlobals.TDS.stop();
		AppGlobals.TDS = null;
		AppGlobals.Mailbox = null;
		// Clearing this static keeps one test's location intent from reaching the next test's
		// MainActivity.
		MainActivity.locationIntent = null;
		// Only activities not yet destroyed are still listed, so this unregisters every
		// MainActivity left alive at the end of the test.
		for (Activity a : activities) {
			if (a instanceof MainActivity) ApeLocationService.removeListener((MainActivity) a);
		}
		BaseActivity.closeTimerHandlers();
	}

	@Test
	public void carRegistrationStoresServerCarInClientConf() throws Exception {
		driver = new AppDriver(false);
		LoginActivity login = driver.start();
		registerCar(login, "ABC-123", "1234");
		// Token 1234 is expected to be refused; the dialog is dismissed so the second attempt
		// starts from a clean screen.
		dialog(login.getString(R.string.login_reg_failed), 10000).dismiss();

		registerCar(login, "ABC-123", "4711");
		dialog(login.getString(R.string.login_reg_success), 10000);
		// Picks the successful attempt by its token in field 2; field 1 carries the typed
		// registration.
		DispatchServer.Msg acar = driver.server.waitFor(m -> m.type.equals("ACAR") && m.field(2).equals("4711"), 1000);
		assertEquals("ABC-123", acar.field(1));
		// The successful ACAR's connection must differ from the one waitFor returns for any ACAR
		// without waiting, and must be unauthenticated, because registration happens before login.
		assertTrue(acar.from != driver.server.waitFor("ACAR", 0).from && !acar.from.authed); // each on its own connection
		// The stored values come from the server's reply, not from the form: the PIN saved is 8271
		// although 4711 was typed.
		JSONObject conf = new JSONObject(new String(Files.readAllBytes(new File(login.getFilesDir(), "client.conf").toPath()), "UTF-8"));
		assertEquals("8271", conf.getString("carPIN"));
		assertEquals("12", conf.getString("carId"));
		assertEquals("ABC-123", conf.getString("carReg"));
		assertEquals("Y12", conf.getString("YID"));
		assertTrue(conf.getBoolean("carReady"));
		assertTrue(login.findViewById(R.id.btnLoginOK).isEnabled());
	}

	@Test
	public void loginOpensMainWithSessionIds() throws Exception {
		driver = new AppDriver(true);
		driver.start();
		// driver.login returns the MainActivity that the login opened.
		MainActivity main = driver.login("1001", "2468");
		assertNotNull(main);
		assertNotNull(driver.server.waitFor("AUTH", 1000));
		assertEquals(12, AppGlobals.getDefaultComm().getSessionInfo().CarId);
		// The next travel id begins with the car id 12 that the session reported.
		assertEquals("12/1002", AppGlobals.TPM.peekNextTravelId());
		assertFalse("no test address among the user's own", new File(driver.app.getFilesDir(), "custom_adresses.json").exists());
	}

	@Test
	public void wrongPinGetsFailAndItsMessage() throws Exception {
		driver = new AppDriver(true);
		LoginActivity login = driver.start();
		clickLogin(login, "1001", "1111");
		AlertDialog d = dialog(login.getString(R.string.apecomm_auth), 10000);
		// The typed PIN travels as field 6 of AUTH.
		assertEquals("1111", driver.server.waitFor("AUTH", 0).field(6));
		d.dismiss();
		// No activity was started, so the app stays on the login screen after a refused PIN.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void unreachableServerOffersOfflineLoginCheckedAgainstDriversTable() throws Exception {
		driver = new AppDriver(true);
		LoginActivity login = driver.start();
		// A first online login fills the drivers table; stopping the server afterwards makes the
		// next login fail to connect.
		MainActivity main = firstStart("1001", "2468");
		logOut(main);
		returnToLogin(main);
		driver.server.stop();

		clickLogin(login, "1001", "1111");
		// The offline prompt is the string plus the stored car registration and "?"; the 15 s
		// allows for the failed connection attempt before it appears.
		dialog(login.getString(R.string.apecomm_offline_login) + " ABC-123?", 15000).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog(login.getString(R.string.apecomm_offline_login_fail_text), 5000);
		assertNull(shadowOf(login).getNextStartedActivity());
		// The stored row still holds PIN 2468, which is why 1111 is refused offline.
		assertEquals(1, count("SELECT count(*) FROM drivers WHERE kayttajaTunnus=? AND salasana=?", "1001", "2468"));
	}

	@Test
	public void firstStartLoadsCompanyFeesDatabaseLocationsBulletinsAndVersion() throws Exception {
		driver = new AppDriver(true);
		driver.start();
		firstStart("1001", "2468");
		// With no earlier database, the update request asks for everything since 2000-01-01
		// 00:00:00.
		assertEquals("2000-01-01 00:00:00", driver.server.waitFor("A_SQLiteUpdateRequest", 0).field(1));
		assertEquals("Taksi Dallatra Oy", AppGlobals.Conf.getString("cCompanyName"));
		assertEquals("+358 9 123 4567", AppGlobals.Conf.getString("cPhone"));
		assertEquals(1.59f, FeeTable.getInstance().getFee("taksa1"), 0.001f);
		assertEquals(1, count("SELECT count(*) FROM drivers WHERE kayttajaTunnus=? AND etunimi=?", "1001", "Matti"));
		// the short id of AREP is the henkiloId that offline login takes (receipts print it)
		assertEquals(1, count("SELECT count(*) FROM drivers WHERE kayttajaTunnus=? AND henkiloId=?", "1001", "" + AppGlobals.getDefaultComm().getSessionInfo().ShortUserId));
		assertEquals(1, count("SELECT count(*) FROM vehicle_reservations WHERE reservations_export_system_id=?", "R-7001"));
		assertTrue(AppGlobals.TDS.isLocationsReady());
		assertEquals("2026-11-30 12:00:00", AppGlobals.TDS.getLocationsVersion());
		assertNotNull(driver.server.waitFor("GET_STATUS_BULLETINS", 0));
		// The version check runs after the first start and may take up to 10 s.
		assertNotNull(driver.server.waitFor("GET_APP_VERSION_UPDATE", 10000));
		// APP_VERSION_OK makes the car vacant
		assertNotNull(driver.server.waitFor(m -> m.type.equals("SET_STATE") && m.field(1).equals("0"), 10000));
	}

	@Test
	public void newerAndObsoleteVersionShowTheirDialogAndLogOut() throws Exception {
		driver = new AppDriver(true);
		// Version code 81 is announced as the latest while the minimum stays lower, so this pass
		// only offers an update.
		driver.server.data().props.setProperty("app.latestVersionCode", "81");
		driver.server.data().props.setProperty("app.versionName", "81");
		LoginActivity login = driver.start();
		MainActivity main = firstStart("1001", "2468");
		dialog(main.getString(R.string.dlg_app_update_brief, "2.81"), 10000).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		returnToLogin(main);
		// The update intent appears only after MainActivity's result has been handed to
		// LoginActivity.
		Intent update = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, update.getAction());
		assertEquals("https://updates.taksi-dallatra.example/ape.apk", update.getDataString());

		// Raising the minimum to 81 makes the running version obsolete on the second login.
		driver.server.data().props.setProperty("app.minVersionCode", "81");
		main = firstStart("1001", "2468");
		dialog(main.getString(R.string.dlg_app_obsolete_brief, ProductInfo.getProductName(), "2.81"), 10000).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		returnToLogin(main);
		assertEquals(Intent.ACTION_VIEW, shadowOf(login).getNextStartedActivity().getAction());
		// Each pass ends in a logout, so exactly two QUIT messages reach the server.
		assertEquals(2, driver.server.received().stream().filter(m -> m.type.equals("QUIT")).count());
	}

	@Test
	public void carStateDialogAndPositionUpdatesReachServer() throws Exception {
		driver = new AppDriver(true);
		driver.start();
		MainActivity main = firstStart("1001", "2468");
		// The state toggle opens a dialog; choosing on-break sends SET_STATE with state 2.
		main.findViewById(R.id.main_accepttds).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.state_actions_onbreak).performClick();
		assertNotNull(driver.server.waitFor(m -> m.type.equals("SET_STATE") && m.field(1).equals("2"), 5000));
		assertEquals(main.getString(R.string.state_onbreak), ((ToggleButton) main.findViewById(R.id.main_accepttds)).getText());

		// the host runs the location service that MainActivity started
		Intent service = shadowOf(driver.app).getNextStartedService();
		assertEquals(ApeLocationService.class.getName(), service.getComponent().getClassName());
		// Robolectric does not run started services by itself, so the service is built from the
		// captured intent.
		Robolectric.buildService(ApeLocationService.class, service).create();
		AppDriver.gpsFix(60.17103, 24.94322, 0, 0);
		// A condition that never holds makes idleUntil simply run for the full 1.5 s of wall
		// clock.
		AppDriver.idleUntil(() -> false, 1500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the listener asked for 1 s between fixes
		AppDriver.gpsFix(60.17153, 24.94322, 0, 0);
		// Exact equality against a float literal, as getLatitude is compared with 60.17153f.
		assertTrue(AppDriver.idleUntil(() -> ApeLocationService.getLatitude() == 60.17153f, 2000));
		// The first fix goes out as the wp.xml waypoint with on-break status 2 and car 12; the
		// second goes out as IPOSG.
		DispatchServer.Msg wp = driver.server.waitFor(m -> m.type.equals("QSEND") && m.field(3).equals("wp.xml"), 5000);
		assertTrue(wp.payload, wp.payload.contains("<LATITUDE>60.17103</LATITUDE>") && wp.payload.contains("<STATUS>2</STATUS>")
				&& wp.payload.contains("<CAR_ID>12</CAR_ID>"));
		assertEquals("60.17153", driver.server.waitFor("IPOSG", 5000).field(1));

		// the GPS stops: the fix is lost at once and the last position waits to go out as a waypoint
		AppDriver.gpsFix(60.17163, 24.94322, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ApeLocationService.HasGPSFix());
		shadowOf((LocationManager) driver.app.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatusStopped();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ApeLocationService.HasGPSFix());
		assertTrue(ApeLocationService.ShouldSendWaypoint());

		// own drive ("Oma ajo"): its km are counted and shown apart from the ordinary distance
		float ordinary = ApeLocationService.getNonProfitDistance();
		main.findViewById(R.id.main_accepttds).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.state_actions_owndrive).performClick();
		assertNotNull(driver.server.waitFor(m -> m.type.equals("SET_STATE") && m.field(1).equals("5"), 5000));
		AppDriver.idleUntil(() -> false, 3000); // 130 m in 3 s of wall clock is no jump
		// From 60.17153 to 60.1727 is 0.00117 degrees of latitude, about 130 m, shown rounded as
		// 0.1 km.
		AppDriver.gpsFix(60.1727, 24.94322, 0, 0);
		assertTrue(AppDriver.idleUntil(() -> ApeLocationService.getLatitude() == 60.1727f, 2000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // MainActivity's refresh
		assertEquals("0.1 km", ((TextView) main.findViewById(R.id.main_distance_text)).getText().toString());
		// A delta of 0 requires the figure to be exactly unchanged.
		assertEquals(ordinary, ApeLocationService.getNonProfitDistance(), 0);
	}

	@Test
	public void baseMenuStatusDialogs() throws Exception {
		driver = new AppDriver(true);
		driver.start();
		MainActivity main = firstStart("1001", "2468");
		shadowOf(main).clickMenuItem(R.id.action_mainactivity_icon_internet);
		// The internet status shows car id 12; the GPS status reports not ok because no fix was
		// given in this test.
		dialog(main.getString(R.string.gprs_connection_ok, "12"), 1000).dismiss();
		shadowOf(main).clickMenuItem(R.id.action_gps);
		dialog(main.getString(R.string.gps_not_ok), 1000).dismiss();

		shadowOf(main).clickMenuItem(R.id.action_chauffeursettings);
		Dialog company = ShadowDialog.getLatestDialog();
		assertEquals("Taksi Dallatra Oy", ((TextView) company.findViewById(R.id.chauffeur_cname)).getText().toString());
		assertEquals("1234567-8", ((TextView) company.findViewById(R.id.chauffeur_cid)).getText().toString());
		// The travel payment line is filled with two travel ids, 12/2002 and 12/1002.
		assertEquals(main.getString(R.string.csettings_tpid, "12/2002", "12/1002"),
				((TextView) company.findViewById(R.id.chauffeur_travelpaymentid)).getText().toString());
		company.findViewById(R.id.chauffeur_okBtn).performClick();

		shadowOf(main).clickMenuItem(R.id.action_sessioninfo);
		// The session info message is the loaded flag, a newline and the locations version.
		dialog(main.getString(R.string.session_data_areas_loaded) + " " + main.getString(R.string.Yes) + "\n"
				+ main.getString(R.string.session_data_areas_db_time) + " 2026-11-30 12:00:00", 1000).dismiss();
		shadowOf(main).clickMenuItem(R.id.action_versioninfo);
		dialog(main.getString(R.string.productinfo_sw) + " " + ProductInfo.getProductName() + "\n" + main.getString(R.string.productinfo_version)
				+ " 2.80\n" + main.getString(R.string.productinfo_car) + " ABC-123", 1000).dismiss();

		// A driver added on the server side, with the received log cleared, so the waitFor below
		// sees only the manual update's request.
		driver.server.data().addDriver(504, 104, "Liisa", "Laine", "1004", "4321");
		driver.server.clearReceived();
		shadowOf(main).clickMenuItem(R.id.action_manualsqliteupdate);
		assertEquals("2000-01-01 00:00:00", driver.server.waitFor("A_SQLiteUpdateRequest", 5000).field(1));
		// The import runs asynchronously, so the test polls until the new driver's row exists.
		assertTrue(AppDriver.idleUntil(() -> count("SELECT count(*) FROM drivers WHERE kayttajaTunnus=?", "1004") == 1, 5000));

		// Each theme toggle recreates MainActivity; the snapshot lets each toggle wait for exactly
		// one more creation.
		int created = mainCreated;
		shadowOf(main).clickMenuItem(R.id.action_theme);
		MainActivity dark = mainCreatedAfter(created);
		assertEquals(1, ApeUtil.getTheme());
		assertEquals(dark.getColor(R.color.apeNightLightGrey), ((TextView) dark.findViewById(R.id.main_accepttds)).getCurrentTextColor());
		shadowOf(dark).clickMenuItem(R.id.action_theme);
		MainActivity day = mainCreatedAfter(created + 1);
		assertEquals(0, ApeUtil.getTheme());
		assertEquals(day.getColor(R.color.apeTextBright), ((TextView) day.findViewById(R.id.main_accepttds)).getCurrentTextColor());
	}

	@Test
	public void logoutWaitsForSendQueueThenQuitsAndReturnsToLogin() throws Exception {
		driver = new AppDriver(true);
		LoginActivity login = driver.start();
		MainActivity main = firstStart("1001", "2468");
		// Queued just before logout, so the test can check that the queue drains before QUIT.
		AppGlobals.getDefaultComm().sendReservationStateInfoToServer("R-7001", "1");
		logOut(main);
		returnToLogin(main);
		DispatchServer.Msg quit = driver.server.waitFor("QUIT", 5000);
		assertEquals("0", quit.field(1));
		List<DispatchServer.Msg> got = driver.server.received();
		// received() keeps arrival order, so comparing list indexes checks that the queued message
		// and the SET_STATE went out first.
		DispatchServer.Msg queued = driver.server.waitFor(m -> m.type.equals("QSEND") && m.field(3).startsWith("misc_R-7001_"), 0);
		assertTrue(got.indexOf(queued) < got.indexOf(quit));
		assertTrue(got.indexOf(driver.server.waitFor(m -> m.type.equals("SET_STATE") && m.field(1).equals("1"), 0)) < got.indexOf(quit));
		// Logout stops the location service that login started.
		assertEquals(ApeLocationService.class.getName(), shadowOf(driver.app).getNextStoppedService().getComponent().getClassName());
		assertNull(AppGlobals.TDS);
		assertNull(AppGlobals.Mailbox);
		// The PIN field is cleared after logout.
		assertEquals("", ((EditText) login.findViewById(R.id.editTextUserPIN)).getText().toString());
	}

	@Test
	public void logoutWithTheDispatchModuleOff() throws Exception {
		driver = new AppDriver(true);
		// client.conf already exists once AppDriver is constructed; it is rewritten before start
		// so the app reads EMOD_TDS as false.
		File conf = new File(driver.app.getFilesDir(), "client.conf");
		JSONObject c = new JSONObject(new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8));
		Files.write(conf.toPath(), c.put("EMOD_TDS", false).toString().getBytes(StandardCharsets.UTF_8));
		driver.start();
		MainActivity main = firstStart("1001", "2468");
		// With the module off, no TDS object is created.
		assertNull(AppGlobals.TDS);
		logOut(main);
		returnToLogin(main);
		assertNotNull(driver.server.waitFor("QUIT", 5000));
	}

	@Test
	public void serverCommandsAreAnswered() throws Exception {
		driver = new AppDriver(true);
		driver.start();
		MainActivity main = firstStart("1001", "2468");
		DispatchServer server = driver.server;
		// Messages are addressed by user id 1001.
		server.send("1001", "PING");
		assertNotNull(server.waitFor("PONG", 5000));

		server.send("1001", "FILE_GET", "ls");
		// The ls listing names files, with directories ending in "/".
		assertNotNull(server.waitFor(m -> m.type.equals("CHCONF_RESULT") && m.payload.contains("\nclient.conf ") && m.payload.contains("logs/\n"), 5000));
		server.send("1001", "FILE_GET", "rm locations.xml");
		assertNotNull(server.waitFor(m -> m.type.equals("CHCONF_RESULT") && m.payload.equals("file \"locations.xml\" deleted"), 5000));
		assertFalse(new File(main.getFilesDir(), "locations.xml").exists());
		server.send("1001", "FILE_GET", "client.conf");
		assertNotNull(server.waitFor(m -> m.type.equals("CHCONF_RESULT_DEFLATE") && m.payload.contains("\"carReg\": \"ABC-123\""), 5000));
		server.send("1001", "FILE_GET", "ape.log");
		assertNotNull(server.waitFor(m -> m.type.equals("CHCONF_RESULT_DEFLATE") && m.payload.contains("AREP received carId 12"), 5000));

		server.send("1001", "CHCONF_GET");
		assertNotNull(server.waitFor(m -> m.type.equals("CHCONF_RESULT") && m.payload.startsWith("{") && m.payload.contains("\"YID\":\"Y12\""), 5000));
		// CHCONF_SET takes its assignment base64-encoded.
		server.send("1001", "CHCONF_SET", DispatchServer.b64("enableReports=false"));
		assertNotNull(server.waitFor(m -> m.type.equals("CHCONF_RESULT") && m.payload.equals("OK enableReports = false"), 5000));
		// The new value is stored as the string "false".
		assertTrue(new String(Files.readAllBytes(new File(main.getFilesDir(), "client.conf").toPath()), "UTF-8").contains("\"enableReports\": \"false\""));
	}

	@Test
	public void forceLogoutAndDuplicateConnectionLogDriverOutWithMessage() throws Exception {
		driver = new AppDriver(true);
		LoginActivity login = driver.start();
		MainActivity main = firstStart("1001", "2468");
		// The reason text sent with FORCE_LOGOUT is appended to the dialog shown on the login
		// screen.
		driver.server.send("1001", "FORCE_LOGOUT", "Huoltokatko");
		returnToLogin(main);
		dialog(login.getString(R.string.force_logout_brief) + "\n" + login.getString(R.string.force_logout_addinfo) + " Huoltokatko", 5000).dismiss();
		assertNotNull(driver.server.waitFor("QUIT", 5000));

		// A second login checks the same logout path triggered by DUPLICATE_CONNECTION.
		main = firstStart("1001", "2468");
		driver.server.send("1001", "DUPLICATE_CONNECTION");
		returnToLogin(main);
		dialog(login.getString(R.string.duplicate_connection_logout), 5000);
		assertEquals(2, driver.server.received().stream().filter(m -> m.type.equals("QUIT")).count());
	}

	// ---- helpers ----

	/** Logs in and waits until the first start's database import has recreated MainActivity; returns it. */
	private MainActivity firstStart(String userId, String pin) {
		// Waiting past before + 1 needs two new creations: the MainActivity opened by login and
		// its recreation after the import.
		int before = mainCreated;
		driver.login(userId, pin);
		return mainCreatedAfter(before + 1);
	}

	/** The newest MainActivity once more than count have been created, waiting up to 15 s. */
	private MainActivity mainCreatedAfter(int count) {
		assertTrue("MainActivity not recreated", AppDriver.idleUntil(() -> mainCreated > count, 15000));
		// The loop has no bound; it relies on a MainActivity being in the list once the counter
		// has grown.
		for (int i = activities.size() - 1; ; i--) {
			if (activities.get(i) instanceof MainActivity) return (MainActivity) activities.get(i);
		}
	}

	private void logOut(MainActivity main) {
		// The logout button is found by its text anywhere in the window's view tree.
		clickButton(main.getWindow().getDecorView(), main.getString(R.string.logout_button));
		dialog(main.getString(R.string.logout_confirmation), 1000).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Waits until MainActivity finishes, then hands its result to LoginActivity as Android does. */
	private void returnToLogin(MainActivity main) {
		// Up to 40 s, because logout first waits for the send queue to drain.
		assertTrue("MainActivity did not finish", AppDriver.idleUntil(main::isFinishing, 40000));
		// Robolectric does not deliver activity results by itself; this passes MainActivity's
		// intent, result code and data to the LoginActivity held by the driver's controller.
		shadowOf(driver.loginController.get()).receiveResult(main.getIntent(), shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
		// A short idle lets LoginActivity handle the result before the test checks dialogs or
		// intents.
		AppDriver.idleUntil(() -> false, 100);
	}

	private void registerCar(LoginActivity login, String carReg, String token) {
		// Clicking the registration field opens a dialog fragment; the 100 ms idle lets it show
		// before it is looked up by tag.
		login.findViewById(R.id.editTextCarReg).performClick();
		AppDriver.idleUntil(() -> false, 100);
		Dialog d = ((DialogFragment) login.getFragmentManager().findFragmentByTag("login_carRegPin_dialog")).getDialog();
		((EditText) d.findViewById(R.id.fragCarRegPinReg)).setText(carReg);
		((EditText) d.findViewById(R.id.fragCarRegPinPIN)).setText(token);
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Types the id and PIN and presses login once the comm is free and 1 s has passed. */
	static void clickLogin(LoginActivity login, String userId, String pin) {
		// Polls every comm until none is sending, so the login does not overlap an earlier send.
		AppDriver.idleUntil(() -> {
			for (ApeComm c : AppGlobals.Comm.values()) {
				if (c.IsSenderActive()) return false;
			}
			return true;
		}, 10000);
		// 1100 ms gives a margin over the one second.
		AppDriver.idleUntil(() -> false, 1100);
		((EditText) login.findViewById(R.id.editTextUserId)).setText(userId);
		((EditText) login.findViewById(R.id.editTextUserPIN)).setText(pin);
		login.findViewById(R.id.btnLoginOK).performClick();
	}

	/** The showing AlertDialog with this message, waiting up to ms. */
	static AlertDialog dialog(String message, long ms) {
		// A one-element array holds the result because the lambda may only capture effectively
		// final variables.
		AlertDialog[] found = new AlertDialog[1];
		AppDriver.idleUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// Only showing AlertDialogs that have a standard message view are checked.
				TextView t = d instanceof AlertDialog && d.isShowing() ? (TextView) d.findViewById(android.R.id.message) : null;
				// When several dialogs match, the last one in the shown list wins.
				if (t != null && message.equals(t.getText().toString())) found[0] = (AlertDialog) d;
			}
			return found[0] != null;
		}, ms);
		// Fails with the expected text when no dialog matched within the time.
		assertNotNull("no dialog \"" + message + "\"", found[0]);
		return found[0];
	}

	static boolean clickButton(View v, String text) {
		// Matches a clickable TextView, which includes buttons, by exact text, searching depth
		// first.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isClickable()) return v.performClick();
		// The instanceof test sits in the loop condition, so a view that is not a group runs no
		// iterations.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (clickButton(((ViewGroup) v).getChildAt(i), text)) return true;
		}
		return false;
	}

	static int count(String sql, String... args) {
		// try-with-resources closes the cursor; count(*) always yields one row, so the first
		// column of the first row is the result.
		try (Cursor c = AppGlobals.Database.getDatabase().rawQuery(sql, args)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

}
