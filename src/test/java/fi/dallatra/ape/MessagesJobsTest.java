/*
 * Robolectric tests that drive the app through AppDriver against a DispatchServer, checking
 * incoming messages and sending from the mailbox. Each test first runs loggedIn, which writes a
 * Bluetooth printer into client.conf, logs in and returns the live MainActivity. The mailbox is
 * then opened from its menu item. The other helpers read what reached the printer socket, log a
 * second client in over TLS and read that client's frames. The tests share the static
 * AppGlobals.Mailbox and AppGlobals.Printer with the app, so the Mailbox static is cleared before
 * each start.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Color;
import android.media.SoundPool;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import fi.dallatra.ape.comm.ApeCommMsg;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

import stubs.dispatch.DispatchServer;
import stubs.dispatch.DispatchServer.Msg;

/** Messages and phonebook jobs: a TALK pops up and lands in the inbox; reply, multicast, chat and printing from the mailbox. */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobsTest {
	/**
	 * Bluetooth address stored under BT.Printer; printed() later finds the resulting socket
	 * through AppGlobals.Printer.
	 */
	static final String PRINTER = "00:11:22:33:44:55";
	/**
	 * Set by each test and stopped after it, so one test's app and server do not carry into the
	 * next.
	 */
	private AppDriver driver;

	@After
	public void tearDown() {
		// The driver stays null if a test failed before assigning it.
		if (driver != null) driver.stop();
	}

	/** The app run from the start with a Bluetooth receipt printer configured; returns MainActivity. */
	static MainActivity loggedIn(AppDriver driver) throws Exception {
		// client.conf must already exist in the app's files directory, since FileInputStream
		// throws otherwise; its other keys are kept and only BT.Printer is added or replaced.
		File conf = new File(driver.app.getFilesDir(), "client.conf");
		JSONObject json;
		try (InputStream in = new FileInputStream(conf)) {
			json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		try (FileOutputStream out = new FileOutputStream(conf)) {
			// JSONObject.put returns the same object, so the whole config is written back in one
			// pass.
			out.write(json.put("BT.Printer", PRINTER).toString().getBytes(StandardCharsets.UTF_8));
		}
		// The default adapter is reported as enabled.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		AppGlobals.Mailbox = null; // a static that a new process would not have (AppDriver does not reset it)
		driver.start();
		MainActivity main = driver.login("1001", "2468");
		// the first start's database refresh reports itself in the mailbox, then MainActivity recreates itself
		assertTrue(AppDriver.idleUntil(() -> AppGlobals.Mailbox != null && AppGlobals.Mailbox.getMessages().size() == 2, 8000));
		// The outcome is ignored: if no recreation happens within 1500 ms, the original activity
		// is still the live one.
		AppDriver.idleUntil(() -> main.isDestroyed(), 1500);
		if (!main.isDestroyed()) return main;
		// After a recreate, the shadow's private controller field holds the controller, and its
		// get() returns the new instance.
		ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(main), "controller");
		return (MainActivity) controller.get();
	}

	/** What the app wrote to the printer's Bluetooth socket, once some text arrived (up to ms). */
	static String printed(long ms) throws Exception {
		StringBuilder sb = new StringBuilder();
		// The socket field is only set once printing connects, so this waits up to ms for it.
		AppDriver.idleUntil(() -> ReflectionHelpers.getField(AppGlobals.Printer, "btdevSocket") != null, ms);
		BluetoothSocket socket = ReflectionHelpers.getField(AppGlobals.Printer, "btdevSocket");
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		// Reads whatever bytes are available every 200 ms and stops at the first empty pass after
		// some text has arrived, or at the deadline; with 5000 ms and bytes arriving at 400 ms,
		// the empty pass at about 600 ms ends it.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			int n = sink.available();
			if (n > 0) {
				byte[] b = new byte[n];
				// read may return fewer than n bytes, so only the count it returns is decoded;
				// ISO-8859-1 maps every byte to one char, so printer control bytes pass through
				// unchanged.
				sb.append(new String(b, 0, sink.read(b), "ISO-8859-1"));
			} else if (sb.length() > 0) {
				break;
			}
			Thread.sleep(200);
		}
		return sb.toString();
	}

	/** Another driver's client logged in over TLS (trusting the stand-in), as the app's AUTH frame does. */
	static SSLSocket otherDriver(DispatchServer server, String userId, String pin) throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Accepts any server certificate, so the test server's certificate is taken without a
		// trust store.
		ctx.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) {}
			public void checkServerTrusted(X509Certificate[] c, String a) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		} }, null);
		SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", server.getPort());
		// A 5000 ms read timeout makes frame() throw instead of blocking when nothing arrives.
		s.setSoTimeout(5000);
		// Only the user id and pin differ between callers; the other AUTH fields are fixed.
		s.getOutputStream().write(ApeCommMsg.createAUTH(userId, "ABC-123", "8271", 0, 80, pin, 35, "test", "other", "").getTmcpBytes());
		// The server answers a successful login with an AREP frame, which is read off before the
		// socket is handed back.
		assertTrue(frame(s).startsWith("AREP\n"));
		return s;
	}

	/** The next frame the socket gets, without its "<EOF>". */
	static String frame(SSLSocket s) throws Exception {
		StringBuilder sb = new StringBuilder();
		InputStream in = s.getInputStream();
		// Reads one byte at a time and casts each to char until the text ends in the
		// five-character marker, which substring then drops.
		while (!sb.toString().endsWith("<EOF>")) {
			int c = in.read();
			if (c < 0) break;
			sb.append((char) c);
		}
		return sb.substring(0, sb.length() - 5);
	}

	static MailboxActivity openMailbox(Activity from) {
		// Robolectric records the intent the click starts rather than launching it, so the
		// MailboxActivity is built by hand from that intent.
		assertTrue(shadowOf(from).clickMenuItem(R.id.action_imsg));
		Intent next = AppDriver.waitForActivity(from, 2000);
		assertEquals(MailboxActivity.class.getName(), next.getComponent().getClassName());
		MailboxActivity box = Robolectric.buildActivity(MailboxActivity.class, next).setup().get();
		// The condition is never true, so this only idles the loopers for 100 ms.
		AppDriver.idleUntil(() -> false, 100);
		return box;
	}

	/** The base menu as the action bar's panel gets it (Robolectric does not build it by itself). */
	static Menu optionsMenu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		// onCreatePanelMenu returns true when the menu is to be shown, so the activity's own menu
		// code fills the RoboMenu.
		assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		return menu;
	}

	/** The text of the latest message popup while it shows, else null. */
	static String popup() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Null when no popup has been shown or the latest one has been dismissed.
		return p == null || !p.isShowing() ? null : ((TextView) p.getContentView().findViewById(R.id.message_popup)).getText().toString();
	}

	static int iconOf(MenuItem item) {
		// The resource id the icon drawable was created from, so it can be compared with
		// R.drawable ids.
		return shadowOf(item.getIcon()).getCreatedFromResId();
	}

	@Test
	public void talkPopsUpWithSoundAndRepliesAndPrintsFromInbox() throws Exception {
		driver = new AppDriver(true);
		MainActivity main = loggedIn(driver);
		Mailbox mailbox = AppGlobals.Mailbox;
		assertNotNull(mailbox);
		SoundPool sounds = ReflectionHelpers.getField(mailbox, "soundPool");
		// The ding is marked as loaded so the shadow can record it being played.
		shadowOf(sounds).notifyResourceLoaded(R.raw.aiwha_ding, true);
		MenuItem mail = optionsMenu(main).findItem(R.id.action_imsg);
		assertTrue(mail.isVisible());

		// A TALK to user 1001 from sender 102, whose base64 payload is a name and a body split by
		// a newline; the popup shows them as "name: body".
		driver.server.send("1001", "TALK", "0", "102", DispatchServer.b64("Sari Korhonen\nKahvilla 10 min"));
		assertTrue(AppDriver.idleUntil(() -> "Sari Korhonen: Kahvilla 10 min".equals(popup()), 5000));
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.aiwha_ding));
		assertEquals("102", mailbox.getMessages().get(0).SenderUid);
		assertFalse(mailbox.getMessages().get(0).msgRead);
		// 3 = the two unread refresh messages plus this TALK.
		assertEquals(3, mailbox.getNewMessageCount());
		// Gives the menu icon time to switch to the new-mail drawable.
		AppDriver.idleUntil(() -> false, 1200);
		assertEquals(R.drawable.new_email_1, iconOf(mail));

		MailboxActivity box = openMailbox(main);
		ActionBar bar = box.getActionBar();
		assertEquals(2, bar.getTabCount());
		assertEquals(box.getString(R.string.mailbox_inbox), bar.getTabAt(0).getText());
		assertEquals(box.getString(R.string.mailbox_send), bar.getTabAt(1).getText());
		assertEquals(0, mailbox.getNewMessageCount());
		AppDriver.idleUntil(() -> iconOf(mail) == R.drawable.email_1, 2000);
		assertEquals("count " + mailbox.getNewMessageCount(), R.drawable.email_1, iconOf(mail));

		ExpandableListView inbox = box.findViewById(R.id.activity_mailbox_messagelist);
		inbox.expandGroup(0);
		// The expanded group's body row follows its header, so it is child 1.
		AppDriver.idleUntil(() -> inbox.getChildCount() > 1 && inbox.getChildAt(1).findViewById(R.id.mailbox_reply_field) != null, 2000);
		assertTrue(mailbox.getMessages().get(0).msgRead);
		View body = inbox.getChildAt(1);
		assertEquals("Kahvilla 10 min", ((TextView) body.findViewById(R.id.lblListItem)).getText().toString());
		((EditText) body.findViewById(R.id.mailbox_reply_field)).setText("Tulen kohta");
		// Clearing earlier frames makes waitFor return the reply rather than an older MTLK.
		driver.server.clearReceived();
		body.findViewById(R.id.mailbox_reply_button).performClick();
		Msg reply = driver.server.waitFor("MTLK", 5000);
		assertNotNull(reply);
		assertEquals("2", reply.field(2));
		assertEquals("102", reply.field(3));
		// 102 is the TALK's sender as the recipient, and 101 is the sender id that the other
		// client later sees on our messages.
		assertEquals("101", reply.field(4));
		assertEquals("Tulen kohta", reply.payload);
		// our own copy comes back and is stored read
		assertTrue(AppDriver.idleUntil(() -> mailbox.getMessages().get(0).MessageBody.equals("Tulen kohta"), 5000));
		assertTrue(mailbox.getMessages().get(0).msgRead);
		assertEquals(0, mailbox.getNewMessageCount());

		inbox.expandGroup(1);
		AppDriver.idleUntil(() -> false, 200);
		View printBody = null;
		// Keeps the last visible row that has a printer icon, which is the expanded body of group
		// 1.
		for (int i = 0; i < inbox.getChildCount(); i++) {
			if (inbox.getChildAt(i).findViewById(R.id.mailbox_printer_icon) != null) printBody = inbox.getChildAt(i);
		}
		assertEquals("Kahvilla 10 min", ((TextView) printBody.findViewById(R.id.lblListItem)).getText().toString());
		printBody.findViewById(R.id.mailbox_printer_icon).performClick();
		assertTrue(printed(5000).contains("Kahvilla 10 min"));
	}

	@Test
	public void phonebookListsDriversAndSendsToChosenOnesAndChat() throws Exception {
		driver = new AppDriver(true);
		MainActivity main = loggedIn(driver);
		// Logged in as user 1002 so the frames the server relays to that user can be read.
		SSLSocket sari = otherDriver(driver.server, "1002", "1357");
		MailboxActivity box = openMailbox(main);
		// Tab 1 is the send tab; selecting it makes the app request the phonebook with GETP.
		box.getActionBar().getTabAt(1).select();
		AppDriver.idleUntil(() -> false, 200);
		Msg getp = driver.server.waitFor("GETP", 5000);
		assertNotNull(getp);
		// Field 1 holds the same value that leads the multicast fields checked below.
		assertEquals("Y12", getp.field(1));
		ListView list = box.findViewById(R.id.phonebook_listview);
		assertTrue(AppDriver.idleUntil(() -> list.getAdapter() != null && list.getChildCount() == 2, 5000));
		// Each row is a TextView; online names are dark green and offline ones red.
		TextView online = (TextView) list.getChildAt(0), offline = (TextView) list.getChildAt(1);
		assertEquals("Sari Korhonen", online.getText().toString());
		assertEquals(box.getColor(R.color.apeDarkGreen), online.getCurrentTextColor());
		assertEquals("Jukka Mäkinen", offline.getText().toString());
		assertEquals(Color.RED, offline.getCurrentTextColor());

		// a checked name keeps its check when a search moves its row
		list.performItemClick(offline, 1, list.getAdapter().getItemId(1));
		EditText search = box.findViewById(R.id.phonebook_searchfield);
		search.setText("Jukka");
		// The checked offline row is the only one left, now at index 0, and its check has moved
		// with it.
		assertTrue(AppDriver.idleUntil(() -> list.getAdapter().getCount() == 1, 2000));
		assertTrue(list.isItemChecked(0));
		search.setText("");
		assertTrue(AppDriver.idleUntil(() -> list.getAdapter().getCount() == 2, 2000));
		assertTrue(list.isItemChecked(1) && !list.isItemChecked(0));
		// A second click unchecks it, so only the online name is sent to.
		list.performItemClick(offline, 1, list.getAdapter().getItemId(1));

		list.performItemClick(online, 0, list.getAdapter().getItemId(0));
		// While a name is checked, chat is disabled; in the reopened box nothing is checked, so it
		// can be pressed.
		assertFalse(box.findViewById(R.id.phonebook_sendchat_button).isEnabled());
		((EditText) box.findViewById(R.id.phonebook_edittext)).setText("Tolpalla tilaa");
		driver.server.clearReceived();
		box.findViewById(R.id.phonebook_send_button).performClick();
		Msg multi = driver.server.waitFor("MTLK", 5000);
		assertNotNull(multi);
		// Fields 1 to 4, since copyOfRange excludes index 5.
		assertEquals("Y12|2|102|101", String.join("|", Arrays.copyOfRange(multi.fields, 1, 5)));
		assertEquals("Tolpalla tilaa", multi.payload);
		// The server relays the multicast to 1002 as a TALK from 101, with the sender's name added
		// to the payload.
		assertEquals("TALK\n0\n101\n" + DispatchServer.b64("Matti Virtanen\nTolpalla tilaa"), frame(sari));
		// Sending closes the mailbox, so it is opened again for the chat.
		assertTrue(box.isFinishing());

		box = openMailbox(main);
		box.getActionBar().getTabAt(1).select();
		AppDriver.idleUntil(() -> false, 200);
		((EditText) box.findViewById(R.id.phonebook_edittext)).setText("Moi kaikki");
		box.findViewById(R.id.phonebook_sendchat_button).performClick();
		Msg chat = driver.server.waitFor("BTLK", 5000);
		assertNotNull(chat);
		// Chat text is sent as BTLK with an {APECHAT} prefix, and 1002 receives it with that
		// prefix.
		assertEquals("{APECHAT}Moi kaikki", chat.payload);
		assertEquals("TALK\n0\n101\n" + DispatchServer.b64("Matti Virtanen\n{APECHAT}Moi kaikki"), frame(sari));
		// Only the extra client is closed here; the driver is stopped in tearDown.
		sari.close();
	}
}
