package fi.dallatra.ape.comm;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import fi.dallatra.ape.ApeCommCertificates;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.ProductInfo;
import fi.dallatra.ape.tds.ReservationOffer;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * The handler fields below are optional callbacks registered by the UI layer; when one is null,
 * processMessage still does any local work for that message type but skips the callback.
 */
public class ApeComm {
	private static final String TAG = "ApeComm";
	final String TLS_SELECT_CIPHERSUITES[] = { "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA" };
	/**
	 * Used as the TCP connect timeout both for the session socket and for one-off requests made
	 * through SingleSenderThread.
	 */
	final int CONNECT_TIMEOUT = 10000; //milliseconds
	/**
	 * Upper bound (exclusive) of the random part added to RECONNECT_MINIMUM_DELAY, so each
	 * reconnect wait falls in [minimum, minimum + 20000) ms.
	 */
	final int RECONNECT_RANDOM_DELAY = 20000; //milliseconds
	/**
	 * Read timeout used only while waiting for AREP after AUTH; once AREP arrives, syncWaitForAREP
	 * sets the socket timeout back to 0 (no timeout).
	 */
	final int AUTH_TIMEOUT = 21000; //milliseconds
	/**
	 * Not final because the sender thread rewrites it before each reconnect wait, based on how
	 * many attempts in a row have failed.
	 */
	int RECONNECT_MINIMUM_DELAY = 10000; //milliseconds
	
	/**
	 * Cleared only by stop() and set again by start(); every worker loop in this class checks it
	 * to decide whether to keep running.
	 */
	private boolean connectionStayActive = true;
	private Thread		senderThread;
	/**
	 * In-memory FIFO of messages for the live session; connect() clears it, so anything still
	 * queued when a reconnect starts is dropped.
	 */
	private LinkedBlockingDeque<ApeCommMsg> sendQueue;
	private Random		random;
	/**
	 * Directory under the app's files dir named after commName; it holds the .que files that the
	 * persistent queue thread sends and deletes.
	 */
	private File		queueSubPath;
	/**
	 * Current session socket, replaced on each connect and set to null by closeSocket; sendDirect
	 * writes to whatever socket is current.
	 */
	private Socket		socket;
	private SessionInfo	si = new SessionInfo();
	private Thread		persistentSendQueueThread;
	private PersistentSendQueueHandler persistentSendQueueHandler;
	/**
	 * Set true as soon as the TLS socket exists (before authentication), and cleared on any send
	 * or receive error, on the 120 s silence check and by closeSocket.
	 */
	private boolean connected = false;
	/**
	 * Set true only after an AREP has been processed; the receiver thread does not read from the
	 * socket while this is false.
	 */
	private boolean authed = false;
	/**
	 * Set by the sender thread when the initial connect fails for a reason other than
	 * apecomm_auth, and cleared when an AREP arrives or when an online retry begins.
	 */
	private boolean offlineLogin = false;
	/**
	 * While true, the sender's offline retry loop pauses in 1 s steps instead of trying to
	 * reconnect.
	 */
	private boolean offlineLoginDialog = false;
	/**
	 * Server address that accepted the last successful AUTH; getConnectedServerAddress returns
	 * only its first two characters.
	 */
	private String 	connectedServer = "";
	
	private ApeCommCertificates apeCommCertificates;
	private String[]	serverAddressesArr; //not in connect order
	
	private int 		serverPort;
	/**
	 * Time in ms of the last data seen during auth and of the last PING afterwards; sendQueued
	 * declares the connection dead when it is more than 120000 ms old.
	 */
	private long		lastRxTimestamp = 0;
	/**
	 * Time of the last full reservation reload; the receiver thread requests a new one when this
	 * is more than 10800 s old.
	 */
	private long		lastASqliteUpdateTimestampMillis = 0;
	/**
	 * Time of the last single-reservation request; pending ids in sqliteChangeUpdates are
	 * requested again once this is more than 60 s old.
	 */
	private long		lastSQLITEChangeUpdate = System.currentTimeMillis();
	private Context context = null;
	private Logger log;
	private SSLSocketFactoryEx sslFactory;
	/**
	 * Reservation ids requested with A_SQLiteChangeUpdateRequest and not yet answered; each id
	 * appears at most once, and an A_SQLiteChangeUpdate reply removes it.
	 */
	private ArrayList<String> sqliteChangeUpdates = new ArrayList<String>();
	
	//
	//Persistent send queue data
	//
	private HashMap<String, Long> persistentSendsInFlight = null;
	/**
	 * Wraps from 999 back to 0 and is stored under "sendQueueCounter" after each use, so numbering
	 * carries on across restarts.
	 */
	private int queueCounter; //Is also filename ordinal within send
	private SharedPreferences prefs;

	/**
	 * Names the queue directory, the CSV file used for full reloads, and the apecomm column value
	 * whose rows a full reload deletes.
	 */
	private String commName;
	
	//
	// Handlers
	//
	private IConnectionHandler connHandler;
	private IApeCommHandler imsgHandler;
	private IApeCommHandler fileGetHandler;
	private IApeCommHandler openOrdersHandler;
	private IApeCommHandler phoneBookHandler;
	private IApeCommHandler openOrderResponseHandler;
	private IApeCommHandler accountReportHandler;
	private IApeCommHandler bulletinsHandler;
	private IApeCommHandler stationInfoHandler;
	private IApeCommHandler feetableHandler;
	private IApeCommHandler vCardHandler;
	
	private IApeCommHandler locationsUpdateHandler;
	private IApeCommHandler appVersionUpdateHandler;
	private IApeCommHandler obsoleteVersionHandler;
	private IApeCommHandler appVersionOKHandler;
	private IApeCommHandler sqliteUpdateCSVHandler;
	private IApeCommHandler sqliteHandlerUpdateRefresh;
	private IApeCommHandler reservationOfferHandler;
	private IApeCommHandler reservationOfferErrorHandler;
	private IApeCommHandler dublicateConnectionHandler;
	private IApeCommHandler myStatusHandler;
	private IApeCommHandler preOrdersHandler;
	private IApeCommHandler changeReservationHandler;
	private IApeCommHandler changeUpdateSqliteHandler;
	private IApeCommHandler getReceiptHandler;
	private IApeCommHandler fuelReportHandler;
	private IApeCommHandler orderReleaseHandler;
	private IApeCommHandler kalustoFeaturesHandler;
	private IApeCommHandler latestTravelsHandler;
	
	private IApeCommHandler forcelogoutHandler;
    private Thread          sqliteUpdateAfterQSendThread;
    private IApeCommHandler tripDeductableHandler;
	private IApeCommHandler companyInfoHandler;
	
	public boolean isConnectionStayActive() {
		return connectionStayActive;
	}
	
	/**
	 * Counts only QSEND files sent and awaiting acknowledgement, not messages in the in-memory
	 * deque; it depends on the map created by the persistent queue thread, so it belongs after
	 * start().
	 */
	public Boolean isSendQueueEmpty()
	{
		return persistentSendsInFlight.size() < 1;
	}

	/**
	 * Called by the UI; while the flag is true, the sender thread pauses its offline-to-online
	 * retries.
	 */
	public void offLineLoginDialog(boolean offlineLoginDialog) {
		this.offlineLoginDialog = offlineLoginDialog;
	}
	
	/**
	 * Each setter stores a callback that processMessage invokes from a worker thread (the
	 * receiver, or the sender during authentication), so handlers must not assume they run on the
	 * UI thread.
	 */
	public void setConnHandler(IConnectionHandler connHandler) {
		this.connHandler = connHandler;
	}
	public void setImsgHandler(IApeCommHandler imsgHandler) {
		this.imsgHandler = imsgHandler;
	}	
	public void setFileGetHandler(IApeCommHandler fileGetHandler) {
		this.fileGetHandler = fileGetHandler;
	}	
	public void setOpenOrdersHandler(IApeCommHandler openOrdersHandler) {
		this.openOrdersHandler = openOrdersHandler;
	}
	public void setOpenOrderResponseHandler(IApeCommHandler openOrderResponseHandler) {
		this.openOrderResponseHandler = openOrderResponseHandler;
	}
	public void setPreOrdersHandler(IApeCommHandler preOrdersHandler) {
		this.preOrdersHandler = preOrdersHandler;
	}
	public void setStationInfoHandler(IApeCommHandler stationInfoHandler) {
		this.stationInfoHandler = stationInfoHandler;
	}
	public void setPhoneBookHandler(IApeCommHandler phoneBookHandler) {
		this.phoneBookHandler = phoneBookHandler;
	}
	public void setAccountReporthandler(IApeCommHandler accountReportHandler) {
		this.accountReportHandler = accountReportHandler;
	}
	public void setBulletinsHandler(IApeCommHandler bulletinsHandler) {
		this.bulletinsHandler = bulletinsHandler;
	}	
	public void setFeetableHandler(IApeCommHandler feetableHandler) {
		this.feetableHandler = feetableHandler;
	}	
	public void setLocationsUpdateHandler(IApeCommHandler locationsUpdateHandler) {
		this.locationsUpdateHandler = locationsUpdateHandler;
	}
	public void setAppVersionUpdateHandler(
			IApeCommHandler appVersionUpdateHandler) {
		this.appVersionUpdateHandler = appVersionUpdateHandler;
	}
	public void setObsoleteVersionHandler(
			IApeCommHandler obsoleteVersionHandler) {
		this.obsoleteVersionHandler = obsoleteVersionHandler;
	}
	public void setAppVersionOKHandler(
			IApeCommHandler appVersionOKHandler) {
		this.appVersionOKHandler = appVersionOKHandler;
	}
	public void setMyStatusHandler(
			IApeCommHandler myStatusHandler) {
		this.myStatusHandler = myStatusHandler;
	}
	public void setSqliteUpdateCSVHandler(IApeCommHandler sqliteUpdateCSVHandler) {
		this.sqliteUpdateCSVHandler = sqliteUpdateCSVHandler;
	}
	public IApeCommHandler getSqliteUpdateCSVHandler() {
		return this.sqliteUpdateCSVHandler;
	}
	public void setReservationOfferHandler(IApeCommHandler reservationOfferHandler) {
		this.reservationOfferHandler = reservationOfferHandler;
	}
	public IApeCommHandler getReservationOfferHandler() {
		return this.reservationOfferHandler;
	}	
	public void setDublicateConnectionHandler(IApeCommHandler dublicateConnectionHandler) {
		this.dublicateConnectionHandler = dublicateConnectionHandler;
	}
	public IApeCommHandler getDublicateConnectionHandler() {
		return this.dublicateConnectionHandler;
	}	
	public void setTripDeductableHandler(IApeCommHandler tripDeductableHandler) {
		this.tripDeductableHandler = tripDeductableHandler;
	}
	public IApeCommHandler getTripDeductableHandler() {
		return this.tripDeductableHandler;
	}
	public void setCompanyInfoHandler(IApeCommHandler companyInfoHandler) {
		this.companyInfoHandler = companyInfoHandler;
	}

	public IApeCommHandler getCompanyInfoHandler() {
		return this.companyInfoHandler;
	}
	
	public void setReservationOfferErrorHandler(IApeCommHandler reservationOfferErrorHandler) {
		this.reservationOfferErrorHandler = reservationOfferErrorHandler;
	}
	public void setChangeReservationHandler(IApeCommHandler changeReservationHandler) {
		this.changeReservationHandler = changeReservationHandler;
	}
	public void setChangeUpdateSqliteHandler(IApeCommHandler changeUpdateSqliteHandler) {
		this.changeUpdateSqliteHandler = changeUpdateSqliteHandler;
	}
	public void setSqliteHandlerUpdateRefresh(IApeCommHandler sqliteHandlerUpdateRefresh) {
		this.sqliteHandlerUpdateRefresh = sqliteHandlerUpdateRefresh;
	}
	public void setGetReceiptHandler(IApeCommHandler getReceiptHandler) {
		this.getReceiptHandler = getReceiptHandler;
	}	
	
	public void setFuelReportHandler(IApeCommHandler fuelReportHandler) {
		this.fuelReportHandler = fuelReportHandler;
	}
	
	public void setVCardHandler(IApeCommHandler vCardHandler) {
		this.vCardHandler = vCardHandler;
	}
	
	public void setOrderReleasehandler(IApeCommHandler orderReleaseHandler) {
		this.orderReleaseHandler = orderReleaseHandler;
	}
	
	public void setKalustoFeaturesHandler(IApeCommHandler kalustoFeaturesHandler) {
		this.kalustoFeaturesHandler = kalustoFeaturesHandler;
	}
	
	public void setLatestTravelsHandler(IApeCommHandler latestTravelsHandler) {
		this.latestTravelsHandler = latestTravelsHandler;
	}
	
	public void setForceLogoutHandler(IApeCommHandler forcelogoutHandler) {
		this.forcelogoutHandler = forcelogoutHandler;
		
	}
	
	/**
	 * Mutable session state shared by all threads: start() fills the credentials, an AREP message
	 * fills the server-assigned ids, createOfflineSessionInfo restores ids from preferences, and
	 * stop() blanks the credentials.
	 */
	public class SessionInfo {
		public int CarId;
		public String YID;
		public Date LoginTimestamp;
		public int ReceiptBaseID;
		public int TravelBaseID;		
		public String UserId;
		public String CarRegNumber;
		public String CPIN;
		public int Kilometers;
		public int logOutKilometers;
		public int ShortUserId;
		public String UserPIN;
		public String AuthCode;
		public String toString()
		{
			// Used in log lines; it includes the ids and registration number but leaves out CPIN,
			// UserPIN and AuthCode.
			return "[" + LoginTimestamp + ": car:" + CarId + "/" + CarRegNumber + " user:" + ShortUserId + "/" + UserId + " trav/rpt:" + TravelBaseID + "/" + ReceiptBaseID + " yid:" + YID + "]";
		}
	}
	
