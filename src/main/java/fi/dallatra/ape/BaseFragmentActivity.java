/*
 * Base activity that the app's screens extend. onCreate applies the theme, sets up globals,
 * creates a one-second background timer and installs handlers on every ApeComm in AppGlobals.Comm,
 * unless a reservation offer is already active, in which case the activity finishes at once. The
 * reservation offer handler records the offer in static fields and finishes the activity; the
 * static accessors below expose those fields until ResetReceivedProtocolMessages clears them. The
 * open orders handler rebuilds AppGlobals.newOrders and notifies the user by notification, sound
 * or toast. The timer is posted in onResume and removed in onPause, onStop and onDestroy, and each
 * tick refreshes the menu's status icons.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import fi.dallatra.ape.bt.BluetoothActivity;
import fi.dallatra.ape.bt.BluetoothService;
import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.tds.OpenOrdersActivity;
import fi.dallatra.ape.tds.ReservationOffer;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeUtil;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Base activity: sets up comm handlers, the options menu and status icons.
 */
public class BaseFragmentActivity extends FragmentActivity { 
	/**
	 * Created once by backgroundTimer during onCreate. onResume, onPause, onStop and logOut post
	 * or remove the timer through it.
	 */
	private Handler handger;
	private Logger log;
	/**
	 * Set in onCreateOptionsMenu right after menu, so it is non-null whenever updateIcons passes
	 * its menu null check.
	 */
	private MenuItem gps;
	private MenuItem emailMenuItem;
	/**
	 * Stays null until onCreateOptionsMenu runs; updateIcons and onResume skip their menu work
	 * while it is null.
	 */
	private Menu menu = null;
	/**
	 * The repeating tick: it runs updateBGStuff and then re-posts itself on handger after 1000 ms.
	 */
	private Runnable runnable;
	private final static String TAG = "BaseFragmentActivity";
	/**
	 * Request code whose result onActivityResult answers by sending takeOpenOrder with the
	 * returned ORDER_ID.
	 */
	public final static int PICK_OPEN_ORDER_REQUEST = 102;
	private static final int ACTIVITYRESULT_BLUETOOTH = 101;
	/**
	 * Both notification ids are always cancelled together, in onResume and on the Mailbox
	 * reservation path.
	 */
	private static final int NOTIFICATIONIDOPENORDER = 23456787;
	private static final int NOTIFICATIONRESERVATIONOFFER = 23456777;
	/**
	 * Static, so it is shared by every instance. It is non-null only while a notification posted
	 * here has not yet been cancelled. createNotification receives the current value and returns
	 * the one to keep.
	 */
	private static NotificationManager notificationManager;
	/**
	 * These four statics hold the last reservation offer. The handler fills them just before
	 * finishing the activity, so they outlive the instance that received the offer.
	 */
	private static boolean reservationOffer;
	private static String reservationOfferInfo;
	private static ApeComm handlerApeComm;
	private static Date reservationTimeout;
	
	
	// Reservation offer receiver static accessors
	
	public static boolean ReceivedReservationOffer() {
		return reservationOffer;
	}
	
	public static String ReservationOfferInfo() {
		return reservationOfferInfo;
	}
	
	public static Date ReservationTimeout() {
		return reservationTimeout;
	}

	public static ApeComm HandlerApeComm() {
		return handlerApeComm;
	}

	/**
	 * Clears all four values together, including the comm reference, so a later reader never sees
	 * a flag from one offer paired with data from another.
	 */
	public static void ResetReceivedProtocolMessages() {
		reservationOffer = false;
		reservationOfferInfo = null;
		handlerApeComm = null;
		reservationTimeout = null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
  		super.onCreate(savedInstanceState);

  		// Finishing here skips the theme, layout, globals, logger and timer setup. Android then
  		// calls onDestroy without onStart or onResume, which is why only onDestroy checks handger
  		// for null.
  		if (ReservationOffer.getInstance().isReservationOfferActive()) {
  			finish();
  			return;
  		}
  		
  		// The theme must be applied before setContentView so the layout inflates with it;
  		// recreate() in the theme menu action depends on this.
  		ApeUtil.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_base);
        
    	// Must come before the comm loop, which reads AppGlobals.Comm, Database and AFS.
    	AppGlobals.initialize(getApplicationContext(), this);
    	
