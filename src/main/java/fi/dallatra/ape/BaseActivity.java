/*
 * Shared base for the app's screens. onCreate sends a user who has no login back to LoginActivity
 * through a one-shot alarm and exits the process. Otherwise it applies the theme, installs a CSV
 * import handler and the reservation, refresh, logout and open-order handlers on the ApeComm
 * objects in AppGlobals.Comm. Once the first import has finished, it starts a static one-second
 * loop that polls open orders, sends the car state and checks for reservations about to start. The
 * static flags firstTimeSqliteUpdate and sqliteUpdateComplete are shared by all subclasses: the
 * first import clears the first flag and recreates the activity, and the next onCreate sets the
 * second flag and starts the loop. A per-instance one-second tick is posted in onResume and
 * removed in onPause, onStop and onDestroy; it refreshes the menu icons and calls the
 * updateActivity hook.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BaseActivity extends Activity
{
    private static final String TAG = "BaseActivity";
    /**
     * Request code for the Bluetooth device picker; onActivityResult uses its result to save and
     * restart the printer connection.
     */
    private static final int ACTIVITYRESULT_BLUETOOTH = 101;
    /**
     * Request code for choosing an open order; onActivityResult expects the chosen order in the
     * ORDER_ID extra.
     */
    public static final int PICK_OPEN_ORDER_REQUEST   = 102;
    /**
     * Theme id in effect when this instance was created; onStart compares it with
     * ApeUtil.getTheme() to detect a theme change made in another screen.
     */
    private int localTheme;
    /**
     * Static, so a notification created by one activity can be cancelled by whichever activity
     * resumes next; onResume cancels and clears it.
     */
    private static NotificationManager notificationManager;
    /**
     * One id is used for both open-order and reservation-start notifications, so a newer one
     * replaces an older one, and the single cancel in onResume clears either.
     */
    private static final int NOTIFICATIONIDOPENORDER = 23456788;
    /**
     * Keeps the last import-error toast so that a new error cancels it instead of stacking toasts.
     */
    public static Toast        databaseUpdateOk = null;
    /**
     * True until the first CSV import has finished on the UI thread; while true, every onCreate
     * reinstalls the import handler and clears the new-order list, and the polling loop is not
     * started.
     */
    private static Boolean     firstTimeSqliteUpdate = true;
    /**
     * Set by the first onCreate after the first import, so AfterSQLiteUpdate(true) and the polling
     * loop start once until setFirstTimeUpdate resets it; it also gates the recreate on a refresh.
     */
    private static Boolean     sqliteUpdateComplete = false;
    /**
     * Reassigned in every onCreate and onResume, so it refers to the fragment manager of the most
     * recent such activity.
     */
    public static FragmentManager fragmentManager;
    /**
     * Static and reassigned in each onCreate with the subclass's class name; closeTimerHandlers
     * checks it for null because it can run before any activity is created.
     */
    private static Logger log;

    /**
     * Reload value of the open-orders countdown. The request fires when the count drops below
     * zero, so from 60 the next request comes 61 connected ticks later.
     */
    protected final int openOrdersTimeInterval = 60;
    /**
     * Reload value of the car-state countdown; a request fires every 101 connected ticks.
     */
    protected final int stateTimeInterval = 100;
    /**
     * Countdowns start at zero, so the first connected tick (0 becomes -1) sends both requests at
     * once; closeTimerHandlers resets them to zero.
     */
    protected static int updateOpenOrdersTimeLeft = 0;
    protected static int updateStateTimeLeft = 0;
    /**
     * Static, so only one polling loop exists across all activities; it keeps running after the
     * activity that started it goes away, until closeTimerHandlers removes it.
     */
    private static Handler continuousRequestTimerHandler;
    private static Runnable continuousRequestRunnable;
    private static CountDownTimer countDownTimer = null;

    protected boolean isOnTop = true;
    /**
     * Per-instance tick built by backgroundTimer; it runs only between onResume and the next
     * onPause or onStop.
     */
    private Handler handler;
    private Runnable runnable;
    /**
     * Null until onCreateOptionsMenu runs, which is why updateIcons and onResume check it before
     * touching menu items.
     */
    private Menu menu = null;
    /**
     * Cached menu items whose icons or titles updateIcons changes on every tick.
     */
    private MenuItem gps;
    private MenuItem emailMenuItem;
    private MenuItem offlineMenuItem;

    /**
     * Resets both flags so the next created activity reinstalls the import handler and waits for a
     * fresh first import before it starts the polling loop again.
     */
    public static void setFirstTimeUpdate()
    {
        firstTimeSqliteUpdate = true;
        sqliteUpdateComplete = false;
    }

    protected static Boolean isFirstTimeUpdate()
    {
        return firstTimeSqliteUpdate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without login data nothing below can work, so the login screen is started in a fresh
        // process instead.
        if (!LoginActivity.isLoggedIn()) { //No login data
            Intent mStartActivity = new Intent(this, LoginActivity.class);
            // CLEAR_TASK together with NEW_TASK empties the back stack, so the login screen starts
            // alone.
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            int mPendingIntentId = 0;
            // The alarm fires 50 ms later, after System.exit has ended this process, so
            // LoginActivity opens in a new process; FLAG_ONE_SHOT lets the pending intent be used
            // once.
            PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity,
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            if (mgr!=null)
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 50, mPendingIntent);
            finish();
            System.exit(2);
            return;
        }
        // The theme must be set before setContentView so that the layout inflates with it.
        ApeUtil.onActivityCreateSetTheme(this);
        localTheme = ApeUtil.getTheme();
        setContentView(R.layout.activity_base);
        fragmentManager = getFragmentManager();
        AppGlobals.initialize(getApplicationContext(), this);
        log = LogManager.getLogger(getLocalClassName());
        try {
            // If a reservation offer is active but was shown by a different activity class, its
            // fragment is rebuilt in this activity's fragment manager so the offer stays visible;
            // the class-name check prevents a duplicate in the same screen.
            if (ReservationOffer.getInstance().isReservationOfferActive() && ReservationOffer.getInstance().getReservationActivity() != null && !ReservationOffer.getInstance().getReservationActivity().getLocalClassName().equals(getLocalClassName())) {
                ReservationOffer.getInstance().recreateReservationOfferFragment(this.getFragmentManager());
            }
        }
        catch (Exception e) {
            log.error("Error recreating reservation offer onCreate", e);
        }
        // A non-null bundle means the activity is being rebuilt after the system destroyed it, so
        // the location service is started again.
        if (savedInstanceState != null) {
            startService(new Intent(this, ApeLocationService.class));
            log.info("Location service restarted.");
        }
        // backgroundTimer only builds the tick; onResume posts it.
        backgroundTimer();
        for (final ApeComm comm : AppGlobals.Comm.values()) {
            // The handler is installed on a comm that has none, and on every comm while the first
            // import is pending, so it always binds to the newest activity whose runOnUiThread and
            // recreate it calls.
            if (comm.getSqliteUpdateCSVHandler() == null || firstTimeSqliteUpdate) {
                Log.d("testi", "sqliteupdatecsvhandler set at " + this.getLocalClassName());
                comm.setSqliteUpdateCSVHandler(new IApeCommHandler() {
                    @Override
                    public void handleSQLiteUpdateCSV(final String filename, final boolean compressed) {
                        InputStreamReader isr = null;
                        FileInputStream fis = null;
                        try {
                        Log.d("CustomerList", "CSV-import: " + filename);
                        fis = openFileInput(filename);
                        isr = new InputStreamReader(fis, "UTF-8");
                        AppGlobals.Database.importCSV(isr, compressed, comm.getCommName());
                        AppGlobals.Database.setLastUpdateTimestamp();
                        if (compressed) {
                            AppGlobals.AFS.deleteFile(filename);
                        }
                        // Only the first import does this block: it clears the flag, closes
                        // dialogs, blocks the UI thread for a second, calls the hook with false
                        // and recreates. The new onCreate then sees firstTimeSqliteUpdate false
                        // and sqliteUpdateComplete false, and so starts the polling loop.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (firstTimeSqliteUpdate) {
                                    firstTimeSqliteUpdate = false;
                                    ApeAndroid.CloseAllDialogs();
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        log.error("Sleep error on firstTimeSqliteUpdate", e);
                                    }
                                    AfterSQLiteUpdate(false);
                                    recreate();
                                }
                            }
                        });
                    }
                    catch (Exception e) {
                        // Any failure in reading or importing shows an error toast, replacing the
                        // previous one; the first-import recreate does not happen then.
                        log.error("CSV-import", e);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (databaseUpdateOk != null)
                                    databaseUpdateOk.cancel();
                                databaseUpdateOk = Toast.makeText(getApplicationContext(), R.string.main_sqliteupdate_error, Toast.LENGTH_SHORT);
                                databaseUpdateOk.show();
                            }
                        });
                    }finally{
                        try
                        {
                            // Closing the reader also closes the stream it wraps, so the stream is
                            // closed directly only when the reader was never built.
                            if (isr != null)
                                isr.close();
                            else fis.close();
                        }catch (Exception e){log.error("Error closing input stream", e);}
                    }
                    }
                });
            }
            // Runs for every comm on every onCreate, whether or not the import handler was
            // replaced, so the callbacks point at this activity.
            setCommHandlers(comm);
        }
        // While the first import is pending, the new-order list and the stored old orders are
        // cleared, so counts start from empty.
        if (isFirstTimeUpdate()) {
            AppGlobals.newOrders.clear();
            OpenOrdersActivity.ClearOldOrders();
        }
        else {
            // Runs in the first onCreate after the first import, and only once until
            // setFirstTimeUpdate resets the flags.
            if (!sqliteUpdateComplete) {
                sqliteUpdateComplete = true;
                AfterSQLiteUpdate(true);
                // Any earlier loop is removed before the handler and runnable are replaced;
                // otherwise the old runnable would keep reposting itself with no reference left to
                // stop it.
                closeTimerHandlers();
                continuousRequestTimerHandler = new Handler();
                continuousRequestRunnable =  new Runnable() {
                    @Override
                    public void run() {
                        // Requests are sent only while the default comm is connected, so the
                        // countdowns pause offline. The reservation check runs regardless because
                        // it reads the local database.
                        if (AppGlobals.getDefaultComm().isConnected()) {
                            getOpenOrders();
                            updateState();
                        }
                        checkIfReservationStarting();
                        // The runnable reposts itself each second until closeTimerHandlers removes
                        // it.
                        continuousRequestTimerHandler.postDelayed(this, 1000);
                    }
                };
                continuousRequestTimerHandler.postDelayed(continuousRequestRunnable, 1000);
            }
        }
    }

    /**
     * Stops the shared polling loop and zeroes both countdowns, so the first connected tick after
     * a restart sends both requests right away.
     */
    protected static void closeTimerHandlers()
    {
        try {
            if (continuousRequestTimerHandler != null && continuousRequestRunnable != null) {
                continuousRequestTimerHandler.removeCallbacks(continuousRequestRunnable);
            }
        }
        catch (Exception e)
        {
            if (log != null)
                log.error("Error removing callbacks", e);
        }
        updateOpenOrdersTimeLeft = 0;
        updateStateTimeLeft = 0;
    }

    /**
     * Called once per connected tick. For example, from 0 the call makes it -1, sends the request
     * and reloads 60; the next 60 calls count down to 0, and the 61st sends again. Errors are only
     * logged, so a failed request does not break the loop.
     */
    protected void getOpenOrders()
    {
        try {
            updateOpenOrdersTimeLeft--;
            if (updateOpenOrdersTimeLeft < 0)
            {
                Log.d(TAG, "Haetaan avoimet...");
                updateOpenOrdersTimeLeft = openOrdersTimeInterval;
                AppGlobals.getDefaultComm().getOpenOrders();
            }
        }catch(Exception e) {Log.e(TAG, "autoupdate", e);}
    }

    /**
     * Same countdown scheme as getOpenOrders with a reload of 100, so the car state goes out every
     * 101 connected ticks; errors are logged and the loop continues.
     */
    protected void updateState()
    {
        try {
            updateStateTimeLeft--;
            if (updateStateTimeLeft < 0)
            {
                updateStateTimeLeft = stateTimeInterval;
                AppGlobals.TDS.sendCarStateToServer();
            }
        }catch(Exception e) {Log.e(TAG, "autoupdate", e);}
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // A theme chosen in another screen (see action_theme) is applied here by recreating when
        // this activity comes back into view.
        if (localTheme != ApeUtil.getTheme())
        {
            localTheme = ApeUtil.getTheme();
            recreate();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        isOnTop = false;
        AppGlobals.CheckIfAppOnForeground(getApplicationContext());
        // Stops the per-instance tick; onResume posts it again.
        handler.removeCallbacks(runnable);
     }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult: " + requestCode + " " + resultCode);
        if (requestCode == ACTIVITYRESULT_BLUETOOTH) {
            log.info("ACTIVITYRESULT_BLUETOOTH: " + resultCode);
            // The chosen address is saved in the client configuration as "BT.Printer", and a new
            // BluetoothService replaces the old one, which is closed first.
            if (resultCode == RESULT_OK) {
                String address = data.getStringExtra("BluetoothActivity.RESULT_DEVICE_ADDRESS");
                log.debug("Selected BTdev address: " + address);
                if (AppGlobals.Printer != null)
                    AppGlobals.Printer.close();
                try {
                    AppGlobals.Conf.put("BT.Printer", address);
                    AppGlobals.Conf.saveClientConf();
                } catch (Exception e) {log.error("Error saving BT address: ", e);}
                AppGlobals.Printer = new BluetoothService("Printer");
                // An empty address means the user turned the printer off: it is still saved and a
                // service object is created, but the service is not started and nothing is sent.
                if (!address.equals(""))
                {
                    AppGlobals.Printer.start(address);
                    try {
                        AppGlobals.Printer.send("TULOSTIN KYTKETTY\n".getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        log.error("Error on printer send", e);
                    }
                } else
                    log.debug("BT Printer: user disabled printer.");
            }
        } else if (requestCode == PICK_OPEN_ORDER_REQUEST) {
            if (resultCode == RESULT_OK) {
                try {
                    Log.d(TAG, "takeOrder: " + data.getStringExtra("ORDER_ID"));
                    // The response handler is installed before takeOpenOrder is sent, so the reply
                    // finds it. A reply of 1 marks the offer as an open order and sets car state
                    // 2; any other value shows the failure dialog.
                    AppGlobals.getDefaultComm().setOpenOrderResponseHandler(new IApeCommHandler() {
                        @Override
                        public void handleOpenOrderResponse(final int ok) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (ok == 1) {
                                        ReservationOffer.getInstance().ReservationIsOpenOrder();
                                        AppGlobals.TDS.setCarState(2);
                                        ApeAndroid.showDialogOk(getResources().getString(R.string.open_order_dialog_title),getResources().getString(R.string.open_order_response_ok), BaseActivity.this);
                                    } else {
                                        ApeAndroid.showDialogOk(getResources().getString(R.string.open_order_dialog_title), getResources().getString(R.string.open_order_response_fail), BaseActivity.this);
                                    }
                                }
                            });
                        }
                    });
                    AppGlobals.getDefaultComm().takeOpenOrder(data.getStringExtra("ORDER_ID"));
                }
                catch (Exception e) {
                
                    // A failure in sending, for example with no connection, is logged and reported
                    // with the open-orders error dialog.
                    log.error("PICK_OPEN_ORDER_REQUEST", e);
                    ApeAndroid.showDialogOk(getString(R.string.main_openorders_error_title), getString(R.string.main_openorders_error), BaseActivity.this);
                }
            }
        }
    }

    /**
     * Builds the tick only if this instance has none; onDestroy clears both fields. Each run calls
     * updateBGStuff and posts itself again one second later.
     */
    protected void backgroundTimer()
    {
        if (handler == null) {
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    updateBGStuff();
                    handler.postDelayed(this, 1000); // reset the timer
                }
            };
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_base, menu); 
        this.menu = menu;
        gps = menu.findItem(R.id.action_gps);
        // The checkmark mirrors the mailbox's auto-show setting before the module check below can
        // drop the mailbox.
        if (AppGlobals.Mailbox != null)
            menu.findItem(R.id.action_mailbox_newmessages).setChecked(AppGlobals.Mailbox.isAutoShowNewMessage());

        // With the message module off, the mailbox item is hidden and AppGlobals.Mailbox is set to
        // null, so the null checks elsewhere skip all mailbox work.
        if (!AppGlobals.EMOD_IMSG) {
            menu.findItem(R.id.action_imsg).setVisible(false);
            AppGlobals.Mailbox = null;
        }
        emailMenuItem = menu.findItem(R.id.action_imsg);
        offlineMenuItem = menu.findItem(R.id.action_offline_login);
        // The address-cache action is always hidden here, so its handler in onOptionsItemSelected
        // runs only if a subclass shows the item.
        menu.findItem(R.id.action_empty_addresscache).setVisible(false);
        // Sets the initial icon state right away instead of waiting for the next tick.
        updateIcons();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        } else if (id == R.id.action_mainactivity_icon_internet) {
            // With fewer than two comms, one status is shown, including the server address;
            // otherwise one line is listed per comm, marked connected or not connected.
            if (AppGlobals.Comm.size() < 2) {
                if (AppGlobals.getDefaultComm().isConnected())
                    ApeAndroid.showDialogOk(getString(R.string.gprs_connection), getString(R.string.gprs_connection_ok, AppGlobals.getDefaultComm().getConnectedServerAddress()), this);
                else
                    ApeAndroid.showDialogOk(getString(R.string.gprs_connection), getString(R.string.gprs_connection_notok), this);
            } else {
                StringBuilder sb = new StringBuilder();
                for (ApeComm comm : AppGlobals.Comm.values()) {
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
        } else if (id == R.id.action_mailbox_newmessages) {
            MenuItem mailboxMenuItem = menu.findItem(R.id.action_mailbox_newmessages);
            // The new state is the flipped checkmark; it is written both to the menu and to the
            // mailbox, so the two stay in step.
            boolean newState = !mailboxMenuItem.isChecked();
            Log.d(TAG, "set autoShowNewMessages: " + newState);
            mailboxMenuItem.setChecked(newState);
            if (AppGlobals.Mailbox != null)
                AppGlobals.Mailbox.setAutoShowNewMessage(newState);
            if (newState)
                Toast.makeText(this, R.string.action_mailbox_newmessages_on, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, R.string.action_mailbox_newmessages_off, Toast.LENGTH_SHORT).show();
            return true;
        } else if (id == R.id.action_imsg) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // The item is visible only when EMOD_IMSG is on, and the mailbox is nulled
                    // only when that module is off.
                    AppGlobals.Mailbox.showMailbox(false, BaseActivity.this);
                }
            });
            return true;
        } else if (id == R.id.action_chauffeursettings) {
            // Show dialog about chauffeur company info.
            showChauffeurSettingsDialog();
            return true;
        } else if (id == R.id.action_gps) {
            if (ApeLocationService.HasGPSFix())
                ApeAndroid.showDialogOk(getString(R.string.gps_connection), getString(R.string.gps_ok), this);
            else
                ApeAndroid.showDialogOk(getString(R.string.gps_connection), getString(R.string.gps_not_ok), this);
        } else if (id == R.id.action_theme) {
            // Recreating this activity applies the theme at once; other activities in the stack
            // pick it up in onStart.
            ApeUtil.changeTheme(this);
            recreate();
            return true;
        } else if (id == R.id.action_sessioninfo) {
            try {
                if (AppGlobals.TDS != null)
                    ApeAndroid.showDialogOk(getString(R.string.action_sessioninfo), getString(R.string.session_data_areas_loaded) + " " + (AppGlobals.TDS.isLocationsReady() ? getString(R.string.Yes) : getString(R.string.No)) + "\n" +
                            getString(R.string.session_data_areas_db_time) + " " + AppGlobals.TDS.getLocationsVersion(), this);
            } catch (Exception e) {
                log.error("Datainfo show: ", e);
            }
            return true;
        } else if (id == R.id.action_manualsqliteupdate) {
            try {
                log.info("** Manual SQLiteUpdate invoked **");
                // Each comm is asked for an update with a fixed early timestamp; if sending fails,
                // an error dialog is shown.
                for (ApeComm comm : AppGlobals.Comm.values())
                    comm.getSQLiteUpdate("2000-01-01 00:00:00");
            } catch (Exception e) {
                log.error("action_manualsqliteupdate", e);
                ApeAndroid.showDialogOk("Virhe","Päivityspyynnön lähetys ei onnistu. Yhteyskatko?",this);
            }
        } else if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_versioninfo) {
            // The product id falls back to the not-registered text, and the car registration is
            // used only when carReady is set.
            String productId = getString(R.string.productinfo_notreg);
            try {
                if (AppGlobals.Conf.getBoolean("carReady"))
                    productId = AppGlobals.Conf.getString("carReg");
                ApeAndroid.showDialogOk(getString(R.string.productinfo_title), getString(R.string.productinfo_sw) + " " + ProductInfo.getProductName() + "\n" + getString(R.string.productinfo_version) + " " + ProductInfo.getApeVersionName(BaseActivity.this) + "\n" + getString(R.string.productinfo_car) + " " + productId, this);
            }
            catch (Exception e) {log.error("versionInfo", e);}
            return true;
        } else if (id == R.id.action_bluetooth) {
            Intent intent = new Intent(getApplicationContext(), BluetoothActivity.class);
            intent.putExtra("BluetoothActivity.EXTRA_QUERY_DEVICE_TYPE", getString(R.string.bluetooth_device_purpose_printer));
            // The result comes back in onActivityResult under ACTIVITYRESULT_BLUETOOTH.
            this.startActivityForResult(intent, BaseActivity.ACTIVITYRESULT_BLUETOOTH);
            return true;
        } else if (id == R.id.action_empty_addresscache) {
              // Cached custom coordinates are deleted only after the user confirms in the
              // two-button dialog.
              ApeAndroid.showDialog2Input(getString(R.string.huom), getString(R.string.delete_custom_coordinates), this, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface arg0, int arg1) {
                            AppGlobals.AFS.DeleteCustomAddresses(BaseActivity.this);
                            Toast.makeText(getApplicationContext(), getString(R.string.delete_custom_coordinates_done), Toast.LENGTH_SHORT).show();
                            log.debug("Saved coordinates deleted.");
                        }
                    });

        } else if (id == R.id.action_appsettings) {
                startActivity(new Intent(this, SettingsActivity.class));
        }
        // Items that did not return above (GPS, manual update, address cache, app settings and
        // unknown ids) also reach the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy()
    {
        // Popups and dialogs that belong to this activity are closed before it is destroyed.
        if (AppGlobals.Mailbox != null)
            AppGlobals.Mailbox.closePopup();
        ApeAndroid.CloseAllDialogs(this);
        super.onDestroy();
        ReservationOffer.CloseAlertDialogs();
        Log.d("testi", this.getLocalClassName() + " destroyed");
        // The tick is stopped and both fields cleared, so this instance leaves no runnable posting
        // itself.
        handler.removeCallbacks(runnable);
        handler = null;
        runnable = null;
    }


    /**
     * The View parameter matches a layout onClick handler. It only stops this instance's tick; the
     * static polling loop is left running.
     */
    public void logOut(View view)
    {
        Log.d("testi", this.getLocalClassName() + " logOut");
        if (runnable != null)
            handler.removeCallbacks(runnable);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        isOnTop = false;
        // The tick is stopped on leaving the foreground; onResume posts it again after one second.
        handler.removeCallbacks(runnable);
    }

    /**
     * Runs from the one-second tick. It refreshes the menu icons, lets the mailbox close a popup
     * by the current time and calls the updateActivity hook, all on the UI thread.
     */
    protected void updateBGStuff()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateIcons();
                if (AppGlobals.Mailbox != null)
                    AppGlobals.Mailbox.closePopup(System.currentTimeMillis());
                updateActivity();
            }
        });
    }

    /**
     * lastReservationCheckTimeStamp holds the next time a check is due. It starts at 0, so the
     * first call checks immediately; after that, checks happen at most once a minute. The query
     * asks for reservations starting within 10 minutes.
     */
    protected void checkIfReservationStarting()
    {
        long currentTime = System.currentTimeMillis();
        if (lastReservationCheckTimeStamp < currentTime) {
            lastReservationCheckTimeStamp = currentTime + (CHECK_RESERVATION_INTERVAL_MINUTES * 60000);
            Map<String, Pair<Integer, Pair<String, Date>>> reservations = AppGlobals.Database.getStartingReservations(STARTING_RESERVATION_MINUTES);
            for (Map.Entry<String, Pair<Integer, Pair<String, Date>>> entry : reservations.entrySet()) {
                String title, msg;
                Pair<Integer, Pair<String, Date>> value = entry.getValue();
                // Type 6 uses the service warning texts, and every other type uses the reservation
                // texts.
                if (value.first == 6) {
                    // Service
                    title = getString(R.string.service_start_warning_title);
                    // Minutes left round up by one. For example, a start 270000 ms away gives
                    // 270000 / 60000 = 4, plus 1, so the message says 5.
                    msg = getString(R.string.service_start_warning_text, value.second.first, (int)((value.second.second.getTime() - currentTime) / 60000) + 1);
                } else {
                    // Reservation
                    title = getString(R.string.reservation_start_warning_title);
                    msg = getString(R.string.reservation_start_warning_text, value.second.first, (int)((value.second.second.getTime() - currentTime) / 60000) + 1);
                }
                if (AppGlobals.Mailbox != null)
                    AppGlobals.Mailbox.createMessage(msg);
                // The message always goes to the mailbox when one exists; a system notification is
                // added only when the app is not in the foreground.
                if (!AppGlobals.CheckIfAppOnForeground(this))
                    ApeAndroid.createNotification(this,
                            notificationManager, NOTIFICATIONIDOPENORDER, 0, title, msg);
                // Each warned entry is marked in the database with the next check time, using the
                // map key.
                AppGlobals.Database.setReservationStartWarningIssued(entry.getKey(), new Date(lastReservationCheckTimeStamp));
            }
        }
    }

    private static final int STARTING_RESERVATION_MINUTES = 10;
    private static final int CHECK_RESERVATION_INTERVAL_MINUTES = 1;
    /**
     * Per-instance, so each newly created activity checks as soon as its first loop tick arrives.
     */
    private long lastReservationCheckTimeStamp = 0;

    /**
     * Hook called every second while the activity is resumed; it is empty here.
     */
    protected void updateActivity()
    {
    }

    /**
     * Called from every onCreate and onResume, so each callback's BaseActivity.this is the
     * activity created or resumed last; dialogs, recreate and logout act on that screen.
     */
    private void setCommHandlers(final ApeComm comm)
    {
        comm.setReservationOfferHandler(new IApeCommHandler()
        {
            @Override
            public void handleReservationOffer(String ReservationInfo, Date Timeout)
            {
                // The offer is shown in this activity, together with the comm that received it and
                // the offer's timeout.
                ReservationOffer.getInstance().show(ReservationInfo, comm, Timeout, BaseActivity.this);
            }
        });

        comm.setSqliteHandlerUpdateRefresh(new IApeCommHandler()
        {
              @Override
              public void handleSqliteUpdateRefresh()
              {
                  runOnUiThread(new Runnable()
                  {
                      @Override
                      public void run()
                      {
                          // The subclass hook runs on every refresh, even when the recreate below
                          // is skipped.
                          setStatebuttonState();
                          // A full refresh by recreate happens only in the foreground, with the
                          // meter off and no reservation offer showing, so a running fare or a
                          // pending offer is never torn down; nor before the first import's own recreate is done.
                          if (sqliteUpdateComplete && !MeterActivity.isMeterOn() && !ReservationOffer.getInstance().isReservationOfferActive() && AppGlobals.CheckIfAppOnForeground(BaseActivity.this)) {
                              ApeAndroid.CloseAllDialogs();
                              recreate();
                          }
                      }
                  });
              }
        });

        comm.setReservationOfferErrorHandler(new IApeCommHandler()
        {
            @Override
            public void handleReservationOfferError(JSONObject json)
            {
                // The error JSON is handed to the offer, together with this activity.
                ReservationOffer.getInstance().errorReceived(BaseActivity.this,json);
            }
        });

        comm.setChangeReservationHandler(new IApeCommHandler()
        {
              @Override
              public void handleReservationChangeUpdate(String reservationId, boolean executed, String reason)
              {
                try
                {
                    // With no reason, no message is built and null is passed on. When a reason is
                    // given, executed chooses which text goes before the quoted reason.
                    String notificationMessage = null;
                    if (reason != null) {
                        if (executed)
                            notificationMessage = getResources().getText(R.string.received_reservation_error_modification_2)+" "+"'" + reason + "'.";
                        else
                            notificationMessage = getResources().getText(R.string.received_reservation_error_modification_3)+" "+"'" + reason + "'.";
                    }
                    ReservationOffer.getInstance().reservationModified(BaseActivity.this, notificationMessage, reservationId);
                }
                catch (Exception e) {
                    log.error("Error on reservation modified", e);
                }
              }
        });

        comm.setDublicateConnectionHandler(new IApeCommHandler()
        {
              @Override
              public void handleDublicateConnection()
              {
                  // Logout is skipped while an offer is active or the meter is on; onResume checks
                  // AppGlobals' forced-logout flags under the same conditions.
                  if (!ReservationOffer.getInstance().isReservationOfferActive() && !MeterActivity.isMeterOn())
                    forceLogout();
              }
        });

        comm.setForceLogoutHandler(new IApeCommHandler()
        {
              @Override
              public void handleForceLogout()
              {
                // Same guard as the duplicate-connection handler, so a running fare or a pending
                // offer is not closed.
                if (!ReservationOffer.getInstance().isReservationOfferActive() && !MeterActivity.isMeterOn()) {
                    forceLogout();
                }
              }
        });

        comm.setOpenOrdersHandler(new IApeCommHandler()
        {
            @Override
            public void handleOpenOrders(String xml)
            {
                Log.d(TAG, "Got OO listing");
                try {
                    // The reply is parsed as XML, and each Order element's id attribute is read.
                    Document doc = AppGlobals.AFS.readXmlDocument(xml);
                    Element rootElement = doc.getDocumentElement();
                    NodeList orders = rootElement.getElementsByTagName("Order");
                    // The count before the rebuild is kept, so only a change in the number of new
                    // orders triggers alerts.
                    int ordersSize = AppGlobals.newOrders.size();
                    AppGlobals.newOrders.clear();
                    for (int i = 0; i < orders.getLength(); i++) {
                        Element e = (Element) orders.item(i);
                        String id = e.getAttribute("id");
                        // Only ids that OpenOrdersActivity accepts as new are kept, and duplicates
                        // within one reply are dropped.
                        if (OpenOrdersActivity.isNewOrder(id)){
                            if (!AppGlobals.newOrders.contains(id)) {
                                AppGlobals.newOrders.add(id);
                            }
                        }
                    }
                    // For example, 2 orders growing to 3 in the foreground plays the default
                    // notification sound, shows a toast with 3 and relabels the button "(3)". A
                    // drop from 3 to 2 in the background does nothing, and a change that keeps the
                    // count the same alerts nobody.
                    if (ordersSize != AppGlobals.newOrders.size()) {
                        if (!AppGlobals.CheckIfAppOnForeground(BaseActivity.this)) {
                            // In the background, only growth creates a notification. The returned
                            // manager is stored so that onResume can cancel it.
                            if (ordersSize < AppGlobals.newOrders.size())
                                notificationManager = ApeAndroid.createNotification(BaseActivity.this,
                                        notificationManager, NOTIFICATIONIDOPENORDER, 0,
                                        BaseActivity.this.getText(R.string.notification_open_orders_title).toString(),
                                        BaseActivity.this.getText(R.string.notification_open_orders_text).toString() + " " + AppGlobals.newOrders.size());
                        } else {
                            if (ordersSize < AppGlobals.newOrders.size()) {
                                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                Ringtone r = RingtoneManager.getRingtone(BaseActivity.this, notification);
                                r.play();
                            }
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (AppGlobals.Mailbox != null)
                                        AppGlobals.Mailbox.MakeToast(getResources().getString(R.string.open_orders_toast_message) + " " + AppGlobals.newOrders.size(), Toast.LENGTH_SHORT);
                                    // Both forms of the class name are checked, so the cast to
                                    // MainActivity happens only on that screen.
                                    if (BaseActivity.this.getLocalClassName().equals("fi.dallatra.ape.MainActivity") || BaseActivity.this.getLocalClassName().equals("MainActivity")) {
                                        MainActivity ma= (MainActivity)BaseActivity.this;
                                        Button btn = (Button) ma.findViewById(R.id.main_openordersbtn);
                                        btn.setText(ma.getText(R.string.main_openorders) + "(" + AppGlobals.newOrders.size() + ")");
                                    }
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

    /**
     * By default this only finishes the activity; the logout handlers and onResume call it when
     * their guards pass.
     */
    protected void forceLogout()
    {
        finish();
    }
    
    /**
     * Hook called with false by the first import just before its recreate, and with true by the
     * first onCreate after it; it is empty here.
     */
    protected void AfterSQLiteUpdate(boolean firstSQLiteUpdate)
    {
    }

    /**
     * Fills the company details from the client configuration. It shows the next payment and
     * travel ids with peek calls, so the counters are not moved. OK just dismisses the dialog.
     */
    public void showChauffeurSettingsDialog()
    {
        final Dialog dlg = new Dialog(BaseActivity.this);
        dlg.setContentView(R.layout.dialog_chauffeursettings);
        dlg.setTitle(R.string.company_information_title);
        TextView tvCompanyName = (TextView)dlg.findViewById(R.id.chauffeur_cname);
        TextView tvCompanyId = (TextView)dlg.findViewById(R.id.chauffeur_cid);
        TextView tvCompanyPhone = (TextView)dlg.findViewById(R.id.chauffeur_cphone);
        TextView tvNextPaymentId = (TextView)dlg.findViewById(R.id.chauffeur_travelpaymentid);
        TextView tvCompanyEmail = (TextView)dlg.findViewById(R.id.chauffeur_cemail);
        tvCompanyName.setText(AppGlobals.Conf.optString("cCompanyName"));
        tvCompanyId.setText(AppGlobals.Conf.optString("cCompanyId"));
        tvCompanyPhone.setText(AppGlobals.Conf.optString("cPhone"));
        tvNextPaymentId.setText(getString(R.string.csettings_tpid, AppGlobals.TPM.peekNextPaymentId(), AppGlobals.TPM.peekNextTravelId()));
        tvCompanyEmail.setText(AppGlobals.Conf.optString("cEmail"));
        Button btnOK = (Button) dlg.findViewById(R.id.chauffeur_okBtn);
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        dlg.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // A configuration change keeps the activity in the foreground, so isOnTop is set back to
        // true.
        isOnTop = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // An offer received while a BaseFragmentActivity screen was active is shown here, and the
        // stored messages are reset so it appears only once.
        if (BaseFragmentActivity.ReceivedReservationOffer()) {
            ReservationOffer.getInstance().show(BaseFragmentActivity.ReservationOfferInfo(), BaseFragmentActivity.HandlerApeComm(), BaseFragmentActivity.ReservationTimeout(), this);
            BaseFragmentActivity.ResetReceivedProtocolMessages();
        }
        try {
            // Same fragment re-homing as in onCreate, for an offer that came up in another screen
            // while this one was in the background.
            if (ReservationOffer.getInstance().isReservationOfferActive() && ReservationOffer.getInstance().getReservationActivity() != null && !ReservationOffer.getInstance().getReservationActivity().getLocalClassName().equals(getLocalClassName())) {
                ReservationOffer.getInstance().recreateReservationOfferFragment(this.getFragmentManager());
            }
        }
        catch (Exception e) {
            log.error("Error recreating reservation offer onResume", e);
            }
            // A forced or duplicate-connection logout is carried out only when no fare is running
            // and no offer is pending.
            if (!MeterActivity.isMeterOn() && !ReservationOffer.getInstance().isReservationOfferActive() && (AppGlobals.isForceLogout() || AppGlobals.isDublicateConnectionLogout()))
                forceLogout();
            fragmentManager = getFragmentManager();
            isOnTop = true;
            // Returning to the app clears any open-order or reservation notification, and the
            // static reference is dropped.
            if (notificationManager != null)
            {
                notificationManager.cancel(NOTIFICATIONIDOPENORDER);
                notificationManager = null;
            }
            AppGlobals.CheckIfAppOnForeground(getApplicationContext());
            // Starts the per-instance tick; onPause and onStop remove it.
            handler.postDelayed(runnable, 1000);
            if (menu!=null && AppGlobals.Mailbox != null)
                menu.findItem(R.id.action_mailbox_newmessages).setChecked(AppGlobals.Mailbox.isAutoShowNewMessage());
            updateIcons();
            Log.d("testi", this.getLocalClassName() + " resumed");
            // The mailbox is bound to this activity, so its popups appear on the screen in front.
            if (AppGlobals.EMOD_IMSG && AppGlobals.Mailbox != null)
                AppGlobals.Mailbox.setActiveActivity(this);
            // Handlers are reinstalled on each resume so that comm callbacks target this activity,
            // not one further back in the stack.
            for (ApeComm comm : AppGlobals.Comm.values()) {
                setCommHandlers(comm);
            }
    }

    protected void updateIcons()
    {
        // The mail icon shows whether there are unread messages.
        if (AppGlobals.Mailbox != null && emailMenuItem != null) {
            if (AppGlobals.Mailbox.getNewMessageCount() > 0)
                emailMenuItem.setIcon(getResources().getDrawable(R.drawable.new_email_1));
            else
                emailMenuItem.setIcon(getResources().getDrawable(R.drawable.email_1));
        }
        if (offlineMenuItem != null)
            if (!AppGlobals.getDefaultComm().isOfflineLogin()) {
                if (!offlineMenuItem.getTitle().toString().equals("") && !AppGlobals.connectionMessageShown) {
                    ApeAndroid.showDialogOk("Yhteys saatu", "Yhteys palvelimeen muodostettu", BaseActivity.this);
                    AppGlobals.connectionMessageShown = true;
                }
                offlineMenuItem.setTitle("");
            }

        // The connection and GPS icons turn green or red on each call, and are set only after the
        // menu exists.
        if (menu != null) {
            MenuItem internetMenuItem = menu.findItem(R.id.action_mainactivity_icon_internet);
            if (AppGlobals.getDefaultComm().isConnected())
                internetMenuItem.setIcon(getResources().getDrawable(R.drawable.gprs_green));
            else
                internetMenuItem.setIcon(getResources().getDrawable(R.drawable.gprs_red));
            if (ApeLocationService.HasGPSFix()) 
                gps.setIcon(getResources().getDrawable(R.drawable.gps_green));
            else
                gps.setIcon(getResources().getDrawable(R.drawable.gps_red));
        }
    }

    /**
     * Hook called on every database refresh, on the UI thread; it is empty here.
     */
    public void setStatebuttonState()
    {
    }
}
