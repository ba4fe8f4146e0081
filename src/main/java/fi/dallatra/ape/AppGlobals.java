/*
 * Holds process-wide state in static fields and builds it in initialize(). That state is the
 * database, the configuration and a map of ApeComm connections keyed apecomm0 to apecomm8, plus,
 * when enabled, meter polling, a mailbox and a Bluetooth receipt printer. The configuration comes
 * from the private file client.conf, or from the bundled client template when that read fails,
 * with missing keys filled from the bundled updates resource. initialize() does its full work
 * once, until deinitialize() clears the done marker; every call still refreshes the two preference
 * handles. Outside the login screen it restarts the default connection with saved credentials and
 * creates the TravelPaymentManager when that connection reports success.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import fi.dallatra.ape.afs.ApeFS;
import fi.dallatra.ape.bt.BluetoothService;
import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.comm.IConnectionHandler;
import fi.dallatra.ape.tds.TDS;
import fi.dallatra.ape.util.ApeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * onCreate only stores the instance for getInstance(); all other state is static, so it lives as
 * long as the process rather than this object.
 */
public class AppGlobals extends Application implements Serializable {
    public final static String DEFAULT_COMM_STRING = "apecomm0";
    /**
     * Rebuilt from Conf on every full initialize(): DEFAULT_COMM_STRING for tmcpAddrs, and
     * apecomm1 to apecomm8 for the numbered addresses.
     */
    public static HashMap<String, ApeComm> Comm = new HashMap<String, ApeComm>();
    public static DatabaseHandler Database;
    public static BluetoothService Printer;
    /**
     * Stays null until the default connection reports a successful connect during the reconnect
     * path of initialize().
     */
    public static TravelPaymentManager TPM = null;
    public static Mailbox Mailbox = null;
    public static ApeConf Conf;
    public static ApeFS AFS = null;
    public static String AppDataRoot;
    public static TDS TDS;
    /**
     * Feature switches read from the Conf keys of the same names, defaulting to false when a key
     * is absent.
     */
    public static boolean EMOD_METER = false;
    public static boolean EMOD_TDS = false;
    public static boolean EMOD_IMSG = false;

    public static boolean connectionMessageShown = false;

    public final static String WaypointLatitude = "waypointLatitude";
    public final static String WaypointLongitude = "waypointLongitude";
    public final static String WaypointAccuracyMeters = "waypointAccuracyMeters";
    public final static String WaypointBearing = "waypointBearing";
    public final static String WaypointSpeed = "waypointSpeed";
    public final static String WaypointTimeMS = "waypointTimeMS";
    public final static String WaypointCarState = "waypointCarState";
    public final static String WaypointsSize = "waypointsSize";

    // user data preferences
    public static SharedPreferences commPrefs; // user data resides in here
    public static SharedPreferences bulletinPrefs;
    /**
     * initialize() reads commPrefs with literal keys that equal these values, so renaming a value
     * here alone would not change that lookup.
     */
    public static final String PREFS_USER_ID = "userId";
    public static final String PREFS_USER_PIN = "pin";
    public static final String PREFS_CAR_REG_NUMBER = "carRegNumber";
    public static final String PREFS_CAR_PIN    = "carPIN";
    public static final String PREFS_KMS        = "kms";
    public static final String CONF_CAR_REG     = "carReg";
    public static final String PREFS_BULLETINS  = "prefs_bulletins";
    private static boolean dublicateConnectionLogout = false;
    private static boolean forceLogout = false;
    private static String forceLogoutInfo = null;

    public static ArrayList<String> newOrders = new ArrayList<String>();

    public static void DublicateConnectionLogout() { dublicateConnectionLogout = true; }
    public static boolean isDublicateConnectionLogout() { return dublicateConnectionLogout; }
    public static void ResetDublicateLogout() { dublicateConnectionLogout = false; }

    public static void ForceLogout( String info ) { forceLogout = true; forceLogoutInfo = info; }
    public static boolean isForceLogout() { return forceLogout; }
    public static String ForceLogoutInfo() { return forceLogoutInfo; }
    /**
     * Clears only the flag; ForceLogoutInfo keeps returning the last message until ForceLogout is
     * called again.
     */
    public static void ResetForceLogout() { forceLogout = false; }

    static AppGlobals instance;
    public static AppGlobals getInstance() { return instance; }

    /**
     * Kept from the first initialize() only, so a later run after deinitialize() does not capture
     * this class's own handler and make it call itself.
     */
    private static Thread.UncaughtExceptionHandler androidDefaultUEH;

    public static String getAppDataRoot() { return AppDataRoot; }

    /**
     * Built from AppDataRoot, which initialize() sets, so it is meaningful only after that call.
     */
    public static String getLogFileRoot() { return AppDataRoot + File.separator + "logs"; }

