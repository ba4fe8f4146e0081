/*
 * Keeps the mailbox's messages in memory, newest at index 0, and serves them to an expandable
 * list. Each message is one group with exactly one child, which holds the body, reply controls and
 * a print icon. Messages arrive in two ways: through the instant-message handlers installed on
 * each ApeComm at construction, and through the create*Message methods for notices the app
 * generates. Every new entry gets an id from counter and raises newMessageCount when unread. The
 * list is then refreshed on the UI thread. When autoShow is on and the mailbox screen is not
 * marked open, a popup appears on activeActivity with a sound. closePopup(long) dismisses that
 * popup only once it is older than the configured time, so the caller decides when to check.
 * stop() detaches the handlers.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.printer.ReceiptFormatter;
import fi.dallatra.ape.util.ApeUtil;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Mailbox extends BaseExpandableListAdapter {

	/**
	 * Next MsgId to hand out. The help entry made in the constructor takes 1, so the first later
	 * message gets 2.
	 */
	private long counter = 1l;
	/**
	 * Count of unread entries added since the last reset. Expanding a message in getGroupView
	 * marks it read but leaves this count unchanged. MailboxActivity sets it back to 0.
	 */
	private int newMessageCount = 0;
	/**
	 * Newest first: new entries are inserted at index 0, and list positions are the adapter's
	 * group positions.
	 */
	private Vector<IMsgEntry> messages;
	private DateFormat dateFormat;
	/**
	 * Activity that popups and toasts are shown on, set through setActiveActivity. While it is
	 * null, showMessage builds nothing.
	 */
	private Activity activeActivity = null;
	/**
	 * Set by showMailbox and cleared by MailboxActivity. The new-message paths read it through
	 * AppGlobals.Mailbox and show no popup while it is true.
	 */
	public boolean IsCurrentlyOpen = false;
	private boolean autoShow;
	private boolean chatOn;
	/**
	 * Supplies strings, layout inflaters, the audio service and runOnUiThread. showMailbox
	 * replaces it and stop() sets it to null.
	 */
	private Activity mActivity;
	private SharedPreferences appSettings;
	private PopupWindow popUp = null;
	/**
	 * Popup lifetime in seconds, read again from the "messageTime" setting (default 5) on each
	 * closePopup(long) call.
	 */
	private int messageTime;
	/**
	 * Wall-clock milliseconds at the last showMessage call; closePopup(long) measures the popup's
	 * age from here.
	 */
	private long popupTime;
	private SoundPool soundPool;
	private int soundID;
	/**
	 * Set by the load listener; playSound stays silent until it is true.
	 */
	boolean soundPoolLoaded = false;

	/**
	 * Prefix that marks chat messages. When chat is off these messages are dropped; otherwise the
	 * prefix is shown as "<CHAT> ".
	 */
	private static final String APECHAT = "{APECHAT}";

	private static final String APPNAME = "MunLog";
	private Logger log = LogManager.getLogger("Mailbox");

	public Activity getParentActivity() {
		return mActivity;
	}

	/**
	 * One mailbox entry. replyOn decides whether the child view offers reply controls, and apecomm
	 * names the ApeComm a reply goes back through. msgRead drives the unread icon, and replyText
	 * holds the unsent reply draft.
	 */
	public class IMsgEntry {
		public Date Timestamp;
		public String SenderName;
		public String MessageBody;
		public String SenderUid;
		public boolean RequireAck;
		public long MsgId;
		public String replyText;
		public String apecomm;
		public boolean msgRead;
		public boolean replyOn;

		IMsgEntry() {
		}
	}

	/**
	 * Seeds the list with the help text as an unread entry, so MsgId is 1 and newMessageCount is
	 * 1. It then registers the handlers and prepares the notification sound. popUp is still null
	 * here, so closePopup() dismisses nothing.
	 */
	public Mailbox(Activity activity) {
		appSettings = activity.getSharedPreferences("appSettings",
				Context.MODE_PRIVATE);
		mActivity = activity;
		autoShow = true;
		chatOn = true;
		dateFormat = DateFormat
				.getTimeInstance(DateFormat.SHORT);
		messages = new Vector<IMsgEntry>();

		IMsgEntry msg = new IMsgEntry();
		msg.MsgId = counter++;
		msg.MessageBody = mActivity.getApplicationContext().getString(
				R.string.mailbox_help);
		msg.SenderName = APPNAME;
		msg.Timestamp = new Date();
		msg.SenderUid = "0001";
		msg.replyText = "";
		msg.msgRead = false;
		msg.replyOn = false;
		messages.add(msg);
		newMessageCount++;

		setIMsgHandler();

		log.debug("Mailbox initialized.");
		
		closePopup();

		// Allows up to 10 sounds playing at once on the music stream.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
		    @Override
		    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		        soundPoolLoaded = true;
		    }
		});
		
		// Loading runs asynchronously; soundID is returned at once, but playback waits for
		// soundPoolLoaded.
		soundID = soundPool.load(mActivity, R.raw.aiwha_ding, 1);

	}

	/**
	 * Installs one handler per comm present at this moment. Each handler captures its own comm so
	 * that its name is stored on the message and later selects where a reply is sent.
	 */
	private void setIMsgHandler() {
		for (final ApeComm comm : AppGlobals.Comm.values()) {
			comm.setImsgHandler(new IApeCommHandler() {

				@Override
				public void handleIMsg(boolean RequireAck, String UserId,
						String UserName, String Message) {

					// With chat off, chat messages are discarded outright: they are neither stored
					// nor counted.
					if (!chatOn && Message.startsWith(APECHAT)) {
						return;
					}

					final IMsgEntry msg = new IMsgEntry();

					// replace swaps every occurrence of the marker, not only the leading one. For
					// example, "{APECHAT}hi" becomes "<CHAT> hi".
					if (Message.startsWith(APECHAT)) {
						Message = Message.replace(APECHAT, "<CHAT> ");
					}

					msg.Timestamp = new Date();
					msg.MessageBody = Message;
					msg.SenderName = UserName;
					msg.SenderUid = UserId;
					msg.RequireAck = RequireAck;
					msg.replyText = "";
					msg.apecomm = comm.getCommName();
					msg.replyOn = true;

					// A message from this device's own short user id is stored as read. Replies in
					// getChildView are multicast to the own id as well, so these arrive here too.
					// SenderUid must be numeric, or Integer.valueOf throws.
					if (Integer.valueOf(msg.SenderUid) != AppGlobals
							.getDefaultComm().getSessionInfo().ShortUserId) {
						msg.msgRead = false;
					} else {
						msg.msgRead = true;
					}

					// The sound plays on the handler's thread before the entry is added, and even
					// while the mailbox is open. createMessage plays it only together with a
					// popup.
					if (autoShow) {
						playSound();
					}

					// The handler may run off the UI thread, while list changes, adapter
					// notification and the popup must run on it.
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							// The id is assigned on the UI thread, together with the insert, so
							// ids follow insertion order.
							msg.MsgId = counter++;
							if (!msg.msgRead) {
								newMessageCount++;
							}
							messages.insertElementAt(msg, 0);
							log.trace("notifyDataSetChanged");
							notifyDataSetChanged();
							if (autoShow) {
								if (!AppGlobals.Mailbox.IsCurrentlyOpen) {
									showMessage(msg);
								} else {
									Log.d("Mailbox",
											"Not showing because already open");
								}
							}
						}
					});
				}
			});
		}
	}

	/**
	 * After this, mActivity stays null until showMailbox supplies another activity. The methods
	 * that use it need it set.
	 */
	public void stop() {
		for (ApeComm comm : AppGlobals.Comm.values()) {
			comm.setImsgHandler(null);
		}
		mActivity = null;
		log.debug("Mailbox stopped.");
	}

	public boolean isAutoShowNewMessage() {
		return autoShow;
	}

	public void setAutoShowNewMessage(boolean autoShow) {
		this.autoShow = autoShow;
	}

	public void setApeChat(boolean chatOn) {
		this.chatOn = chatOn;
	}

	public boolean isChatOn() {
		return chatOn;
	}

	/**
	 * A null activity is only logged. Otherwise the activity becomes mActivity and MailboxActivity
	 * is started. With FLAG_ACTIVITY_SINGLE_TOP, an instance already on top receives onNewIntent
	 * instead of being created again. The open flag is set at once, so popups stop even before the
	 * screen appears.
	 */
	public void showMailbox(boolean autoExpandNewest, Activity activity) {

		if (activity == null) {
			log.error("Eh? mActivity == null");
			return;
		}

		mActivity = activity;
		log.trace("start MailboxActivity");
		Intent intent = new Intent(mActivity.getApplicationContext(),
				MailboxActivity.class);
		intent.putExtra("autoExpandNewest", autoExpandNewest);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mActivity.startActivity(intent);
		AppGlobals.Mailbox.IsCurrentlyOpen = true;
	}

	/**
	 * Replaces any visible popup and then builds and shows a new one on activeActivity, which
	 * closePopup(long) closes after messageTime seconds. Nothing happens
	 * when no active activity has been set.
	 */
	public void showMessage(final IMsgEntry msg) {

		try {

			if (popUp != null && popUp.isShowing()) {
				popUp.dismiss();
			}

			// Recorded even when no activity is set, so closePopup(long) always measures from the
			// latest call.
			popupTime = System.currentTimeMillis();

			if (activeActivity != null) {

				LayoutInflater inflater = (LayoutInflater) activeActivity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = null;

				// Theme value 1 selects the plain layouts and any other value the "_day" variants;
				// the adapter views follow the same rule.
				if (ApeUtil.getTheme() == 1) {
					layout = inflater.inflate(R.layout.popup_mailbox_message,
							null);
				} else {
					layout = inflater.inflate(
							R.layout.popup_mailbox_message_day, null);
				}

				// Full width and content height, and not focusable, so the screen underneath keeps
				// its input.
				popUp = new PopupWindow(layout, ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, false);
				
				popUp.setOutsideTouchable(true);
				popUp.setContentView(layout);

				TextView message = (TextView) layout
						.findViewById(R.id.message_popup);

				// The sender is shown in bold. The body is parsed as HTML too, so any markup in it
				// is rendered.
				String messageText = "<b>" + msg.SenderName + ":</b> "
						+ msg.MessageBody;
				message.setText(Html.fromHtml(messageText));
				message.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// A tap dismisses the popup and opens the mailbox with the newest message
						// expanded, launched from mActivity.
						activeActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								popUp.dismiss();
								showMailbox(true, mActivity);
							}
						});
					}
				});

				// Shown on activeActivity's UI thread, anchored at the top of its decor view with
				// no offset.
				activeActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						popUp.showAtLocation(activeActivity.getWindow().getDecorView(), Gravity.TOP, 0, 0);
					}
				});

			}
			
		} catch (Exception e) {
			log.error("Error showing mail message", e);
		}

	}

	/**
	 * Long toast on activeActivity, in the same "sender: body" format as the popup.
	 */
	private void showToast(IMsgEntry msg) {

		String messageText = "<b>" + msg.SenderName + ":</b> "
				+ msg.MessageBody;
		Toast.makeText(activeActivity, Html.fromHtml(messageText),
				Toast.LENGTH_LONG).show();
	}

	private void showToastShort(IMsgEntry msg) {
		String messageText = "<b>" + msg.SenderName + ":</b> "
				+ msg.MessageBody;
		Toast.makeText(activeActivity, Html.fromHtml(messageText),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Group and child both resolve to the same message, because the single child only shows more
	 * of that message.
	 */
	@Override
	public Object getGroup(int groupPosition) {
		return messages.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return messages.size();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return messages.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return messages.get(groupPosition).MsgId;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every group has one child, so a constant child id is enough.
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		// false, so the list does not rely on ids staying with rows as entries are inserted at the
		// top.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	/**
	 * Reuses convertView when given. The header shows the sender and the time in short format. The
	 * unread icon is visible only for unread entries. Rendering an expanded group marks its
	 * message read and hides the icon at once. A collapsed row previews the body, while an
	 * expanded row shows a marker character and the brighter background.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		IMsgEntry message = (IMsgEntry) getGroup(groupPosition);
		View v = convertView;
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) mActivity
					.getApplicationContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			if (ApeUtil.getTheme() == 1) {
				v = inflater.inflate(R.layout.list_group, null);
			} else {
				v = inflater.inflate(R.layout.list_group_day, null);
			}
		}
		TextView lblListHeader = (TextView) v.findViewById(R.id.lblListHeader);
		lblListHeader.setText(message.SenderName);
		TextView lblListHeaderTime = (TextView) v
				.findViewById(R.id.lblListHeaderTime);

		lblListHeaderTime.setTypeface(null, Typeface.BOLD);
		String date = dateFormat.format(message.Timestamp);
		lblListHeaderTime.setText(date);

		TextView lblListHeaderExtra = (TextView) v
				.findViewById(R.id.lblListHeaderExtra);
		ImageView mailStatus = (ImageView) v
				.findViewById(R.id.customer_status_image);
		mailStatus.setImageDrawable(v.getResources().getDrawable(
				R.drawable.mail_unread));

		if (!message.msgRead) {
			mailStatus.setVisibility(View.VISIBLE);
		} else {
			mailStatus.setVisibility(View.INVISIBLE);
		}

		if (isExpanded) {

			if (!message.msgRead) {
				message.msgRead = true;
				mailStatus.setVisibility(View.INVISIBLE);
			}

			v.setBackgroundColor(mActivity.getResources().getColor(
					(ApeUtil.getTheme() == 1) ? R.color.apeLVItemBackgroundBright
							: R.color.apeLVItemBackgroundBright_Day));
			lblListHeaderExtra.setText("\u2207");
		} else {
			v.setBackgroundColor(mActivity.getResources().getColor(
					(ApeUtil.getTheme() == 1) ? R.color.apeLVItemBackground
							: R.color.apeLVItemBackground_Day));
			lblListHeaderExtra.setText(message.MessageBody);
		}

		return v;
	}

	/**
	 * Builds the single child view. Reply controls appear only for entries with replyOn, which are
	 * the ones from a comm. Generated notices hide the controls but keep their space, because
	 * INVISIBLE still takes room.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, final ViewGroup parent) {

		final IMsgEntry msg = (IMsgEntry) getGroup(groupPosition);

		View v = convertView;

		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) mActivity
					.getApplicationContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			if (ApeUtil.getTheme() == 1) {
				v = inflater.inflate(R.layout.list_item, null);
			} else {
				v = inflater.inflate(R.layout.list_item_day, null);
			}
		}

		final View finalConvertView = v;

		final TextView txtListChild = (TextView) v
				.findViewById(R.id.lblListItem);
		final Button replyButton = (Button) v
				.findViewById(R.id.mailbox_reply_button);
		final EditText replyText = (EditText) v
				.findViewById(R.id.mailbox_reply_field);
		TextView emptyReplyButton = (TextView) v
				.findViewById(R.id.mailbox_emptyreply_button);

		if (msg.replyOn) {
			replyButton.setVisibility(View.VISIBLE);
			replyText.setVisibility(View.VISIBLE);
			emptyReplyButton.setVisibility(View.VISIBLE);

			// Each field keeps its own watcher in a tag. The previous one is detached before
			// setText, so restoring this message's draft does not fire into the old message's
			// watcher and overwrite its replyText, and a recycled field never writes into the
			// previous message.
			replyText.removeTextChangedListener((TextWatcher) replyText
					.getTag(R.id.mailbox_reply_field));
			TextWatcher tw = new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					msg.replyText = s.toString();
				}

				public void afterTextChanged(Editable s) {
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}
			};

			// The saved draft is restored before the new watcher is attached, so this setText does
			// not write back into replyText.
			replyText.setText(msg.replyText);
			replyText.addTextChangedListener(tw);
			replyText.setTag(R.id.mailbox_reply_field, tw);

			emptyReplyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					replyText.setText("");
				}
			});

			replyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Empty or whitespace-only text only shows a toast. Nothing is sent.
					String message = replyText.getText().toString();
					if (message.trim().equals("")) {
						Toast.makeText(mActivity.getApplicationContext(),
								mActivity.getString(R.string.message_empty),
								Toast.LENGTH_SHORT).show();
						return;
					}

					try {
						// Sends to both the original sender and this device's own short user id,
						// through the comm stored in apecomm. On success the keyboard is hidden
						// and the field cleared. On any exception the error is logged, a toast is
						// shown and the text is kept.
						AppGlobals.Comm
								.get(msg.apecomm)
								.sendMulticastMsg(
										new String[] {
												msg.SenderUid,
												String.valueOf(AppGlobals
														.getDefaultComm()
														.getSessionInfo().ShortUserId) },
										replyText.getText().toString());
						InputMethodManager inputManager = (InputMethodManager) parent
								.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(
								finalConvertView.getWindowToken(), 0);

						// Clearing the field also empties msg.replyText through the attached
						// watcher.
						replyText.setText("");
					} catch (Exception e) {
						log.error("replyMessage", e);
						Toast.makeText(mActivity,
								R.string.imsg_error_sendfailed,
								Toast.LENGTH_LONG).show();
					}
				}
			});
		} else {
			replyButton.setVisibility(View.INVISIBLE);
			replyText.setVisibility(View.INVISIBLE);
			emptyReplyButton.setVisibility(View.INVISIBLE);
		}

		ImageView mailboxPrinterIcon = (ImageView) v
				.findViewById(R.id.mailbox_printer_icon);

		// Prints the child's shown text. The configured model picks the formatter, then it uses
		// the big font, feeds three lines and sends to AppGlobals.Printer. Only IOException is
		// caught and turned into a toast.
		mailboxPrinterIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					ReceiptFormatter printer = ReceiptFormatter
							.getForModel(AppGlobals.Conf.optString("BT.Printer.Model"));
					printer.enableBigFont(true);
					printer.load(txtListChild.getText().toString());
					printer.feed(3);
					printer.sendToPrinter(AppGlobals.Printer);
				} catch (IOException e) {
					log.error("PrintReceipt", e);
					Toast.makeText(mActivity.getApplicationContext(),
							R.string.printer_bt_error, Toast.LENGTH_LONG)
							.show();
				}
				Log.d("testi", txtListChild.getText().toString());

			}
		});

		txtListChild.setText(msg.MessageBody);
		return v;

	}

	/**
	 * Starts from a built-in fallback text and switches to the string resource. If the lookup
	 * throws, the fallback is kept.
	 */
	public IMsgEntry createOrderDeleteMessage(String orderNo) {

		String message = "Ajolista '" + orderNo + "' on poistettu";

		try {
			message = mActivity.getString(R.string.mail_delete_order, orderNo);
		} catch (Exception e) {
		}
		return createMessage(message);
	}

	/**
	 * Returns null and adds nothing when orderNo is null or empty. Status 9 counts as deleted and
	 * 2 as closed; newOrder 6 picks the service texts. For example, newOrder 6 with status 2 gives
	 * service_complete_msg, and newOrder 1 with status 9 gives mail_delete_order.
	 */
	public IMsgEntry createOrderUpdateMessage(String orderNo, int newOrder,
			int orderStatusId) {

		if (orderNo == null || orderNo.equals("")) {
			return null;
		}
		
		boolean isDeleted = ("" + orderStatusId).equals("9");
		boolean isClosed = ("" + orderStatusId).equals("2");

		String message;

		if (newOrder == 6) {

			if (isDeleted) {
				message = mActivity.getString(R.string.service_deleted_msg,
						orderNo);
			} else if (isClosed) {
				message = mActivity.getString(R.string.service_complete_msg,
						orderNo);
			} else {
				message = mActivity.getString(R.string.service_registrated_mail,
						orderNo);
			}
			
			
		} else {
			if (isDeleted) {
				message = mActivity.getString(R.string.mail_delete_order,
						orderNo);
			} else if (isClosed) {
				message = mActivity.getString(R.string.mail_complete_order,
						orderNo);
			}  else {
				message = mActivity.getString(R.string.mail_update_order,
						orderNo);
			}
		}

		return createMessage(message);
	}

	/**
	 * The reservation count is appended only when it is above zero. For example, 0 gives just the
	 * success text. A failed lookup leaves the fallback text or a partly built one.
	 */
	public IMsgEntry createSqliteUpdateMessage(int reservations) {

		String message = "Tietokantapäivitys onnistui.";

		try {
			message = mActivity.getString(R.string.main_sqliteupdate_success);

			if (reservations > 0) {
				message = message
						+ " "
						+ mActivity.getString(
								R.string.main_sqliteupdate_reservations_count,
								reservations);
			}
		} catch (Exception e) {
		}
		return createMessage(message);
	}

	/**
	 * Builds an unread entry with replies off and adds it on the caller's thread right away. The
	 * id and count update there too. Only the list refresh, the popup and the sound are posted to
	 * the UI thread. Returns the stored entry.
	 */
	public IMsgEntry createMessage(String message) {

		final IMsgEntry msg = new IMsgEntry();
		msg.MsgId = counter++;
		msg.MessageBody = message;
		msg.SenderName = APPNAME;
		msg.Timestamp = new Date();
		msg.SenderUid = "0001";
		msg.replyText = "";
		msg.msgRead = false;
		msg.replyOn = false;
		messages.add(0, msg);
		newMessageCount++;

		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				notifyDataSetChanged();
				if (autoShow) {
					if (!AppGlobals.Mailbox.IsCurrentlyOpen) {
						showMessage(msg);
						playSound();
					} else {
						Log.d("Mailbox", "Not showing because already open");
					}
				}
			}
		});

		return msg;
	}

	/**
	 * duration 1 gives a long toast and any other value a short one. The temporary entry is never
	 * added to the list and gets no id.
	 */
	public void MakeToast(String MessageText, int duration) {

		final IMsgEntry msg = new IMsgEntry();

		msg.MessageBody = MessageText;
		msg.SenderName = APPNAME;

		if (duration == 1) {
			showToast(msg);

		} else {
			showToastShort(msg);
		}
	}

	public int getNewMessageCount() {
		return newMessageCount;
	}

	public void setNewMessageCount(int newMessageCount) {
		this.newMessageCount = newMessageCount;
	}

	public interface NewMailEventListener {
		public void newIMsgReceived(IMsgEntry msg);
	}

	public Vector<IMsgEntry> getMessages() {
		return messages;
	}

	public void setActiveActivity(Activity a) {
		activeActivity = a;
	}

	/**
	 * Compares whole seconds. With a 5 s setting, a popup shown at 10.9 s gives 16 - 10 = 6 > 5 at
	 * 16.0 s and is dismissed. At 15.9 s it gives 15 - 10 = 5 and stays.
	 */
	public void closePopup(long timeNow) {

		messageTime = appSettings.getInt("messageTime", 5);

		if (popUp != null && popUp.isShowing()) {

			if (TimeUnit.MILLISECONDS.toSeconds(timeNow)
					- TimeUnit.MILLISECONDS.toSeconds(popupTime) > messageTime) {
				popUp.dismiss();
			}
		}
	}

	public void closePopup() {

		if (popUp != null && popUp.isShowing()) {
			popUp.dismiss();
		}
	}
	
	/**
	 * Gated by the "messageSound" setting, which defaults to true. Both channels use the
	 * current-to-maximum ratio of the music stream; for example, 7 of 15 gives about 0.47. Plays
	 * once at normal rate with priority 1, and nothing happens before loading has finished.
	 */
	private void playSound() {
		if(appSettings.getBoolean("messageSound", true)) {
			AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
			float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float volume = actualVolume / maxVolume;
		    if (soundPoolLoaded) {
		        soundPool.play(soundID, volume, volume, 1, 0, 1f);
		    }
		}
	}

}