	/**
	 * Rebuilds the session from the values that AREP handling saved in the "offlineLogin"
	 * preferences; keys never saved give 0, "0" or "" as written below. LoginTimestamp is set to
	 * the current time because the stored timestamp is only a string and is not read back.
	 */
	public void createOfflineSessionInfo()
	{
		SharedPreferences prefs;
		prefs = context.getSharedPreferences("offlineLogin", 0);
		
		si.CarId = prefs.getInt("carId", 0);
		si.YID = prefs.getString("yid", "0");
		si.LoginTimestamp = new Date();
		si.ReceiptBaseID = prefs.getInt("receiptBaseId",0);
		si.TravelBaseID = prefs.getInt("travelBaseId", 0);		
		si.UserId = prefs.getString("userId", "0");
		si.logOutKilometers = 0;
		si.ShortUserId = prefs.getInt("shortUserId", 0);
		si.CarRegNumber = prefs.getString("carRegNumber", "");
		this.log.info("Offline, getting car id from prefs");
		Log.d("offline", "createOfflineSessionInfo: " + si.toString());
	}
	
	public SessionInfo getSessionInfo() { return si; }
	
	/**
	 * 
	 * @param serverAddresses server addresses separated by ';'
	 * @param serverPort
	 * @param apeCommCertificates 
	 * @throws KeyManagementException 
	 * @throws NoSuchAlgorithmException 
	 */
	public ApeComm(String serverAddresses, int serverPort, ApeCommCertificates apeCommCertificates, Context context, String commName)
			throws NoSuchAlgorithmException, KeyManagementException
	{
		// Prepares state only; no connection is made until start(). The SSL factory is fetched
		// once here and reused for every session and one-off request.
		this.apeCommCertificates = apeCommCertificates;
		
		// Splits a ';'-separated list, e.g. "host1;host2" gives two entries; an empty string still
		// gives one (empty) entry, so connect() always has at least one address to try.
		this.serverAddressesArr = serverAddresses.split(";");

		this.serverPort = serverPort;

		// Port 6667 is replaced by 6668; any other port is used as given.
		if (serverPort == 6667) {
			this.serverPort = 6668;
		}

		senderThread = null;

		sendQueue = new LinkedBlockingDeque<ApeCommMsg>();

		random = new Random();

		this.context = context;
		this.commName = commName;
		this.prefs = context.getSharedPreferences("", 0);
		// Restores the queue file counter so that new .que names continue from where the last run
		// stopped.
		this.queueCounter = this.prefs.getInt("sendQueueCounter", 0);

		log = LogManager.getLogger("ApeComm");

		log.info("ApeComm initialized. Total server addresses: " + serverAddressesArr.length);

		this.queueSubPath = new File(context.getFilesDir(), commName);
		// mkdir() returns false when the directory already exists, so success is judged by the
		// isDirectory check that follows rather than by this return value.
		log.info("ApeComm queue path: " + this.queueSubPath + " " + this.queueSubPath.mkdir());
		
		if (!this.queueSubPath.isDirectory()) {
			log.error("ApeComm: queue path creation failed: " + this.queueSubPath);
		}
		
		this.sslFactory = this.apeCommCertificates.getSSLSocketFactory();
	}
	
	public boolean IsSenderActive()
	{
		return (senderThread != null);
	}

	public String getCommName() {
		return commName;
	}

	/**
	 * Only the path changes; unlike the constructor, the directory is not created here. The
	 * persistent queue thread reads queueSubPath on each pass, so it picks up the new directory.
	 */
	public void setCommName(String commName) {
		this.commName = commName;
		this.queueSubPath = new File(context.getFilesDir(), commName);
	}

	public File QueuePath()
	{
		return this.queueSubPath;
	}
	
	
	/**
	 * Takes effect on the next connect attempt, which reads serverAddressesArr again.
	 */
	public void setServerAddressesArr(String serverAddresses) {		
		this.serverAddressesArr = serverAddresses.split(";");
	}
	
	/**
	 * 
	 * @param username
	 * @param carRegNumber
	 * @param password
	 * @param kilometers
	 * @param pin PIN used to verify user when accessing functions like account report on driver device.
	 * @param authCode
	 */
	public void start(String username, String carRegNumber, String password,
					  int kilometers, String pin, String authCode) {

		// A second start() is ignored while senderThread is set; stop() clears it only at the end
		// of its cleanup thread, so a start() issued right after stop() can also return without
		// doing anything.
		if (senderThread != null) return;

		si.UserId = username;
		si.CarRegNumber = carRegNumber;
		si.CPIN = password;
		si.Kilometers = kilometers;
		// CarId stays 0 until an AREP supplies the real value, so waypoints built before that
		// carry CAR_ID 0.
		si.CarId = 0;
		si.UserPIN = pin;
		si.AuthCode = authCode;
	
		log.info("start login u=" + username + " car=" + si.CarRegNumber);
		
		connectionStayActive = true;
		
		// The sender thread connects first and only then creates the receiver thread, so no
		// receiving happens before the first authentication attempt.
		this.senderThread = new Thread(new SenderThread());
		this.senderThread.setName("ApeCommSender");
		this.senderThread.start();

		// The persistent queue thread starts straight away but sends nothing until connected
		// becomes true.
		this.persistentSendQueueHandler = new PersistentSendQueueHandler(this.context);
		this.persistentSendQueueThread = new Thread(this.persistentSendQueueHandler);
		this.persistentSendQueueThread.setName("PSQ");
		this.persistentSendQueueThread.start();

		
	}
	
	
	/**
	 * Returns at once; the blocking parts (sending QUIT, closing the socket, joining the sender)
	 * run on a separate cleanup thread, while the credentials below are blanked on the caller's
	 * thread.
	 */
	public void stop(int logoutKilometers)
	{
		
		new Thread(new Runnable() {
			public void run() {
				log.debug("<<< CLEANUP");
				// Clearing the flag first lets every worker loop leave after its current step.
				connectionStayActive = false;
				if (persistentSendQueueThread != null) {
					// The interrupt wakes the persistent queue thread from its 10 s sleep so it
					// can see the cleared flag.
					persistentSendQueueThread.interrupt();
				}
				// QUIT goes out only on an authenticated session, and is written directly because
				// the sender thread that drains the deque is about to exit.
				if (authed) {
					try
					{
						sendDirect(new ApeCommMsg("QUIT").addParam(String.valueOf(logoutKilometers)));
						log.debug("QUIT sent");
					} catch (Exception e) {
						log.error("QUIT: " + e.getMessage());
					}
				}
				// Closing the socket makes a blocking read on it fail, so the receiver loop wakes
				// up and sees the cleared flag.
				closeSocket();
				try
				{
					log.debug("Join senderThread...");
					
					// If the sender is in its reconnect sleep (up to 120000 + 20000 ms), this join
					// lasts until that sleep ends.
					senderThread.join();
					
					log.debug("senderThread joined");
				} catch(Exception e)
				{
					log.error("JOIN: " + e.getMessage());
				}
				senderThread = null;
				persistentSendQueueThread = null;
				log.debug(">>> END CLEANUP");
			}
		}).start();
		
		
		
		// With blank credentials, any connect attempt made afterwards fails with apecomm_auth
		// before AUTH is sent.
		si.UserId = "";
		si.CarRegNumber = "";
		si.CPIN = "";
		si.UserPIN = "";
		si.AuthCode = "";
		connectedServer = "";
		offlineLogin = false;
	}
	
	/**
	 * Accepts a message only while connected; otherwise it throws apecomm_notconnected and the
	 * message is not kept anywhere.
	 */
	protected void sendQueued(ApeCommMsg msg) throws ApeCommException {
		long rxTimestampNow = System.currentTimeMillis();
		long lastRxAgeSecs = rxTimestampNow - lastRxTimestamp;

		// Silence check: with the last PING at t=0, a call at t=130000 gives 130000 > 120000, so
		// the connection is marked down, this call throws, and the sender loop starts a reconnect.
		if (connected && lastRxAgeSecs > 120000) {
			log.warn("NO DATA RECEIVED FOR 120s - connection timeout detected at " + msg.getTmcpMsg().substring(0, 5));
			connected = false;
		}

		if (!connected) {
			throw new ApeCommException("apecomm_notconnected");
		}

		// Appended at the tail; the sender thread takes messages from the head, so order is kept.
		sendQueue.addLast(msg);
	}
	
	/**
	 * Synchronized so that the sender, receiver (PONG) and persistent queue threads never
	 * interleave the bytes of two messages on the shared socket.
	 */
	protected synchronized void sendDirect(ApeCommMsg msg) throws IOException {
		Log.d(TAG, "Sent apecomm message: " + msg.getTmcpMsg());
		socket.getOutputStream().write(msg.getTmcpBytes());
		socket.getOutputStream().flush();
	}
	
	/**
	 * Shutdown and close errors are ignored; the flags are cleared and the field is set to null
	 * even when there was no socket.
	 */
	protected void closeSocket()
	{
		if (socket != null) {			
			log.debug("closing Socket");
			try {
				socket.shutdownInput();
				socket.shutdownOutput();
			} catch (Exception e) {}
			try {
				socket.close();
			} catch (Exception e) {}
			log.debug("closed Socket");
		}
		connected = false;
		authed = false;
		socket = null;
	}
	