    	log = LogManager.getLogger(this.getLocalClassName());
    	
    	// A non-null bundle means the activity is being re-created, for example after recreate(),
    	// so the location service is started again.
    	if (savedInstanceState != null) {
    		Intent locIntent = new Intent(this, ApeLocationService.class);
    		startService(locIntent);
    		log.info("Location service restarted.");
    	}
	  	
	  	// This only builds the handler and runnable; the first tick is posted in onResume.
	  	backgroundTimer();

	  	for (final ApeComm comm:AppGlobals.Comm.values()) {
	  		// The CSV handler is installed only once per comm, so it stays tied to the first
	  		// activity created. Its closure uses that activity's openFileInput and log.
	  		if (comm.getSqliteUpdateCSVHandler() == null) {
				Log.d("testi", "sqliteupdatecsvhandler set at "+this.getLocalClassName());
				// Set handler if not set already.
				comm.setSqliteUpdateCSVHandler(new IApeCommHandler() {


					@Override
					public void handleSQLiteUpdateCSV(String filename,
							boolean deleteAfterImport) {
						// Declared outside the try so finally can close them. Closing the reader
						// also closes the wrapped stream, so the raw stream is closed directly
						// only when no reader was built.
						InputStreamReader in = null;
				        FileInputStream is = null;

						Log.d("CustomerList", "CSV-import: "+filename);
						try {
							is = openFileInput(filename);
							in = new InputStreamReader(is, "UTF-8");

								// The rows are imported under this comm's name. The update
								// timestamp is set only after the import succeeds, and the file is
								// deleted only if that happened and deleteAfterImport is set.
								// After a failure the file remains.
								AppGlobals.Database.importCSV(in, deleteAfterImport, comm.getCommName());
								AppGlobals.Database.setLastUpdateTimestamp();
								if (deleteAfterImport)
									AppGlobals.AFS.deleteFile(filename);
								
						} catch (Exception e) {
							log.error("CSV-import", e);
							// The handler is called from ApeComm, and the Toast is shown through
							// runOnUiThread so it appears on the UI thread.
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(
											getApplicationContext(),
											R.string.main_sqliteupdate_error,
											Toast.LENGTH_SHORT).show();
								}
							});
						} finally {
							if (in != null)
								try {
									in.close();
								} catch (Exception e) {
									log.error("Error closing input stream", e);
								}
							else
								try {
									is.close();
								} catch (Exception e) {
									log.error("Error closing input stream", e);
								}
						}
						
					}

				});
	  		}
	  		// Runs on every creation and replaces handlers installed by earlier activities, so the
	  		// most recently created activity receives these events.
	  		setCommHandlers(comm);
	  	}
	}
	
	/**
	 * Points the reservation offer, duplicate connection, force logout and open orders callbacks
	 * of one comm at this activity instance.
	 */
	private void setCommHandlers(final ApeComm comm) {

		comm.setReservationOfferHandler(new IApeCommHandler() {
			
			@Override
			public void handleReservationOffer(final String offer, final Date timeout) {

				// There are three cases. In the foreground, the offer is recorded and the activity
				// finishes. In the background on MailboxActivity, a notification is posted and
				// recording waits until the app returns. In the background on any other activity,
				// the offer is recorded and the activity finishes at once.
				if (!AppGlobals.CheckIfAppOnForeground(BaseFragmentActivity.this)) {
					// getLocalClassName can return the name relative to the package or fully
					// qualified, so both forms are compared.
					if (BaseFragmentActivity.this.getLocalClassName().equals("MailboxActivity") ||
						BaseFragmentActivity.this.getLocalClassName().equals("fi.dallatra.ape.MailboxActivity")) {
						try {
							JSONObject joffer = new JSONObject(offer);
							CharSequence baseTextA = getResources().getText(R.string.received_reservation_text_a);
							CharSequence baseTextB = getResources().getText(R.string.received_reservation_text_b);
							// The notification text is textA, the offer's "name" field, then
							// textB. If the JSON lacks "name", getString throws, the catch only
							// logs, and neither the notification nor the offer is recorded.
							notificationManager = ApeAndroid.createNotification(AppGlobals.Mailbox.getParentActivity(), notificationManager, NOTIFICATIONRESERVATIONOFFER, 1, baseTextA+" "+baseTextB, baseTextA+" "+joffer.getString("name")+" "+baseTextB);
							BaseFragmentActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Checks again in one-second steps until the app is in the
									// foreground again, without blocking this thread while it waits.
									if (!AppGlobals.CheckIfAppOnForeground(BaseFragmentActivity.this)) {
										new Handler().postDelayed(this, 1000);
										return;
									}
									if (notificationManager != null) {
											notificationManager.cancel(NOTIFICATIONIDOPENORDER);	
											notificationManager.cancel(NOTIFICATIONRESERVATIONOFFER);
											notificationManager = null;
									}
									// The fields are filled before finish so whatever screen comes
									// next can read the offer through the static accessors.
									reservationOffer = true;
									reservationOfferInfo = offer;
									handlerApeComm = comm;
									reservationTimeout = timeout;
									BaseFragmentActivity.this.finish();
								}
							});
						} catch (Exception e) {
							log.error("Error getting reservation offer", e);
						}
					} else {
							reservationOffer = true;
							reservationOfferInfo = offer;
							handlerApeComm = comm;
							reservationTimeout = timeout;
							BaseFragmentActivity.this.finish();
						}
					} else {
						reservationOffer = true;
						reservationOfferInfo = offer;
						handlerApeComm = comm;
						reservationTimeout = timeout;
					BaseFragmentActivity.this.finish();
					}
				}
				
		});

		// A duplicate connection and a forced logout both just close this activity; the comm
		// itself is left untouched here.
		comm.setDublicateConnectionHandler(new IApeCommHandler() {
			@Override
			public void handleDublicateConnection() {
				BaseFragmentActivity.this.finish();
			}
		}); 

		comm.setForceLogoutHandler(new IApeCommHandler() {

			@Override
			public void handleForceLogout() {
				BaseFragmentActivity.this.finish();
			}
		});
		
		comm.setOpenOrdersHandler(new IApeCommHandler() {

			@Override
			public void handleOpenOrders(String oos) {

				Log.d(TAG, "Got OO listing");
				
				try {
					Document oosdoc;
					NodeList ooslist;
					
					// The listing is XML; the id attribute of each Order element identifies an
					// open order.
					oosdoc = AppGlobals.AFS.readXmlDocument(oos);

					Element oolist = oosdoc.getDocumentElement();

					ooslist = oolist.getElementsByTagName("Order");

					// The count taken before clearing is compared with the rebuilt count. Example:
					// 2 before and 3 after counts as a gain, which gives a notification in the
					// background or sound plus a toast saying 3 in the foreground. Going from 3 to
					// 2 gives only the foreground toast. A different set of ids with the same
					// count gives nothing.
					int oosPreSize = AppGlobals.newOrders.size();
					AppGlobals.newOrders.clear();
					for (int i = 0; i < ooslist.getLength(); i++) {
						
						String openorderId = ((Element)ooslist.item(i)).getAttribute("id");
		            	
		            	// Only ids that OpenOrdersActivity reports as new are kept, and an id
		            	// repeated in the listing is added once.
		            	if (OpenOrdersActivity.isNewOrder(openorderId) && !AppGlobals.newOrders.contains(openorderId)) {
		            		AppGlobals.newOrders.add(openorderId);
						}
					}
					
					if (oosPreSize != AppGlobals.newOrders.size()) { // If new orders gained/dropped with update message.
						if (!AppGlobals.CheckIfAppOnForeground(BaseFragmentActivity.this)) { // If on background, popup notification.
							if (oosPreSize < AppGlobals.newOrders.size()) { // If new orders gained with update message.
								notificationManager = ApeAndroid.createNotification(BaseFragmentActivity.this, notificationManager, NOTIFICATIONIDOPENORDER, 0, BaseFragmentActivity.this.getText(R.string.notification_open_orders_title).toString(), BaseFragmentActivity.this.getText(R.string.notification_open_orders_text).toString()+" "+AppGlobals.newOrders.size());
							}
						} else { // If app active, do a sound (for foreground).
							if (oosPreSize < AppGlobals.newOrders.size()) {
								Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); 
								Ringtone playRingtone = RingtoneManager.getRingtone(BaseFragmentActivity.this, notification); 
								playRingtone.play();
							}
							
							// The toast goes through the Mailbox, so it is skipped when Mailbox is
							// null.
							BaseFragmentActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									if (AppGlobals.Mailbox != null)
										AppGlobals.Mailbox.MakeToast(BaseFragmentActivity.this.getResources().getString(R.string.open_orders_toast_message)+" "+AppGlobals.newOrders.size(), Toast.LENGTH_SHORT);
								}
							});
						}
					}
				} catch (Exception e) {
					log.error("Error on open orders handler", e);
				}
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Removing a runnable that is not queued does nothing, so removing it again after onPause
		// is harmless.
		handger.removeCallbacks(runnable);
	}
	
	/**
	 * The Handler binds to the calling thread's looper, which is the main thread when called from
	 * onCreate. The null check makes repeat calls do nothing, and nothing is posted here.
	 */
	protected void backgroundTimer() {
		if (handger == null) {
			handger = new Handler();
			runnable = new Runnable(){
				@Override
				public void run() {
					updateBGStuff();
					handger.postDelayed(this, 1000);
				}
			};
		}
	}
	
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	     // Inflate the menu; this adds items to the action bar if it is present.
	     getMenuInflater().inflate(R.menu.menu_base, menu);
	     // Kept for updateIcons, onResume and the new-messages toggle, which look items up again
	     // later.
	     this.menu = menu;	     
		 gps = menu.findItem(R.id.action_gps);
		 
		 if (AppGlobals.Mailbox != null)
			menu.findItem(R.id.action_mailbox_newmessages).setChecked(AppGlobals.Mailbox.isAutoShowNewMessage());
		 // With EMOD_IMSG off, clearing the global Mailbox also disables every Mailbox-dependent
		 // branch of this class, including the email icon update.
		 if (!AppGlobals.EMOD_IMSG) {
			 menu.findItem(R.id.action_imsg).setVisible(false);
			 AppGlobals.Mailbox = null;
		 }

		 emailMenuItem = menu.findItem(R.id.action_imsg);
		 
		 menu.findItem(R.id.action_empty_addresscache).setVisible(false);
		
		// Sets the icons right away instead of waiting for the first timer tick.
		updateIcons();
	     
	     return true;
	 }

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     // Handle action bar item clicks here.
	     int id = item.getItemId();
	     // The if-chain mostly returns true. The GPS, manual update, address cache and app
	     // settings branches fall through to super.
	     if (id == R.id.action_settings) {
	    		return true;
	      }

		  if (id == R.id.action_mainactivity_icon_internet) {
			  // With fewer than two comms, only the default comm's state and server address are
			  // shown; otherwise there is one line per comm.
			  if (AppGlobals.Comm.size() < 2) {
				  if (AppGlobals.getDefaultComm().isConnected())
					  ApeAndroid.showDialogOk(getString(R.string.gprs_connection), getString(R.string.gprs_connection_ok, AppGlobals.getDefaultComm().getConnectedServerAddress()), this);
				  else
					  ApeAndroid.showDialogOk(getString(R.string.gprs_connection), getString(R.string.gprs_connection_notok), this);
			  } else {
				  StringBuilder sb = new StringBuilder();
				  for (ApeComm comm: AppGlobals.Comm.values()) {
					  if (comm.isConnected()) {
						  sb.append(getString(R.string.gprs_multiple_connection_ok, comm.getCommName()));
					  } else {
						  sb.append(getString(R.string.gprs_multiple_connection_notok, comm.getCommName()));
					  }
					  sb.append("\n");
				  }
				  ApeAndroid.showDialogOk(getString(R.string.gprs_connection), sb.toString(), this);
			  }
			  	
		  		return true;
		  }

		  if (id == R.id.action_mailbox_newmessages) {
				// The checkmark is flipped by hand because Android does not toggle checkable menu
				// items itself. Example: unchecked becomes checked, and since !oldState is true,
				// the "on" toast is shown.
				MenuItem item2 = menu.findItem(R.id.action_mailbox_newmessages);
				boolean oldState = item2.isChecked();
				boolean newState = !oldState;
				Log.d(TAG, "set autoShowNewMessages: "+newState);
				item2.setChecked(newState);
				if (AppGlobals.Mailbox != null)
					AppGlobals.Mailbox.setAutoShowNewMessage(newState);
				
				if (!oldState == true)
					Toast.makeText(this, R.string.action_mailbox_newmessages_on, Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(this, R.string.action_mailbox_newmessages_off, Toast.LENGTH_SHORT).show();
				  
				return true;
		  }

		  if (id == R.id.action_imsg) {
			  runOnUiThread(new Runnable() {
				  public void run() {
					  AppGlobals.Mailbox.showMailbox(false, BaseFragmentActivity.this);
				  }
			  });
			  return true;
		  }
		   
		  if (id == R.id.action_chauffeursettings) {
			  this.showChauffeurSettingsDialog();
			  return true;
		  }

		  
		  
		  if (id == R.id.action_gps) {
			  if (ApeLocationService.HasGPSFix())
				  ApeAndroid.showDialogOk(getString(R.string.gps_connection), getString(R.string.gps_ok), this);
			  else
				  ApeAndroid.showDialogOk(getString(R.string.gps_connection), getString(R.string.gps_not_ok), this);
	      }
		  
		  if (id == R.id.action_theme) {
			    // After recreate(), onCreate runs again and onActivityCreateSetTheme applies the
			    // newly chosen theme.
			    ApeUtil.changeTheme(this);
			    recreate();
			    return true;
		  }
		  
		  if (id == R.id.action_sessioninfo) {
			  try {
				  if (AppGlobals.TDS != null) {
				  ApeAndroid.showDialogOk(getString(R.string.action_sessioninfo), 
						  getString(R.string.session_data_areas_loaded) +" " +(AppGlobals.TDS.isLocationsReady()?
								  getString(R.string.Yes):getString(R.string.No))+"\n"+
								  getString(R.string.session_data_areas_db_time) +" " +AppGlobals.TDS.getLocationsVersion(), this);
				  }
			  } catch(Exception e)	{
				  log.error("Datainfo show: ",e);
			  }
			  return true;
		  }
		  
		  // Asks every comm for all data changed since a fixed early timestamp, which is
		  // effectively a full reload. The first failing send stops the loop and shows the error
		  // dialog.
		  if (id == R.id.action_manualsqliteupdate) {
			  try {
				  log.info("** Manual SQLiteUpdate invoked **");
				for (ApeComm comm:AppGlobals.Comm.values()) {  
					comm.getSQLiteUpdate("2000-01-01 00:00:00");
				}
			  } catch (Exception ex) {
				  log.error("action_manualsqliteupdate", ex);
				  ApeAndroid.showDialogOk("Virhe", "Päivityspyynnön lähetys ei onnistu. Yhteyskatko?", this);
			  }
		  } else if (item.getItemId() == android.R.id.home) {
			  finish();
			  return true;
		  }

		if (id == R.id.action_versioninfo) {
			
			String carReg = getString(R.string.productinfo_notreg);
			
			try {
				// The car registration replaces the not-registered text only when carReady is
				// true. An exception from the config lookups is logged and no dialog is shown.
				if (AppGlobals.Conf.getBoolean("carReady")) {
					carReg = AppGlobals.Conf.getString("carReg");
				}
			
				ApeAndroid.showDialogOk(getString(R.string.productinfo_title), 
						getString(R.string.productinfo_sw)+" "+ProductInfo.getProductName()+
						"\n"+getString(R.string.productinfo_version)+" "+ProductInfo.getApeVersionName(this)+
						"\n"+getString(R.string.productinfo_car)+ " "+ carReg, this);
			} catch (Exception ex) {
				log.error("versionInfo", ex);
			}

			return true;
		}

		if (id == R.id.action_bluetooth) {
			// Asks BluetoothActivity to pick a printer; the chosen address comes back in
			// onActivityResult under ACTIVITYRESULT_BLUETOOTH.
			final Intent intent = new Intent(getApplicationContext(), BluetoothActivity.class).putExtra("BluetoothActivity.EXTRA_QUERY_DEVICE_TYPE", getString(R.string.bluetooth_device_purpose_printer));
		    startActivityForResult(intent, ACTIVITYRESULT_BLUETOOTH);
			return true;
		}
		if (id == R.id.action_empty_addresscache) {
			ApeAndroid.showDialog2Input(getString(R.string.huom), getString(R.string.delete_custom_coordinates), this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppGlobals.AFS.DeleteCustomAddresses(getApplicationContext());
					Toast.makeText(getApplicationContext(), getString(R.string.delete_custom_coordinates_done), Toast.LENGTH_SHORT).show();
					log.debug("Saved coordinates deleted.");
				}
			});
			
		}

		if (id == R.id.action_appsettings) {
			startActivity( new Intent(this, SettingsActivity.class) );
		}
		
	     return super.onOptionsItemSelected(item);
	 }
	 
	 @Override
		public void onDestroy() {
		  // Mailbox popups are closed before the activity goes away.
		  if (AppGlobals.Mailbox!=null)
				AppGlobals.Mailbox.closePopup();
		  super.onDestroy();
		  Log.d("testi", this.getLocalClassName()+" destroyed");
		  // The timer is not set up when onCreate finished early.
		  if (handger != null)
			  handger.removeCallbacks(runnable);
		  // Both references are dropped so a destroyed instance holds no pending tick.
		  handger = null;
		  runnable = null;
		}

		/**
		 * Only stops this activity's timer; nothing else is torn down here.
		 */
		public void logOut(View v) {
			Log.d("testi", this.getLocalClassName()+" logOut");
			handger.removeCallbacks(runnable);
		}
		
	
	
	@Override
	public void onPause() {
		super.onPause();
		handger.removeCallbacks(runnable);
	}
	
	public void showChauffeurSettingsDialog() {
		final Dialog dlg = new Dialog(this);
		dlg.setContentView(R.layout.dialog_chauffeursettings);
		dlg.setTitle(R.string.company_information_title);
		
		TextView cname = (TextView)dlg.findViewById(R.id.chauffeur_cname);
		TextView cid = (TextView)dlg.findViewById(R.id.chauffeur_cid);
		TextView tel = (TextView)dlg.findViewById(R.id.chauffeur_cphone);
		TextView tpr = (TextView)dlg.findViewById(R.id.chauffeur_travelpaymentid);
		TextView email = (TextView)dlg.findViewById(R.id.chauffeur_cemail);
		
		
		cname.setText(AppGlobals.Conf.optString("cCompanyName"));
		cid.setText(AppGlobals.Conf.optString("cCompanyId"));
		tel.setText(AppGlobals.Conf.optString("cPhone"));
		// The travel payment line is formatted from the two ids that AppGlobals.TPM reports.
		tpr.setText(getString(R.string.csettings_tpid, AppGlobals.TPM.peekNextPaymentId(), AppGlobals.TPM.peekNextTravelId()));
		email.setText(AppGlobals.Conf.optString("cEmail"));
		
		((Button)dlg.findViewById(R.id.chauffeur_okBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
    
		dlg.show();
	}

	
	@Override
	public void onResume() {
	  super.onResume();
	  
	  // Coming back to the foreground cancels both notification kinds and clears the shared
	  // manager.
	  if (notificationManager != null) {
		  notificationManager.cancel(NOTIFICATIONIDOPENORDER);	
		  notificationManager.cancel(NOTIFICATIONRESERVATIONOFFER);	
		  notificationManager = null;
	  }
	  
	  // Each resume starts a fresh one-second loop, and onPause removes it, so at most one chain
	  // runs per visible activity.
	  handger.postDelayed(runnable, 1000);
	
	  // The checkmark is synced again because the auto-show setting may have changed on another
	  // screen.
	  if (menu != null && AppGlobals.Mailbox != null) {
		 menu.findItem(R.id.action_mailbox_newmessages).setChecked(AppGlobals.Mailbox.isAutoShowNewMessage());
	  }

	  updateIcons();

	  Log.d("testi", this.getLocalClassName()+" resumed");
	  
		if (AppGlobals.EMOD_IMSG && AppGlobals.Mailbox != null) {
			// Makes this activity the Mailbox's current host.
			AppGlobals.Mailbox.setActiveActivity(this);
			log.debug("mailbox active set to: "+this.getLocalClassName());
		}
	}
	
	/**
	 * Called from onCreateOptionsMenu, onResume and every timer tick. The email icon depends on
	 * the unread count, the internet icon on the default comm and the GPS icon on the location
	 * fix.
	 */
	protected void updateIcons() {
		// Update email icon
		if (AppGlobals.Mailbox != null && emailMenuItem != null) { 
			  int unreads = AppGlobals.Mailbox.getNewMessageCount();
			  if (unreads > 0) {
				  emailMenuItem.setIcon(getResources().getDrawable(R.drawable.new_email_1));
			  } else {
				  emailMenuItem.setIcon(getResources().getDrawable(R.drawable.email_1));
			  }
		}
		
		if (menu != null) {
		  MenuItem mii = menu.findItem(R.id.action_mainactivity_icon_internet);
		  // Only the default comm decides the internet icon, even when several comms exist.
		  if (AppGlobals.getDefaultComm().isConnected()) {
			  mii.setIcon(getResources().getDrawable(R.drawable.gprs_green));
		  } else {
			  mii.setIcon(getResources().getDrawable(R.drawable.gprs_red));
		  }
		  if (ApeLocationService.HasGPSFix()) {
			  gps.setIcon(getResources().getDrawable(R.drawable.gps_green));
		  } else {
			  gps.setIcon(getResources().getDrawable(R.drawable.gps_red));
		  }
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.d(TAG, "onActivityResult: "+requestCode+" "+resultCode);
		switch (requestCode) {
		case ACTIVITYRESULT_BLUETOOTH:
			// Printer selection returned from BluetoothActivity
			log.info("ACTIVITYRESULT_BLUETOOTH: "+resultCode);
			if (resultCode == Activity.RESULT_OK) {
				// The old printer is closed before being replaced. An empty address means the
				// printer was turned off: it is saved empty, and a new BluetoothService is created
				// but never started.
				String address = data.getStringExtra("BluetoothActivity.RESULT_DEVICE_ADDRESS");
				
				log.debug("Selected BTdev address: "+address);
				
				if (AppGlobals.Printer != null) {
					AppGlobals.Printer.close();
				}

				try {
					AppGlobals.Conf.put("BT.Printer", address);
					AppGlobals.Conf.saveClientConf();
				} catch (Exception e) {
					log.error("Error saving BT address ", e);
				}
				
				AppGlobals.Printer = new BluetoothService("Printer");
				if (!address.equals("")) {
					AppGlobals.Printer.start(address);
					try {
						// A connect message is sent as UTF-8 bytes once the printer is started.
						AppGlobals.Printer.send("TULOSTIN KYTKETTY\n".getBytes("UTF-8"));
					} catch (UnsupportedEncodingException e) {
						log.error("Error on printer send", e);
					}
				} else {
					log.debug("BT Printer: user disabled printer.");
				}
			}
			break;

		case PICK_OPEN_ORDER_REQUEST:
			
			if (resultCode == Activity.RESULT_OK) {
  
				try {
					
					Log.d(TAG, "takeOrder: "+data.getStringExtra("ORDER_ID"));
					
					// The response handler is installed before takeOpenOrder is sent, so the reply
					// finds it, and it replaces any earlier response handler on the default comm.
					// Only ok == 1 counts as success; any other value shows the failure text.
					AppGlobals.getDefaultComm().setOpenOrderResponseHandler(new IApeCommHandler() {

						@Override
						public void handleOpenOrderResponse(final int ok) {
							runOnUiThread(new Runnable() {
								public void run() {
									if (ok == 1) {
										ApeAndroid.showDialogOk(getResources().getString(R.string.open_order_dialog_title), 
												getResources().getString(R.string.open_order_response_ok), 
												BaseFragmentActivity.this);
									} else {
										ApeAndroid.showDialogOk(getResources().getString(R.string.open_order_dialog_title),
												getResources().getString(R.string.open_order_response_fail),
												BaseFragmentActivity.this);
									}
								}
						    });
						}
					});

					AppGlobals.getDefaultComm().takeOpenOrder(data.getStringExtra("ORDER_ID"));
				} catch (Exception e) {
					log.error("PICK_OPEN_ORDER_REQUEST", e);
					ApeAndroid.showDialogOk(getString(R.string.main_openorders_error_title), getString(R.string.main_openorders_error), this);
				}
			}
		break;
		
	 }
	}
	
	/**
	 * Runs on each timer tick and moves the icon refresh and the time-based popup close onto the
	 * UI thread.
	 */
	protected void updateBGStuff() {		
		runOnUiThread(new Runnable() {
			public void run() {
				updateIcons();
				if (AppGlobals.Mailbox != null)
					AppGlobals.Mailbox.closePopup(System.currentTimeMillis());
			}
		  });
	}
}
