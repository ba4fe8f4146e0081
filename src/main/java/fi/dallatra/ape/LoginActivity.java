/*
 * Runs the login screen: it gates start-up on fine-location permission, then loads config,
 * logging, preferences and any stored authentication code, and offers a one-time
 * battery-optimization prompt. A login click starts every idle communication channel with the same
 * credentials and gives each one its own connection handler. The first channel to succeed is
 * promoted to "apecomm0", the others are dropped, a TravelPaymentManager is built and MainActivity
 * is started for a result. If every channel fails, the screen offers an offline login against the
 * local drivers table or shows an error and counts the failure toward a timed lockout. Car
 * registration runs through a fragment and an ACAR request whose reply rewrites the client config
 * and re-enables the login button.
 */
package fi.dallatra.ape;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.comm.IConnectionHandler;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The static fields below survive recreate() and activity restarts within the same process, so
 * crash, theme, permission and lockout state carry over between instances.
 */
public class LoginActivity extends Activity {
	private final static String TAG = "LoginActivity";
	/**
	 * Set true once the post-crash logs have been uploaded after a successful login, which
	 * suppresses the crash dialog for the rest of the process.
	 */
	private static boolean hasShownCrashDialog = false;
	/**
	 * Key in the default-named preferences file; onCreate sets it when the crash dialog is shown,
	 * and a successful online login clears it after uploading the logs.
	 */
	private static final String SharedPrefAppCrashed = "app_crashed";

	/**
	 * Set true just before the channels are started; the progress dialog's cancel listener or any
	 * channel's connectionEvent sets it back to false.
	 */
	private boolean loginInProgress; //to check logging status, e.g. when pressing back button on ProgressDialog
	private Logger log; //LOG4J

	private Menu menu;
	private SharedPreferences commPrefs;
	private SharedPreferences offlinePrefs;
	private SharedPreferences prefs; //general settings/prefs (default file), e.g. default user for debug
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Sentinel sent as the auth value when the authentication row is hidden, so the non-blank
	 * check passes; the login success path checks for it so the sentinel is never stored as a
	 * code.
	 */
	private final String noAuth = "noAuth";
	private static final String SharedPrefLoginDeniedUntil = "loginDeniedUntil";
	private static final String SharedPrefLoginFailedCount = "failedLogins";
	/**
	 * Epoch milliseconds until which logins are refused; initialize() reloads it from prefs, so
	 * the lockout also survives a restart.
	 */
	private static long loginDeniedUntilMS = 0;
	private static int failedLogins = 0;
	/**
	 * After 5 counted failures, logins are refused for 60 seconds and the counter starts again
	 * from 0.
	 */
	private static final int MAX_FAILED_LOGINS =5;
	private static final int FAILED_LOGIN_WAIT_SECONDS = 60;
	private String regCode;
	private LinearLayout authLayout;
	private static final String SharedPrefPowerMsg = "show_power_settings_msg";
	/**
	 * This class only ever assigns NONE or BOTH; the menu, onResume, onPause and the power dialog
	 * all act only when it is BOTH.
	 */
	private static PermissionsGranted permissionsGranted = PermissionsGranted.NONE;

	/**
	 * Cleared in onResume, because coming back to this screen means the session is over, and set
	 * true just before MainActivity is started.
	 */
	private static boolean loggedIn = false;
	public static boolean isLoggedIn() {
		return loggedIn;
	}

	//to prevent double clicking OK
	private Long lastLoginMs = null;

	private Timer timer;

	//Offline-logins are not enabled by default
	private boolean allowOfflineLogins = false;

	public Logger getLogger(){
		return log;
	}

	private int themeAtLogin;

	/**
	 * Static so it survives the recreate() triggered by the theme menu item; it stops that
	 * recreation from showing the crash dialog again.
	 */
	private static boolean pressedDayNight = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the launcher starts the app again while its task already exists, this duplicate
		// instance is finished so that the existing task is shown instead.
		if(!isTaskRoot() //Launched again from the launcher while the task already exists
				&& getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
				&& Intent.ACTION_MAIN.equals(getIntent().getAction())) {

			finish();
			return;
		}

		ProductInfo.setProductName(this);
		ApeUtil.onActivityCreateSetTheme(this);