	/**
	 * token is one frame without its "<EOF>" marker; the first line is the message type and later
	 * lines are the fields tmp[1..]. Any exception inside is logged and rethrown as a generic
	 * "processMessage failed", which the receiver thread treats as a lost connection.
	 */
	protected void processMessage(String token) throws Exception {
		try
		{
		    // String.split drops trailing empty strings, so a frame with missing or empty last
		    // fields gives a shorter array; indexing past its end throws and ends in the generic
		    // failure below.
		    String[] tmp = token.split("\n");
		    String msgType = tmp[0];

			// no need to spam the log file with frequent message contents.
		    if (!msgType.equals("MYSTATUS") &&
				!msgType.equals("TDS_OPENORDERS") &&
				!token.contains("wp.xml") &&
				!msgType.equals("PING")) {

		    	log.info("Received apecomm message: " + token);
			} else {
				Log.d(TAG, "Received apecomm message: " + token);
			}

		    if(msgType.equals("PING"))
			{   
		    	// After authentication only PING refreshes lastRxTimestamp, so the 120 s check in
		    	// sendQueued relies on the server sending pings.
		    	lastRxTimestamp = System.currentTimeMillis();
		    	
		    	
		    	// PONG is written directly from the receiver thread instead of going through the
		    	// deque.
		    	sendDirect(ApeCommMsg.PONG);
		    	
			} else if (msgType.equals("AREP")) {
				// AREP layout as read here: tmp[1] login time in SQL format, tmp[3] short user id,
				// tmp[4] and tmp[5] of the form "x/n" whose part after '/' is the travel and
				// receipt base id, tmp[6] YID, tmp[7] car id; tmp[2] is not read. Each value is
				// also saved to the "offlineLogin" preferences.
				SharedPreferences offlinePrefs = context.getSharedPreferences("offlineLogin", 0);
				SharedPreferences.Editor edit = offlinePrefs.edit();
				offlineLogin = false;
				si.LoginTimestamp = ApeFormat.sqlDateTimeFormat().parse(tmp[1]);
				edit.putString("loginTimeStamp", si.LoginTimestamp.toString());

				si.ShortUserId = Integer.parseInt(tmp[3]);

				// Example: tmp[4] = "t/1200" splits to ["t","1200"], giving TravelBaseID 1200.
				si.TravelBaseID = Integer.parseInt(tmp[4].split("/")[1]);
				edit.putInt("travelBaseId", si.TravelBaseID);
				
				si.ReceiptBaseID = Integer.parseInt(tmp[5].split("/")[1]);
				edit.putInt("receiptBaseId",si.ReceiptBaseID);
				
				si.YID = tmp[6];
				edit.putString("yid", si.YID);
				
				si.CarId = Integer.valueOf(tmp[7]);
				edit.putInt("carId",si.CarId);
				
				// Resets the counters that queueSaveFile_QSEND increments for each travel_ or
				// payment_ file queued while offline.
				edit.putInt("travelBaseIdAdd",0);
				edit.putInt("receiptBaseIdAdd",0);
				edit.putString("carRegNumber",si.CarRegNumber);
				
				edit.commit();
				
				
				
				
				// Waypoints recorded while offline are stored under keys with suffixes
				// 1..waypointsSize; -1 means none are stored.
				int waypointsSize = offlinePrefs.getInt("waypointsSize", -1);
				log.debug("waypoints to send: " + waypointsSize);
				
				if(waypointsSize>-1)
				{
					// Example: waypointsSize = 3 replays suffixes 1, 2 and 3.
					for(int i=1; i<waypointsSize+1; i++)
					{
						long waypointTime = offlinePrefs.getLong("waypointTimeMS"+i, 0);
						float waypointSpeed = offlinePrefs.getFloat("waypointSpeed"+i, 0);
						float waypointAccuracyMeters = offlinePrefs.getFloat("waypointAccuracyMeters"+i, 0);
						int waypointcarState = offlinePrefs.getInt("waypointCarState"+i, 0);
						
						// Each stored waypoint is offered to every registered ApeComm; a comm that
						// is not connected throws from sendQueued, which is only logged, and the
						// keys are removed below whether or not any send succeeded.
						for(ApeComm aComm : AppGlobals.Comm.values())
						{
							try {
								aComm.sendWaypoint(offlinePrefs.getFloat("waypointLatitude"+i, 0), offlinePrefs.getFloat("waypointLongitude"+i, 0), waypointcarState, (int) waypointSpeed, offlinePrefs.getFloat("waypointBearing"+i, 0), new Date(waypointTime), waypointAccuracyMeters);
							} catch (ApeCommException e) {
								log.error("offline waypoint not sent via " + aComm.getCommName() + ": " + e.getMessage());
							}
						}
						edit.remove("waypointLatitude"+i);
						edit.remove("waypointLongitude"+i);
						edit.remove("waypointBearing"+i);
						edit.remove("waypointSpeed"+i);
						edit.remove("waypointTimeMS"+i);
						edit.remove("waypointCarState"+i);
						edit.remove("waypointAccuracyMeters"+i);
					}
					if(waypointsSize>-1)
					{
						edit.remove("waypointsSize");
					}
					
					edit.commit();
				}
				 
				log.debug("Saved sessioninfo for offline login: " + si.toString());

				 			
			    log.info("AREP received carId "+ si.CarId +": "+ si);
			    // Restarting both timers makes the 3-hour full reload and the 60 s change retries
			    // count from this login.
			    this.lastASqliteUpdateTimestampMillis = System.currentTimeMillis();
			    this.lastSQLITEChangeUpdate = System.currentTimeMillis();
			    // Set last, after the session data is in place; the receiver thread starts reading
			    // only once this is true.
			    authed = true;
		    }
			else if (msgType.equals("FAIL")) {
		    	// FAIL forwards tmp[1] to the account report handler first; if it arrives before
		    	// authentication it is also reported as apecomm_auth, and syncWaitForAREP then
		    	// throws.
		    	if (accountReportHandler!=null) {
		    	  	 accountReportHandler.handleAccountReport(tmp[1]);
		    	}
				if (!authed && connHandler != null) {
			   		connHandler.connectionEvent(false, "apecomm_auth", tmp[1]);
					return;
				}
			} else if (msgType.equals("TALK")) {
				// tmp[1] "1" marks an advertisement; tmp[3] is Base64 of UTF-8 text in which the
				// first newline separates subject from body.
				boolean isAdvertisement = tmp[1].equals("1");
				String  senderId = tmp[2];
				byte[]  subjAndMessage_b = Base64.decode(tmp[3], Base64.NO_WRAP);
				String  subjAndMessage = new String(subjAndMessage_b,"UTF-8");
				int     subjNewlineIdx = subjAndMessage.indexOf('\n');
				String  subject, message;

				// With no newline in the text, indexOf gives -1, substring(0, -1) throws and the
				// frame ends in the generic failure.
				subject = subjAndMessage.substring(0, subjNewlineIdx);
				message = subjAndMessage.substring(subjNewlineIdx+1);
   				
				if(imsgHandler!=null){
   					imsgHandler.handleIMsg(isAdvertisement, senderId, subject, message);
   				}
			} else if (msgType.equals("GETORDERMANUALLY")) {
				// An id that cannot be parsed is passed to the handler as null.
				Integer orderNumber = null;
				try
				{
					orderNumber = Integer.parseInt(tmp[1]);
				} catch (Exception e) {
					log.error("GETORDERMANUALLY", e);
				}	
				log.debug(token);
				if(openOrderResponseHandler!=null) {
					openOrderResponseHandler.handleOpenOrderResponse(orderNumber);
					return;
				}
		    } else if (msgType.equals("FILE_GET")) {
		    	String fileName = tmp[1];
		    	log.debug("FILE_GET " + fileName);
		    	try {
		    		Runtime runtime = Runtime.getRuntime();
					log.info("Memory usage free: " + runtime.freeMemory() / 1024 + "K total: " + (runtime.totalMemory() / 1024) + "K used: " + ((runtime.totalMemory() - runtime.freeMemory()) / 1024) + "K");
		    	} catch (Exception e) {
					log.error("error getting memory usage: " + e.getMessage());
		    	}
		    	if(fileGetHandler!=null){
		    		fileGetHandler.handleFILE_GET(fileName);
		    	}
		    } else if (msgType.equals("CHCONF_SET")) {
		    	// The decoded value has the form key=value; a quote, CR or LF makes it throw, and
		    	// split("=") uses only the first two pieces, so "a=b=c" sets a to b while a value
		    	// with no '=' throws on parts[1].
		    	String param = new String(Base64.decode(tmp[1], Base64.NO_WRAP), "UTF-8");
		    	if (param.indexOf('"') != -1 || param.indexOf('\n') != -1 || param.indexOf('\r') != -1) {
			    	throw new InvalidParameterException("invalid characters detected in confstring: " + param);
		    	}
		    	String parts[] = param.split("=");

				AppGlobals.Conf.put(parts[0], parts[1]);

				log.debug("ChConf: " + parts[0] + " = " + parts[1]);
				// The confirmation goes out through the queue before the configuration is saved to
				// storage.
				sendChConfResult("OK " + parts[0] + " = " + parts[1]);

				AppGlobals.Conf.saveClientConf();
				return;
		    } else if (msgType.equals("CHCONF_GET")) {
				sendChConfResult(AppGlobals.Conf.toString());
				return;
		    } else if (msgType.equals("SREP")) {
		    	// SREP is only logged.
		    	if (tmp[1].equals("OK")) {
		    		Log.d(TAG, "SREP ");
		    	} else {
		    		Log.d(TAG, "SREP failure: " + tmp[1]);
		    	}
		    	return;
		    } else if (msgType.equals("QSENDREP")) {
			    // tmp[1] names the acknowledged .que file; it is dropped from the in-flight map
			    // and deleted, provided it resolves inside the queue directory.
			    String fname = tmp[1];
		    	if (!fname.equals("wp.xml") && !fname.startsWith("wp_") ) log.debug("QSENDREP " + fname);
				persistentSendsInFlight.remove(fname);

				persistentSendQueueHandler.ackReceivedFile(this.queueSubPath, fname);
			    return;
			} else if (msgType.equals("TDS_OPENORDERS")) {
				// Syntax:
				// TDS_OPENORDERS
				// [base64(JSONstr)]
				String str = new String(Base64.decode(tmp[1], Base64.NO_WRAP), "UTF-8");
				if(openOrdersHandler!=null){
					openOrdersHandler.handleOpenOrders(str);
					return;
				}
			} else if (msgType.equals("ENNAKOT")) {
			    String base64jsonString = "";

				// The payload is optional here; when it is missing the handler gets an empty
				// string.
				if(tmp.length>1){
					base64jsonString = new String(Base64.decode(tmp[1], Base64.NO_WRAP), "UTF-8");
				}
				if (preOrdersHandler!=null) {
					preOrdersHandler.handlePreOrders(base64jsonString);
					return;
				}
			} else if (msgType.equals("BULLETINS")) {
				String base64jsonString = new String(Base64.decode(tmp[1], Base64.NO_WRAP), "UTF-8");
				if (bulletinsHandler!=null) {
					bulletinsHandler.handleBulletins(base64jsonString);
					return;
				}
			} else if (msgType.equals("STATIONINFO_JSON")) {
				String base64jsonString = new String(Base64.decode(tmp[1], Base64.NO_WRAP), "UTF-8");
				if (stationInfoHandler!=null) {
					stationInfoHandler.handleStationInfo(base64jsonString);
					return;
				}
			} else if(msgType.equals("PHBK")) {
				String base64jsonString = new String(Base64.decode(tmp[1], Base64.NO_WRAP), "UTF-8");
				if(phoneBookHandler!=null){
					phoneBookHandler.handlePhoneBook(base64jsonString);
					return;
				}
			}  else if(msgType.equals("ACCT")) {
				String accountReportJSONString = new String(Base64.decode(tmp[1], Base64.NO_WRAP),"UTF-8");
				if(accountReportHandler!=null){
					accountReportHandler.handleAccountReport(accountReportJSONString);
					return;
				}
			} else if(msgType.equals("FEETABLE")){
				String feetableJSON = new String(Base64.decode(tmp[1],Base64.NO_WRAP),"UTF-8");
				if(feetableHandler!=null){
					feetableHandler.handleFeeTable(feetableJSON);
					return;
				}				
			} else if(msgType.equals("LOCATIONS")) {
				// The payload is gzip data; it is unpacked into the private file locations.xml,
				// and the handler receives that file name.
				byte[] compress = Base64.decode(tmp[1], Base64.NO_WRAP);
				log.debug("Compressed data length: " + compress.length);
				decompressGZipDocumentToFile(compress, "locations.xml");
				if(locationsUpdateHandler!=null){
					locationsUpdateHandler.handleLocationsUpdate("locations.xml");
					return;
				}								
			} else if(msgType.equals("APP_VERSION_UPDATE")) {
				// Sets car state 1 unless the state is already 9 or 1; tmp[1] is the version name
				// and tmp[2] the URL passed on.
				if (AppGlobals.TDS!=null && AppGlobals.TDS.getCarState()!=9 && AppGlobals.TDS.getCarState()!=1) {
					AppGlobals.TDS.setCarState(1);
				}
				String versionName = tmp[1];
				String url = tmp[2];
				if (appVersionUpdateHandler!=null) {
					appVersionUpdateHandler.handleAppVersionUpdate(versionName, url);
					return;
				}
			} else if(msgType.equals("OBSOLETE_APE_VERSION")){
				if (AppGlobals.TDS!=null && AppGlobals.TDS.getCarState()!=9 && AppGlobals.TDS.getCarState()!=1) {
					AppGlobals.TDS.setCarState(1);
				}
				String versionName = tmp[1];
				String url = tmp[2];
				if (obsoleteVersionHandler!=null) {
					obsoleteVersionHandler.handleObsoleteVersion(versionName, url);
					return;
				}
			} else if(msgType.equals("APP_VERSION_OK")) {
				// Unlike the two version messages above, this sets state 0 whatever the current
				// state is.
				if (AppGlobals.TDS!=null)
					AppGlobals.TDS.setCarState(0);
				if (appVersionOKHandler!=null) {
					appVersionOKHandler.handleAppVersionOK();
					return;
				}
			} else if(msgType.equals("MYSTATUS")) {
				String base64jsonString = new String(Base64.decode(tmp[1], Base64.NO_WRAP), "UTF-8");
				if(myStatusHandler!=null){
					myStatusHandler.handleMyStatus(base64jsonString);
					return;
				}
			} else if(msgType.equals("A_SQLiteUpdateRequest")) {
				// A full reload happens only when no QSEND file awaits acknowledgement and the
				// "apecomm0" directory is empty; otherwise a helper thread waits for both to drain
				// and then asks for the update again.
				if (this.isSendQueueEmpty() && new File(this.context.getFilesDir(), "apecomm0").listFiles().length <= 0) { //Only perform if active has no to be send files and inactive send queue file count is 0
					if(sqliteUpdateCSVHandler!=null) {
						this.lastASqliteUpdateTimestampMillis = System.currentTimeMillis();
						log.debug("SQLiteUpdate compressed: " + tmp[1].length());
						String  fname = "sqlite_reservations_" + commName + ".csv";
						int     unzippedBytes = decompressGZipDocumentToFile(Base64.decode(tmp[1], Base64.NO_WRAP), fname);
						log.debug("SQLiteUpdate decompress: " + unzippedBytes);
						
						Cursor rcur = null;
						
						// This comm's route points and reservations are deleted before the CSV
						// import, so the import replaces this comm's whole set.
						AppGlobals.Database.getDatabase().execSQL("DELETE FROM vehicle_reservations_routepoints WHERE apecomm='"+ commName + "';");
						AppGlobals.Database.getDatabase().execSQL("DELETE FROM vehicle_reservations WHERE apecomm='"+ commName + "';");
						// The full reload passes false, while the single-reservation path below
						// passes true.
						sqliteUpdateCSVHandler.handleSQLiteUpdateCSV(fname,false);
						log.debug("took " + (System.currentTimeMillis() - this.lastASqliteUpdateTimestampMillis) + " ms");
						int reservationCount = 0;
						try
						{
							// Counts reservations whose state is neither 2 nor 9 and whose type is
							// not 6; the count is passed to the mailbox message.
							rcur = AppGlobals.Database.getDatabase().rawQuery("SELECT count(*) FROM vehicle_reservations WHERE reservations_state != 2 AND reservations_state != 9 AND reservations_type != 6", null);
		
							rcur.moveToFirst();
							reservationCount = rcur.getInt(0);
						} finally {
							if (rcur != null) {
								rcur.close();
							}
						}
						if(AppGlobals.Mailbox != null)
							AppGlobals.Mailbox.createSqliteUpdateMessage(reservationCount);
						
						if(sqliteHandlerUpdateRefresh != null){
							sqliteHandlerUpdateRefresh.handleSqliteUpdateRefresh();
						}
						return;
					}
				} else {
					// At most one helper thread runs; requests that arrive while it is alive are
					// dropped, since it will ask again itself.
					Thread t = sqliteUpdateAfterQSendThread;
					if (t == null || !t.isAlive()) {
						sqliteUpdateAfterQSendThread = new Thread(new SqliteUpdateAfterQSendThread());
						sqliteUpdateAfterQSendThread.setName("SqliteUpdateAfterQSendThread");
						sqliteUpdateAfterQSendThread.start();
					}
				}				
			} else if(msgType.equals("CHANGE_UPDATE_SQLITE")){
				// tmp[1] is the reservation id and tmp[2] "1" selects refresh: its route points
				// are deleted and a fresh copy requested; any other value deletes the reservation
				// and acknowledges with succeed or fail.
				String export_system_id = tmp[1];
				boolean isActive = tmp[2].equals("1") ? true : false;
				if(isActive){ 
					log.info("Updating reservation: " + export_system_id);
					Cursor routepointsCursor = null;
					
					try {
						
						// The counts before and after the delete are used only for the log line.
						routepointsCursor = AppGlobals.Database.getDatabase().rawQuery("SELECT count(*) FROM vehicle_reservations_routepoints WHERE reservations_export_system_id=?", new String[] { export_system_id });
						
	
						
						routepointsCursor.moveToFirst();
						int routepoints = routepointsCursor.getInt(0);
						
						log.debug("Deleting " + routepoints + " routepoints.");
						
						AppGlobals.Database.getDatabase().execSQL("DELETE FROM vehicle_reservations_routepoints WHERE reservations_export_system_id=?", new Object[] { export_system_id });
						
						routepointsCursor.close();
						routepointsCursor = AppGlobals.Database.getDatabase().rawQuery("SELECT count(*) FROM vehicle_reservations_routepoints WHERE reservations_export_system_id=?", new String[] { export_system_id });
						
						routepointsCursor.moveToFirst();
						int routepointsLeft = routepointsCursor.getInt(0);
						
						log.debug("routepoints from " + export_system_id + " deleted. (Total " + String.valueOf(routepoints - routepointsLeft) + ")");
					} catch (Exception e){
						
						log.error("Error while updating reservation", e);
						
					} finally {
						if (routepointsCursor != null) {
							routepointsCursor.close();
						}
					}
					
					
					// Runs even if the counting above threw; the id joins the pending list and the
					// A_SQLiteChangeUpdate reply re-imports the reservation.
					getSQLiteChangeUpdate(export_system_id);					
					
				} else { 
					log.info("Deleting reservation: " + export_system_id);
					
					Cursor name = null;
					String nameStr = null;
					// Becomes true only when the delete finished before the acknowledgement was
					// queued.
					boolean trusted = false;
					
					try {
						
						String sqlQuery = "SELECT reservations_name FROM vehicle_reservations WHERE reservations_export_system_id = ?"; 
						name = AppGlobals.Database.getDatabase().rawQuery(sqlQuery, new String[] { export_system_id });
						
						name.moveToFirst();
						if(!name.isAfterLast()){
							nameStr = name.getString(0);
						}
						
						deleteReservation(export_system_id);
						
						trusted = true;
						
						ApeCommMsg ackMsg = new ApeCommMsg("SQLiteChangeUpdateRequestAck");
						ackMsg.addParam("succeed");
						// An exception in this block, including one from sendQueued when not
						// connected, leads to the catch below, which queues a fail acknowledgement
						// instead.
						sendQueued(ackMsg);
						
						if(nameStr!=null) if(AppGlobals.Mailbox != null) AppGlobals.Mailbox.createOrderDeleteMessage(nameStr);
						if(changeReservationHandler!=null) changeReservationHandler.handleReservationChangeUpdate(export_system_id, trusted, nameStr);						
						return;
					} catch (Exception e) {
						ApeCommMsg ackMsg = new ApeCommMsg("SQLiteChangeUpdateRequestAck");
						ackMsg.addParam("fail");
						sendQueued(ackMsg);
						
						log.error("SQLiteChangeUpdateRequestAck failed: " + e.getMessage());
					} finally {
						
						if (name != null) {
							name.close();
						}
					}
					return;
				}
				
			} else if(msgType.equals("A_SQLiteChangeUpdate")){
				// tmp[1] is the reservation id and tmp[2] Base64 gzip CSV; removing the id from
				// the pending list stops the receiver's minute retries for it.
				final String export_system_id = tmp[1];
				sqliteChangeUpdates.remove(export_system_id);
				
				final String body = tmp[2];
				log.info("SQLiteChangeUpdate for: " + export_system_id);
				
				byte[] compress = Base64.decode(body, Base64.NO_WRAP);
				String fname = "sqlite_reservation_" + export_system_id + ".csv";
				decompressGZipDocumentToFile(compress, fname);
				
				if(sqliteUpdateCSVHandler!=null) {
					sqliteUpdateCSVHandler.handleSQLiteUpdateCSV(fname,true);
				} else log.warn("sqliteUpdateCSVHandler is null!");

				if(changeUpdateSqliteHandler!=null) {
					changeUpdateSqliteHandler.handleChangeUpdateSqlite(export_system_id);
				} else {
					log.warn("changeUpdateSqliteHandler is null!");
				}				
				
				// Clears any completed_reservations row for this id after the import.
				AppGlobals.Database.getDatabase().execSQL("DELETE FROM completed_reservations WHERE completed_export_system_id=?", new Object[] { export_system_id });
				
				String name = "";
				int type = 0;
				int state = 0;

				{ //mailManager create orderupdate
					Cursor nameCursor = null;
					try {
						nameCursor = AppGlobals.Database.getDatabase().rawQuery("SELECT reservations_name, reservations_type, reservations_state FROM vehicle_reservations WHERE reservations_export_system_id=?", new String[] { export_system_id });

						// If the row is not found, the query is repeated after 1 s; if that finds
						// it, AppGlobals.GetAndSendFile is called with ape.log, and either way a
						// full update is requested before the row is read. If the second query is
						// empty too, getString throws and the catch below calls GetAndSendFile as
						// well.
						if(nameCursor.moveToFirst()) {
							name = nameCursor.getString(0);
							type = nameCursor.getInt(1);
							state = nameCursor.getInt(2);
						} else {
							// retry once after a short wait
							Thread.sleep(1000);
							nameCursor.close();
							nameCursor = AppGlobals.Database.getDatabase().rawQuery("SELECT reservations_name, reservations_type, reservations_state FROM vehicle_reservations WHERE reservations_export_system_id=?", new String[] { export_system_id });
							if(nameCursor.moveToFirst()) {
								log.debug("SENT TO SERVER DUE TO SECOND READ BEING SUCCESFUL AFTER FIRST READ FAILED");
								
								AppGlobals.GetAndSendFile(this, "ape.log", log, this.context);
							}
							getSQLiteUpdate();
							name = nameCursor.getString(0);
							type = nameCursor.getInt(1);
							state = nameCursor.getInt(2);
						}
						if (AppGlobals.Mailbox != null) {
							AppGlobals.Mailbox.createOrderUpdateMessage(name, type, state);
						}
					} catch(Exception e){
						log.error("Error while writing to reservation update to mail", e);
						log.debug("SENT TO SERVER DUE TO POSSIBLE A_SQLiteChangeUpdate FAILURE");
						AppGlobals.GetAndSendFile(this, "ape.log", log, this.context);
						
					} finally {
						if (nameCursor != null) {
							nameCursor.close();
						}
					}
				}

				// The refresh callback runs even if the mailbox step failed.
				if(sqliteHandlerUpdateRefresh!=null) sqliteHandlerUpdateRefresh.handleSqliteUpdateRefresh();
				
				
			} else if (msgType.equals("RECEIPT")) {
				log.debug(token);				
				// "NOTFOUND" reaches the handler with amount 0; otherwise tmp[1] is parsed as the
				// float amount and tmp[2] is the receipt text.
				if (tmp[1].equals("NOTFOUND")){
					if(getReceiptHandler!=null) getReceiptHandler.handleGetReceipt(tmp[1], 0);
					return;
				} else {
					if(getReceiptHandler!=null) getReceiptHandler.handleGetReceipt(tmp[2], Float.parseFloat(tmp[1]));
					return;
				}
			} else if (msgType.equals("PolttoaineInfo")) {
				// Decoded with the platform default charset, unlike the UTF-8 decoding used by
				// most other message types.
				if(fuelReportHandler != null) fuelReportHandler.handleFuelReport(new String(Base64.decode(tmp[1], Base64.NO_WRAP)));
			} else if (msgType.equals("VCARD_RESULT")) {

				Base64.decode(tmp[1], Base64.NO_WRAP);
				if(vCardHandler != null) vCardHandler.handleVCardInfo(new String(Base64.decode(tmp[1], Base64.NO_WRAP)));
			} else if(msgType.equals("RESERVATION_OFFER")){
				
				// tmp[1] is Base64 JSON that must contain exportSystemId, and tmp[2] the expiry
				// time; if the time does not parse, expiry becomes now + 120000 ms.
				String data = new String(Base64.decode(tmp[1], Base64.NO_WRAP));
				
				if(reservationOfferHandler!=null){

					Date expirationDate = new Date();
					try {
					    expirationDate = ApeFormat.sqlDateTimeFormat().parse(tmp[2]);
					} catch (ParseException e) {
						log.error(e.getMessage());
						expirationDate.setTime(expirationDate.getTime() + 120000);
					} catch (Exception e) {
						log.error(e.getMessage());
						expirationDate.setTime(expirationDate.getTime() + 120000);
					}
					
					JSONObject json = new JSONObject(data);
					// The acknowledgement is sent for every offer, before deciding whether to show
					// it.
					sendReservationAck(json.getString("exportSystemId"));
					
					// In car state 1 the offer is not shown: the car state is sent again and the
					// server is told the car is occupied.
					if(AppGlobals.TDS.getCarState() == 1)
					{
						AppGlobals.TDS.sendCarStateToServer();
						sendReservationOfferOccupied(json.getString("exportSystemId"));
					} else {
						reservationOfferHandler.handleReservationOffer(data, expirationDate);
					}
					
					
				}
			} else if (msgType.equals("RESERVATION_OFFER_ERROR")) {
				// The JSON must contain errorMessage; if it does not, getString throws after the
				// handler has already run.
				String data = new String(Base64.decode(tmp[1], Base64.NO_WRAP));
				JSONObject json = new JSONObject(data);
				if(this.reservationOfferErrorHandler != null) 
					this.reservationOfferErrorHandler.handleReservationOfferError(json);
				log.warn("Server sent reservation offer error: " + json.getString("errorMessage"));
			} else if(msgType.equals("GetKalustoFeatures")){
				if(kalustoFeaturesHandler!=null){
					kalustoFeaturesHandler.handleKalustoFeaturesHandler(new String(Base64.decode(tmp[1], Base64.NO_WRAP)));				 
				}
			} else if(msgType.equals("LatestTravels")){
				if(latestTravelsHandler!=null){
					latestTravelsHandler.handleLatestTravels(new String(Base64.decode(tmp[1], Base64.NO_WRAP)));
				}
			} else if(msgType.equals("DUPLICATE_CONNECTION")){
				
				
				AppGlobals.DublicateConnectionLogout();
				
				if(dublicateConnectionHandler!=null){
					dublicateConnectionHandler.handleDublicateConnection();
				}
			}
			else if(msgType.equals("TRIP_DEDUCTIBLE")){
				// Stays null when the field is missing or does not parse, and the handler receives
				// that null.
				Float tripDeductiblePrice = null;
				if(tmp.length > 1) {
					try {
						tripDeductiblePrice = Float.parseFloat(tmp[1]);
					} catch(Exception e){
						log.error(e);
					}
				}
				if(tripDeductableHandler != null) {
					tripDeductableHandler.handleTripDeductible(tripDeductiblePrice);
				}
			}
			else if(msgType.equals("COMPANY_INFO")) {
				// Needs four fields after the type; a shorter frame is logged and ignored.
				if (tmp.length < 5) {
					log.error("Received COMPANY_INFO msg with insufficient information");
					return;
				}
				if (companyInfoHandler != null) {
					companyInfoHandler.handleCompanyInfo(tmp[1], tmp[2], tmp[3], tmp[4]);
				}
			}
			else if(msgType.equals("FORCE_LOGOUT"))
				{
					// Same car-state rule as the version messages: set to 1 unless already 9 or 1,
					// then tmp[1] goes to AppGlobals.ForceLogout.
					if (AppGlobals.TDS!=null && AppGlobals.TDS.getCarState()!=9 && AppGlobals.TDS.getCarState()!=1) {
						AppGlobals.TDS.setCarState(1);
					}
					AppGlobals.ForceLogout(tmp[1]);
					if (forcelogoutHandler !=null) 
					{ 
						this.forcelogoutHandler.handleForceLogout();
						
					}
				} 
			else {
					// Unknown types are logged and otherwise ignored; they do not count as a
					// failure.
					log.warn("Unknown TMCP message: " + token);
					return;
			}
		}
		catch(Exception e)
		{
			log.error("processMessage "+e.getMessage(), e);
			log.debug("MSG:" + token);
			// Callers see only this generic message; the real cause is in the log. During
			// authentication it reaches connect() as apecomm_unknown.
			throw new Exception("processMessage failed");
		}
	}
	
