/*
 * Drives the mailbox of a logged-in app: TALK messages from the server become entries, and the
 * tests check their order, read flags, the new-message count, the chat marker, the alert sound and
 * the auto-show switch, then phonebook filtering and sending to several recipients. Messages come
 * in through talk(), which waits until the mailbox grows by one and returns the entry at index 0,
 * where the newest sits. The 1000 dp height gives the lists room to lay out the rows that the
 * tests reach with getChildAt.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.dispatch.DispatchServer;
import stubs.dispatch.DispatchServer.Msg;

/** Rules of the mailbox (order, read state, counts, chat, auto-show) and of phonebook lines. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MessagesRulesTest {
	private AppDriver driver;

	@After
	public void tearDown() {
		if (driver != null) driver.stop();
	}

	/** A TALK from the server; returns the entry it made. */
	private Mailbox.IMsgEntry talk(String senderId, String name, String body) throws Exception {
		Mailbox mailbox = AppGlobals.Mailbox;
		// The size is taken before sending, so the wait below sees this message and not one from
		// login.
		int size = mailbox.getMessages().size();
		// The payload is base64 of the sender's name, a newline and the body.
		driver.server.send("1001", "TALK", "0", senderId, DispatchServer.b64(name + "\n" + body));
		assertTrue(AppDriver.idleUntil(() -> mailbox.getMessages().size() == size + 1, 5000));
		return mailbox.getMessages().get(0);
	}



	/** The reply field of the expanded message's row. */
	static EditText replyField(ExpandableListView inbox) {
		// Returns the first laid-out row holding a reply field, or null while none is laid out
		// yet.
		for (int i = 0; i < inbox.getChildCount(); i++) {
			EditText field = inbox.getChildAt(i).findViewById(R.id.mailbox_reply_field);
			if (field != null) return field;
		}
		return null;
	}

	@Test
	public void newestFirstOwnCopiesReadExpandingReadsAndOpeningClearsTheCount() throws Exception {
		driver = new AppDriver(true);
		MainActivity main = MessagesJobsTest.loggedIn(driver);
		Mailbox mailbox = AppGlobals.Mailbox;
		// Login may already have brought messages, so counts are checked relative to this value.
		int count = mailbox.getNewMessageCount();
		Mailbox.IMsgEntry a = talk("102", "Sari Korhonen", "eka");
		Mailbox.IMsgEntry b = talk("103", "Jukka Mäkinen", "toka");
		// Newest first: b, sent second, is above a.
		assertEquals(Arrays.asList(b, a), mailbox.getMessages().subList(0, 2));
		assertTrue(b.MsgId > a.MsgId);
		assertFalse(a.msgRead || b.msgRead);
		assertEquals(count + 2, mailbox.getNewMessageCount());
		// The sender id 101 is the logged-in user's own, so the copy arrives read and the count
		// stays at count + 2.
		Mailbox.IMsgEntry own = talk("101", "Matti Virtanen", "oma");
		assertTrue(own.msgRead);
		assertEquals(count + 2, mailbox.getNewMessageCount());

		MailboxActivity box = MessagesJobsTest.openMailbox(main);
		// Opening the mailbox zeroes the count without marking any entry read.
		assertEquals(0, mailbox.getNewMessageCount());
		assertFalse(a.msgRead || b.msgRead); // opening alone reads nothing
		ExpandableListView inbox = box.findViewById(R.id.activity_mailbox_messagelist);
		// Group 2 is a, since the own copy is at 0 and b at 1.
		inbox.expandGroup(2); // a
		AppDriver.idleUntil(() -> a.msgRead, 1000);
		assertTrue(a.msgRead);
		assertFalse(b.msgRead);

		// a draft stays with its message when another one is expanded
		AppDriver.idleUntil(() -> replyField(inbox) != null, 1000);
		replyField(inbox).setText("luonnos");
		inbox.expandGroup(1); // b; a collapses
		AppDriver.idleUntil(() -> b.msgRead, 1000);
		// The draft typed under a stays on a's entry after b is expanded, and b starts with an
		// empty reply.
		assertEquals("luonnos", a.replyText);
		assertEquals("", b.replyText);
		assertTrue(inbox.isGroupExpanded(1) && !inbox.isGroupExpanded(2));

		// while the mailbox is open a new message is stored and counted, but does not pop up
		talk("102", "Sari Korhonen", "kolmas");
		// The count was zeroed on opening, so the new message makes it 1.
		assertEquals(1, mailbox.getNewMessageCount());
		assertNotEquals("Sari Korhonen: kolmas", MessagesJobsTest.popup());
		AccountJobsTest.button(box, "Sulje").performClick();
		// Closing clears the open flag that kept new messages from popping up.
		assertFalse(mailbox.IsCurrentlyOpen);
	}

	@Test
	public void chatIsMarkedAndAutoShowOffKeepsQuiet() throws Exception {
		driver = new AppDriver(true);
		MainActivity main = MessagesJobsTest.loggedIn(driver);
		Mailbox mailbox = AppGlobals.Mailbox;
		// The private sound pool is read by reflection and the ding marked loaded before any
		// message comes.
		SoundPool sounds = ReflectionHelpers.getField(mailbox, "soundPool");
		shadowOf(sounds).notifyResourceLoaded(R.raw.aiwha_ding, true);
		// The chat prefix in the body is stored as "<CHAT> " followed by the rest.
		assertEquals("<CHAT> moi", talk("102", "Sari Korhonen", "{APECHAT}moi").MessageBody);
		assertTrue(AppDriver.idleUntil(() -> shadowOf(sounds).wasResourcePlayed(R.raw.aiwha_ding), 2000));

		MessagesJobsTest.optionsMenu(main);
		shadowOf(main).clickMenuItem(R.id.action_mailbox_newmessages);
		// The menu item turns auto-show off and confirms it with a toast.
		assertFalse(mailbox.isAutoShowNewMessage());
		assertEquals(main.getString(R.string.action_mailbox_newmessages_off), String.valueOf(ShadowToast.getTextOfLatestToast()));
		// Earlier plays are cleared, so the check below sees only the quiet message.
		shadowOf(sounds).clearPlayed();
		Mailbox.IMsgEntry quiet = talk("102", "Sari Korhonen", "hiljaa");
		AppDriver.idleUntil(() -> false, 300);
		// With auto-show off the message stays unread, plays no sound and does not pop up.
		assertFalse(quiet.msgRead);
		assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.aiwha_ding));
		assertNotEquals("Sari Korhonen: hiljaa", MessagesJobsTest.popup());
	}

	@Test
	public void phonebookLinesGiveStateIdAndNameAndFilteredChoicesKeepTheirIds() throws Exception {
		driver = new AppDriver(true);
		// Two more drivers, with ids 7 and 1234, both named Ankka.
		driver.server.data().addDriver(7, 504, "Aku", "Ankka", "1007", "1111");
		driver.server.data().addDriver(1234, 505, "Iines", "Ankka", "1234", "2222");
		MainActivity main = MessagesJobsTest.loggedIn(driver);
		MailboxActivity box = MessagesJobsTest.openMailbox(main);
		box.getActionBar().getTabAt(1).select();
		ListView list = box.findViewById(R.id.phonebook_listview);
		// Four phonebook entries once the list has loaded.
		assertTrue(AppDriver.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4, 5000));
		assertEquals("Aku Ankka", ((TextView) list.getAdapter().getView(2, null, list)).getText().toString()); // "0 7    Aku Ankka"

		((EditText) box.findViewById(R.id.phonebook_searchfield)).setText("ANKKA");
		assertTrue(AppDriver.idleUntil(() -> list.getChildCount() == 2, 2000));
		assertEquals("Iines Ankka", ((TextView) list.getChildAt(1)).getText().toString());
		// Both rows are chosen by their filtered positions 0 and 1.
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(1), 1, 1);
		((EditText) box.findViewById(R.id.phonebook_edittext)).setText("Ankoille");
		// Cleared, so waitFor finds only this send.
		driver.server.clearReceived();
		box.findViewById(R.id.phonebook_send_button).performClick();
		Msg multi = driver.server.waitFor("MTLK", 5000);
		assertNotNull(multi);
		// The ids sit between the first two fields and the last; the filtered choices keep ids 7
		// and 1234, not positions 0 and 1, next to 3 and 101.
		List<String> ids = Arrays.asList(multi.fields).subList(2, multi.fields.length - 1);
		assertEquals(Arrays.asList("3", "7", "1234", "101"), ids);
	}
}
