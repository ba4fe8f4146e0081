/*
 * Main screen after login, which starts the GPS location service, the mailbox and the TDS objects
 * kept in AppGlobals, registers comm handlers, and routes button clicks to other activities. As
 * the TDS event handler and location listener, it turns TDS car states into the accept button's
 * label and a blinking location label, and PositionUpdate decides when waypoints go to every comm,
 * saving them to preferences when sending throws. A timer started in onCreate polls the apecomm0
 * queue directory and requests an SQLite update once it is empty. Every logout path goes through
 * WaitTillSendQueueEmpty, which waits for pending messages before stopping services and finishing.
 */
package fi.dallatra.ape;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.tds.ITdsHandler;
import fi.dallatra.ape.tds.OpenOrdersActivity;
import fi.dallatra.ape.tds.Poi;
import fi.dallatra.ape.tds.ReceiptArchive;
import fi.dallatra.ape.tds.Reservation;
import fi.dallatra.ape.tds.ReservationListActivity;
import fi.dallatra.ape.tds.ReservationOffer;
import fi.dallatra.ape.tds.TDS;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MainActivity extends BaseActivity implements ITdsHandler, ApeLocationService.Listener {
    /**
     * Static so it outlives this activity instance: non-null means the location service was
     * started here and not yet stopped. onCreate starts the service only while it is null, and
     * stopProcessesAndLogOut stops it and nulls it again.
     */
    public static Intent locationIntent;
    /**
     * Built in onCreate and started or ended by setAreaColorAnim; it must exist before
     * setStatebuttonState runs, since setAreaColorAnim dereferences it without a null check.
     */
    private ObjectAnimator colorAnim = null;
    /**
     * Created only when onCreate finds queued files and the login is not offline; queueCounter
     * cancels it and sets it to null once the queue is empty.
     */
    private Timer queueSendCountdownTimer = null;
    /**
     * The apecomm0 directory under the app files dir; its file count is treated as messages still
     * waiting to be sent, both at startup and during logout.
     */
    private File queueDir;
    /**
     * File count seen in onCreate, used only in queueCounter's log line.
     */
    private int filesToSend;
    /**
     * False while the startup queue is draining; queueCounter sets it true after requesting the
     * SQLite update, so that request is made only once.
     */
    private boolean updateDoneAfterQueueSent;
    ListView list = null;
    private int lastUserId = 0;
    /**
     * Set by the version update and obsolete version handlers so that a second server reply does
     * not open another dialog; cleared only when the user declines an update.
     */
    private boolean appVersionUpdateSet = false;
    /**
     * Latest car state dialog from onAcceptTdsClicked, kept so that logOut can dismiss it if it is
     * still showing.
     */
    private Dialog stateDialog = null;
    private Button button12;

    /**
     * Static so a prompt from an earlier instance can still be found; AfterSQLiteUpdate dismisses
     * it before it may show a new one.
     */
    private static AlertDialog unfinishedReservationDialog;
    
    // Log4j
    private org.apache.log4j.Logger log;
    private static final String TAG = "MainActivity";
	/**
	 * Non-null while the enter-station dialog is open; tds_handleEnterStation returns early while
	 * it is set, and both dialog buttons and tds_handleLeaveStation clear it.
	 */
	private AlertDialog mdlgEnterStation = null;
	
	private SharedPreferences kalustoPrefs;
	private SharedPreferences calendarPrefs;
	private FeeCounter ownCounter;
	
	/**
	 * Milliseconds of the last waypoint sent; PositionUpdate asks the location service about a new
	 * waypoint only after more than 5 seconds.
	 */
	private long lastWaypointSendTime = 0;
	/**
	 * Updated with every waypoint and every IPOSG send; PositionUpdate sends IPOSG only while this
	 * and lastWaypointSendTime are both within the last 60 seconds.
	 */
	private long lastIPOSGSendTime = 0;
	/**
	 * Speed from the previous position update, compared against the 5 threshold to detect the car
	 * slowing to a stop.
	 */
	private float lastWaypointSpeed = 0;
	/**
	 * One-shot flag read by getUpdates, which clears it before registering the version handlers
	 * and requesting the version check.
	 */
	private static boolean showUpdateVersionMessage;
	
	/**
	 * Sets the flag that the next getUpdates call, made from onCreate, consumes.
	 */
	public static void ShowUpdateVersionMessage(boolean show){
		showUpdateVersionMessage = show;
	}
		
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
      //check if number of order files to be send
        queueDir = new File(getFilesDir(), "apecomm0");
        // listFiles returns null when the directory does not exist, and filesToSend then keeps its
        // default of 0.
        File[] apecomm = queueDir.listFiles();
        if (apecomm != null)
        	filesToSend = apecomm.length;
        // With an offline login the queue cannot drain, so no polling is started and the update
        // counts as already done.
        if (filesToSend > 0 && !AppGlobals.getDefaultComm().isOfflineLogin()){
        	updateDoneAfterQueueSent = false; 
			//check when all order files sent and Queue size = 0
        	queueSendCountdownTimer = new Timer();
    		// queueCounter runs on the Timer's own thread, first after one second and then every
    		// second, until it cancels the timer.
    		queueSendCountdownTimer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                	queueCounter();
    	        }
    	    }, 1000, 1000);
        }
        else
        	updateDoneAfterQueueSent = true;
        
        // Assigned before initMeterModule, which disables this button when the meter module is
        // off.
        button12 = (Button)findViewById(R.id.main_meterdrive_button);
        button12.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Starts a meter drive with passenger index 0 and no passenger dialog.
				onMittariajoNumbersClicked(0);
			}
		});
        
        log = LogManager.getLogger(TAG);
        log.info("MainActivity onCreate");
        MeterActivity.setMeterOff();
        
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = activityManager.getMemoryClass();
        log.info("Available heap size in megabytes: " + memoryClass);

		// Cycles the TDS location label's text color between grey and red over one second,
		// reversing forever, which makes the label blink while setAreaColorAnim keeps it running.
		colorAnim = ObjectAnimator.ofInt(findViewById(R.id.main_tdslocation), "textColor", 0xFF888888, 0xFFff0000);
	    colorAnim.setDuration(1000);
	    colorAnim.setEvaluator(new ArgbEvaluator());
	    colorAnim.setRepeatCount(ValueAnimator.INFINITE);
	    colorAnim.setRepeatMode(ValueAnimator.REVERSE);
		// Start GPS location service
	    if(locationIntent == null){
			locationIntent = new Intent(this, ApeLocationService.class);
			startService(locationIntent);
	    }
		// Subscribes this activity to PositionUpdate callbacks; onDestroy unsubscribes it.
		ApeLocationService.addListener(this);
		
		calendarPrefs = getSharedPreferences("calendar", Context.MODE_PRIVATE);
		
		LocationManager locationManager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
		// The missing-GPS prompt is skipped during a first-time update.
		if (!locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) && !isFirstTimeUpdate() ){
			buildAlertMessageNoGps();
		}
		
		ApeLocationService.setNonProfitDistanceToZero();
		// Start Mailbox
		if (AppGlobals.EMOD_IMSG)
			if (AppGlobals.Mailbox == null) {
				// Created only once per process; later MainActivity instances reuse the existing
				// mailbox and TDS.
				AppGlobals.Mailbox = new Mailbox(this);
				log.debug("Mailbox created at MainActivity");
			}
		
		// Start TDS
		if (AppGlobals.EMOD_TDS)
			if (AppGlobals.TDS == null) {
				// Uses the application context so that the long-lived TDS object does not hold on
				// to this activity.
				AppGlobals.TDS = new TDS(this.getApplicationContext(), AppGlobals.getDefaultComm());
				AppGlobals.TDS.start();
				log.debug("tds created at main");
			}
		
		// Meter module
		initMeterModule();
		// TDS module
		initTDSModule(savedInstanceState);
		// Register FILE_GET handlers for all comms
		fileGetHandler();    
        // Check for updates from the server
		this.getUpdates();
        // Runs after initTDSModule, so the TDS already exists, and getUpdates registers each
        // handler before sending the request whose reply it handles.
        this.setButtonsByConf();
        
        //Delete old order files
        deleteOldOrders();
    }
    
    /**
     * Only logs, because this activity is not expected to be saved and restored.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        log.warn("MainActivity onSaveInstanceState called. Abrupt termination detected?");
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Disables the contract and meter drive buttons when the meter module is off.
     */
    private void initMeterModule(){
    	if (!AppGlobals.EMOD_METER){
    		findViewById(R.id.contractButton).setEnabled(false);
    		button12.setEnabled(false);
    	}
    }
    
    /**
     * When the module is off or no TDS exists, the TDS views are hidden and their buttons
     * disabled, which also keeps the car state dialog, whose handlers call AppGlobals.TDS
     * directly, out of reach. Otherwise location fetching starts and this activity becomes the TDS
     * event handler.
     */
    private void initTDSModule(Bundle savedInstanceState){
    	if (!AppGlobals.EMOD_TDS || AppGlobals.TDS == null) {
			findViewById(R.id.main_accepttds).setVisibility(View.INVISIBLE);
			findViewById(R.id.main_tdslocation).setVisibility(View.INVISIBLE);
			findViewById(R.id.main_openordersbtn).setEnabled(false);
            findViewById(R.id.main_reservations_button).setEnabled(false);
		}
		else {
			AppGlobals.TDS.fetchLocations( isFirstTimeUpdate() );
			AppGlobals.TDS.setTdsEventHandler(this);
	    }
    }
    
    /**
     * For every comm, deletes each stored file whose name starts with "order_" and ends with that
     * comm's name plus ".sto"; for a comm named C, "order_17C.sto" would be removed. The file list
     * is read again for each comm.
     */
    private void ordersDigest() {
		for (ApeComm comm: AppGlobals.Comm.values()) {
			String[] orders = AppGlobals.AFS.storageListFiles("order_");
	        for (int i=0; i<orders.length; i++) {
	             if (orders[i].endsWith(comm.getCommName() + ".sto"))
	            	 AppGlobals.AFS.deleteFile(orders[i]);
	        }
		}
	}
    
    /**
     * Always registers the fee table handler. A normal login requests the version check only when
     * showUpdateVersionMessage is set, while a first-time update instead requests company info,
     * the fee table and a full SQLite update.
     */
    private void getUpdates(){
    	
    	// FeeTable handler.
    	AppGlobals.getDefaultComm().setFeetableHandler(new IApeCommHandler() {
    		// The local copy is saved only after the XML has loaded, since any exception from
    		// loading skips the save and is only logged.
    		public void handleFeeTable(String feeTableXml) {
    			try {
    				Log.d(TAG, feeTableXml);
    				FeeTable.getInstance().loadFeeTableXml(feeTableXml);
					log.debug("FeeTable XML loadded successfully.");
					FeeTable.getInstance().saveFeeTable();
					log.debug("Saved local copy.");
					
    			} catch (Exception e) {
    				log.error("Error loading XML FeeTable", e);
    			}
    		}
    	});
    	
    	if (!isFirstTimeUpdate()){
    		// Cleared first so that a later getUpdates does not register the handlers and send the
    		// request again.
    		if (showUpdateVersionMessage) {
    			showUpdateVersionMessage = false;
	    		ApeAndroid.AppUpdateDialogOpen(false);
	    		final MainActivity self = this;
	    		AppGlobals.getDefaultComm().setAppVersionUpdateHandler(new IApeCommHandler(){
					// Invoked by the default comm; all dialog work is posted to the UI thread.
					public void handleAppVersionUpdate(final String newApeVersion, final String downloadUrl){
						if (appVersionUpdateSet)
							return;
						appVersionUpdateSet = true;
						ApeAndroid.AppUpdateDialogOpen(true);
						log.debug("Version update: " + newApeVersion + " @ " + downloadUrl);
						runOnUiThread(new Runnable(){
							public void run() {
								setStatebuttonState();
								String version = newApeVersion;
								try {
									// Prefixes the server version with the installed major
									// version: installed "3.14.2" and server "15" give "3.15". If
									// reading or splitting the name fails, the bare server version
									// is shown.
									version = ProductInfo.getApeVersionName(MainActivity.this).split("\\.")[0] + "." + version;
								} catch (Exception e){
									log.error("Error parsing apeversion", e);
								}
			    	    		ApeAndroid.showDialog2Input(getString(R.string.dlg_app_update_title), getString(R.string.dlg_app_update_brief, version), 
			    	    			self,
			    	    			new DialogInterface.OnClickListener() {
			    	    			    // Accepting puts the download URL in a RESULT_CANCELED
			    	    			    // result intent for whoever started this activity, then
			    	    			    // logs out through the send-queue wait.
			    	    			    public void onClick(DialogInterface dialog, int id) {
			    	        				Intent intent = new Intent();
			    	        				intent.putExtra("downloadUrl",downloadUrl);
			    	        				setResult(RESULT_CANCELED, intent);
			    	        				sendDataThenLogout();
			    	    			    }
			    	    			},
			    	    			new DialogInterface.OnClickListener() {
			    	    			    // Declining resets the dialog flag, sets the car state to
			    	    			    // vacant and clears appVersionUpdateSet so that a later
			    	    			    // reply can prompt again.
			    	    			    public void onClick(DialogInterface dialog, int id) {
			    	    			    	ApeAndroid.AppUpdateDialogOpen(false);
			    	    			    	if (AppGlobals.TDS != null)
			    	    			    		AppGlobals.TDS.setCarState(0);
			    	    					setStatebuttonState();
			    	    			    	appVersionUpdateSet = false;
			    	    			    }
			    	    			});
							}});
					}
	    		});
	    		
	    		AppGlobals.getDefaultComm().setObsoleteVersionHandler(new IApeCommHandler(){
					// Same flow as the update handler, but the dialog has only an OK button, so
					// the only way forward is logging out with the download URL.
					public void handleObsoleteVersion(final String newApeVersion, final String downloadUrl){
						if (appVersionUpdateSet)
							return;
						appVersionUpdateSet = true;
						ApeAndroid.AppUpdateDialogOpen(true);
						log.debug("Version update: " + newApeVersion + " @ " + downloadUrl);
						runOnUiThread(new Runnable(){
							public void run() {
								setStatebuttonState();
								String version = newApeVersion;
								try {
									version = ProductInfo.getApeVersionName(MainActivity.this).split("\\.")[0] + "." + version;
								} catch (Exception e){
									log.error("Error parsing obsolete apeversion", e);
								}
			    	    		ApeAndroid.showDialogOk(getString(R.string.dlg_app_obsolete_title), 
			    	    				getString(R.string.dlg_app_obsolete_brief, ProductInfo.getProductName(), version), 
			    	    				self,
			    	    				new DialogInterface.OnClickListener() {
				    	    			    public void onClick(DialogInterface dialog, int id) {
				    	        				Intent intent = new Intent();
				    	        				intent.putExtra("downloadUrl",downloadUrl);
				    	        				setResult(RESULT_CANCELED, intent);
				    	        				sendDataThenLogout();
				    	    			    }
				    	    			});
							}});
					}
	    		});
	    		
	    		AppGlobals.getDefaultComm().setAppVersionOKHandler(new IApeCommHandler(){
					public void handleAppVersionOK(){
						runOnUiThread(new Runnable(){
							public void run() {
								setStatebuttonState();
							}
						});
					}
	    		});
	    		
	    		try {
	    			// Sent only after all three handlers are registered, so the reply finds them.
	    			AppGlobals.getDefaultComm().getAppVersionUpdate();
	    		} catch (ApeCommException e){
	    			log.error("Error sending app version update message", e);
	    		}
    		}
    	}
    	else
    		// First-time update: company info, fee table and SQLite data
    		try {
                // Compares all four values with the stored client conf and writes and saves them
                // only when at least one differs. A null argument throws inside the try and is
                // only logged.
                AppGlobals.getDefaultComm().setCompanyInfoHandler(new IApeCommHandler(){
    				@Override
    				public void handleCompanyInfo (String cName, String cId, String cPhone, String cEmail) {
    					
    					try {
    						String currentCName = AppGlobals.Conf.optString("cCompanyName");
    						String currentCId = AppGlobals.Conf.optString("cCompanyId");
    						String currentCPhone = AppGlobals.Conf.optString("cPhone");
    						String currentCEmail = AppGlobals.Conf.optString("cEmail");
    						if (cName.equals(currentCName) && cId.equals(currentCId) && cPhone.equals(currentCPhone) && cEmail.equals(currentCEmail)) {
    							log.info("NO MODIFICATION TO CHAUFFEUR SETTINGS");
    						} else {
    							AppGlobals.Conf.put("cCompanyName", new String(cName.getBytes("UTF-8"),"UTF-8"));
    							AppGlobals.Conf.put("cCompanyId", cId);
    							AppGlobals.Conf.put("cPhone", cPhone);
    							AppGlobals.Conf.put("cEmail", cEmail);
    							AppGlobals.Conf.saveClientConf();
    							log.info("CHAUFFEUR SETTINGS MODIFIED "+cName+" "+cId+" "+cPhone+" "+cEmail);
    						}
    					} catch (Exception ex) {
    						log.error("Error getting company information", ex);
    					}
    				}
                });
                // Get CompanyInfo and fee table
                AppGlobals.getDefaultComm().getCompanyInfo();
                AppGlobals.getDefaultComm().getFeetable();
                // Request SQL database update immediately for all comms.
                for (ApeComm comm: AppGlobals.Comm.values()) {
                    // The fixed old timestamp asks every comm for all rows changed since then,
                    // giving a full database refresh on a first-time update.
                    comm.getSQLiteUpdate("2000-01-01 00:00:00");
                }
            } catch (Exception ex2) {
                log.error("getUpdates", ex2);
            }
    }
    
    /** Wait until the send queue is empty (or the user stops waiting), then stop processes and log out. */
    public void sendDataThenLogout()
    {
    	// Runs with no view, so doInBackground returns null and stopProcessesAndLogOut passes null
    	// to the base logOut.
    	WaitTillSendQueueEmpty sendThenLogOut = new WaitTillSendQueueEmpty();
    	sendThenLogOut.execute( );
    }
        
    /** Wait until the send queue is empty (or the user stops waiting), then stop processes and log out. */
    public void sendDataThenLogout(View v) {
    	WaitTillSendQueueEmpty sendThenLogOut = new WaitTillSendQueueEmpty();
    	// The view is carried through the task and handed to the base logOut when the wait ends.
    	sendThenLogOut.execute(v);
    }
     
	/**
	 * Back is swallowed, so this screen can only be left through the logout paths.
	 */
	@Override
	public void onBackPressed() {
	   //do nothing
	}
	
	private void fileGetHandler() {
		// If an ApeComm receives a FILE_GET message, send the file.
		for (final ApeComm comm: AppGlobals.Comm.values()) {
			// Each handler captures its own comm, so a FILE_GET request is answered through the
			// comm that sent it.
			comm.setFileGetHandler(new IApeCommHandler() {
				public void handleFILE_GET(String filename) {
					AppGlobals.GetAndSendFile(comm, filename, log, getApplicationContext());
				}
			});
		}
	}
	
    public void onMittariajoClicked(View view){
    	// The chosen fee label's list index is passed as the passenger count to the reservation
    	// list in meter drive mode.
    	ApeAndroid.showDialogList(R.string.choose_passenger_count, FeeTable.getInstance().getFeeLabels(), this, new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int index) {
    	    	Intent intent = new Intent(getApplicationContext(), ReservationListActivity.class);
   				intent.putExtra("passengers", index);
   				intent.putExtra("meterDrive", true);
   				intent.putExtra("meterDrive", true);
   				startActivity(intent);
    		}
    	});
    }
    
    /**
     * Opens the reservation list directly in meter drive mode as the start of a trip with the
     * given passenger count.
     */
    public void onMittariajoNumbersClicked(int passengers){
    	Intent intent = new Intent(getApplicationContext(), ReservationListActivity.class);
			intent.putExtra("passengers", passengers);
			intent.putExtra("meterDrive", true);
			intent.putExtra("meterActions", true);
			intent.putExtra("beginningTrip", true);
		startActivity(intent);
    }
    
    /**
     * Same entry point as a meter drive but with meterDrive false, which is the contract flow.
     */
    public void onContractClicked(View view){
    	Intent intent = new Intent(getApplicationContext(), ReservationListActivity.class);
			intent.putExtra("meterDrive", false);
			intent.putExtra("beginningTrip", true);
		startActivity(intent);
    }
    
    private void buildAlertMessageNoGps() {
	    // The first button opens the system location settings and the second only closes the
	    // prompt.
	    ApeAndroid.showDialog2Input(getResources().getString(R.string.no_gps_title), getResources().getString(R.string.no_gps_msg), this, 
	    	new DialogInterface.OnClickListener() {
	    		public void onClick(final DialogInterface dialog, final int id) {
	    			startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	    		}
	    	},
	    	new DialogInterface.OnClickListener() {
	    		public void onClick(final DialogInterface dialog, final int id) {
	    			dialog.cancel();
	    		}
	    	});
    }
    
    // Show a dialog for choosing the car state manually.
	public void onAcceptTdsClicked(View view)
	{
		final Dialog stateDialog = new Dialog(this);
		stateDialog.setTitle(R.string.car_state_title);
		stateDialog.setContentView(R.layout.dialog_car_state);
		stateDialog.show();
		
		((ToggleButton) view).setChecked(!((ToggleButton) view).isChecked());
		
	    stateDialog.findViewById(R.id.state_actions_occupied).setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
		    	log.debug("Car state set manually to 1");
				// Each option sets one car state, refreshes the button from the new state and
				// closes the dialog; the states match the labels in setStatebuttonState.
				AppGlobals.TDS.setCarState(1);
				setStatebuttonState();
				stateDialog.dismiss();
		    }
		});
	    
	    stateDialog.findViewById(R.id.state_actions_onbreak).setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
		    	log.debug("Car state set manually to 2");
			    AppGlobals.TDS.setCarState(2);
			    setStatebuttonState();
			    stateDialog.dismiss();
		    }
		});
	    
	    stateDialog.findViewById(R.id.state_actions_ontheway).setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
		    	log.debug("Car state set manually to 7");
			    AppGlobals.TDS.setCarState(7);
			    setStatebuttonState();
			    stateDialog.dismiss();
		    }
		});
	    
	    stateDialog.findViewById(R.id.state_actions_owndrive).setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
		    	log.debug("Car state set manually to 5");
			    AppGlobals.TDS.setCarState(5);
			    setStatebuttonState();
			    stateDialog.dismiss();
		    }
		});
	    
	    stateDialog.findViewById(R.id.state_actions_repairdrive).setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
		    	log.debug("Car state set manually to 6");
			    AppGlobals.TDS.setCarState(6);
			    setStatebuttonState();
			    stateDialog.dismiss();
		    }
		});
	    
	    stateDialog.findViewById(R.id.state_actions_vacant).setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
		    	log.debug("Car state set manually to 0");
			    AppGlobals.TDS.setCarState(0);
			    setStatebuttonState();
			    stateDialog.dismiss();
		    }
		});
	    
	    this.stateDialog = stateDialog;
	}
	
	public void onOpenTdsOrdersClicked(View v)
	{
		// Any exception, including one from reading the raw resource, is logged and the open
		// orders screen is then not started.
		try {
		InputStream bulletinStream = getResources().openRawResource(R.raw.openorders);
		ApeUtil.streamReadToEnd(bulletinStream);
		bulletinStream.close();
		
		final Intent intent = new Intent(getApplicationContext(), OpenOrdersActivity.class);
			// meterOn is added only when the car state is 1, which setStatebuttonState shows as
			// occupied.
			if (AppGlobals.TDS.getCarState() == 1)
				intent.putExtra("meterOn", true);
		// Request code 102 identifies this launch in any result callback.
		startActivityForResult(intent,102);
		} catch (Exception e) {
			log.error("onOpenTdsOrdersClicked", e);
		}
	}
	
	public void onReservationsClicked(View v){
		
		final Intent intent = new Intent(getApplicationContext(), ReservationListActivity.class);
			// Opens the reservation list with the serviceType flag set.
			intent.putExtra("serviceType", true);
		startActivity(intent);
	}
	
	public void openReceiptList(View v){
		startActivity(new Intent(getApplicationContext(), ReceiptArchive.class));
	}
	
	public void onAccountViewerClicked(View v){
		startActivity(new Intent(this, AccountViewerActivity.class));
	}
	
	/**
	 * Removes stored orders whose DUEDATE lies more than 360 minutes in the past. An order due at
	 * 10:00 and checked at 16:30 is 390 minutes old and is deleted by its ID and _APECOMM values;
	 * an order due in the future gives a negative age and is kept.
	 */
	private void deleteOldOrders (){
		String[] ordersToDelete = AppGlobals.AFS.storageListFiles("order_");
		SimpleDateFormat sdf = ApeFormat.sqlDateTimeFormat();
		for (int i=0; i<ordersToDelete.length; i++) {
			try {
				Document doc = AppGlobals.AFS.storageOpenXmlFile(ordersToDelete[i]);
				Long dueAgo = (new Date().getTime() - sdf.parse(doc.getElementsByTagName("DUEDATE").item(0).getTextContent()).getTime())/1000/60; //minutes between due date and now
				if (dueAgo > (60*6)){ // If the due date is more than 6 hours ago
					AppGlobals.AFS.storageDeleteFile("order_", doc.getElementsByTagName("ID").item(0).getTextContent(), doc.getElementsByTagName("_APECOMM").item(0).getTextContent());
					log.info("Order " + doc.getElementsByTagName("ID").item(0).getTextContent()+ " deleted from local storage");
				}
			} catch (Exception e) {
				// A file that cannot be parsed or lacks a tag is only logged, and the loop moves
				// on to the next file.
				log.error("Error deleting old orders", e);
			}
		}
	}
	
	/**
	 * Update the graphics, colors, etc. for the state button ("Accept TDS orders")
	 */
	@Override
	public void setStatebuttonState()
	{
		// With no TDS there is no car state, and the animation is left untouched too.
		if (AppGlobals.TDS == null) return;
		ToggleButton button = (ToggleButton) findViewById(R.id.main_accepttds);
		// Vacant and on the way show as checked, and every other handled state as unchecked. The
		// label goes into textOn or textOff to match, so the button keeps the same label if it
		// toggles itself; state 3 and unknown states keep the current label.
		switch ( AppGlobals.TDS.getCarState() ) {
		case 0: // vacant
			button.setChecked(true);
			button.setTextOn( getResources().getString(R.string.state_vacant) );
			button.setText(  getResources().getString(R.string.state_vacant) );
			break;
		case 2: // on break
			button.setChecked(false);
			button.setTextOff( getResources().getString(R.string.state_onbreak) );
			button.setText( getResources().getString(R.string.state_onbreak) );
			break;
		case 1: // occupied
			button.setChecked(false);
			button.setTextOff( getResources().getString(R.string.accept_order_button_decline) );
			button.setText( getResources().getString(R.string.accept_order_button_decline) );
			break;
		case 3:
			break;
		case 7: // on the way
			button.setChecked(true);
			button.setTextOn( getResources().getString(R.string.state_ontheway) );
			button.setText(  getResources().getString(R.string.state_ontheway) );
			break;
		case 5: // own drive
			button.setChecked(false);
			button.setTextOff( getResources().getString(R.string.state_owndrive) );
			button.setText( getResources().getString(R.string.state_owndrive) );
			break;
		case 6: // repair drive
			button.setChecked(false);
			button.setTextOff( getResources().getString(R.string.state_repairdrive) );
			button.setText( getResources().getString(R.string.state_repairdrive) );
			break;
		}
		// Runs for every state so the location label's blinking always follows the current TDS
		// status.
		setAreaColorAnim();
	}
	
	@Override
	public void onResume() {
		// Theme 1 gets the dark toggle drawable and text color, and any other value the light
		// ones.
		super.onResume();
		// Set meter OFF always for screen change
		MeterActivity.setMeterOff();
		
		ToggleButton accept_tds_btn = (ToggleButton) findViewById(R.id.main_accepttds);
		if (ApeUtil.getTheme()==1){
			accept_tds_btn.setBackground(getResources().getDrawable(R.drawable.dyn_togglebutton_dark));
			accept_tds_btn.setTextColor(getResources().getColor(R.color.apeNightLightGrey));
		}
		else {
			accept_tds_btn.setBackground(getResources().getDrawable(R.drawable.dyn_togglebutton));
			accept_tds_btn.setTextColor(getResources().getColor(R.color.apeTextBright));
		}
		setStatebuttonState();
		
		final Button open_orders_btn = (Button) findViewById(R.id.main_openordersbtn);
		// With 3 new orders the button reads the open orders label followed by "(3)".
		if (AppGlobals.newOrders.size() > 0)
			open_orders_btn.setText( getText(R.string.main_openorders) +
					"(" + AppGlobals.newOrders.size() + ")" );
		else
			open_orders_btn.setText( getText(R.string.main_openorders) );
		
		updateViews();
		setButtonsByConf();
		if (AppGlobals.Conf.optBoolean("enableBulletins"))
			setBulletinsUnreadNumber();
	}
	
	@Override
	protected void forceLogout() {
		sendDataThenLogout();
	}
	
	@Override
	protected void AfterSQLiteUpdate(boolean reportSQLiteError) {
		if (AppGlobals.AFS.unfinishedTripFound() > 0){
			//Load saved fee counter
			FeeCounter savedFeecounter = AppGlobals.AFS.loadFeeCounterFromFile(this);
			
			//Nothing on the list => delete
			if (Reservation.getStartedReservationsListCount() < 1) {
				if (savedFeecounter != null)
					AppGlobals.AFS.deleteSavedTravelInfo(savedFeecounter.getActiveOrder());
				else
					AppGlobals.AFS.DeleteAllUnfinishedTrips();
			}
			else {
				if(unfinishedReservationDialog != null && unfinishedReservationDialog.isShowing()) {
					unfinishedReservationDialog.dismiss();
				}

				//Check if reservation offer dialog is active
				if (reportSQLiteError && !ReservationOffer.getInstance().isReservationOfferActive())
					unfinishedReservationDialog = ApeAndroid.showDialog2Input(getString(R.string.reservation_unfinished), 
							getString(R.string.reservation_unfinished_continue), 
							this, new DialogInterface.OnClickListener() {
					    	    public void onClick(DialogInterface dialog, final int id) {
					    	    	final Intent resListIntent = new Intent(MainActivity.this, ReservationListActivity.class);
					    	        dialog.dismiss();
					    	        startActivity(resListIntent);
					    	    }
					    	});
			}
		}
	}
	
	/** Register the bulletins handler and request status bulletins on a first-time update. */
	private void setBulletinsUnreadNumber()
	{
		AppGlobals.getDefaultComm().setBulletinsHandler(new IApeCommHandler(){
			public void handleBulletins(String bulletinsXml){
				try {
					DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
					
			    	Document bulletinsDoc = AppGlobals.AFS.readXmlDocument(bulletinsXml);
					NodeList bulletinsList = bulletinsDoc.getElementsByTagName("Bulletin");

					for (int i=0; i<bulletinsList.getLength(); i++){
						Document bulletinDoc = docBuilder.newDocument();
						Node bulletin = bulletinsList.item(i).cloneNode(true);
						Node adopted = bulletinDoc.adoptNode(bulletin);
						bulletinDoc.appendChild(adopted);
						int id = Integer.valueOf(bulletinDoc.getElementsByTagName("id").item(0).getTextContent());
						AppGlobals.bulletinPrefs.getInt(String.valueOf(id), 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		try {
			if (isFirstTimeUpdate())
				AppGlobals.getDefaultComm().getStatusBulletins();
		} catch (ApeCommException e) {
			e.printStackTrace();
		}
}
	
	/** Set the reservations count on the reservations button */
	private void updateViews(){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				setAreaColorAnim();
				int resCount = Reservation.getReservationsListCount(true);
				if (resCount > 0)
					((Button) findViewById(R.id.main_reservations_button)).setText(getString(R.string.main_reservations_button_counter, resCount));
				else
					((Button) findViewById(R.id.main_reservations_button)).setText(R.string.main_reservations_button);
			}
		});
	}
	
	/**
	 * The label blinks while TDS locations are not loaded, and also when they are loaded but
	 * orders are not being accepted; the blinking stops only while orders are being accepted.
	 */
	private void setAreaColorAnim(){
		if (AppGlobals.TDS == null)
			return;
		if (!AppGlobals.TDS.isLocationsReady()){
			if (!colorAnim.isRunning())
				colorAnim.start();
		}
		else if (AppGlobals.TDS.isAcceptingOrders()){
			if (colorAnim.isRunning())
				colorAnim.end();
		}
		else 
			if (!colorAnim.isRunning())
				colorAnim.start();
	}
	
	/**
	 * Releases the location wake lock and callbacks and the base timers, stops the location
	 * service and clears its intent so the next onCreate restarts it, then runs the base logout,
	 * stops the mailbox and TDS, and finishes. The catch repeats the dialog closing and finish.
	 */
	private void stopProcessesAndLogOut(View v){
        log.debug("Stop processes and log out");
        ApeLocationService.CloseWakeLockAndRemoveCallbacks();
        super.closeTimerHandlers();
		//Stop Location Service
		if (locationIntent != null) {
			stopService(locationIntent);
			locationIntent = null;
			log.debug("Location service stopped.");
		}
		//Stop other
        super.logOut(v);
		if (AppGlobals.Mailbox != null)
			AppGlobals.Mailbox.stop();
		if (AppGlobals.TDS != null)
			AppGlobals.TDS.stop();
		//Close main activity
		try {
			ApeAndroid.CloseAllDialogs();
			finish();
		} catch (Exception e) {
			log.error("Error on log out", e);
			ApeAndroid.CloseAllDialogs();
			finish();
		}
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		ApeLocationService.removeListener(this);
 	}

	@Override
	public void logOut(final View v){
		ApeAndroid.showDialog2Input(getString(R.string.logout_button), getString(R.string.logout_confirmation), this, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int id) {
    	    	dialog.dismiss();
    	    	ApeAndroid.CloseAllDialogs();
    	    	if (stateDialog != null && stateDialog.isShowing())
    	    		stateDialog.dismiss();
    			MainActivity.this.sendDataThenLogout(v);
    	    }
    	});
	}
	
	@Override
	protected void updateIcons(){
		super.updateIcons();

		if (AppGlobals.TDS != null)
		{
			TextView tdslocation = (TextView) findViewById(R.id.main_tdslocation);
			// Before locations load, the label shows a not-loaded message. Once they load, that
			// exact location name is replaced by the localized no_area string, and the accepting
			// color is applied only while orders are accepted.
			if (!AppGlobals.TDS.isLocationsReady())
				tdslocation.setText(R.string.tds_loc_not_loaded);
			else
			{
				String location = AppGlobals.TDS.getCurrentLocationName();
				if (location.equals("Ei alueella"))
					location = getString(R.string.no_area);
				tdslocation.setText(location);
	
				if (AppGlobals.TDS.isAcceptingOrders())
					if (ApeUtil.getTheme() == 1)
						tdslocation.setTextColor(getResources().getColor(R.color.apeTDSAcceptingDark));
					else
						tdslocation.setTextColor(getResources().getColor(R.color.apeTDSAccepting));
			}
		}
		
		// Shows own drive distance in own drive mode and non-profit distance otherwise, with one
		// decimal: 12.345 becomes "12.3 km". Speed is rounded to whole km/h.
		if (ApeLocationService.isOwnDrive())
			((TextView)findViewById(R.id.main_distance_text)).setText(String.format("%.1f", ApeLocationService.getOwnDriveDistance()) + " km");
		else
			((TextView)findViewById(R.id.main_distance_text)).setText(String.format("%.1f", ApeLocationService.getNonProfitDistance()) + " km");
		((TextView)findViewById(R.id.main_indicator_speed)).setText(Math.round(ApeLocationService.getCurrentSpeed())+" km/h");
	}
	
	/**
	 * Create a dialog asking the user if he wants to log in to this station.
	 */
	@Override
	public void tds_handleEnterStation(final Poi poi)
	{
		// Checked on the calling thread before the dialog is built on the UI thread; yes records
		// the station and sets car state 3, and both answers clear the field.
		if (mdlgEnterStation != null) return; // Only one enter-station dialog at a time.

		final MainActivity self = this;
		runOnUiThread(new Runnable(){
			public void run() {
				mdlgEnterStation = ApeAndroid.showDialog2Input("Asemalle kirjautuminen", "Kirjaudutaanko asemalle "+poi.name+"?", self,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							log.debug("enterStation: YES " + String.valueOf(poi));
							AppGlobals.TDS.setEnterStation(poi);
							AppGlobals.TDS.setCarState(3);
							mdlgEnterStation = null;
						}
					},
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							log.debug("enterStation: NO " + String.valueOf(poi));
							mdlgEnterStation = null;
						}
					});
			}});
	}


	/**
	 * Dismiss possible enterStation dialog.
	 */
	@Override
	public void tds_handleLeaveStation() {
		// Possibly dismiss canEnter dialog
		if (mdlgEnterStation != null)
		{
			// Closes an unanswered enter-station prompt when the car leaves the station.
			mdlgEnterStation.dismiss();
			mdlgEnterStation = null;
		}
	}

	@Override
	public void PositionUpdate() {
		
		// Requested on every position update, before any waypoint logic, and inside no try block
		// here.
		AppGlobals.getDefaultComm().getSessionInfo();
		boolean sendWaypoint = false;
		try {
			// After more than 5 seconds since the last waypoint, the location service decides.
			// Separately, dropping from at least 5 to below 5, such as 12 to 3, always forces a
			// waypoint.
			if (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()-lastWaypointSendTime)>5)
				sendWaypoint = ApeLocationService.ShouldSendWaypoint();
			if (lastWaypointSpeed>=5 && ApeLocationService.getCurrentSpeed()<5){
				sendWaypoint = true;
				// When the forced waypoint follows a corner waypoint, only the corner flag is
				// cleared and lastWaypointSpeed keeps its old value of 5 or more, so the next
				// update below 5 forces another waypoint.
				if (!ApeLocationService.isLastWaypointCorner())
					lastWaypointSpeed = ApeLocationService.getCurrentSpeed();
				else
					ApeLocationService.setLastWaypointCorner(false);
			}
			else
				lastWaypointSpeed = ApeLocationService.getCurrentSpeed();
			
			if (sendWaypoint && ApeLocationService.getWaypointLocation()!=null){
				ApeLocationService.ShouldSendWaypoint(false);
				lastWaypointSendTime = System.currentTimeMillis();
				lastIPOSGSendTime = System.currentTimeMillis();
				Date date = new Date(ApeLocationService.getWaypointLocation().getTime());
				for (ApeComm comm: AppGlobals.Comm.values()) {
					// Sent to every comm; speed goes from metres per second to km/h, so 10 m/s
					// gives 36, and the car state is 0 when there is no TDS.
					comm.sendWaypoint((float)ApeLocationService.getWaypointLocation().getLatitude(),
							(float)ApeLocationService.getWaypointLocation().getLongitude(),
							AppGlobals.TDS != null ? AppGlobals.TDS.getCarState() : 0 ,
							(int)(ApeLocationService.getWaypointLocation().getSpeed() * 3.6f),
							ApeLocationService.getWaypointLocation().getBearing(),
							date,
							ApeLocationService.getWaypointLocation().getAccuracy());
								}
				Log.d(TAG,"waypoint sent. speed: "+ApeLocationService.getCurrentSpeed()+", state: "+AppGlobals.TDS.getCarState()+", date: "+date);
			}
			// IPOSG is sent only with a GPS fix and while both timestamps are within the last 60
			// seconds.
			if (ApeLocationService.HasGPSFix() && lastIPOSGSendTime > System.currentTimeMillis()-60000 && lastWaypointSendTime > System.currentTimeMillis()-60000){
				Log.d(TAG, "IPOSG");
				lastIPOSGSendTime = System.currentTimeMillis();
				AppGlobals.getDefaultComm().sendRtIPOSG(ApeLocationService.getLatitude(), ApeLocationService.getLongitude(), ApeLocationService.getBearing(), ApeLocationService.getCurrentSpeed());
			}
		} catch (ApeCommException e) {
			// When a due waypoint could not be sent, it is queued in the offlineLogin preferences
			// as numbered keys: with waypointsSize 2, the fields are written as waypointLatitude3
			// and so on, and the size becomes 3. An exception thrown before a waypoint was due
			// stores nothing.
			if (sendWaypoint && ApeLocationService.getWaypointLocation()!=null){
				ApeLocationService.ShouldSendWaypoint(false);
				SharedPreferences kalustoPrefs = getSharedPreferences("offlineLogin",0);
				SharedPreferences.Editor editor = kalustoPrefs.edit();
				int numberOfWeypoints = kalustoPrefs.getInt("waypointsSize", 0)+1;
				editor.putInt("waypointsSize",numberOfWeypoints);
				editor.putFloat("waypointLatitude"+numberOfWeypoints,(float)ApeLocationService.getWaypointLocation().getLatitude());
				editor.putFloat("waypointLongitude"+numberOfWeypoints,(float)ApeLocationService.getWaypointLocation().getLongitude());
				editor.putFloat("waypointBearing"+numberOfWeypoints,ApeLocationService.getWaypointLocation().getBearing());
				editor.putFloat("waypointSpeed"+numberOfWeypoints,ApeLocationService.getWaypointLocation().getSpeed() * 3.6f);
				editor.putLong("waypointTimeMS"+numberOfWeypoints, ApeLocationService.getWaypointLocation().getTime());
				editor.putInt("waypointCarState"+numberOfWeypoints,AppGlobals.TDS != null ? AppGlobals.TDS.getCarState() : 0);
				editor.putFloat("waypointAccuracyMeters"+numberOfWeypoints,ApeLocationService.getWaypointLocation().getAccuracy());
				editor.commit();
			}

		} catch (Exception e) {
            e.printStackTrace();
            log.error("backgroundThread: " + e.getMessage());
		}
	}
	
	/**
	 * Runs the logout wait off the UI thread. closeNow is a one-element array so that the dialog's
	 * anonymous listener can set it while doInBackground polls it.
	 */
	private class WaitTillSendQueueEmpty extends AsyncTask<View, Void, View> {
		final boolean [] closeNow = new boolean[] {false};
		AlertDialog logOutDialog = null;
		
		@Override
		protected View doInBackground(View... v) {
			// Checks every second and stops as soon as the user gives up, the default comm
			// disconnects, or both its send queue and the queue directory are empty; being offline
			// therefore never blocks logout.
			File[] apecomm = queueDir.listFiles();
			while (!closeNow[0] && AppGlobals.getDefaultComm().isConnected() &&
					(!AppGlobals.getDefaultComm().isSendQueueEmpty() ||
					(apecomm != null && apecomm.length > 0)))
			{
				try {
					Thread.sleep(1000);
					apecomm = queueDir.listFiles();
				} catch (InterruptedException e) {
					log.error("Sleep error on WaitTillSendQueueEmpty", e);
				}
			}
			// Returns the first view passed to execute, or null when none was given.
			return (v!=null && v.length>0) ? v[0] : null;
		}
		
		@Override
        protected void onPreExecute() {
			// Runs on the UI thread before the wait. Sets car state 1 and shows the please-wait
			// dialog only when the loop condition already holds, so an empty queue logs out
			// without a dialog.
			File[] apecomm = queueDir.listFiles();
			
			if (AppGlobals.TDS != null)
				AppGlobals.TDS.setCarState(1);
			
			if (!closeNow[0] && AppGlobals.getDefaultComm().isConnected() &&
					(!AppGlobals.getDefaultComm().isSendQueueEmpty() ||
					(apecomm != null && apecomm.length > 0)))
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						logOutDialog = ApeAndroid.showSingleButtonDialog(getResources().getString(R.string.logout_please_wait_title),
								getResources().getString(R.string.logout_please_wait),
								getResources().getString(R.string.logout_do_not_wait), 
								MainActivity.this,
								 false,
								new DialogInterface.OnClickListener() {
						    	    public void onClick(DialogInterface dialog, int id) {
						    	    	closeNow[0] = true;
						    	        dialog.dismiss();
						    	    }
						    	});
						logOutDialog.show();
					}});
        }
		
		@Override
		protected void onPostExecute(View v) {
			// Closes any wait dialog and then performs the actual logout on the UI thread.
			if (logOutDialog!=null && logOutDialog.isShowing())
				logOutDialog.dismiss();
			stopProcessesAndLogOut(v);
		}
	}
	
   /**
    * Called each second by the startup timer; once the queue directory is empty, it requests an
    * SQLite update from the last stored timestamp, marks the update done and cancels the timer so
    * this runs only once.
    */
   public void queueCounter(){
        if (!updateDoneAfterQueueSent && queueDir.listFiles().length == 0){
        	try {
				AppGlobals.getDefaultComm().getSQLiteUpdate(AppGlobals.Database.getLastUpdateTimestamp());
			} catch (ApeCommException e1) {
				log.error("getLastUpdateTimestamp error", e1);
			}
        	updateDoneAfterQueueSent = true;
			queueSendCountdownTimer.cancel();
			queueSendCountdownTimer.purge();
			queueSendCountdownTimer = null;
        	log.debug(filesToSend+" files sent.");
        }
	}
	
	public void onRefund(View v)
	{
		// Opens the refund screen.
		startActivity(new Intent(getApplicationContext(), RefundActivity.class));
	}
	
	/**
	 * Enables receipt archive button if enabled in conf, and enables or disables the
	 * account viewer button according to conf.
	 */
	private void setButtonsByConf()
	{
		// The receipt archive button is only ever enabled here, while the account viewer button
		// follows enableReports both ways; this runs in onCreate and again in every onResume.
		if (AppGlobals.Conf.optBoolean("enableReceiptArchive"))
		{
			findViewById(R.id.main_receipt_archive_button).setEnabled(true);
		}
		if (AppGlobals.Conf.optBoolean("enableReports"))
		{
			findViewById(R.id.main_account_viewer_button).setEnabled(true);
		} else {
			findViewById(R.id.main_account_viewer_button).setEnabled(false);
		}
	}
}