	/**
	 * Deletes the reservation row first and then its route points, both matched by export id.
	 */
	private void deleteReservation(String export_system_id){
		AppGlobals.Database.getDatabase().execSQL("DELETE FROM vehicle_reservations WHERE reservations_export_system_id = ?", new Object[] { export_system_id });
		AppGlobals.Database.getDatabase().execSQL("DELETE FROM vehicle_reservations_routepoints WHERE reservations_export_system_id = ?", new Object[] { export_system_id });
	}

	/**
	 * Overwrites the private file fname with the gunzipped bytes and returns how many bytes were
	 * written; GZIPInputStream.read returns -1 at the end, which ends the loop. Corrupt data
	 * throws, and the output stream is still closed.
	 */
	private int decompressGZipDocumentToFile(byte[] compress, String fname) throws Exception {
		FileOutputStream fos = context.openFileOutput(fname, Context.MODE_PRIVATE);
		try {
		  byte[] readed = new byte[8*1024];
		  ByteArrayInputStream bais = new ByteArrayInputStream(compress);
		  GZIPInputStream gis = new GZIPInputStream(bais);

		  int charCount = 0;
		  int read;
		  while ( (read=gis.read(readed)) > 0) {
			  fos.write(readed, 0, read);
			  charCount += read;
		  }

		  gis.close();
		  return charCount;
		}
		finally {
		  fos.close();
		}
	}
	
	/**
	 * Shared by all three readers. Example: buffer "PING<EOF>AR" returns "PING" and leaves "AR",
	 * since five characters are removed for the marker; with no complete frame it returns null and
	 * the buffer is left untouched.
	 */
	public static String nextTMCPToken(StringBuilder sbInBuf)
	{
		int eofIndex = sbInBuf.indexOf("<EOF>");
	    String token;
	    if(eofIndex != -1)
	    {
	    	token = sbInBuf.substring(0, eofIndex);
	    	sbInBuf.delete(0, eofIndex + 5);
	    	return token;
	    }
	    else
	    {
	    	return null;
	    }
	}
	
	public boolean isConnected() {
		return connected;
	}
	
	/**
	 * Reads frames until an AREP (processed, then return) or a FAIL (processed, then apecomm_auth
	 * thrown); other frames read in between are consumed without being processed, and the buffer
	 * is local to this call.
	 */
	private void syncWaitForAREP(Socket conn) throws Exception {
		log.info("wait for AREP..");
		StringBuilder sb = new StringBuilder(2048);
		String token;
		byte[] buf = new byte[2048];
		boolean foundAREP = false;
		// A server that stays silent longer than AUTH_TIMEOUT causes a socket timeout exception,
		// so the attempt fails instead of hanging.
		conn.setSoTimeout(AUTH_TIMEOUT);
					
		while(connectionStayActive && !foundAREP) {
			// A blocking read limited by AUTH_TIMEOUT, so a silent server ends the wait with a
			// socket timeout.
			int len = conn.getInputStream().read(buf, 0, 2048);
			
			if (len > 0) {
				sb.append(new String(buf, 0, len));
			} else {
				// EOF or nothing read
				throw new IOException("inputStream EOF reached at AUTH");
			}
			
			lastRxTimestamp = System.currentTimeMillis();
			
			while( (token = nextTMCPToken(sb)) != null) {
		    	if (token.startsWith("AREP")) {
		    		// Reads on the session socket block without limit from here on; a dead link is
		    		// then caught by the 120 s check in sendQueued.
		    		conn.setSoTimeout(0);
		    		log.debug("Got AREP: " + token);
		    		processMessage(token);
		    		foundAREP = true;
		    		log.info("Auth O.K.");
		    		return;
		    	} else if (token.startsWith("FAIL")) {
		    		log.debug("Got FAIL: " + token);
		    		processMessage(token);
		    		// connect() records this as the error for this server and moves on to the next
		    		// address.
		    		throw new ApeCommException("apecomm_auth");
		    	}
			}
		}
	}
	
