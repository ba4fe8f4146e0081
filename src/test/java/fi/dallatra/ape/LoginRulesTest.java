/*
 * Tests login against the scripted dispatch server: what the server's AREP answer puts in the
 * session and in the offline-login preferences, the lockout after repeated wrong PINs, and how the
 * send queue handles acknowledgements. Each test makes a fresh AppDriver, starts the app through
 * it, and stops it in tearDown.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import fi.dallatra.ape.comm.ApeComm;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.dispatch.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {
	private AppDriver driver;

	@After
	public void tearDown() {
		if (driver != null) driver.stop();
	}

	/** Starts the default comm as LoginActivity does and waits for its AREP. */
	private ApeComm loggedInComm(String userId, String carReg, String carPin, String pin, String authCode, int carId) {
		// The car id check ties the wait to the answer for this login, not just to any connection;
		// it gives up after 10 s.
		driver.start();
		ApeComm comm = AppGlobals.getDefaultComm();
		comm.start(userId, carReg, carPin, 0, pin, authCode);
		assertTrue(AppDriver.idleUntil(() -> comm.isConnected() && comm.getSessionInfo().CarId == carId, 10000));
		return comm;
	}

	@Test
	public void arepFillsSessionAndOfflineLoginIds() throws Exception {
		driver = new AppDriver(true);
		// Rounded down to a whole second, so a timestamp kept to whole seconds still passes the
		// lower bound; e.g. 5,432 ms becomes 5,000.
		long before = System.currentTimeMillis() / 1000 * 1000;
		ApeComm.SessionInfo si = loggedInComm("1002", "XYZ-789", "9034", "1357", "AC27X", 27).getSessionInfo();
		assertEquals(102, si.ShortUserId);
		assertEquals(1500, si.TravelBaseID);
		assertEquals(2500, si.ReceiptBaseID);
		assertEquals("Y27", si.YID);
		assertTrue(si.LoginTimestamp.getTime() >= before && si.LoginTimestamp.getTime() <= System.currentTimeMillis());

		// The offlineLogin preferences must hold the same ids the session got, plus the car's
		// registration.
		SharedPreferences offline = driver.app.getSharedPreferences("offlineLogin", 0);
		assertEquals(27, offline.getInt("carId", 0));
		assertEquals(1500, offline.getInt("travelBaseId", 0));
		assertEquals(2500, offline.getInt("receiptBaseId", 0));
		assertEquals("Y27", offline.getString("yid", ""));
		assertEquals("XYZ-789", offline.getString("carRegNumber", ""));
	}

	@Test
	public void fiveFailedLoginsLockLoginForSixtySeconds() throws Exception {
		driver = new AppDriver(true);
		LoginActivity login = driver.start();
		// Five wrong PINs, each answered by the auth error dialog, which is dismissed before the
		// next try.
		for (int i = 0; i < 5; i++) {
			LoginJobsTest.clickLogin(login, "1001", "0000");
			LoginJobsTest.dialog(login.getString(R.string.apecomm_auth), 10000).dismiss();
		}
		long lockedFor = login.getSharedPreferences("", 0).getLong("loginDeniedUntil", 0) - System.currentTimeMillis();
		// Between 50 and 60 s must remain; the 10 s margin covers the time the five attempts took.
		assertTrue(String.valueOf(lockedFor), lockedFor > 50000 && lockedFor <= 60000);

		LoginJobsTest.clickLogin(login, "1001", "2468");
		// The right PIN is refused locally while the lock lasts, with a toast instead of a
		// request.
		assertEquals(login.getString(R.string.login_too_many_attempts, 1), ShadowToast.getTextOfLatestToast());
		AppDriver.idleUntil(() -> false, 1000);
		// Only the five wrong attempts reached the server; the refused sixth sent no AUTH.
		assertEquals(5, driver.server.received().stream().filter(m -> m.type.equals("AUTH")).count());
	}

	@Test
	public void qsendAckDeletesItsQueueFileAndDeferredRefreshWaitsForIt() throws Exception {
		driver = new AppDriver(true);
		ApeComm comm = loggedInComm("1001", "ABC-123", "8271", "2468", "noAuth", 12);
		comm.sendReservationStateInfoToServer("R-7001", "1");
		// The state info is first stored as one file in the queue folder; its name is what the
		// QSEND carries in field 3.
		String name = comm.QueuePath().list()[0];
		comm.getSQLiteUpdate(); // its answer is put off while the queue holds data

		DispatchServer.Msg qsend = driver.server.waitFor(m -> m.type.equals("QSEND") && m.field(3).equals(name), 15000);
		assertTrue(qsend.payload.startsWith("SEND_ReservationStateInfo\n"));
		// After the acknowledgement the file is gone and the queue reports empty.
		assertTrue(AppDriver.idleUntil(() -> comm.QueuePath().list().length == 0 && comm.isSendQueueEmpty(), 5000));
		// Exactly one update request, and it came after the QSEND, so the refresh waited for the
		// queue to drain.
		assertEquals(1, driver.server.received().stream().filter(m -> m.type.equals("A_SQLiteUpdateRequest")).count());
		assertNotNull(driver.server.waitFor(m -> m.type.equals("A_SQLiteUpdateRequest") && m.time > qsend.time, 5000));

		// An acknowledgement naming a path one folder above the queue; client.conf in the files
		// directory must still exist afterwards.
		driver.server.send("1001", "QSENDREP", "../client.conf");
		AppDriver.idleUntil(() -> false, 500);
		assertTrue(new File(driver.app.getFilesDir(), "client.conf").exists());
	}
}