		setContentView(R.layout.activity_login);
		// The handler is installed before permission checks and initialization, so failures from
		// those steps also go through MyExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(
				new MyExceptionHandler(LoginActivity.this));

		if(!pressedDayNight){
			// The crash dialog needs the "crash" extra, the persisted flag not yet set, and no
			// earlier upload in this process; writing the flag at once limits it to one showing
			// until a successful login uploads the logs.
			if (getIntent().getBooleanExtra("crash", false)
					&& !getSharedPreferences("", MODE_PRIVATE).getBoolean(SharedPrefAppCrashed, false)
					&& !hasShownCrashDialog) { //Do nothing if crash was pressed in moon-mode
				getSharedPreferences("", MODE_PRIVATE).edit().putBoolean(SharedPrefAppCrashed, true).apply();
				ApeAndroid.showDialogOk(getResources().getString(R.string.app_crash_title), getResources().getString(R.string.app_crash_text), LoginActivity.this).setCancelable(false);
			}
		}
		// Reset here so that the next ordinary creation checks the crash state again.
		pressedDayNight = false;

		try {
			// Without fine location the user gets an explanation and a permission request, and the
			// return skips initialize(); onRequestPermissionsResult resumes from there. Both SDK
			// branches issue the same request.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

				ApeAndroid.showDialogOk(getString(R.string.Location), getString(R.string.LocationAccessUsage), LoginActivity.this, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (Build.VERSION.SDK_INT >= 29) {
							ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);
						} else
						{
							ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);
						}
					}

				}).setCancelable(false);

				return;
			}

		}catch(Exception e){
			e.printStackTrace();
			return;
		}

		// Reached only when fine location is already granted.
		permissionsGranted = PermissionsGranted.BOTH;
		initialize();

	}

	/**
	 * Static, so once the settings screen has been opened in this process, later prompts skip
	 * straight to the confirmation question.
	 */
	private static boolean shownPowerDialog = false;

	/**
	 * Sets log, prefs, prefsEditor, commPrefs, offlinePrefs and authLayout, which the login and
	 * menu handlers rely on. An exception is only logged, so later steps in the try block may be
	 * skipped.
	 */
	private void initialize()
	{
		try {
			ConfigureLog4J.configure(getApplicationContext());
			AppGlobals.initialize(getApplicationContext(), this);
			log = LogManager.getLogger(TAG);

			prefs = getSharedPreferences("", Context.MODE_PRIVATE);
			prefsEditor = prefs.edit();
			commPrefs = getSharedPreferences("comm", Context.MODE_PRIVATE);
			offlinePrefs = getSharedPreferences("offlineLogin", Context.MODE_PRIVATE);
			String carReg = AppGlobals.Conf.getString("carReg");

			// Lockout state is restored from prefs, so closing and reopening the app does not
			// reset the counter or the wait.
			loginDeniedUntilMS = prefs.getLong(SharedPrefLoginDeniedUntil, 0);
			failedLogins = prefs.getInt(SharedPrefLoginFailedCount, 0);

			((Button) findViewById(R.id.editTextCarReg)).setText(carReg);
			((EditText) findViewById(R.id.editTextUserId)).setText(prefs.getString("defaultUserId", ""));
			((EditText) findViewById(R.id.editTextUserPIN)).setText(prefs.getString("defaultUserPIN", ""));

			// AUTHENTICATION
			authLayout = (LinearLayout) findViewById(R.id.login_authentication);
			// The authentication codes are keyed by car registration; the row is shown and
			// prefilled only when a code is stored for the current car.
			Map registeredAuthCodes = AppGlobals.AFS.loadAuthenticationCodes(LoginActivity.this);
			if (registeredAuthCodes.containsKey(carReg)) {
				CharSequence currentAuthCode = (CharSequence) registeredAuthCodes.get(carReg);
				((TextView) findViewById(R.id.login_authentication_text)).setText(currentAuthCode);
				authLayout.setVisibility(View.VISIBLE);
			} else {
				((TextView) findViewById(R.id.login_authentication_text)).setText("");
				authLayout.setVisibility(View.GONE);
			}

			ApeAndroid.setLogger(log);
		} catch (Exception e) {
			Log.e(TAG, "AppGlobals.installAppDirectories", e);
		}

		// For doze mode management
		if(permissionsGranted == PermissionsGranted.BOTH) {
			// On API 23+ the prompt comes back on every initialize until the user confirms the
			// final thanks dialog, which is the only step that writes SharedPrefPowerMsg;
			// dismissing any earlier step leaves it unset.
			if (android.os.Build.VERSION.SDK_INT >= 23 && prefs.getBoolean(SharedPrefPowerMsg, false) == false) {
				String finalPowerManagementText;
				// API 26+ uses a different text resource; both are formatted with the product
				// name.
				if (android.os.Build.VERSION.SDK_INT >= 26) {
					finalPowerManagementText = getResources().getString(R.string.set_power_management_text_v8a, ProductInfo.getProductName());
				} else {
					finalPowerManagementText = getResources().getString(R.string.set_power_management_text_v7a, ProductInfo.getProductName());
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The first prompt in the process opens the battery-optimization settings
						// and then asks whether everything is fine. Once shownPowerDialog is true,
						// only the question and thanks dialogs are shown.
						if (shownPowerDialog == false) {
							ApeAndroid.showSingleButtonDialog(getResources().getString(R.string.set_power_management_title),
									finalPowerManagementText, getResources().getString(R.string.set_power_management_confirm), LoginActivity.this, true, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											Intent powerSettingsIntent = new Intent();
											//Only do intent stuff on at android version >= 6
											if (Build.VERSION.SDK_INT >= 23) {
												powerSettingsIntent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
												powerSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												startActivity(powerSettingsIntent);
											}
											shownPowerDialog = true;
											ApeAndroid.showDialog2Input(getResources().getString(R.string.set_power_management_title), getResources().getString(R.string.set_power_management_is_everything_ok),
													LoginActivity.this, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															//Don't show the doze mode message to user anymore
															ApeAndroid.showDialogOk(getResources().getString(R.string.set_power_management_title), getResources().getString(R.string.set_power_management_thanks),
																	LoginActivity.this, new DialogInterface.OnClickListener() {
																		public void onClick(DialogInterface dialog, int which) {
																			// The flag is persisted only here, when the user
																			// acknowledges the thanks dialog.
																			prefs.edit().putBoolean(SharedPrefPowerMsg, true).apply();
																			dialog.dismiss();
																		}
																	});
															dialog.dismiss();
														}
													});
											dialog.dismiss();
										}
									});
						} else {
							ApeAndroid.showDialog2Input(getResources().getString(R.string.set_power_management_title), getResources().getString(R.string.set_power_management_is_everything_ok),
									LoginActivity.this, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											ApeAndroid.showDialogOk(getResources().getString(R.string.set_power_management_title), getResources().getString(R.string.set_power_management_thanks),
													LoginActivity.this, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															prefs.edit().putBoolean(SharedPrefPowerMsg, true).apply();
															dialog.dismiss();
														}
													});
											dialog.dismiss();
										}
									});
						}
					}
				});
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes any dialogs still attached to this activity before it goes away.
		ApeAndroid.CloseAllDialogs(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only the fine-location request is handled. When granted, initialize() runs and
		// recreate() reruns onCreate, which now passes the check and sets BOTH. When denied, the
		// process exits once the dialog is confirmed.
		if(requestCode == REQUEST_FINE_LOCATION) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				initialize();
				this.recreate();
			}
			else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {

				ApeAndroid.showDialogOk(getString(R.string.permission_location_title), getString(R.string.permission_location_text), LoginActivity.this, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//user refused to allow location permission -> quit
						Log.d(getClass().toString(), "Request to get location permission failed. Exiting");
						System.exit(0);
					}
				}).setCancelable(false);
			}
		}
	}

	/**
	 * Order of checks: a 1 s double-click guard, the lockout, at least one idle channel, a
	 * registered car, and non-blank fields. Only then is each idle channel started with the same
	 * credentials, and the results arrive through per-channel handlers.
	 */
	public void OnLoginClick(View v)
	{
		long tMs = System.currentTimeMillis();
		// Example: a click at t=1000 ms followed by another at t=1500 ms gives 500 < 1000, so the
		// second click is dropped.
		if (lastLoginMs != null && tMs - lastLoginMs < 1000) {
			return;
		}
		lastLoginMs = tMs;

		// The wait is rounded up to whole minutes. Example: 90000 ms left gives 90000/60000 = 1,
		// plus 1, so the message shows 2 minutes; 5000 ms left shows 1.
		long denyMS = loginDeniedUntilMS - tMs;
		if (denyMS > 0)  {
			long waitTimeMin = (denyMS/(60*1000)) + 1;
			Toast.makeText(getApplicationContext(),
					getString(R.string.login_too_many_attempts, waitTimeMin), Toast.LENGTH_LONG).show();
			return;
		}

		//Commsenders may still be stopping -> login only when at least one of them is not active
		boolean inactiveSenderFound = false;
		// If every channel still reports an active sender, the click is ignored without any
		// message.
		for (ApeComm comm : AppGlobals.Comm.values()) {
			if (!comm.IsSenderActive()) {
				inactiveSenderFound = true;
				break;
			}
		}
		if (!inactiveSenderFound) {
			return;
		}
		// TODO: Values from client.conf, move this somewhere else?
		String carReg, carPin, userId, userPin;

		try {
			// carReady becomes true only after a successful registration reply in
			// registrationInfoSet.
			if (!AppGlobals.Conf.getBoolean("carReady")) {
				Toast.makeText(getApplicationContext(), R.string.login_carnotregistered, Toast.LENGTH_LONG).show();
				return;
			}
			carReg = AppGlobals.Conf.getString("carReg");
			carPin = AppGlobals.Conf.getString("carPIN");
		} catch (JSONException e) {
			log.error("config.json", e);
			return;
		}

		userId = ((EditText) findViewById(R.id.editTextUserId)).getText().toString();
		userPin = ((EditText) findViewById(R.id.editTextUserPIN)).getText().toString();

		// The code field is read only when the row is visible; otherwise the sentinel is used.
		String auth = "";
		if(authLayout.getVisibility() == View.VISIBLE){
			auth = ((EditText)findViewById(R.id.login_authentication_text)).getText().toString();
		}else{
			auth = noAuth;
		}

		if (!userId.trim().isEmpty() && !userPin.trim().isEmpty() && !auth.trim().isEmpty())
		{
			if (loginInProgress) {
				log.warn("login in progress already!!");
				return;
			}

			// Records the theme that was active when this login started.
			themeAtLogin = ApeUtil.getTheme();

			loginInProgress = true;

			final ProgressDialog dialog = new ProgressDialog(LoginActivity.this);
			dialog.setMessage(getString(R.string.login_pleasewait));
			dialog.setCancelable(true);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			// Backing out detaches every channel's handler before stopping it, so later connection
			// events do not reach this screen.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					log.warn("Login CANCELED with backbutton");
					for (ApeComm comm : AppGlobals.Comm.values()) {
						comm.setConnHandler(null);
						comm.stop(0);
					}

					loginInProgress = false;
				}
			});
			dialog.show();


			try {
				log.info("** Android API version " + String.valueOf(android.os.Build.VERSION.SDK_INT) + " **");
				log.info("** Device name: " + AppGlobals.GetDeviceName() + " **");
			} catch (Exception e) {
				log.error("Unknown error",e);
			}
			log.info("Sisäänkirjautuminen tunnuksella: " + userId);
			log.info("Kilometrit: " + "0");
			// commit() writes synchronously, so the reset kilometer value is stored before any
			// channel starts.
			prefsEditor.putString("lastKmAmount","0");
			prefsEditor.commit();


			// One slot per channel. A success marks slot trueCounter[0] and advances it, and later
			// handlers check contains(true) so failures after a success stay silent. okmsg holds
			// the failure text the handlers pick.
			final ArrayList<Boolean> connected = new ArrayList<Boolean>();
			for(int i = 0; i < AppGlobals.Comm.size(); i++) connected.add(false);
			final int[] trueCounter = {0};
			final String[] okmsg = {"Tuntematon virhe"};

			for (ApeComm comm : AppGlobals.Comm.values()) {
				//Reset old SQL-Comparison handler
				comm.setSqliteUpdateCSVHandler(null);

				// Channels whose sender is still active get no handler and are not started.
				if(comm.IsSenderActive()){
					continue;
				}

				final ApeComm comm2 = comm;
				final ProgressDialog progress = dialog;
    			final ArrayList<Boolean> connFinal = connected;
				final int[] counterFinal = trueCounter;
    			final String carAuthFinal = auth;
    			final String userIdFinal = userId;
    			final String userPinFinal = userPin;
    			final String[] okok = okmsg;

				// The handler may be invoked off the UI thread; it detaches itself and clears
				// loginInProgress first, then does all UI and config work inside runOnUiThread.
				IConnectionHandler cHandler = new IConnectionHandler() {
					@Override
					public void connectionEvent(boolean suc, String reason, String detailedReason) {
						// UI updates must run on the UI thread
						comm2.setConnHandler(null);
						loginInProgress = false;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								log.debug("connectionEvent: " + reason);
								progress.dismiss();
								if (suc) {
									// Finds the index i with name "apecomm"+i (0..8). For i≠0 it
									// copies tmcpAddrs{i+1} into tmcpAddrs before j=1..8 blanks
									// tmcpAddrs2..tmcpAddrs9, so the value is read before it is
									// cleared. Example: apecomm2 succeeds, so tmcpAddrs takes
									// tmcpAddrs3, and apecomm2 becomes apecomm0.
									for (int i = 0; i < 9; i++) { //9 is max amount of servers
										if (comm2.getCommName().equals("apecomm" + String.valueOf(i))) {
											for (int j = 0; j < 9; j++) {
												if (j == 0) {
													if (i != 0) {
														//If comm is not default comm then move addresses from apecomm[2-9] to apecomm1 and remove apecomm[2-9]
														try {
															if (AppGlobals.Conf.has("tmcpAddrs"))
																AppGlobals.Conf.put("tmcpAddrs", AppGlobals.Conf.get("tmcpAddrs" + String.valueOf(i + 1)));
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												} else {
													if (AppGlobals.Conf.has("tmcpAddrs" + String.valueOf(j + 1))) {
														try {
															AppGlobals.Conf.put("tmcpAddrs" + String.valueOf(j + 1), "");
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												}
											}
											//If not default com(apecomm0), then remove default comm(apecomm0) and use this comm as default comm(apecomm0)
											if (i != 0) {
												// put() replaces the old apecomm0 entry with this
												// channel under its new name.
												AppGlobals.Comm.remove(comm2.getCommName());
												comm2.setCommName("apecomm0");
												AppGlobals.Comm.put("apecomm0", comm2);
											}
											//Remove other comms since they aren't needed anymore
											for (int m = 1; m < 9; m++) {
												AppGlobals.Comm.remove("apecomm" + String.valueOf(m));
											}
											try {
												AppGlobals.Conf.saveClientConf();
											} catch (Exception ex) {
												ex.printStackTrace();
											}
											break;
										}
									}
									connFinal.set(counterFinal[0], true);
									counterFinal[0]++;
									// Base IDs are offset by the files already present at startup.
									// Example: TravelBaseID 100 with 3 travel files gives 103. The
									// same sums are stored in offlinePrefs below for offline
									// logins.
									ApeComm.SessionInfo sessInfo = AppGlobals.getDefaultComm().getSessionInfo();
									sessInfo.logOutKilometers = 0;
									AppGlobals.TPM = new TravelPaymentManager(getApplicationContext(), sessInfo.CarId, sessInfo.TravelBaseID + AppGlobals.AFS.getNumOfTravelFilesAtStartup(), sessInfo.ReceiptBaseID + AppGlobals.AFS.getNumOfPaymentFilesAtStartup(), sessInfo.YID);
									Log.d("offline", AppGlobals.TPM.toString());
									// After a crash, the current log and two rotated logs are sent
									// through the successful channel, then the flag is cleared and
									// hasShownCrashDialog blocks any further crash dialog.
									if(prefs.getBoolean(SharedPrefAppCrashed, false)) {
										AppGlobals.GetAndSendFile(comm2, "ape.log", log, getApplicationContext());
										AppGlobals.GetAndSendFile(comm2, "ape.log.1", log, getApplicationContext());
										AppGlobals.GetAndSendFile(comm2, "ape.log.2", log, getApplicationContext());
										prefs.edit().putBoolean(SharedPrefAppCrashed, false).apply();
										hasShownCrashDialog = true;
									}
									try {
										// Only a real code typed into the visible row is stored
										// for the car's registration.
										if (!carAuthFinal.equals(noAuth))
											AppGlobals.AFS.writeAuthenticationCodes(LoginActivity.this, sessInfo.CarRegNumber, carAuthFinal);
									} catch (IOException e) {
										log.error("Could not save authentication code", e);
									}
									AppGlobals.Database.UpdateSchema();
									ApeAndroid.CloseAllDialogs();
									AppGlobals.ResetForceLogout();
									AppGlobals.ResetDublicateLogout();

									// Custom Coordinates tests, in a debuggable build only
									if ((getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
										try {
											AppGlobals.AFS.writeCustomCoordinate(LoginActivity.this, " SörNäistenrAntakatu ", " 1 ", "hElsInki ", 60.18704f, 24.91754f);
										} catch (IOException e) {
											e.printStackTrace();
										}
									}

									Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);

									// Show update version message
									MainActivity.ShowUpdateVersionMessage(true);

									// De-activate AppUpdate-dialog
									ApeAndroid.AppUpdateDialogOpen(false);

									//set first time update so updating dialogs won't pop up during login
									BaseActivity.setFirstTimeUpdate();

									loggedIn = true;

									// A successful login clears both the in-memory and the
									// persisted lockout state.
									failedLogins = 0;
									loginDeniedUntilMS = 0;
									prefs.edit().putLong(SharedPrefLoginDeniedUntil, loginDeniedUntilMS).apply();
									prefs.edit().putInt(SharedPrefLoginFailedCount, failedLogins).apply();

									SharedPreferences.Editor editor = offlinePrefs.edit();
									editor.putInt("travelBaseId", sessInfo.TravelBaseID + AppGlobals.AFS.getNumOfTravelFilesAtStartup());
									editor.putInt("receiptBaseId", sessInfo.ReceiptBaseID + AppGlobals.AFS.getNumOfPaymentFilesAtStartup());
									editor.commit();

									// The request code makes onActivityResult run the logout
									// handling when MainActivity finishes.
									startActivityForResult(mainActivity, ACTIVITYRESULT_LOGOUT);
									String travelId = AppGlobals.TPM.nextTravelId().FullId;
									String receiptId = AppGlobals.TPM.nextPaymentId().FullId;
									LoginActivity.this.log.info("MainActivity started. IDS: " + travelId + " " + receiptId);
									return;
								}
								// Offline login is offered only if no channel has succeeded and
								// the failure was not an authentication rejection. Every channel
								// is told that the offline dialog is open while it is shown.
								if (!connFinal.contains(true) && !reason.equals("apecomm_auth")) {
									for (ApeComm comm : AppGlobals.Comm.values()) {
										comm.offLineLoginDialog(true);
									}
									//Could not login to any of the servers, offer offline login
									ApeAndroid.showDialog2Input("Offline", getResources().getString(R.string.apecomm_offline_login) + " " + offlinePrefs.getString("carRegNumber", "") + "?",
											LoginActivity.this, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													Cursor c = null;
													try {
														// The typed credentials are checked against the
														// local drivers table with bound parameters; a
														// matching row allows an offline session built from
														// the IDs stored in offlinePrefs.
														c = AppGlobals.Database.getDatabase().rawQuery("SELECT * FROM drivers WHERE kayttajaTunnus=? AND salasana=?", new String[] {userIdFinal, userPinFinal});
														if (c.moveToFirst()) {
															for (ApeComm comm : AppGlobals.Comm.values()) {
																comm.offLineLoginDialog(false);
															}
															connFinal.set(counterFinal[0], true);
															counterFinal[0]++;
															// The IDs come from the last online login plus the
															// "Add" offsets; each missing value defaults to 0,
															// and the yid defaults to "0".
															AppGlobals.TPM = new TravelPaymentManager(
																	getApplicationContext(),
																	offlinePrefs.getInt("carId", 0),
																	offlinePrefs.getInt("travelBaseId", 0) + offlinePrefs.getInt("travelBaseIdAdd", 0),
																	offlinePrefs.getInt("receiptBaseId", 0) + offlinePrefs.getInt("receiptBaseIdAdd", 0),
																	offlinePrefs.getString("yid", "0")
															);
															Log.d("offline", AppGlobals.TPM.toString());

															SharedPreferences.Editor editor = offlinePrefs.edit();
															editor.putString("userId", userIdFinal);
															// The matched driver's henkiloId is stored as
															// shortUserId for the offline session.
															editor.putInt("shortUserId", c.getInt(c.getColumnIndex("henkiloId")));
															editor.commit();
															AppGlobals.getDefaultComm().createOfflineSessionInfo();
															AppGlobals.ResetForceLogout();
															AppGlobals.ResetDublicateLogout();

															Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);

															// Show update version message
															MainActivity.ShowUpdateVersionMessage(true);

															//set first time update so updating dialogs won't pop up during login
															BaseActivity.setFirstTimeUpdate();

															loggedIn = true;

															startActivityForResult(mainActivity, ACTIVITYRESULT_LOGOUT);
															String travelId = AppGlobals.TPM.nextTravelId().FullId;
															String receiptId = AppGlobals.TPM.nextPaymentId().FullId;
															LoginActivity.this.log.info("MainActivity started. IDS: " + travelId + " " + receiptId);
															dialog.dismiss();
														} else {
															c.close();
															dialog.dismiss();
															ApeAndroid.showDialogOk(getResources().getString(R.string.apecomm_offline_login_fail), getResources().getString(R.string.apecomm_offline_login_fail_text), LoginActivity.this);
															for (ApeComm comm : AppGlobals.Comm.values()) {
																comm.stop(0);
																comm.offLineLoginDialog(false);
															}
														}
													} catch (Exception e) {
														LoginActivity.this.log.error("Failed to offline-login");
													} finally {
														if (c != null) {
															c.close();
														}
													}
												}
											},
											new DialogInterface.OnClickListener() {
												// Declining offline login stops every channel in the
												// same way.
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													for (ApeComm comm : AppGlobals.Comm.values()) {
														comm.stop(0);
														comm.offLineLoginDialog(false);
													}
												}
											});
									return;
								}
								//Connection with any of the servers was successful, no need to inform user about unsuccessful connections to other servers
								if (!connFinal.contains(true)) {
									if (reason.equals("apecomm_auth")) {
										okok[0] = getString(R.string.apecomm_auth);
									} else if (reason.equals("apecomm_unknownhost")) {
										okok[0] = getString(R.string.apecomm_unknownhost);
									} else if (reason.equals("apecomm_socketerr")) {
										okok[0] = getString(R.string.apecomm_socketerr);
									} else if (reason.equals("apecomm_unknown")) {
										okok[0] = getString(R.string.apecomm_unknown);
									} else if (reason.equals("apecomm_conntimeout")) {
										okok[0] = getString(R.string.apecomm_conntimeout);
									} else if (reason.equals("apecomm_auth")) {
										ApeAndroid.CloseAllDialogs();
										okok[0] = getString(R.string.apecomm_auth);
									}
									if (detailedReason.equals("error_auth_code_incorrect")) {
										okok[0] = getString(R.string.login_authentication_error_incorrect);
										authLayout.setVisibility(View.VISIBLE);
									} else if (detailedReason.equals("error_auth_code_missing")) {
										okok[0] = getString(R.string.login_authentication_error_missing);
										authLayout.setVisibility(View.VISIBLE);
									}
									// Example: the fifth counted failure (4→5) sets a 60000 ms
									// lockout and resets the counter to 0, and both values are
									// persisted; a click within that minute shows the wait toast.
									failedLogins++;
									if (failedLogins >= MAX_FAILED_LOGINS) {
										loginDeniedUntilMS = System.currentTimeMillis() + FAILED_LOGIN_WAIT_SECONDS*1000;
										prefs.edit().putLong(SharedPrefLoginDeniedUntil, loginDeniedUntilMS).apply();
										failedLogins = 0;
									}
									prefs.edit().putInt(SharedPrefLoginFailedCount, failedLogins).apply();

									ApeAndroid.showDialogOk(getString(R.string.login_fail_dialog), okok[0], LoginActivity.this);
								}
								// Reached for every failure that did not return early, including
								// failures after another channel has already succeeded.
								log.error("CONNECTION FAILED. reason: " + reason);
								comm2.stop(0);
							}
						});
					}
				};

				// The handler is attached before start(), so the result of this start goes to it.
				comm.setConnHandler(cHandler);

				try {
					// Re-checked at start time; if the sender has become active, a background
					// thread polls every 5 s until it stops, and gives up if another channel has
					// already logged in.
					if (!comm.IsSenderActive()) {
						comm.start(userId, carReg, carPin, Integer.valueOf("0"), userPin, auth);
					} else {
						final ArrayList<Boolean> connFinal2 = connFinal;
						final ApeComm commFinal = comm;
						final String userIdFinal2 = userId;
						final String carRegFinal = carReg;
						final String  carPinFinal = carPin;
						final String  userPinFinal2 = userPin;
						final String carAuthFinal2 = auth;
						Runnable tryRun = new Runnable() {
							@Override
							public void run() {
								try {
									while (commFinal.IsSenderActive()) {
										Thread.sleep(5000);
										if (connFinal2.contains(true)) {
											return;
										}
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								commFinal.start(userIdFinal2, carRegFinal, carPinFinal, Integer.valueOf("0"), userPinFinal2, carAuthFinal2);
							}
						};
						new Thread(tryRun).start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// These values are stored right after the channels are started, before any result is
			// known.
			SharedPreferences.Editor editor = commPrefs.edit();
			editor.putString("userId", userId);
			editor.putString("carRegNumber", carReg);
			editor.putString("carPIN", carPin);
			editor.putInt("kms", Integer.valueOf(String.valueOf("0")));
			editor.putString("pin", userPin);
			editor.commit();
			// Differentiate for "USE APPLICATION FOR DEBUG" purposes
			if ((getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				prefsEditor.putString("defaultUserId", userId);
				prefsEditor.putString("defaultUserPIN", userPin);
				prefsEditor.commit();
			}
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.fill_all_info), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Request codes for startActivityForResult; only ACTIVITYRESULT_LOGOUT is handled in
	 * onActivityResult.
	 */
	final static int ACTIVITYRESULT_LOGOUT = 1;
	final static int ACTIVITYRESULT_BLUETOOTH = 2;
	final static int ACTIVITYRESULT_TEST_PAYMENT_NETS = 3;
	/**
	 * Handles the return from MainActivity: it stops every channel with its session's logout
	 * kilometers, explains a forced or duplicate-connection logout, resets those flags, clears the
	 * credential fields and drops the mailbox and TDS.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == ACTIVITYRESULT_LOGOUT) {
			log.info("Logout from APE");

			for(ApeComm comm : AppGlobals.Comm.values()) {
				comm.stop(comm.getSessionInfo().logOutKilometers);
			}

			// Check if this was a forced logout
			if (AppGlobals.isForceLogout()) {

				runOnUiThread( new Runnable() {
					@Override
					public void run() {

						String msg = getString(R.string.force_logout_brief);

						String addinfo = AppGlobals.ForceLogoutInfo();

						// Extra force-logout information is appended only when it is non-blank.
						if ((addinfo != null) && !(addinfo.trim().isEmpty())) {
							msg += "\n" + getString(R.string.force_logout_addinfo) + " " + addinfo;
						}

						ApeAndroid.showDialogOk(getString(R.string.force_logout_title), msg, LoginActivity.this, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{ return; }
						});
					}
				});

			} else if (AppGlobals.isDublicateConnectionLogout()) {

				runOnUiThread( new Runnable() {
					@Override
					public void run() {

						String msg = getString(R.string.duplicate_connection_logout);
						ApeAndroid.showDialogOk(getString(R.string.duplicate_connection_title), msg, LoginActivity.this, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{ return; }
						});
					}
				});

			}

			// The flags are reset only after they have been checked, so the next session starts
			// without them.
			AppGlobals.ResetDublicateLogout();
			AppGlobals.ResetForceLogout();

			((EditText) findViewById(R.id.editTextUserPIN)).setText("");
			((EditText) findViewById(R.id.editTextUserId)).setText("");

			if (AppGlobals.Mailbox != null) {
				AppGlobals.Mailbox.closePopup();
			}
			AppGlobals.Mailbox = null;
			AppGlobals.TDS = null;

			// Check if there's an update(!)
			if (intent != null) {
				// A non-blank downloadUrl in the result intent is handed to an ACTION_VIEW
				// activity; if that fails, the error is only logged.
				String downloadUrl = intent.getStringExtra("downloadUrl");
				if (downloadUrl != null && !downloadUrl.trim().equals("")) {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
						startActivity(i);
					} catch (Exception e) {
						log.error("appUpdate", e);
					}
				}
			}
		}
	}

	/**
	 * Deinitializes the globals, then finishes and ends the whole process.
	 */
	public void OnCloseClick(View v)
	{
		log.info("*** APE app suljettu ***");
		AppGlobals.deinitialize();

		finish();
		System.exit(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if(permissionsGranted == PermissionsGranted.BOTH) {
			getMenuInflater().inflate(R.menu.menu_login, menu);
			this.menu = menu;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_versioninfo) {
			// The car line shows the registration only when carReady is set; otherwise it shows
			// the "not registered" text.
			String productInfoCar = getString(R.string.productinfo_notreg);
			try {
				if (AppGlobals.Conf.getBoolean("carReady")) {
					productInfoCar = AppGlobals.Conf.getString("carReg");
				}
				ApeAndroid.showDialogOk(
						getString(R.string.productinfo_title),
						getString(R.string.productinfo_sw)+" "+ProductInfo.getProductName()+"\n"+
						getString(R.string.productinfo_version)+" "+ProductInfo.getApeVersionName(LoginActivity.this)+"\n"+
						getString(R.string.productinfo_car)+" "+productInfoCar, LoginActivity.this);

			} catch (Exception ex) {
				log.error("versionInfo", ex);
			}
			return true;
		}
		// Nothing is deleted until the user confirms the dialog.
		if (id == R.id.action_login_deleteclientconf) {
			// Confirm factory reset
			ApeAndroid.showDialog2Input(
					getString(R.string.action_login_deleteclientconf),
					getResources().getString(R.string.use_factory_settings),  LoginActivity.this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					log.error("RESET TO FACTORY DEFAULTS");
					deleteAllFilesAndClose();

				}
			});
			log.debug("return from action_login_delete clientconf dialog");
			return true;
		}
		if (id == R.id.action_login_allowoffline) {

			// Flips the checkbox and stores the new state in allowOfflineLogins.
			item = menu.findItem(R.id.action_login_allowoffline);
			allowOfflineLogins = !item.isChecked();
			item.setChecked(allowOfflineLogins);

			log.info("Offline-logins allowed: " + allowOfflineLogins);

			return true;
		}

		if (id == R.id.action_theme){
			// pressedDayNight stops the recreated instance from showing the crash dialog, and
			// updating localTheme first keeps onResume from triggering a second recreate.
			pressedDayNight = true;
			ApeUtil.changeTheme(this);
			localTheme = ApeUtil.getTheme();
			recreate();
			return true;
		}

		if (id == R.id.action_googleplay){
			googlePlay();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens the registration fragment prefilled with the current registration. On a result it
	 * updates the button and the code field from stored codes, disables login and sends the
	 * registration request.
	 */
	public void OnCarRegClick(View v)
	{
		CarRegPinFragment frag = CarRegPinFragment.newInstance(((Button) findViewById(R.id.editTextCarReg)).getText().toString(), "");

		frag.setListener(new CarRegPinFragment.OnFragmentInteractionListener() {
			@Override
			public void onFragmentInteraction(String newCarReg, String newCarPin) {
				log.info("CAR IDENTIFICATION CHANGE: " + newCarReg);

				((Button) findViewById(R.id.editTextCarReg)).setText(newCarReg);
				Map registeredAuthCodes = AppGlobals.AFS.loadAuthenticationCodes(LoginActivity.this);
				if(registeredAuthCodes.containsKey(newCarReg)){
					CharSequence currentAuthCode = (CharSequence) registeredAuthCodes.get(newCarReg);
					((TextView)findViewById(R.id.login_authentication_text)).setText(currentAuthCode);
				}else{
					((TextView)findViewById(R.id.login_authentication_text)).setText("");
				}
				// Stays disabled until a successful ACARREP reply enables it again.
				findViewById(R.id.btnLoginOK).setEnabled(false);
				registrationInfoSet(newCarReg, newCarPin);
			}
		});

		frag.show(getFragmentManager(), "login_carRegPin_dialog");
	}

	/**
	 * Sends the registration request through every channel. The replies run on the UI thread and
	 * share okmsg, so only the first connection error is shown and a failure dialog is suppressed
	 * once success has been reported.
	 */
	public void registrationInfoSet(final String carReg, String s_carpin){
		final String[] okmsg = {null};
		for (ApeComm comm : AppGlobals.Comm.values()) {
			ApeComm comm2 = comm;
			comm.sendACAR(carReg, s_carpin, new IApeCommHandler() {
				@Override
				public void handleTmcp(String _m, String[] _prms) {
					LoginActivity.this.log.info("ACARREP received to LoginActivity!!");
					runOnUiThread( new Runnable() {
						@Override
						public void run() {

							// A null message means the channel could not connect.
							if (_m == null) { // Connection failed
								if(okmsg[0] == null) {
									okmsg[0] = getString(R.string.login_reg_connerror_title);

									ApeAndroid.showDialogOk(getString(R.string.login_reg_connerror_title),
											getString(R.string.login_reg_connerror), LoginActivity.this);

								}
								return;
							}
							if ( _m.equals("ACARREP") ) {
								ApeAndroid.CloseAllDialogs();
								// Success
								if (_prms[1].equals("1")) {
									try {
										// Promotes the replying channel to apecomm0 and prunes the
										// server address keys, the same way the login success path
										// does.
										for (int i = 0; i < 9; i++) { //9 is max amount of servers
											if (comm2.getCommName().equals("apecomm" + String.valueOf(i))) {
												for (int j = 0; j < 9; j++) {
													if (j == 0) {
														if (i != 0) {
															//If comm is not default comm then move addresses from apecomm[2-9] to apecomm1 and remove apecomm[2-9]
															try {
																if (AppGlobals.Conf.has("tmcpAddrs"))
																	AppGlobals.Conf.put("tmcpAddrs", AppGlobals.Conf.get("tmcpAddrs" + String.valueOf(i + 1)));
															} catch (JSONException e) {
																e.printStackTrace();
															}
														}
													} else {
														if (AppGlobals.Conf.has("tmcpAddrs" + String.valueOf(j + 1))) {
															try {
																AppGlobals.Conf.put("tmcpAddrs" + String.valueOf(j + 1), "");
															} catch (JSONException e) {
																e.printStackTrace();
															}
														}
													}
												}
												//If not default com(apecomm0), then remove default comm(apecomm0) and use this comm as default comm(apecomm0)
												if (i != 0) {
													AppGlobals.Comm.remove(comm2.getCommName());
													comm2.setCommName("apecomm0");
													AppGlobals.Comm.put("apecomm0", comm2);
												}
												//Remove other comms since they aren't needed anymore
												for (int m = 1; m < 9; m++) {
													AppGlobals.Comm.remove("apecomm" + String.valueOf(m));
												}
												try {
													AppGlobals.Conf.saveClientConf();
												} catch (Exception ex) {
													ex.printStackTrace();
												}
												break;
											}
										}
										String carPin = _prms[2];
										String carId = _prms[3];
										String serverCarReg = _prms[4]; // reg num from server

										String yid = _prms[5];

										if (_prms.length > 6 && _prms[6].equals("1")){ // From the server
											authLayout.setVisibility(View.VISIBLE);

											Map registeredAuthCodes = AppGlobals.AFS.loadAuthenticationCodes(LoginActivity.this);
											if (!registeredAuthCodes.containsKey(carReg)) {
												((TextView) findViewById(R.id.login_authentication_text)).setText("");
											}else{
												CharSequence currentAuthCode = (CharSequence) registeredAuthCodes.get(carReg);
												((TextView) findViewById(R.id.login_authentication_text)).setText(currentAuthCode);
											}
										}else{
											// When no code is required, any stored code for this
											// registration is deleted and the row is hidden.
											AppGlobals.AFS.deleteAuthenticationCode(LoginActivity.this, carReg);
											authLayout.setVisibility(View.GONE);
										}
										// The server's values replace the local ones, and
										// carReady=true is what lets OnLoginClick proceed.
										AppGlobals.Conf.put("carPIN", carPin);
										AppGlobals.Conf.put("carId", carId);
										AppGlobals.Conf.put("carReg", serverCarReg);
										AppGlobals.Conf.put("YID", yid);
										AppGlobals.Conf.put("carReady", true);
										LoginActivity.this.log.debug(AppGlobals.Conf);
										AppGlobals.Conf.saveClientConf();

										okmsg[0] = getString(R.string.login_reg_success_title);
										LoginActivity.this.log.info("New client.conf saved");
										findViewById(R.id.btnLoginOK).setEnabled(true);

										//Auth code needed, but none is provided locally
										if(authLayout.getVisibility() == View.VISIBLE && !AppGlobals.AFS.loadAuthenticationCodes(LoginActivity.this).containsKey(serverCarReg)){
											ApeAndroid.showDialogOk(getString(R.string.login_reg_success_title),
													getString(R.string.login_reg_authentication), LoginActivity.this);
										}else {
											ApeAndroid.showDialogOk(getString(R.string.login_reg_success_title),
													getString(R.string.login_reg_success), LoginActivity.this);
										}

									} catch (Exception e) {
										LoginActivity.this.log.error("ACARREP handler", e);
										// Don't show both success and failure
										if(!getString(R.string.login_reg_success_title).equals(okmsg[0])) {
											okmsg[0] = getString(R.string.login_reg_failed_title);
											ApeAndroid.showDialogOk(getString(R.string.login_reg_failed_title),
													getString(R.string.login_reg_failed_unknownerror) + e.getMessage(), LoginActivity.this);
										}
									}

								// Failure
								} else if(_prms[1].equals("0")) {
									// Don't show both success and failure
									if(!getString(R.string.login_reg_success_title).equals(okmsg[0])) {
										// save client.conf to have comm0 only
										try {
											// The config is saved so that it holds the reduced
											// channel setup even when registration is refused.
											AppGlobals.Conf.saveClientConf();
										}catch (Exception e) {
											e.printStackTrace();
										}
										okmsg[0] = getString(R.string.login_reg_failed_title);
										ApeAndroid.showDialogOk(getString(R.string.login_reg_failed_title),
												getString(R.string.login_reg_failed), LoginActivity.this);
									}
								}
							} // _m == ACARREP
						}
					});
				}
			});
		}
	}

	/**
	 * Factory reset: deletes every private file, reloads the bundled default config into memory,
	 * clears the default preferences, empties and closes the database, then deinitializes,
	 * finishes, wipes the app data and exits. Any exception shows a dialog instead.
	 */
	private void deleteAllFilesAndClose() {
		try {
			final String[] files = fileList();
			for (int i = 0; i < files.length; i++) {
				log.debug("Del: " + files[i]);
				deleteFile(files[i]);
			}
			// The in-memory config is rebuilt from the bundled default JSON resource chosen by
			// AppGlobals.getClientJson().
			InputStream is = getResources().openRawResource(AppGlobals.getClientJson());
			String jsonText = ApeUtil.streamReadToEnd(is);
			is.close();
			JSONTokener tokener = new JSONTokener(jsonText);

			AppGlobals.Conf = new ApeConf((JSONObject) tokener.nextValue());

			SharedPreferences.Editor prefs = this.prefs.edit();
			prefs.clear();
			prefs.commit();

			AppGlobals.Database.emptyDatabase();
			AppGlobals.Database.finalCloseDatabase();
			setContentView(R.layout.activity_login);
			AppGlobals.deinitialize();
			finish();

			ActivityManager act = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// clearApplicationUserData also removes data not handled above, such as the comm and
			// offline preference files.
			act.clearApplicationUserData();
			System.exit(0);

		} catch (Exception e) {
			log.error("FactoryReset failed", e);
			ApeAndroid.showDialogOk(
					getString(R.string.action_login_deleteclientconf),
					"Tietojen poistaminen epäonnistui! Poista sovellus laitteesi sovellusten poistotoiminnon (uninstall) kautta ja tarvittaessa asenna uudelleen.", LoginActivity.this);
			return;
		}
	}

	/**
	 * Static record of the theme last applied, compared in onResume.
	 */
	private static int localTheme;
	@Override
	protected void onResume() {
		super.onResume();
		// Returning here ends any session, and a login click within one second of returning is
		// ignored.
		loggedIn = false;
		lastLoginMs = System.currentTimeMillis(); // make sure not logging right after getting back to screen (by back button)

		if(permissionsGranted == PermissionsGranted.BOTH) {
			//If activity theme changes then reload the activity
			if(localTheme != ApeUtil.getTheme()){
				localTheme = ApeUtil.getTheme();
				this.recreate();
			}

			Log.d(TAG, "LoginActivity.onResume");
			if (this.timer != null) {
				this.timer.cancel();
				this.timer.purge();
			}

			try {
				if (AppGlobals.Conf != null && AppGlobals.Comm != null) {
					//TODO: Move this ta release views since it is only needeed when first time updating
					//Changing old testing servers to release servers
					if (  AppGlobals.Conf.optString("tmcpAddrs").equals("oldhost1.example;oldhost2.example") ) {
						log.info("Writing tmcpAddrs to conf");
						AppGlobals.Conf.put("tmcpAddrs", "host1.example;host2.example");
						AppGlobals.Conf.saveClientConf();

						log.info("Changing ApeComm serverAdresses");
						AppGlobals.getDefaultComm().setServerAddressesArr("host1.example;host2.example");
					}
					else {
						log.info("No need to change server addresses");
					}
				} else {
					if (AppGlobals.Conf == null) {
						log.error("Conf is null!");
					}
					if (AppGlobals.Comm == null) {
						log.error("Comm is null!");
					}
				}
			} catch (Exception e) {
				log.error("tmcpAddrs change failed: " + e.getMessage());
			}
		}

	}

		@Override
		protected void onPause() {
			super.onPause();

			if(permissionsGranted != PermissionsGranted.BOTH) {
				return;
			}
			Log.d(TAG, "LoginActivity.onPause");
		}

	//OPEN MARKET <-> GOOGLE PLAY MIGRATION
	private void googlePlay() {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://market.android.com/details?id=com.example.app")));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://play.google.com/apps/testing/com.example.app")));
		}
	}


	/**
	 * Permission request codes; REQUEST_FINE_LOCATION is the one passed in onCreate and matched in
	 * onRequestPermissionsResult.
	 */
	public final static int REQUEST_WRITE_TO_STORAGE = 123456;
	public final static int REQUEST_FINE_LOCATION = 123457;
	public final static int REQUEST_BACKGROUND_LOCATION = 123458;

	/**
	 * Permission state held in permissionsGranted; this class only acts when the value is BOTH.
	 */
	private enum PermissionsGranted {
		NONE,
		WRITE_STORAGE,
		FINE_LOCATION,
		BOTH
	}
}