	/**
	 * The configuration text is sent as Base64 of its UTF-8 bytes.
	 */
	public void sendChConfResult(String data) throws Exception {
		ApeCommMsg msg = new ApeCommMsg("CHCONF_RESULT");
		msg.addParam(Base64.encodeToString(data.getBytes("UTF-8"), Base64.NO_WRAP));
		sendQueued(msg);
	}

	/**
	 * Compresses with java.util.zip.Deflater in its default zlib format, looping until the
	 * deflater reports finished, then sends the Base64 of the result.
	 */
	public void sendChConfResultCompressed(byte[] data) throws Exception {
		log.debug("Length uncompressed: " + data.length);

		Deflater def = new Deflater();
		def.setInput(data);
		def.finish();

		ByteArrayOutputStream baosZip = new ByteArrayOutputStream();
		byte[] buff = new byte[8*1024];
		while(!def.finished()) {
			int count = def.deflate(buff);
			baosZip.write(buff, 0, count);
		}

		def.end();

		byte[] zipBytes = baosZip.toByteArray();

		log.debug("Length compressed: " + zipBytes.length);

		ApeCommMsg msg = new ApeCommMsg("CHCONF_RESULT_DEFLATE");
		msg.addParam(Base64.encodeToString(zipBytes, Base64.NO_WRAP));
		sendQueued(msg);
	}

	/**
	 * Runs on its own thread over a separate TLS connection with no AUTH, so it works without a
	 * session; the first response frame, or nulls on failure, goes to callback.handleTmcp.
	 */
	public void sendSingleRequest(ApeCommMsg msg, IApeCommHandler callback) {
		
		Thread singleSenderThread = new Thread(new SingleSenderThread(msg, callback));
		singleSenderThread.setName("SingleSenderThread");
		singleSenderThread.start();
	}

	/**
	 * Check if there is a car with that plate number along with its authentication code. ACAR message is being sent. 
	 * @param callback
	 */
	public void sendACAR(String carRegNumber, String oneTimeToken, IApeCommHandler callback)
	 {		
		//ACAR\n
		//carnumber\n
		//oneTimeToken\n
		//android_id\n
		//0/1 determined new phone
		ApeCommMsg msg = new ApeCommMsg("ACAR");
		// Sent through sendSingleRequest, so it needs no logged-in session; the last field is "0"
		// when authentication codes are already stored for this plate and "1" otherwise.
		msg.addParam(carRegNumber);
		msg.addParam(oneTimeToken);
		msg.addParam(Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID));
		
		if(AppGlobals.AFS.loadAuthenticationCodes(context).containsKey(carRegNumber))
			msg.addParam("0");
		else
			msg.addParam("1"); 
		
