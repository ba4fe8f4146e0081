/*
 * Logs in and opens the settings screen from the main menu. The test steps the message popup time
 * up and then down, switches the message sound off and saves. It checks the stored preferences,
 * then pushes a TALK message from the server. The popup must stay silent and close after the saved
 * 2 seconds rather than the default 5.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.dispatch.DispatchServer;

/** Settings job: the message popup time and sound are set from the base menu, stored, and the mailbox follows them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	private AppDriver driver;

	@After
	public void tearDown() {
		if (driver != null) driver.stop();
	}

	@Test
	public void popupTimeAndSoundAreStoredAndSilenceTheMailbox() throws Exception {
		driver = new AppDriver(true);
		MainActivity main = MessagesJobsTest.loggedIn(driver);
		shadowOf(main).clickMenuItem(R.id.action_appsettings);
		Intent next = AppDriver.waitForActivity(main, 2000);
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
		TextView time = settings.findViewById(R.id.appsettings_messagetime);
		assertEquals("05", time.getText().toString());
		// Seven presses from 05 would reach 12, but the display stops at 10, so 10 is the upper
		// bound.
		for (int i = 0; i < 7; i++) {
			AccountJobsTest.button(settings, "Lisää").performClick();
		}
		assertEquals("10", time.getText().toString());
		// Eight presses from 10 land exactly on 02.
		for (int i = 0; i < 8; i++) {
			AccountJobsTest.button(settings, "Vähennä").performClick();
		}
		assertEquals("02", time.getText().toString());
		CheckBox sound = settings.findViewById(R.id.appsettings_messagesound);
		// The sound is on by default; the click below turns it off.
		assertTrue(sound.isChecked());
		sound.performClick();
		AccountJobsTest.button(settings, "Tallenna").performClick();
		assertTrue(settings.isFinishing());
		SharedPreferences prefs = settings.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
		assertEquals(2, prefs.getInt("messageTime", 0));
		assertFalse(prefs.getBoolean("messageSound", true));

		// Reaches the mailbox's pool by reflection and marks the ding as loaded, so any play call
		// would be recorded; the assertion after the push then proves that no sound was played.
		SoundPool sounds = ReflectionHelpers.getField(AppGlobals.Mailbox, "soundPool");
		shadowOf(sounds).notifyResourceLoaded(R.raw.aiwha_ding, true);
		// TALK fields are "0", sender short id "102" and base64 of "name\nmessage"; the popup
		// shows them as "name: message".
		driver.server.send("1001", "TALK", "0", "102", DispatchServer.b64("Sari Korhonen\nHiljaa"));
		assertTrue(AppDriver.idleUntil(() -> "Sari Korhonen: Hiljaa".equals(MessagesJobsTest.popup()), 5000));
		assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.aiwha_ding));
		Thread.sleep(1000); // closePopup, run each second, counts wall-clock seconds
		// Lets the main looper run the timer that the second of wall-clock time made due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// About one second in, which is under the 2 s set, so the popup is still shown.
		assertEquals("Sari Korhonen: Hiljaa", MessagesJobsTest.popup());
		Thread.sleep(2100); // past the 2 s set, not the default 5
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(MessagesJobsTest.popup());
	}
}