    /**
     * Resource id of the full client template, used only when client.conf cannot be loaded.
     */
    public static int getClientJson() {
        return R.raw.client;
    }

    /**
     * Resource id of the updates JSON whose keys are added to Conf only when Conf lacks them.
     */
    public static int getClientJsonUpdates () {
        return R.raw.client_updates;
    }

    public static ApeComm getDefaultComm() {
        return Comm.get(DEFAULT_COMM_STRING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.w("AppGlobals", "****** ONCREATE CALLED already " + initializeDoneHandle + " ******");
        instance = this;
    }

    /**
     * Same private "comm" preferences file that initialize() stores in commPrefs.
     */
    public static SharedPreferences getSharedPreferences(Context ctx) {
        return ctx.getSharedPreferences("comm", Context.MODE_PRIVATE);
    }

    /**
     * Non-null means initialize() finished; it is set as the last step there and cleared by
     * deinitialize().
     */
    static private Object initializeDoneHandle;

    public static void initialize(final Context context, Activity activity) {
        Logger log = LogManager.getLogger("Globals");

        commPrefs = getSharedPreferences(context);
        bulletinPrefs = context.getSharedPreferences(PREFS_BULLETINS, Context.MODE_PRIVATE);

        // The preference handles above are assigned even when initialization is skipped.
        if(initializeDoneHandle != null)
            return;

        AppDataRoot = context.getFilesDir().getPath();

        Database = new DatabaseHandler(context);
        Database.init();
        Database.copyDatabase();

        if (androidDefaultUEH == null) androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();

        log.debug("default UEH: " + androidDefaultUEH);
        // The new handler logs the crash through log4j, then passes it to the captured earlier
        // handler, so the platform's crash handling still runs afterwards.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Logger log = LogManager.getLogger("Globals");
                log.error("UNHANDLED EXCEPTION @ thread " + thread.getName(), throwable);

                androidDefaultUEH.uncaughtException(thread, throwable); // handoff original :)
            }
        });

        // Any exception in this block, whether a missing file, bad JSON or a failure while merging
        // updates, goes to the catch below, which rebuilds Conf from the template.
        try {
            AFS = new ApeFS (context, AppDataRoot);

            log.info("loading client.conf...");
            InputStream is = context.openFileInput("client.conf");
            String clientJsonText = ApeUtil.streamReadToEnd(is);
            is.close();

            JSONTokener tokener = new JSONTokener(clientJsonText);
            Conf = new ApeConf((JSONObject) tokener.nextValue());
            log.info("Conf initialized.");

            EMOD_IMSG = Conf.optBoolean("EMOD_IMSG", false);
            EMOD_METER = Conf.optBoolean("EMOD_METER", false);
            EMOD_TDS = Conf.optBoolean("EMOD_TDS", false);

            InputStream ios = context.getResources().openRawResource(getClientJsonUpdates());
            clientJsonText = ApeUtil.streamReadToEnd(ios);
            ios.close();
            JSONTokener tok = new JSONTokener(clientJsonText);
            JSONObject update = (JSONObject) tok.nextValue();
            // Only keys that Conf lacks are added and existing values are kept; for example, if
            // Conf has tmcpPort and the updates hold tmcpPort and BT.Printer, only BT.Printer is
            // added.
            Iterator<String> keys = update.keys();
            int added = 0;

            while(keys.hasNext()) {
                String key = keys.next();
                if(!Conf.has(key)) {
                    Log.d("client_updates.json", "adding: " + key);
                    Conf.put(key, update.get(key));
                    added++;
                }
            }
            // The file is written back only when at least one key was added.
            if(added > 0)
                Conf.saveClientConf();

            log.debug(Conf.toString(1));
        }

        catch (Exception e) {
            // On this path Conf comes from the template alone: the updates resource is not merged
            // and nothing is saved here.
            try {
                log.warn("client.conf config file not found <-> THIS MUST BE NEW INSTALL");
                InputStream is = context.getResources().openRawResource(getClientJson());
                String clientJsonText = ApeUtil.streamReadToEnd(is);
                is.close();

                JSONTokener tokener = new JSONTokener(clientJsonText);
                Conf = new ApeConf((JSONObject) tokener.nextValue());

            } catch (Exception e2) {
                log.fatal("client.conf.json creation from template failed", e2);
            }

            EMOD_IMSG = Conf.optBoolean("EMOD_IMSG", false);
            EMOD_METER = Conf.optBoolean("EMOD_METER", false);
            EMOD_TDS = Conf.optBoolean("EMOD_TDS", false);
        }

        try {
            final ApeCommCertificates certificates = new ApeCommCertificates(context);

            // the very default Comm is constructed here
            for (ApeComm comm : Comm.values()) comm.setConnHandler(null);
            Comm.clear();
            // Without a non-empty tmcpAddrs there is no default entry, and getDefaultComm()
            // returns null.
            if ((Conf.has("tmcpAddrs")) && (!Conf.getString("tmcpAddrs").isEmpty())) {
                Comm.put(DEFAULT_COMM_STRING, new ApeComm(Conf.getString("tmcpAddrs"),  Conf.getInt("tmcpPort"), certificates, context, DEFAULT_COMM_STRING));
            }
            // additional addresses "tmcpAddrs2".."tmcpAddrs9" map to "apecomm1".."apecomm8"
            for (int i = 1; i < 9; i++) {
                if ((Conf.has("tmcpAddrs" + (i + 1))) && (!Conf.getString("tmcpAddrs" + (i + 1)).isEmpty())) {
                    // Every extra connection shares the single tmcpPort value and the same
                    // certificates; for example, i = 3 reads tmcpAddrs4 and stores it as apecomm3.
                    Comm.put("apecomm" + i, new ApeComm(Conf.getString("tmcpAddrs" + (i + 1)), Conf.getInt("tmcpPort"), certificates, context, "apecomm" + i));
                }
            }

            log.info("ApeComm initialized.");
        } catch (Exception e) {
            log.fatal("Initializing Comm:", e);
        }

        // no reconnect on LoginActivity
        if (activity != null) {
            // Both the short and the package-qualified class name are compared, so the login
            // screen is excluded whichever form getLocalClassName returns.
            if (!activity.getLocalClassName().equals("LoginActivity") && !activity.getLocalClassName().equals("fi.dallatra.ape.LoginActivity")) {
                // reconnect
                try {
                    log.debug("reconnecting...");
                    // The handler removes itself first, so only the first connection event creates
                    // the TravelPaymentManager.
                    getDefaultComm().setConnHandler(new IConnectionHandler() {
                        @Override
                        public void connectionEvent(final boolean connected, final String ipAddressConnected, final String extraInfo) {
                            getDefaultComm().setConnHandler( null );
                            Logger log = LogManager.getLogger("Globals");
                            log.debug("connectionEvent: " + ipAddressConnected);

                            if (connected) {
                                ApeComm.SessionInfo si = getDefaultComm().getSessionInfo();
                                si.logOutKilometers = 0;
                                // Id bases continue past files already on disk: with TravelBaseID
                                // 100 and 3 travel files at startup, the travel base passed in is
                                // 103.
                                TPM = new TravelPaymentManager(context,
                                    si.CarId,
                                    si.TravelBaseID + AFS.getNumOfTravelFilesAtStartup(),
                                    si.ReceiptBaseID + AFS.getNumOfPaymentFilesAtStartup(),
                                    si.YID);
                                log.info("IDS: " + TPM.nextTravelId().FullId + " " + TPM.nextPaymentId().FullId);
                            } else {
                                // A failed connect is stopped so the connection does not stay half
                                // open.
                                getDefaultComm().stop(0); // closes if was opened
                            }
                        }
                    });
                    // Missing preferences fall back to empty strings and 0 kms; the authentication
                    // code is looked up by car registration, and "" is used when none is stored.
                    final String cuid = commPrefs.getString("userId", "");
                    final String ccuid = commPrefs.getString("carRegNumber", "");
                    final Map authenticationCodes = AFS.loadAuthenticationCodes(context);
                    final String aCode = authenticationCodes.containsKey(ccuid) ? (String) authenticationCodes.get(ccuid) : "";
                    // The handler is installed before start, so the connection result cannot
                    // arrive before it is in place.
                    getDefaultComm().start(cuid, ccuid, commPrefs.getString("carPIN", ""),
                        commPrefs.getInt("kms", 0), commPrefs.getString("pin", ""), aCode);
                    log.debug("reconnected after crash");
                } catch (Exception e) {
                    log.fatal("Initializing Comm:", e);
                }

                // try to initialize the meter polling if enabled
                if (EMOD_TDS) {
                    TDS = new TDS(context, getDefaultComm());
                    TDS.start();
                }

                // try to initialize inbox
                if ((EMOD_IMSG) && (Mailbox == null) && (activity != null)) {
                    Mailbox = new Mailbox(activity);
                    log.debug("Mailbox created at AppGlobals");
                }
            }
        }
        try {
           // initialize FeeTable
            // try to initialize printer
            FeeTable.getInstance().loadFeeTable();
            // Any existing printer is closed before a new one replaces it, so two services are
            // never left running.
            if (Printer != null) {
                Printer.close();
            }
            // A value of one character or less counts as disabled, as does an absent key.
            if ((Conf.has("BT.Printer")) && (Conf.getString("BT.Printer").length() > 1)) {
                log.info("BT Receipt Printer init.");
                Printer = new BluetoothService("Printer");
                Printer.start(Conf.getString("BT.Printer"));
            } else {
                log.debug("BT Receipt Printer is not enabled.");
            }
        } catch (Exception e) {
            log.error("Peripherals init", e);
        }

        initializeDoneHandle = new Object();
    }

    /**
     * Closes the database and printer and clears the done marker so the next initialize() runs
     * fully; Conf, Comm, TDS and Mailbox keep their values until that next run.
     */
    public static void deinitialize() {
        Log.i("deinit", "deinit called...");

        try {
            // If closing the database throws, printer.close is skipped, but Printer is still set
            // to null below.
            Database.finalCloseDatabase();
            if (Printer != null) {
                Printer.close();
            }
        } catch (Exception e) {
            Log.e("deinitialize", e.getMessage());
        }

        Printer = null;

        // last
        initializeDoneHandle = null;
    }

    /**
     * Returns true when a running process named after this package has foreground importance,
     * false when the process list is null or no match is found, and true if querying throws.
     */
    public static boolean CheckIfAppOnForeground(Context appContext) {
        try {
            ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            } else {
                final String packageName = appContext.getPackageName();
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return true; // default
        }
        return false;
    }

    /**
     * Handles a remote file request: "ls" returns the file listing, "rm <name>" deletes a private
     * file and reports the outcome, and any other text is sent as compressed file content. A name
     * not found among the private files is retried under the logs directory. Errors are sent back
     * as the result message.
     */
    public static void GetAndSendFile(ApeComm comm, String fileName, Logger log, Context context) {
        FileInputStream fis = null;
        try {
            if(fileName.equals("ls")) {
                String ls = AFS.listFiles();
                comm.sendChConfResult(ls);
            }
            else if(fileName.startsWith("rm ")) {
                // Drops the three-character "rm " prefix, so "rm notes.txt" deletes "notes.txt".
                String fn = fileName.substring(3);

                try {
                    boolean ok = context.deleteFile(fn);
                    if(ok) comm.sendChConfResult("file \"" + fn + "\" deleted");
                    else comm.sendChConfResult("file \"" + fn + "\" failed to be deleted");
                } catch(Exception e) {
                    log.debug("Failed to remove  file \"" + fn + "\"");
                }
            }
            else {
                fis = context.openFileInput(fileName);
                comm.sendChConfResultCompressed(ApeUtil.streamReadToEndBytes(fis)); // read the input
            }
        } catch(FileNotFoundException fnf) {
            // Fallback to the log directory, so a request for "ape.log" reads
            // <AppDataRoot>/logs/ape.log.
            String logPath = getLogFileRoot() + File.separator + fileName;
            log.debug("FNF: trying " + logPath);

            try {
                fis = new FileInputStream(logPath);
                comm.sendChConfResultCompressed(ApeUtil.streamReadToEndBytes(fis)); // read the input
            } catch(Exception e) {
                try {
                    comm.sendChConfResult(e.getMessage());
                } catch(Exception e1) {
                    log.error("Allfail!", e1);
                }
            }
        } catch (Exception e) {
           log.error("FILE_GET error: " + e.getMessage());
           try {
               comm.sendChConfResult(e.getMessage());
           } catch(Exception e1) {
               log.error("Error in error", e1);
           }
        } finally {
            // Closes whichever stream was opened last, on every path.
            try { if(fis != null) fis.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * Avoids a repeated maker name: maker "Maker" with model "Maker Z1" gives "Maker Z1", and with
     * model "Z1" also gives "Maker Z1".
     */
    public static String GetDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Loaded lazily on first lookup and never reloaded by this class.
     */
    private static JSONObject AddressCache = null;

    private static JSONObject GetAddressCache(Context context) {
        if(AddressCache == null) {
            AddressCache = AppGlobals.AFS.loadCustomCoordinates(context);
        }

        return AddressCache;
    }

    /**
     * Looks up the key built by CustomAddressJSONForm in the cached object, whose value is a
     * [latitude, longitude] array. It returns null when the key is missing or JSON null; other
     * errors are logged.
     */
    public static Location GetCustomCoordinate(Context context, String sernr, String cid, String hnr) {
        JSONObject jsonObject = GetAddressCache(context);
        Location location = null;
        String address= null;

        try {
            address= AppGlobals.AFS.CustomAddressJSONForm(sernr, cid, hnr);

            // isNull is true both for an absent key and for an explicit JSON null.
            if(jsonObject.isNull(address)) {
                return null;
            }

            JSONArray latLon = jsonObject.getJSONArray(address);
            location = new Location("custom_coordinate");
            location.setLatitude(latLon.getDouble(0));
            location.setLongitude(latLon.getDouble(1));
        } catch(Exception e) {
            LogManager.getLogger("Globals").error("Failed to get custom cooridinates", e);
        }

        return location;
    }

}