		sendSingleRequest(msg,callback);

	}
	

	public void sendAcceptTds(int crid, int puid)
			throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("SETLOCATION");
		// Both ids are sent as decimal strings.
		msg.addParam(String.valueOf(crid));
		msg.addParam(String.valueOf(puid));
		sendQueued(msg);
	}
	
	public void sendCarState(int state) throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("SET_STATE");
		msg.addParam(String.valueOf(state));
		sendQueued(msg);
	}

	/**
	 * A null price sends nothing; otherwise a state-info file carrying only the route point id and
	 * the price is queued.
	 */
	public void sendSetRoutepointPrice(int routepoints_id, Float routepoints_point_price) {
		if(routepoints_point_price==null) 
			return;
		sendRoutepointStateInfo(""+routepoints_id, null, null, null, null, null, null, null, null, null, null, null, null, null,
				routepoints_point_price.toString());		
	}
	
	/**
	 * Builds the waypoint XML with the session's CarId (0 before any AREP) and TRAVEL_ID fixed at
	 * 0, and sends it as a QSEND named wp.xml through the in-memory queue, so it throws when not
	 * connected.
	 */
	public void sendWaypoint(float latitude, float longitude, int carState, int speed, float bearing, Date date, float waypointAccuracyMeters)
			throws ApeCommException {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><WAYPOINT>";

		xml += "  <LATITUDE>"+latitude+"</LATITUDE>";
		xml += "  <LONGITUDE>"+longitude+"</LONGITUDE>";
		xml += "  <STATUS>"+carState+"</STATUS>";
		xml += "  <SPEED>"+speed+"</SPEED>";
		xml += "  <DIRECTION>"+bearing+"</DIRECTION>";
		xml += "  <CAR_ID>"+this.si.CarId+"</CAR_ID>"; //SessionInfo.carid
		xml += "  <TIMESTAMP>"+ApeFormat.sqlDateTimeFormat().format(date)+"</TIMESTAMP>";
		xml += "  <TRAVEL_ID>" + 0 + "</TRAVEL_ID>";
		xml += "  <ACCURACY_METERS>"+waypointAccuracyMeters+"</ACCURACY_METERS>";
		xml += "</WAYPOINT>";

		sendAsQSEND(xml, "wp.xml");
	}
	
	public void sendRtIPOSG(float latitude, float longitude, float bearing, float speed)
			throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("IPOSG");
		// Locale.US keeps '.' as the decimal separator; e.g. latitude 60.1234567 gives "60.12346",
		// bearing 12.6 gives "13" and speed 3.24 gives "3.2".
		msg.addParam(String.format(Locale.US, "%.5f", latitude));
		msg.addParam(String.format(Locale.US, "%.5f", longitude));
		msg.addParam(String.format(Locale.US, "%.0f", bearing));
		msg.addParam(String.format(Locale.US, "%.1f", speed));

		sendQueued(msg);
	}
	
	/**
	 * Takes car and user id from the default comm's session rather than this one; a not-connected
	 * error is printed and not thrown to the caller.
	 */
	public void getLatestTravels() throws ApeCommException{
		
		ApeCommMsg msg;			
		try {
			msg = new ApeCommMsg("GETLATESTRAVELS");
			msg.addParam(String.valueOf(AppGlobals.getDefaultComm().getSessionInfo().CarId));
			msg.addParam(String.valueOf(AppGlobals.getDefaultComm().getSessionInfo().UserId));
			sendQueued(msg);
		} catch (ApeCommException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same field layout as a .que file (Base64 text, "0", file name) but goes only
	 * through the in-memory queue; nothing is written to the queue directory.
	 */
	protected void sendAsQSEND(String text, String fname) throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("QSEND");
		try {
			String b64data = Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
			msg.addParam(b64data);
		} catch (UnsupportedEncodingException e) {
			log.error("IMPOSSIBLE: JVM doesn't support UTF-8");
		}
		msg.addParam("0");
		msg.addParam(fname);

		sendQueued(msg);
	}

	/**
	 * Counts every file in the queue directory; the handler exists only after start().
	 */
	public int getNumberOfUnsentFiles() {
		return this.persistentSendQueueHandler.getQueueSize();
	}

	
	public void getOpenOrders() throws ApeCommException{
		ApeCommMsg orderMsg = new ApeCommMsg("TDS_GETOPENORDERS");
		sendQueued(orderMsg);
		
	}
	
	public void getPreOrders() throws ApeCommException {
		ApeCommMsg orderMsg = new ApeCommMsg("GETENNAKOT");
		sendQueued(orderMsg);
	}
	public void getStationInfo()  throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("GETSTATIONINFO_JSON");
		sendQueued(msg);
	}
	public void getStatusBulletins()  throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("GET_STATUS_BULLETINS");
		sendQueued(msg);
	}
	
	public void getPhoneBook() throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("GETP");
		// Sends the session YID, which is set from an AREP or from the offline preferences.
		msg.addParam(getSessionInfo().YID);
		sendQueued(msg);
	}
	
	/**
	 * Only gets update on a single reservation.
	 * @param orderId
	 * @throws ApeCommException
	 */
	public void getSQLiteChangeUpdate(String orderId) throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("A_SQLiteChangeUpdateRequest");
		msg.addParam(orderId);
		
		if(!sqliteChangeUpdates.contains(orderId))
			sqliteChangeUpdates.add(orderId);

		this.lastSQLITEChangeUpdate = System.currentTimeMillis();
		sendQueued(msg);
	}
	
	/**
	 * When not connected this does nothing and does not throw, unlike most request methods.
	 */
	public void getAccountReport(String reportname, String distributor, String usePin, String dateFrom, String dateTo) throws ApeCommException {
		
		if(connected){
			ApeCommMsg reportMsg = new ApeCommMsg("GETA");
			// " 00:00" and " 23:59" are appended to the two dates so the range covers whole days.
			reportMsg.addParam(dateFrom + " 00:00");
			reportMsg.addParam(dateTo + " 23:59");
			reportMsg.addParam(reportname);
			reportMsg.addParam(distributor);
			reportMsg.addParam(usePin);
			sendQueued(reportMsg);
		}

		
	}
	
	public void sendMsg(String alteringData) throws UnsupportedEncodingException, ApeCommException {
		// The text is sent as Base64 of its UTF-8 bytes.
		String b64data = Base64.encodeToString(alteringData.getBytes("UTF-8"), Base64.NO_WRAP);
		ApeCommMsg msg = new ApeCommMsg("BTLK");
		msg.addParam(b64data);
		sendQueued(msg);
	}
	/**
	 * Field order is the sender's YID, the recipient count, each recipient YID, then the Base64
	 * text; the count tells the reader where the recipient list ends.
	 */
	public void sendMulticastMsg(String[] yids, String alteringData) throws UnsupportedEncodingException, ApeCommException {
		String b64data = Base64.encodeToString(alteringData.getBytes("UTF-8"), Base64.NO_WRAP);
		ApeCommMsg msg = new ApeCommMsg("MTLK");
		msg.addParam(getSessionInfo().YID);
		msg.addParam(String.valueOf(yids.length));
		for(int i=0; i< yids.length; i++){
			msg.addParam(yids[i]);
		}
		msg.addParam(b64data);
		sendQueued(msg);
	}
	
	public void takeOpenOrder(String export_system_id) throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("GETORDERMANUALLY");
		msg.addParam(export_system_id);
		sendQueued(msg);
	}
	
	public void getMyStatus() throws ApeCommException{
		ApeCommMsg msg = new ApeCommMsg("GETMYSTATUS");
		sendQueued(msg);
	}
	
	/**
	 * Builds a JSON-like text with unquoted keys and sends it Base64-encoded; driverId carries the
	 * session CarId.
	 */
	public void sendReservationAnswer(boolean accepted, String mTDSOrderId, ReservationOffer.EstimatedTime estimatedTime) throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("RESERVATION_OFFER_ANSWER");
		StringBuilder sb = new StringBuilder();

		sb.append("{\n");
		sb.append("accepted: ");
		if(accepted)
			sb.append("\"true\",");
		else
			sb.append("\"false\",");

		sb.append("\n");
		// Formatted in the device's default time zone; the trailing Z is a literal character.
		String timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(Calendar.getInstance().getTime());
		sb.append("timestamp: \"" + timestamp + "\",");

		sb.append("\n");
		sb.append("estimatedTime: \"");
		// FIVE, TEN and FIFTEEN map to their minute texts; any other value gets the default text.
		switch(estimatedTime){
			case FIVE:{
				sb.append("5min");
				break;
			}
			case TEN:{
				sb.append("10min");
				break;
			}
			case FIFTEEN:{
				sb.append("15min");
				break;
			}
			default:{
				sb.append("yli 15 min");
			}
		} 
		sb.append("\",");
		sb.append("\n");
		sb.append("driverId: \"" + getSessionInfo().CarId + "\",");
		sb.append("\n");
		sb.append("exportSystemId: \""+ mTDSOrderId + "\"");
		sb.append("\n}");
		msg.addParamBase64(sb.toString());
		
		sendQueued(msg);
	}
	
	public void sendReservationDeclineInfo(String declineReason, String comment) throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("RESERVATION_OFFER_DECLINE_INFO");
		msg.addParamBase64(declineReason);
		msg.addParamBase64(comment);
		sendQueued(msg);
	}

	/**
	 * Payload is JSON-like text holding only exportSystemId, Base64-encoded.
	 */
	public void sendReservationAck(String mTDSOrderId) throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("RESERVATION_OFFER_ACK");
		msg.addParamBase64("{\nexportSystemId: \""+ mTDSOrderId + "\"\n}");
		sendQueued(msg);
	}
	

	public void sendReservationOfferOccupied(String mTDSOrderId) throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("RESERVATION_OFFER_OCCUPIED");
		msg.addParamBase64("{\nexportSystemId: \""+ mTDSOrderId + "\"\n}");
		sendQueued(msg);
	}	
	
	public void sendRoutepointSuperInfoConfirmation(int routepointId) throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("ROUTEPOINT_SUPER_INFO_CONFIRMATION");
		// Payload is the route point id and the current SQL-format time on two lines,
		// Base64-encoded.
		String ack = routepointId + "\n" + ApeFormat.sqlDateTimeFormat().format(new Date());
		msg.addParamBase64(ack);
		sendQueued(msg);
	}
	
	public void sendReservationComments(String driverComments, String orderComments) throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("ORDER_DRIVER_COMMENTS");		
		msg.addParamBase64(driverComments);
		msg.addParamBase64(orderComments);
		sendQueued(msg);
	}
	
	public void sendAcceptTdsOrder(String export_system_id, String disapeorderid) throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("ORDER_ACCEPT");
		msg.addParam(export_system_id);
		// Both ids are sent as given.
		msg.addParam(disapeorderid); //distributordriverorder-id
		sendQueued(msg);
	}
	
	public void sendDeclineTdsOrder(String export_system_id) throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("ORDER_DECLINE");
		msg.addParam(export_system_id);
		sendQueued(msg);
	}
	
	public void sendReleaseTdsOrder(String export_system_id) throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("ORDER_RELEASE");
		msg.addParam(export_system_id);
		sendQueued(msg);
	}
	
	public void getFeetable() throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("GET_FEETABLE_VALID");
		sendQueued(msg);
	}
	public void getLocationsXml(String locationTimestamp) throws ApeCommException {
		// "GZip" asks for the compressed form, which the LOCATIONS handler unpacks.
		ApeCommMsg msg = new ApeCommMsg("GETLOCATIONS_NODTD");
		msg.addParam(locationTimestamp);
		msg.addParam("GZip");
		sendQueued(msg);
	}
	public void getAppVersionUpdate() throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("GET_APP_VERSION_UPDATE");
		sendQueued(msg);
	}
	
	public void getCompanyInfo() throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("GET_COMPANY_INFO");
		sendQueued(msg);
	}
	
	/**
	 * Get booking updates
	 * @throws ApeCommException
	 */
	public void getSQLiteUpdate(String timestamp) throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("A_SQLiteUpdateRequest");
		if(timestamp.equals("2000-01-01 00:00:00")){
			AppGlobals.Database.getDatabase().execSQL("DELETE FROM customer_companies2");
		}
		msg.addParam(timestamp);
		sendQueued(msg);
	}
	/**
	 * Sends the request with no timestamp field.
	 */
	public void getSQLiteUpdate() throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("A_SQLiteUpdateRequest");
		sendQueued(msg);
	}
	
	public void sendEmail(String recipient, String subject, String message) throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("SEND_EMAIL");
		msg.addParam(recipient);
		// The recipient goes as plain text; subject and body are Base64.
		msg.addParamBase64(subject);
		msg.addParamBase64(message);
		sendQueued(msg);
	}
	
	public void verifyVCard(String yid) throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("VCARD_VERIFY");
		msg.addParam(yid);
		sendQueued(msg);
	}
	
	//--------------------------------------------------------------------------
	// Convenience methods for sending reservation payload
	//--------------------------------------------------------------------------
	
	public void sendReservationFinishedToServer(String id, Date starttimeDate, Date endtimeDate, float kms) {
		// Marks the local reservation state "2" at once, then writes the update as a misc_ queue
		// file, so it is delivered later even if the device is offline now.
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><ReservationUpdate>";
		xml += "<export_system_id>" + id + "</export_system_id>";
		xml += "<status>2</status>";
		xml += "<reservations_actual_starttime>"+ApeFormat.sqlDateTimeFormat().format(starttimeDate)+"</reservations_actual_starttime>";
		xml += "<reservations_actual_endtime>"+ApeFormat.sqlDateTimeFormat().format(endtimeDate)+"</reservations_actual_endtime>";
		xml += "<reservations_actual_kms>"+kms+"</reservations_actual_kms>";
		xml += "</ReservationUpdate>";
		AppGlobals.Database.updateLocalReservationState(id, "2");
		queueSaveFile_QSEND("misc_", id, "SEND_ReservationUpdate" + "\n" + xml);
	}	
	
	/**
	 * Builds the XML only from non-blank arguments; the state is written under two element names,
	 * and values are inserted as given without escaping.
	 */
	private String sendRoutepointStateInfoString(String routepoints_id, String routepoints_state, String routepoints_actual_lat, String routepoints_actual_lon, String routepoints_destination_actual_lat,
			String routepoints_destination_actual_lon, String routepoints_actual_time, String routepoints_actual_starttime, String routepoints_actual_stoptime, String routepoints_actual_brief,
			String routepoints_actual_start_kms, String routepoints_actual_end_kms, String routepoints_actual_customer_count, String billing_state, String thePrice) {
		StringBuilder strBuild = new StringBuilder();

		strBuild.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

		strBuild.append("<SendRoutepointStateInfo routepoints_id=\"" + routepoints_id + "\">");

		if (routepoints_actual_time != null && !routepoints_actual_time.trim().isEmpty()) {
			strBuild.append("<routepoints_actual_time>" + routepoints_actual_time + "</routepoints_actual_time>");
		}

		if(routepoints_state != null && !routepoints_state.trim().isEmpty())
		{
			strBuild.append("<routepoints_state>" + routepoints_state + "</routepoints_state>");
			strBuild.append("<routepoints_point_state>" + routepoints_state + "</routepoints_point_state>");
		}

		if (thePrice != null && !thePrice.trim().isEmpty()){
			strBuild.append("<routepoints_point_price>" + thePrice +"</routepoints_point_price>");

		}
		
		if (routepoints_actual_lat != null && !routepoints_actual_lat.trim().isEmpty()) {
			strBuild.append("<routepoints_actual_lat>" + routepoints_actual_lat + "</routepoints_actual_lat>");
		}
		
		if (routepoints_actual_lon != null && !routepoints_actual_lon.trim().isEmpty()) {
			strBuild.append("<routepoints_actual_lon>" + routepoints_actual_lon + "</routepoints_actual_lon>");
		}
		
		if (routepoints_destination_actual_lat != null && !routepoints_destination_actual_lat.trim().isEmpty()) {
			strBuild.append("<routepoints_destination_actual_lat>" + routepoints_destination_actual_lat + "</routepoints_destination_actual_lat>");
		}
		
		if (routepoints_destination_actual_lon != null && !routepoints_destination_actual_lon.trim().isEmpty()) {
			strBuild.append("<routepoints_destination_actual_lon>" + routepoints_destination_actual_lon + "</routepoints_destination_actual_lon>");
		}
		
		
		if (routepoints_actual_brief != null && !routepoints_actual_brief.trim().isEmpty()) {
			strBuild.append("<routepoints_actual_brief>" + routepoints_actual_brief + "</routepoints_actual_brief>");
		}
		
		if (routepoints_actual_starttime != null && !routepoints_actual_starttime.trim().isEmpty()) {
			strBuild.append("<routepoints_actual_starttime>" + routepoints_actual_starttime + "</routepoints_actual_starttime>");
		}
		
		if (routepoints_actual_stoptime != null && !routepoints_actual_stoptime.trim().isEmpty()) {
			strBuild.append("<routepoints_actual_stoptime>" + routepoints_actual_stoptime + "</routepoints_actual_stoptime>");
		}
		
		if (routepoints_actual_start_kms != null && !routepoints_actual_start_kms.trim().isEmpty()) {
			strBuild.append("<routepoints_actual_start_kms>" + routepoints_actual_start_kms + "</routepoints_actual_start_kms>");
		}
		
		if (routepoints_actual_end_kms != null && !routepoints_actual_end_kms.trim().isEmpty()) {
			strBuild.append("<routepoints_actual_end_kms>" + routepoints_actual_end_kms + "</routepoints_actual_end_kms>");
		}
		
		if (routepoints_actual_customer_count != null && !routepoints_actual_customer_count.trim().isEmpty()) {
			strBuild.append("<routepoints_actual_customer_count>" + routepoints_actual_customer_count + "</routepoints_actual_customer_count>");
		}
		
		if (billing_state != null && !billing_state.trim().isEmpty()) {
			strBuild.append("<routepoints_billing_state>" + billing_state + "</routepoints_billing_state>");
		}

		strBuild.append("</SendRoutepointStateInfo>");
		

		return strBuild.toString();
	}
	
	/**
	 * Prefixes the Base64 of the XML with the line "RoutePointStateInfo2" and saves it as a misc_
	 * queue file named after the route point id.
	 */
	private void sendRoutepointStateInfo(String routepoints_id, String routepoints_state, String routepoints_actual_lat, String routepoints_actual_lon, String routepoints_destination_actual_lat,
			String routepoints_destination_actual_lon, String routepoints_actual_time, String routepoints_actual_starttime, String routepoints_actual_stoptime, String routepoints_actual_brief,
			String routepoints_actual_start_kms, String routepoints_actual_end_kms, String routepoints_actual_customer_count, String billing_state, String thePrice)
	{
		StringBuilder strBuild = new StringBuilder();
		strBuild.append("RoutePointStateInfo2\n");
		try {
			strBuild.append(Base64.encodeToString(sendRoutepointStateInfoString(""+routepoints_id, routepoints_state, routepoints_actual_lat,
					routepoints_actual_lon,
					routepoints_destination_actual_lat, 
					routepoints_destination_actual_lon,
					routepoints_actual_time,
					routepoints_actual_starttime,
					routepoints_actual_stoptime,
					routepoints_actual_brief,
					routepoints_actual_start_kms,
					routepoints_actual_end_kms,
					routepoints_actual_customer_count,
					billing_state,
					thePrice).getBytes("UTF-8"), Base64.NO_WRAP));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		queueSaveFile_QSEND("misc_", ""+routepoints_id, strBuild.toString());
	}
	
	
	
	/**
	 * The start overloads fill the start-side fields (position, times, brief, start km) and leave
	 * the destination and end fields null, so those elements are omitted.
	 */
	public void sendRoutePointStateInfoStart(int routepoints_id, String routepoints_state, String routepoints_actual_lat, String routepoints_actual_lon, String routepoints_actual_time,
			String routepoints_actual_starttime, String routepoints_actual_brief,String routepoints_actual_start_kms) {
		
		
		sendRoutepointStateInfo(""+routepoints_id, routepoints_state, routepoints_actual_lat,
				routepoints_actual_lon, null, null, 
				routepoints_actual_time, 
				routepoints_actual_starttime, null, routepoints_actual_brief, 
				routepoints_actual_start_kms, null, null, null, null);
		
	}

	public void sendRoutePointStateInfoStart(int routepoints_id, String routepoints_state, String routepoints_actual_lat, String routepoints_actual_lon, String routepoints_actual_time,
			String routepoints_actual_starttime, String routepoints_actual_brief,String routepoints_actual_start_kms, String routepoints_actual_customer_count) {
		
		
		sendRoutepointStateInfo(""+routepoints_id, routepoints_state, routepoints_actual_lat,
				routepoints_actual_lon, null, null, 
				routepoints_actual_time, 
				routepoints_actual_starttime, null, routepoints_actual_brief, 
				routepoints_actual_start_kms, null, routepoints_actual_customer_count, null, null);
		
	}
	
	/**
	 * Carries only the billing state.
	 */
	public void sendRoutePointStateInfoBilling(int routepoints_id, String routepoints_billing_state) {
		sendRoutepointStateInfo(""+routepoints_id, null, null,
				null, null, null, 
				null, 
				null, null, null, 
				null, null, null, routepoints_billing_state, null);
		
	}
	
	/**
	 * The stop overloads fill the destination position, stop time, brief and end km; this one also
	 * leaves the actual time out.
	 */
	public void sendRoutePointStateInfoStop(int routepoints_id, String routepoints_state, String routepoints_destination_actual_lat, String routepoints_destination_actual_lon,
			 String routepoints_actual_stoptime, String routepoints_actual_end_kms, String routepoints_actual_brief) {
		
		
		sendRoutepointStateInfo(""+routepoints_id, routepoints_state, null, null, 				
				routepoints_destination_actual_lat, routepoints_destination_actual_lon, null, null, routepoints_actual_stoptime, 
				routepoints_actual_brief,  null, routepoints_actual_end_kms, null, null, null);
		
	}
	
	public void sendRoutePointStateInfoStop(int routepoints_id, String routepoints_state, String routepoints_destination_actual_lat, String routepoints_destination_actual_lon,
			String routepoints_actual_time, String routepoints_actual_stoptime, String routepoints_actual_end_kms, String routepoints_actual_brief) {
		
		
		sendRoutepointStateInfo(""+routepoints_id, routepoints_state, null, null, 				
				routepoints_destination_actual_lat, routepoints_destination_actual_lon, routepoints_actual_time, 
				null, routepoints_actual_stoptime, 
				routepoints_actual_brief, null, routepoints_actual_end_kms, null, null, null);
		
	}
	
	/**
	 * Fills both start and stop fields in one update.
	 */
	public void sendRoutePointStateInfoSchool(int routepoints_id, String routepoints_state, String routepoints_actual_lat, String routepoints_actual_lon, String routepoints_actual_time,
			String routepoints_actual_starttime, String routepoints_actual_stoptime, String routepoints_actual_brief, String routepoints_actual_start_kms,String routepoints_actual_end_kms) {
		
		
		
		sendRoutepointStateInfo(""+routepoints_id, routepoints_state, routepoints_actual_lat,
				routepoints_actual_lon, null, null, 
				routepoints_actual_time, 
				routepoints_actual_starttime, routepoints_actual_stoptime, routepoints_actual_brief, 
				routepoints_actual_start_kms, routepoints_actual_end_kms, null, null, null);
		
	}
	

	/**
	 * Queued as a misc_ file with the header line SEND_ReservationStateInfo.
	 */
	public void sendReservationStateInfoToServer(String id,	String status) {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><ReservationStateInfo>";
		xml += "<export_system_id>" + id + "</export_system_id>";
		xml += "<status>"+status+"</status>";
		xml += "</ReservationStateInfo>";
		
		queueSaveFile_QSEND("misc_", id, "SEND_ReservationStateInfo" + "\n" + xml);
	}


	/**
	 * Every value is escaped with xmlEscape before it goes into the XML; the result is queued as a
	 * misc_ file with the header line SEND_ReservationService.
	 */
	public void sendReservationService(String id, String name,	String starttime, String endtime, String info, String orderState, String puStreet, String puStreetNumber, String puZip, String puCity, String doStreet, String doStreetNumber, String doZip, String doCity, boolean isStart) {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><ReservationService>";
		xml += "<export_system_id>" + xmlEscape(id) + "</export_system_id>";
		xml += "<name>" + xmlEscape(name) + "</name>";
		xml += "<starttime>" + xmlEscape(starttime) + "</starttime>";
		xml += "<endtime>" + xmlEscape(endtime) + "</endtime>";
		xml += "<info>" + xmlEscape(info) + "</info>";
		xml += "<state>" + xmlEscape(orderState) + "</state>";
		xml += "<start_street>" + xmlEscape(puStreet) + "</start_street>";
		xml += "<start_street_number>" + xmlEscape(puStreetNumber) + "</start_street_number>";
		xml += "<start_zip>" + xmlEscape(puZip) + "</start_zip>";
		xml += "<start_city>" + xmlEscape(puCity) + "</start_city>";
		xml += "<end_street>" + xmlEscape(doStreet) + "</end_street>";
		xml += "<end_street_number>" + xmlEscape(doStreetNumber) + "</end_street_number>";
		xml += "<end_zip>" + xmlEscape(doZip) + "</end_zip>";
		xml += "<end_city>" + xmlEscape(doCity) + "</end_city>";
		xml += "</ReservationService>";
		
		queueSaveFile_QSEND("misc_", id, "SEND_ReservationService" + "\n" + xml);
		
	}	
	
	/**
	 * Example: "A&B" becomes "A&amp;B"; null stays null, which string concatenation then writes as
	 * "null".
	 */
	private static String xmlEscape(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}
	
	/**
	 * Converts both dates to SQL text and delegates to the String overload.
	 */
	public void sendReservationService(String id, String name,	Date starttime, Date endtime, String info, String orderState, String puStreet, String puStreetNumber, String puZip, String puCity, String doStreet, String doStreetNumber, String doZip, String doCity, boolean isStart) {
		sendReservationService(id, name, ApeFormat.sqlDateTimeFormat().format(starttime), ApeFormat.sqlDateTimeFormat().format(endtime), info, orderState, puStreet, puStreetNumber, puZip, puCity, doStreet, doStreetNumber, doZip, doCity, isStart);
	}
	
	/**
	 * Example: prefix "misc_", id "42" and counter 7 give "misc_42_007.que". The counter is
	 * advanced and stored before the file is written, so a failed write still uses up a number.
	 * The file name is stored inside the message, and the server's QSENDREP returns that name so
	 * the file can be deleted.
	 */
	public void queueSaveFile_QSEND(String prefixType, String reservationId, String xmlData) {
		String queueSubPath = context.getFilesDir().toString() + "/" + commName + "/";
		String queueFileName = prefixType + reservationId + "_" + String.format("%03d", queueCounter) + ".que";
		this.queueCounter++;
		// With counter 999 the file gets "_999" and the counter wraps to 0 for the next file.
		if (this.queueCounter == 1000) { //Never let get over 999 and separe the filename by _
			this.queueCounter = 0;
		}
		SharedPreferences.Editor edit = this.prefs.edit();
		edit.putInt("sendQueueCounter", this.queueCounter);
		edit.commit();

		String queueFilePath = queueSubPath + queueFileName;
		try {
			log.debug(".que save: " + queueFilePath);
			Log.d("offline", ".que save: " +queueFilePath);

			String b64data = Base64.encodeToString(xmlData.getBytes("UTF-8"), Base64.NO_WRAP);

			OutputStream o = new FileOutputStream(queueFilePath);
			o.write(("QSEND\n" + b64data + "\n0\n" + queueFileName).getBytes("UTF-8"));
			o.close();

			SharedPreferences offlinePrefs = context.getSharedPreferences("offlineLogin", 0);
			SharedPreferences.Editor offlineEdit = offlinePrefs.edit();

			// Only travel_ and payment_ files bump the offline add counters, which an AREP resets
			// to 0.
			if(prefixType.equals("travel_")) {
				int travelBaseIdAdd = offlinePrefs.getInt("travelBaseIdAdd",0);
				travelBaseIdAdd++;
				offlineEdit.putInt("travelBaseIdAdd",travelBaseIdAdd);
				offlineEdit.commit();
			}
			if(prefixType.equals("payment_")) {
				int receiptBaseIdAdd = offlinePrefs.getInt("receiptBaseIdAdd",0);
				receiptBaseIdAdd++;
				offlineEdit.putInt("receiptBaseIdAdd",receiptBaseIdAdd);
				offlineEdit.commit();
			}

			Log.d("offline", "trAdd: " + offlinePrefs.getInt("travelBaseIdAdd",0));
			Log.d("offline", "recAdd: " + offlinePrefs.getInt("receiptBaseIdAdd",0));

		} catch (Exception e) {
			log.error("queueSaveFile_QSEND: " + e.getMessage());
		}
	}
	
	
	public void GetReceipt(String amount, String device) throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("GETRECEIPT2");
		msg.addParam(amount);
		msg.addParam(device);
		
		sendQueued(msg);
	}
	
	
	public void GetKalustoFeatures() throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("GetKalustoFeatures");
		sendQueued(msg);
	}
	
	public void sendKalustoQueryResult(String str) throws Exception {
		ApeCommMsg msg = new ApeCommMsg("KalustoQueryReport");
		msg.addParam(Base64.encodeToString(str.getBytes("UTF-8"), Base64.NO_WRAP));
		sendQueued(msg);
	}
	
	/**
	 * Stores a whole message without its EOF marker, using the platform default charset; unless it
	 * starts with QSEND, the persistent queue thread sends it once and deletes it without waiting
	 * for an acknowledgement.
	 */
	public void queueSaveFile(String qPrefix, ApeCommMsg msg) {
		String queueSubPath = context.getFilesDir().toString() + "/" + commName + "/";
		String queueFileName = qPrefix + "_" + String.format("%03d", queueCounter) + ".que";
		this.queueCounter++;

		if (this.queueCounter == 1000) { //Never let get over 999 and separe the filename by _
			this.queueCounter = 0;
		}

		SharedPreferences.Editor edit = this.prefs.edit();
		edit.putInt("sendQueueCounter", this.queueCounter);
		edit.commit();

		String queueFilePath = queueSubPath + queueFileName;
		try {
			log.debug(".que save: " + queueFilePath);
			OutputStream o = new FileOutputStream(queueFilePath);
			o.write(msg.getTmcpMsgNoEOF().getBytes());
			o.close();
		} catch (Exception e) {
			log.error("queueSaveFile: " + e.getMessage());
		}
	}
	
	public void getFuelCard(String id) throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("GetPolttoaineInfo");
		msg.addParam(id);
		sendQueued(msg);
	}

	public String getConnectedServerAddress() {
		// Only names longer than two characters give a result; e.g. "ab.host" gives "ab", while
		// "ab" gives "".
		if (connectedServer.length() > 2) {
			return connectedServer.substring(0, 2);
		}

		return "";
	}

	public boolean isOfflineLogin() {
		return this.offlineLogin;
	}

	/**
	 * Owns the session life cycle: the first connect, then a loop that drains the deque while
	 * connected, reconnects with backoff after any error, and retries online login while offline.
	 */
	class SenderThread implements Runnable
	{
		private RxThread rxObject = null;
		private Thread rxSlaveThread = null;

		public void run()
		{
			log.info("-- SenderThread started --");
			boolean foundAREP = false;
			try
			{
				// If this succeeds, the receiver thread is started; that receiver object stays in
				// use across later reconnects.
				connect(false);
				rxObject = new RxThread();
			    rxSlaveThread = new Thread(rxObject);
			    rxSlaveThread.start();
				log.debug("connection using " + socket);

				if (connHandler != null) {
					connHandler.connectionEvent(true, "", "");
				}
			}
			catch(Exception e)
			{
				if (connHandler != null) {
				  connHandler.connectionEvent(false, e.getMessage(), "");
				}
				
				// An authentication failure does not enter offline mode; any other connect failure
				// does.
				if (!e.getMessage().equals("apecomm_auth")) {
					offlineLogin = true;
					log.debug("offlinelogin true");
				}
			}
			
			boolean reconnect = !foundAREP;
			int reconnectTries = 0;
			
			long lastRun = SystemClock.elapsedRealtime();
			
			// Each pass drains the deque and then sleeps 100 ms; when not connected it throws on
			// purpose to reach the reconnect code.
			while (connectionStayActive) {
				try
				{

					if (connected) {
						int burst = 0;
						boolean bail = false;
						
						while(!bail) {
							ApeCommMsg msg = sendQueue.pollFirst();
							if (msg == null) {
								break;
							}

							// Paces sending: once 11 messages have gone out it waits 1 s, so 25
							// queued messages go out as 11, pause, 11, pause, 3.
							if (burst > 10) {
								Thread.sleep(1000);
								burst = 0;
							}

							sendDirect(msg);
							burst++;
						}

					} else {
						throw new IOException("TxNotConnectedException");
					}

					Thread.sleep(100);
				}
				catch(Exception e) {
					authed = false;
					connected = false;
					log.error("TxException: " + e.getMessage(), e);
					closeSocket();
					try
					{
						
						// Backoff: after 0 to 5 failed attempts the minimum is 10 s, after 6 to 12
						// it is 60 s, and after more it is 120 s, with 0 to 19999 ms of random
						// delay added.
						if(reconnectTries>12) {
							RECONNECT_MINIMUM_DELAY = 120000;
						} else if(reconnectTries>5) {
							RECONNECT_MINIMUM_DELAY = 60000;
						} else {
							RECONNECT_MINIMUM_DELAY = 10000;
						}
						
						int delay = RECONNECT_MINIMUM_DELAY + random.nextInt(RECONNECT_RANDOM_DELAY);
						log.debug("Will reconnect in " + delay +  " ms...");
						Thread.sleep(delay);
					
						log.debug("Connection stay active: " + connectionStayActive);
						
						if(connectionStayActive)
						{
							// No new receiver thread is started here; the existing one resumes
							// reading once connected and authed are true again.
							connect(reconnect);
							
							// try again to send current car state
							if (AppGlobals.TDS != null && AppGlobals.TDS.getCarState() >= 0) {
								AppGlobals.TDS.sendCarStateToServer();
							}
							reconnectTries = 0;
						}
					} catch(Exception e2) {
						log.error("[" + reconnectTries + "] Reconnect failed: " + e2.getMessage());
						reconnectTries++;
					}
				}
				
				// Entered only after a non-auth failure on the first connect. It compares elapsed
				// time with the last attempt, tries connecting at most once per 10 s, and on
				// success starts a receiver thread and reports the connection.
				while(offlineLogin && connectionStayActive) {
					//try to login online
					if(SystemClock.elapsedRealtime() - lastRun >= 10000)
					{
						lastRun = SystemClock.elapsedRealtime();
						log.debug("trying online login");
						
						try
						{
							offlineLogin = false;
							connect(false);
							
							// report car state if ape is in active state
							if (AppGlobals.TDS != null && AppGlobals.TDS.getCarState() >= 0) {
								AppGlobals.TDS.sendCarStateToServer();
							}
							
							rxObject = new RxThread();
						    rxSlaveThread = new Thread(rxObject);
						    rxSlaveThread.start();
						    
						    if (connHandler != null) {
								connHandler.connectionEvent(true, "", "");
							}
						    log.debug("online login success!");
						    
						} catch(Exception e)
						{
							e.printStackTrace();
							offlineLogin = true;
						}
					}
					// Holds retries while the UI has the offline-login dialog open.
					while(offlineLoginDialog)
					{						
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}					
					}
				} 
			}
			log.info("SenderThread stopped");
		}
				
		/**
		 * Clears the deque, then tries every server in random order until one accepts AUTH. If all
		 * fail, the error from the last one tried is thrown; e.g. with three servers the order
		 * might be 2, 0, 1.
		 */
		protected void connect(boolean reconnect) throws ApeCommException
		{
			log.debug("try connect");
			sendQueue.clear();
			
			ArrayList<Integer> integerArr = new ArrayList<Integer>();
			for(int i=0;i<serverAddressesArr.length;++i)
				integerArr.add(i);
			Collections.shuffle(integerArr);
			
			String authErrorIndicator = null;
			
			for (Integer i : integerArr) {

				try {
					long start = System.currentTimeMillis();

					// A socket left from an earlier attempt is closed, followed by a 1 s pause,
					// before the next server is tried.
					if (socket != null) {
						closeSocket();
						Thread.sleep(1000);
					}
					
					log.info("RESOLVE " + serverAddressesArr[i]);
					InetSocketAddress sockAddr = new InetSocketAddress(serverAddressesArr[i], serverPort);
					log.info("CONNECT " + sockAddr);

					Socket shellSocket = new Socket();
					shellSocket.connect(sockAddr, CONNECT_TIMEOUT);
					
					// The TLS socket is layered over the already connected plain socket; with
					// autoClose true, closing it also closes the plain socket.
					socket = sslFactory.createSocket(shellSocket, serverAddressesArr[i], serverPort, true);
					// From here sendQueued accepts messages, but they are only sent after connect
					// returns and the sender loop drains the deque.
					connected = true;
					authed = false;

					log.debug("SECURITY AUTH...");
					lastRxTimestamp = System.currentTimeMillis();
					// Any blank credential stops the attempt with apecomm_auth before AUTH is
					// sent, and the next server is tried with the same result.
					if (si.UserId == null || si.UserId.trim().equals("") || si.CarRegNumber == null || si.CarRegNumber.trim().equals("") || si.UserPIN == null || si.UserPIN.trim().equals("") || si.AuthCode==null || si.AuthCode.trim().equals("") )
					{
						throw new ApeCommException("apecomm_auth");
					}
					
					if(reconnect) {
						sendDirect(ApeCommMsg.createAUTH(si.UserId, si.CarRegNumber, si.CPIN, si.Kilometers, ProductInfo.getApeVersion(context), si.UserPIN,Build.VERSION.SDK_INT, AppGlobals.GetDeviceName(),Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID),si.AuthCode));
					} else {						
						sendDirect(ApeCommMsg.createAUTH(si.UserId, si.CarRegNumber, si.CPIN, si.Kilometers, ProductInfo.getApeVersion(context), si.UserPIN,Build.VERSION.SDK_INT, AppGlobals.GetDeviceName(),Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID),si.AuthCode));
					}
										
					// Blocks for up to AUTH_TIMEOUT per read until the server answers AREP or
					// FAIL.
					syncWaitForAREP(socket);
					
					connectedServer = serverAddressesArr[i];

					long delta = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - TimeUnit.MILLISECONDS.toSeconds(start);
					log.info("Connect and AUTH success in " + delta + " s");
					
					return;
				} catch(ApeCommException ace){
					authErrorIndicator = ace.getMessage();
					log.error("AUTH ERROR: " + ace.getMessage());
				} catch (InterruptedException e) {
					log.error("INTERRUPT connect");
					authErrorIndicator = "apecomm_unknown";
				} catch (UnknownHostException e) {
					log.error("UNKNOWN HOST: " + e.getMessage());
					authErrorIndicator = "apecomm_unknownhost";
				} catch (IOException e) {
					log.error("CONNECT I/O: " + e.getMessage());
					authErrorIndicator = "apecomm_socketerr";
				} catch (Exception e) {
					log.error("UNKNOWN: " + e.getMessage());
					authErrorIndicator = "apecomm_unknown";
				}
			}

			// Reaching this point means no server completed AUTH.
			if (authErrorIndicator != null) {
				log.error("Error while connecting: " + authErrorIndicator);
				throw new ApeCommException(authErrorIndicator);
			}
		}

		public boolean isConnected() {
			return ApeComm.this.isConnected();
		}
	} // class SenderThread
	
	/**
	 * One request and one response over a short-lived TLS connection of its own; it shares the
	 * server list and SSL factory but none of the session state.
	 */
	class SingleSenderThread implements Runnable {
		
		private ApeCommMsg amsg;
		private Socket ssocket = null;
		private IApeCommHandler handler;
		
		public SingleSenderThread(ApeCommMsg amsg, IApeCommHandler handler){
			this.amsg = amsg;
			this.handler = handler;
			
		}
		
		@Override
		public void run(){
			log.debug("SingleSenderThread started");
			
			StringBuilder sb = new StringBuilder(4096);
			byte[] buf = new byte[4096];
			String token;
			try {
				
				// Tries servers in listed order, not shuffled, and writes the request right after
				// the TLS handshake without any AUTH.
				connectOnly(); //Will throw ApeCommException if server is not available
				// If no response arrives within 10 s, the read times out and the failure callback
				// runs.
				ssocket.setSoTimeout(10000);
				
				boolean gotResponse = false;
				while(!gotResponse) {
				
					int len = ssocket.getInputStream().read(buf, 0, 4096);
					// At end of stream len is -1, which makes the String constructor throw, so a
					// closed connection also ends in the failure callback.
					sb.append(new String(buf, 0, len));
					// Only the first complete frame is used; any later data is ignored.
					if( (token = nextTMCPToken(sb)) != null) {
						processMessage(token);
						gotResponse = true;
						log.debug("SingleRequest server response received");
					}
					
				}								
			} catch (Exception e) {
				log.error("SingleRequest", e);
				// Failure is signalled to the callback with two nulls.
				this.handler.handleTmcp(null, null);
			} finally {
				
				closeSSocket();
			}
		}
		
		/**
		 * Hides the outer processMessage: the frame is not interpreted here, and the type plus all
		 * fields (tmp[0] being the type) go straight to the callback.
		 */
		protected void processMessage(String token) {
			String[] tmp = token.split("\n");
			String msgType = tmp[0];
			this.handler.handleTmcp(msgType,tmp);
			
		}
		
		// SSL connect to send things
		private void connectOnly() throws ApeCommException {

			// When every server fails, the last error key is thrown: apecomm_unknownhost or
			// apecomm_socketerr.
			String authErrorIndicator = "";

			for(int i=0; i<serverAddressesArr.length; i++) {
				try {
					log.debug("SRESOLVE " + serverAddressesArr[i]);
					InetSocketAddress sockAddr = new InetSocketAddress(serverAddressesArr[i], serverPort);
					log.debug("SCONNECT " + serverAddressesArr[i]);

					Socket shellSocket = new Socket();
					shellSocket.connect(sockAddr, CONNECT_TIMEOUT);

					
					log.debug("STARTTLS");
					ssocket = sslFactory.createSocket(shellSocket, serverAddressesArr[i], serverPort, true);
					

					// Send the request
					ssocket.getOutputStream().write(amsg.getTmcpBytes());
					ssocket.getOutputStream().flush();
					
					return;
				} catch (UnknownHostException e) {
					log.error("UNKNOWN HOST: " + e.getMessage());
					authErrorIndicator = "apecomm_unknownhost";
				} catch (IOException e) {
					log.error("CONNECT I/O: " + e.getMessage());
					authErrorIndicator = "apecomm_socketerr";
				}
			}

			throw new ApeCommException(authErrorIndicator);
		}
		
		/**
		 * Errors are ignored, and ssocket is set to null either way.
		 */
		private void closeSSocket()
		{
			if (ssocket != null) {			
				log.debug("closing SSocket");
				try {
					ssocket.shutdownInput();
					ssocket.shutdownOutput();
				} catch (Exception e) {}
				try {
					ssocket.close();
				} catch (Exception e) {}
				log.debug("closed SSocket");
			}
			ssocket = null;
		}
	}

	/**
	 * Reads the session socket, turns the bytes into frames for processMessage, and runs the
	 * periodic reservation requests; it stays alive across reconnects and ends only when
	 * connectionStayActive is cleared.
	 */
	class RxThread implements Runnable
	{			
		
		
		public void run()
		{
			log.info("-- ReceiverThread started --");
			StringBuilder sb = new StringBuilder(4096);
			String token;
			byte[] buf = new byte[4096];
			
			// All timers and the pending-change list are reset when the receiver starts, so
			// periodic requests count from this point.
			lastRxTimestamp = System.currentTimeMillis();
			lastASqliteUpdateTimestampMillis = System.currentTimeMillis();
			lastSQLITEChangeUpdate = System.currentTimeMillis();
			if(sqliteChangeUpdates!=null){
				sqliteChangeUpdates.clear();
			} else {
				sqliteChangeUpdates = new ArrayList<String>();
			}
			
			while(connectionStayActive) {				
				try {
					// While not connected or not authed, the thrown ApeCommException lands in the
					// 5 s sleep below, so this thread waits out reconnects instead of ending.
					if (!connected) {
						throw new ApeCommException("RxNotConnectedException");
					}
					
					if (!authed) {
						throw new ApeCommException("RxNotAuthedException");
					}
										
					int len = socket.getInputStream().read(buf, 0, 4096);
				      
					if (len > 0) {
						sb.append(new String(buf, 0, len));

						// Every complete frame in the buffer is processed; a partial frame stays
						// until more bytes arrive.
						while( (token = nextTMCPToken(sb)) != null) {
							processMessage(token);
						}
				    } else if(len == 0) {
						Thread.sleep(200);

				    	log.error("IMPOSSIBLE -- this shouldn't happen (TM)!!!", new Exception());
				    } else {
				    	// EOF
				    	throw new IOException("inputStream EOF reached");
				      }				
					
					// 10800 s is 3 h; e.g. 10801 s after the last full reload a new one is
					// requested. These checks run only after a read returns, so their timing
					// depends on incoming traffic such as PINGs.
					if(10800 < ((float)(System.currentTimeMillis()-lastASqliteUpdateTimestampMillis))/1000){ //Request sqlite for reservations every 3 hours
						lastASqliteUpdateTimestampMillis = System.currentTimeMillis();
						getSQLiteUpdate(); //Gets all reservations with current timestamp.
					}

					if (!sqliteChangeUpdates.isEmpty()) {
						// After more than 60 s, every pending id is requested again; each id is
						// already in the list, so getSQLiteChangeUpdate only restamps the time and
						// the list is not modified during the loop.
						if (60 < ((float)(System.currentTimeMillis()-lastSQLITEChangeUpdate))/1000){ // Request updates of reservations every minute
							for (String orderId : sqliteChangeUpdates) {
								getSQLiteChangeUpdate(orderId);
							}
						}
					}
					
				} catch (ApeCommException e1) {
					// The wait for the sender to finish reconnecting is polled every 5 s.
					try {
		                Thread.sleep(5000);		                
		            } catch (InterruptedException e) {

		            }
				} catch (Exception e2) {
					
					// Any other error (I/O, or a processMessage failure) marks the session down
					// and discards buffered partial data; the sender loop then sees connected
					// false and reconnects.
					log.error("RX: " + e2.getMessage() + " " + e2.getClass() + " " + sb.length(), e2);
					connected = false;
					authed = false;
					
					try {
						sb.setLength(0);
						Thread.sleep(500);
					} catch (InterruptedException e) {

					}
				}
				
			}
			log.info("RxThread stopped");
		}
	} // class RxThread


	/**
	 * Waits until the previous session's outgoing data has been sent, then asks for a full
	 * reservation update, so that local changes are not overwritten by older server data.
	 */
	private class SqliteUpdateAfterQSendThread implements Runnable {
		@Override
		public void run() { //Make clean up in the app after previous session for data so that it won't be overwritten after.
			try {
				File[] files = new File(context.getFilesDir(), "apecomm0").listFiles();
				// Polls every second while still connected and either QSEND files await
				// acknowledgement or "apecomm0" still holds files; it stops early on disconnect or
				// interrupt.
				while(!Thread.currentThread().isInterrupted() && isConnected() && (!isSendQueueEmpty() || files.length > 0)) {
					//Make sure that server has received the informatio on the database for everything done with the app.
					try {
						Thread.sleep(1000); // 1s
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					files = new File(context.getFilesDir(), "apecomm0").listFiles();
				}

				try {//Wait for one more second. Just to be on safe side.
					Thread.sleep(1000); // 1s
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// The final request is made only if the session is still up.
				if(isConnected()) {
					getSQLiteUpdate(); // Ask for change in db. Server may have also change data during the session if the same car was loged in on the server computer.
				}
			} catch(Exception e){
				log.error("Error reservation thread",e);
			}

		}
	}

	/**
	 * Sends queued files from the queue directory on the session socket and tracks QSEND files
	 * until the server acknowledges them.
	 */
	class PersistentSendQueueHandler implements Runnable {
		private Context		context;

		public PersistentSendQueueHandler(Context c) {
			this.context = c;
		}

		/**
		 * listFiles returns null when the directory is missing; run() logs that case and skips the
		 * pass.
		 */
		private File[] listPullableQueueFiles() {
			return queueSubPath.listFiles();
		}
		
		int getQueueSize()
		{
			return listPullableQueueFiles().length;
		}

		/**
		 * Returns null if reading fails, and the file is then skipped until the next pass.
		 */
		private String pullQueueFileData(File pullFrom) {
			FileInputStream inputStream = null;
			String readedTxt = null;

			try {
				inputStream = new FileInputStream(pullFrom);
				readedTxt = ApeUtil.streamReadToEnd(inputStream);
			} catch (Exception e) {
				log.error("pullQueueFileData: " + e.getMessage());
			} finally {
				try {
					inputStream.close();
				} catch (Exception e) {}
			}

			return readedTxt;
		}

		/**
		 * The name is removed from the in-flight map first, then the file is deleted only if it
		 * resolves inside the queue directory; e.g. a name containing "../" that resolves
		 * elsewhere is logged and left alone.
		 */
		public void ackReceivedFile(File path, String filename) {
			// delete the .que file acknowledged by the server
			File f = new File(path, filename);
			persistentSendsInFlight.remove(f.getName());
			if (!isFileInFolder(path, f)) {
				log.warn("ackReceivedFile: ignoring file outside queue folder: " + filename);
				return;
			}
			Log.d(TAG, "del " + f.delete());
		}

		/**
		 * Compares canonical paths, so links and ".." parts are resolved before the comparison; an
		 * I/O error counts as outside.
		 */
		private boolean isFileInFolder(File folder, File f) {
			try {
				File parent = f.getCanonicalFile().getParentFile();
				return parent != null && parent.equals(folder.getCanonicalFile());
			} catch (IOException e) {
				return false;
			}
		}

		/**
		 * Creates a new in-flight map on each start. Every 10 s while connected it sends each file
		 * not in flight; QSEND files stay in flight until acknowledged or until more than 60 s
		 * pass, while other files are deleted right after sending.
		 */
		public void run() {
			persistentSendsInFlight = new HashMap<String, Long>();
			
			log.debug("PersistentSendQueueThread started for " + queueSubPath);
			
			while (connectionStayActive) {
				File[] qFiles = null;
				String qFileName = null;
				String qFileContent = null;

				try {
					// stop() interrupts this sleep; the InterruptedException is caught below and
					// the loop re-checks the flag.
					Thread.sleep(10000);

					if (!connectionStayActive) {
						continue;
					}
					if (!connected) {
						continue;
					}
					
					qFiles = this.listPullableQueueFiles();

					if (qFiles==null) {
						log.error("PersistentSendQueueThread", new NullPointerException(ApeComm.this.queueSubPath.getAbsolutePath() + "/ folder not found"));
						continue;
					}

					for (int i = 0; i < qFiles.length; i++) {
						qFileName = qFiles[i].getName();
						if (!persistentSendsInFlight.containsKey(qFileName)) {
							Log.d(TAG, "QSEND:" + qFileName);
							qFileContent = pullQueueFileData(qFiles[i]);
							if (qFileContent != null) {
								Log.d(TAG, qFileContent);

								if (qFileContent.startsWith("QSEND")) {
									// The name is marked in flight before sending, so the next
									// pass does not send it again while an acknowledgement is
									// awaited.
									persistentSendsInFlight.put(qFileName, new Long(System.currentTimeMillis()));
									// Written directly to the socket, not through the deque, so
									// the sender's burst pacing does not apply here.
									sendDirect(new ApeCommMsg(qFileContent));
								} else {
									sendDirect(new ApeCommMsg(qFileContent));
									// remove non-QSEND files (probably a message)
									Log.d(TAG, "deleting non-QSEND:" + qFiles[i]);
									Log.d(TAG, "result: " + qFiles[i].delete());
								}

							}
						} else {
							// Example: a file sent at 0 s and still in flight at the 70 s pass
							// gives 70 > 60, so it is dropped from the map and sent again on the
							// pass at about 80 s.
							long sentTimeSecs = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - persistentSendsInFlight.get(qFileName));

							if (sentTimeSecs > 60)
							{
								log.error("Persistent send response expired: " + qFileName);
								persistentSendsInFlight.remove(qFileName);
							}
						}
					}
				} catch (InterruptedException e) {
					log.debug("Interrupted.");
				} catch (Exception e) {
					// Any other error, such as a failed socket write, is logged and the loop
					// continues with the next pass.
					log.error("PersistentSendQueueThread error: " + e.getMessage(), e);
				}
			}

			log.debug("PersistentSendQueueThread stopped.");
		} // run

	} // class PersistentSendQueueHandler

}
