/*
 * Holds a terminal client's configuration, persists it through the shared property handler, and
 * runs a set of worker threads that exchange messages through the singleton queue map. The
 * constructor sets every setting to a -1 or "-1" sentinel and then fills each one still unset from
 * the stored properties, so setters called afterwards override stored values. open() allocates the
 * three logs, the queue map and the input validator, starts the link-layer, controller, host and
 * listener threads, and runs two handshakes with the controller. Each public command validates its
 * input, wraps it in a GuiCommand, posts it to the controller queue and blocks up to five seconds
 * for a status on the BaxiCtrl queue. Rejections are stored as a code and a text for the caller to
 * read, while errors are logged and fired to registered listeners. close() stops the threads and
 * drops the queue map.
 */
package eu.quamera.baxi.client;

import android.content.Context;

import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import eu.quamera.baxi.io.PCLTcpServerWrapperIO;
import eu.quamera.baxi.io.TcpServerWrapperIO;
import eu.quamera.baxi.io.TerminalIO;
import eu.quamera.baxi.log.BaxiDebug;
import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.log.enTraceLevel;
import eu.quamera.baxi.properties.BaxiPropertyHandler;
import eu.quamera.baxi.protocols.dfs13.DFS13LinkLayerSM;
import eu.quamera.baxi.protocols.dfs13.DFS13LinkLayerTcpSM;
import eu.quamera.baxi.protocols.dfs13.DFS13_ControllerSM;
import eu.quamera.baxi.protocols.dfs13.DeviceAttributesData;
import eu.quamera.baxi.protocols.dfs13.HostSM;
import eu.quamera.baxi.protocols.dfs13.TLDParser;
import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.threadIO.GuiCommandResp;
import eu.quamera.baxi.threadIO.message.CloseMessage;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.threadIO.message.NetsMessageQueueMap;
import eu.quamera.baxi.threadIO.message.QueueType;
import eu.quamera.baxi.util.Conversions;
import eu.quamera.baxi.util.ECRPrintJsonParser;
import eu.quamera.baxi.util.EventListenerList;

import java.util.LinkedList;

public class BaxiCtrl
{


	String _Version = "1.0.3.0";
	String _LogFilePrefix;
	String _HostIpAddress;
	String _VendorInfoExtended;
	int _TraceLevel;
	String _SerialDriver;
	String _DeviceString;
	int _ComPort;
	int _BaudRate;
	int _HostPort;
	/**
	 * Handed to the controller thread only when it is created in open(), so a new value takes
	 * effect only on a later open.
	 */
	int _PowerCycleCheck;	
	int _TidSupervision;
	/**
	 * Kept as an int so it can hold the -1 sentinel and round-trip through the property store;
	 * only the value 1 reads back as true.
	 */
	private int _cardInfoAll;
	private static final int TWO_SECONDS = 2000;
	private static final int FIVE_SECONDS = 5000;
	// Socket error codes that must not close the terminal connection
	private int[] socketErrors = { 2111, 2112, 2113, 2114, 2115, 2116 };	
	/**
	 * Port given to the TCP terminal wrapper when open() creates it.
	 */
	private int _socketListenerPort;
	protected int _logAutoDeleteDays;
	protected String _TerminalType;
	protected String _TerminalID;
	protected String _SiteID;
	protected String _TerminalSwcVersion;
	protected byte[] _TerminalDeviceData_TLD;
	/**
	 * Holds the last reject code; nothing here clears it on success, so it describes a call only
	 * when that call returned 0.
	 */
	protected int _MethodRejectCode;
	protected String _MethodRejectInfo;
	protected String _TerminalSerialNumber;
	
	/**
	 * Holds many of the settings exposed by the getters and setters below; it is passed to the
	 * controller thread when open() creates it.
	 */
	DeviceAttributesData _DeviceAttribute = new DeviceAttributesData();
	/**
	 * Reset to false at the start of every open().
	 */
	public boolean _exitThread = false;

	/**
	 * Null until allocateBasicInternalResources runs, and set back to null by close(), so each
	 * later open re-fetches the singleton and re-initialises it.
	 */
	protected NetsMessageQueueMap _msgQueueMap;
	private Context _applicationContext;


	private DFS13_ControllerSM controllerThread;
	private DFS13LinkLayerSM linkLayerThread;
	private HostSM hostThread;
	private BaxiCtrlMsgListener baxiCtrlMsgThread;
	private TerminalIO terminalIO;

	protected InputValidator _inputValidator;

	protected FileAccess fileAccessBaxiCtrl;
	protected FileAccess fileAccessApplCtrl;
	protected FileAccess fileAccessLinkCtrl;
	/**
	 * Created with the object rather than in open(), so listeners can be registered before open;
	 * open() later gives it the Baxi log.
	 */
	protected BaxiCtrlEventDispatcher eventDispatcher = new BaxiCtrlEventDispatcher(
			new EventListenerList());
	/**
	 * Raw list of GuiCommand chunks from one oversized print JSON; sendPendingPrintJsonMsg sends
	 * and removes them head first.
	 */
	private LinkedList _jsonMessagesToSendList;

	public String getLogFilePrefix(){
		return this._LogFilePrefix;
	}
	
	public void setLogFilePrefix(String value){
		this._LogFilePrefix = value;
	} 
	
	public String getHostIpAddress(){
		return this._HostIpAddress;
	}
	
	public void setHostIpAddress(String value){
		this._HostIpAddress = value;
	} 
	
	public String getVendorInfoExtended(){
		return this._VendorInfoExtended;
	}
	
	public void setVendorInfoExtended(String value){
		if(value.contains(";*mPos*;")){
			String vendorInfoExtended = value.replace(";*mPos*;", ";" + _Version.substring(0, 7) + ";");
			if (vendorInfoExtended.length() <= 32)
				this._VendorInfoExtended = vendorInfoExtended;
			else {
				this._VendorInfoExtended = value.replace(";*mPos*;", ";;");
				BaxiDebug.Print("VendorInfoExtended is too long. Truncating '" + vendorInfoExtended + "' to '" + this._VendorInfoExtended + "'");
			}
		} else
			this._VendorInfoExtended = value;
	} 

	public int getTraceLevel(){
		return this._TraceLevel;
	}
	
	/**
	 * Also pushes the level to the global debug printer; readPropertiesFromIniFile goes through
	 * this setter, so a level loaded from storage reaches it as well.
	 */
	public void setTraceLevel(int value){
		this._TraceLevel = value;
		BaxiDebug.setTraceLevel(enTraceLevel.setFromIntValue(value));
	} 
	
	public int getBaudRate(){
		return this._BaudRate;
	}
	
	public void setBaudRate(int value){
		this._BaudRate = value;
	} 
	
	public int getComPort(){
		return this._ComPort;
	}
	
	public void setComPort(int value){
		this._ComPort = value;
	} 
	
	public String getDeviceString(){
		return this._DeviceString;
	}
	
	public void setDeviceString(String value){
		this._DeviceString = value;
	} 
	
	/**
	 * True only for 1; the -1 sentinel and any other stored value read as false.
	 */
	public boolean getCardInfoAll(){
		if (_cardInfoAll == 1)
			return true;
		else return false;
	}
	
	public void setCardInfoAll(boolean value){
		if (value)
			this._cardInfoAll = 1;
		else this._cardInfoAll = 0;
	} 
	
	public int getCardInfoAllAsInt(){
		return this._cardInfoAll;
	}
	
	/**
	 * Stores any integer as given, unlike the boolean overload which writes only 0 or 1.
	 */
	public void setCardInfoAll(int value){
		this._cardInfoAll = value;
	} 
	
	public int getSocketListenerPort(){
		return this._socketListenerPort;
	}
	
	public void setSocketListenerPort(int value){
		this._socketListenerPort = value;
	} 
	
	public int getLogAutoDeleteDays(){
		return this._logAutoDeleteDays;
	}
	
	public void setLogAutoDeleteDays(int value){
		this._logAutoDeleteDays = value;
	} 
	
	public int getAlwaysUseTotalAmountInExtendedLM(){
		return this._DeviceAttribute.AlwaysUseTotalAmountInExtendedLM;
	}
	
	public void setAlwaysUseTotalAmountInExtendedLM(int value){
		this._DeviceAttribute.AlwaysUseTotalAmountInExtendedLM = value;
	} 
	
	public int getMPosReceipt(){
		return this._DeviceAttribute.mPosReceipt;
	}
	
	public void setMPosReceipts(int value){
		this._DeviceAttribute.mPosReceipt = value;
	} 
	
	public int getHostPort(){
		return this._HostPort;
	}
	
	public void setHostPort(int value){
		this._HostPort = value;
	} 
	
	public int getIndicateEotTransaction(){
		return this._DeviceAttribute.IndicateEotTransaction;
	}
	
	public void setIndicateEotTransaction(int value){
		this._DeviceAttribute.IndicateEotTransaction = value;
	} 
	
	
 	public int getCutterSupport(){
		 return _DeviceAttribute.CutterSupport;
	}
	
	public void setCutterSupport(int value){
		 _DeviceAttribute.CutterSupport = value;
	} 

	public int getPrinterWidth(){
		return _DeviceAttribute.PrinterWidth;
	}
	
	public void setPrinterWidth(int value){
		_DeviceAttribute.PrinterWidth = value;
	} 
	
	public int getDisplayWidth(){
		return _DeviceAttribute.DisplayWidth;
	}
	
	public void setDisplayWidth(int value){
		_DeviceAttribute.DisplayWidth = value;
	} 
	
	public int getPowerCycleCheck(){
		return _PowerCycleCheck;
	}
	
	public void setPowerCycleCheck(int value){
		_PowerCycleCheck = value;
	} 
	
	public int getTidSupervision(){
		return _TidSupervision;
	}
	
	public void setTidSupervision(int value){
		_TidSupervision = value;
	} 
	
	public int getAutoGetCustomerInfo(){
		return _DeviceAttribute.AutoGetCustomerInfo;
	}
	
	public void setAutoGetCustomerInfo(int value){
		_DeviceAttribute.AutoGetCustomerInfo = value;
	} 
	
	public int getTerminalReady(){
		return _DeviceAttribute.TerminalReady;
	}
	
	public void setTerminalReady(int value){
		_DeviceAttribute.TerminalReady = value;
	} 
	
	/**
	 * Combines _Version with a fixed prefix and suffix.
	 */
	public String getVersion(){
		return "BAXI.ANDROID: " + _Version + " <C> Nets";
	}
	
	public String getTermType(){
		return _TerminalType;
	}
	
	public String getTerminalID(){
		return _TerminalID;
	}
	
	public void setTerminalID(String value){
		_TerminalID = value;
	}
	
	public String getSiteID(){
		return _SiteID;
	}
	
	public String getTerminalSwcVersion(){
		return _TerminalSwcVersion;
	}
	
	protected void setTerminalSwcVersion(String value){
		_TerminalSwcVersion = value;
	}
	
	public byte[] getTerminalDeviceData_TLD(){
		return _TerminalDeviceData_TLD;
	}
	
	public String getMethodRejectInfo(){
		return _MethodRejectInfo;
	}
	
	public int getMethodRejectCode(){
		return _MethodRejectCode;
	}
	
	public int getUseDisplayTextID(){
		return _DeviceAttribute.UseDisplayTextID;
	}
	
	public void setUseDisplayTextID(int value){
		_DeviceAttribute.UseDisplayTextID = value;
	} 
	
	public int getUseExtendedLocalMode(){
		return _DeviceAttribute.UseExtendedLocalMode;
	}
	
	public void setUseExtendedLocalMode(int value){
		_DeviceAttribute.UseExtendedLocalMode = value;
	} 
	
	public String getSerialDriver(){
		return _SerialDriver;
	}
	
	public void setSerialDriver(String value){
		_SerialDriver = value;
	} 
	
	public int getUseSplitDisplayText(){
		return _DeviceAttribute.UseSplitDisplayText;
	}
	
	public void setUseSplitDisplayText(int value){
		_DeviceAttribute.UseSplitDisplayText = value;
	} 
	
	public void dispose() {
		dispose(true);
	}
	
	/**
	 * Only dispose(true) releases anything; false leaves all threads, logs and terminal IO as they
	 * are.
	 */
	protected void dispose(boolean disposing) {
		if (disposing) {
			releaseAllInternalResources();
		}
	}
	
	/**
	 * Takes the data first and the tag second, but the parser is called with the tag first.
	 */
	public byte[] getTLDTag(byte[] terminalDeviceData, byte[] tag) {
		return TLDParser.getTLDTag(tag, terminalDeviceData);
	}

	/**
	 * Builds a line such as "ERROR: <code> <text>" ending in the platform line separator, logs it,
	 * then decides the terminal link's fate before notifying listeners.
	 */
	protected void ctrlError(int baxiError) {
		String errMessage = "ERROR: " + Integer.toString(baxiError) + " "
				+ NetsError.getErrorString(baxiError)
				+ System.getProperty("line.separator");

		if(fileAccessBaxiCtrl != null){
			fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_ERR, errMessage);
		}
		if(terminalIO != null){
		// 7013 only disconnects; any code that checkErrors does not list closes the terminal IO
		// with false; the listed socket codes and 7016 leave the link alone.
		if(baxiError == 7013){
			terminalIO.disconnect();
		} else if(!checkErrors(baxiError))
			terminalIO.close(false);
		}
		// The three events fire even when no log or terminal IO exists, so listeners learn of
		// errors raised before open completes.
		eventDispatcher.fire_OnDisplayText(3, baxiError, errMessage);
		eventDispatcher.fire_OnPrintText(errMessage);
		eventDispatcher.fire_OnError(baxiError,
				NetsError.getErrorString(baxiError));
	}

	/**
	 * Records the code and its text for getMethodRejectCode/getMethodRejectInfo; unlike ctrlError
	 * it fires no events and does not touch the terminal link.
	 */
	protected void ctrlRejectMethodCall(int baxiError) {
		String logStr = "Method Reject:"
				+ Integer.toString(baxiError)
				+ " "
				+ MethodReject.getMethodRejectString(baxiError);

		if(fileAccessBaxiCtrl != null){
			fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_ERR, logStr);
		}
		_MethodRejectCode = baxiError;
		_MethodRejectInfo = MethodReject.getMethodRejectString(baxiError);
	}
	
	/**
	 * Returns true for 2111 to 2116 and for 7016, the codes after which ctrlError must not close
	 * the terminal IO.
	 */
	private boolean checkErrors(int baxiError) {

		for (int error : socketErrors) {

			if (baxiError == error) {
				return true;
			}
		}

		if (baxiError == 7016) {
			return true;
		}

		return false;
	}

	/**
	 * "-1" means "not set by the caller", so only then is the stored property used; any other
	 * value, including an empty string, is kept.
	 */
	private String setStringSetting(BaxiPropertyHandler iniHandler,
			String setting, String iniSettingName) {
		if (setting.equals("-1")) {
			String newSetting = iniHandler.getPropertyAsString(iniSettingName)
					.trim();
			// Strips at most one quote at each end after trimming, e.g. a stored  "abc"  becomes
			// abc; inner quotes are kept.
			if (newSetting.startsWith("\""))
				newSetting = newSetting.substring(1);
			if (newSetting.endsWith("\""))
				newSetting = newSetting
						.substring(0, newSetting.length() - 1);
			return newSetting;
		}
		return setting;
	}

	/**
	 * -1 is the unset sentinel; any other value, including 0, overrides the stored property.
	 */
	private int setIntSetting(BaxiPropertyHandler iniHandler, int setting,
			String iniSettingName) {
		if (setting == -1) {
			return iniHandler.getPropertyAsInt(iniSettingName);
		}
		return setting;
	}
	
	/**
	 * Copies every configurable setting, including those held in the device attributes, into the
	 * property handler and then saves it; terminal-reported values such as ID and site are not
	 * persisted.
	 */
	public void writePropertiesToFile() {
		BaxiPropertyHandler iniHandler = BaxiPropertyHandler.getInstance();
		
		iniHandler.setProperty("LogFilePrefix", _LogFilePrefix);
		iniHandler.setProperty("HostIpAddress", _HostIpAddress);
		iniHandler.setProperty("VendorInfoExtended", _VendorInfoExtended);
		iniHandler.setProperty("SerialDriver", _SerialDriver);
		iniHandler.setProperty("DeviceString", _DeviceString);
		iniHandler.setProperty("BaudRate", _BaudRate);
		iniHandler.setProperty("HostPort", _HostPort);
		iniHandler.setProperty("TraceLevel", _TraceLevel);
		iniHandler.setProperty("ComPort", _ComPort);
		iniHandler.setProperty("IndicateEotTransaction", _DeviceAttribute.IndicateEotTransaction);
		iniHandler.setProperty("CutterSupport", _DeviceAttribute.CutterSupport);
		iniHandler.setProperty("PrinterWidth", _DeviceAttribute.PrinterWidth);
		iniHandler.setProperty("DisplayWidth", _DeviceAttribute.DisplayWidth);
		iniHandler.setProperty("PowerCycleCheck", _PowerCycleCheck);
		iniHandler.setProperty("TidSupervision", _TidSupervision);
		iniHandler.setProperty("AutoGetCustomerInfo", _DeviceAttribute.AutoGetCustomerInfo);
		iniHandler.setProperty("TerminalReady", _DeviceAttribute.TerminalReady);
		iniHandler.setProperty("UseDisplayTextID", _DeviceAttribute.UseDisplayTextID);
		iniHandler.setProperty("UseExtendedLocalMode",_DeviceAttribute.UseExtendedLocalMode);
		iniHandler.setProperty("UseSplitDisplayText", _DeviceAttribute.UseSplitDisplayText);
		iniHandler.setProperty("CardInfoAll", _cardInfoAll);
		iniHandler.setProperty("SocketListenerPort", _socketListenerPort);
		iniHandler.setProperty("LogAutoDeleteDays", _logAutoDeleteDays);
		iniHandler.setProperty("MPosReceipt", _DeviceAttribute.mPosReceipt);
		iniHandler.setProperty("AlwaysUseTotalAmountInExtendedLM", _DeviceAttribute.AlwaysUseTotalAmountInExtendedLM);
		
		iniHandler.writeProperties(_applicationContext);
	}
	
	/**
	 * Must run after resetAllProperties, because only settings still holding a sentinel are
	 * replaced by stored values.
	 */
	private void readPropertiesFromIniFile() {
		BaxiPropertyHandler iniHandler = BaxiPropertyHandler.getInstance();
		
		iniHandler.readProperties(_applicationContext);
		
		_LogFilePrefix = setStringSetting(iniHandler, _LogFilePrefix,
				"LogFilePrefix");
		_HostIpAddress = setStringSetting(iniHandler, _HostIpAddress,
				"HostIpAddress");
		_VendorInfoExtended = setStringSetting(iniHandler,
				_VendorInfoExtended, "VendorInfoExtended");
		_SerialDriver = setStringSetting(iniHandler, _SerialDriver, 
				"SerialDriver");
		_DeviceString = setStringSetting(iniHandler, _DeviceString, 
				"DeviceString");
		_BaudRate = setIntSetting(iniHandler, _BaudRate, 
				"BaudRate");
		_HostPort = setIntSetting(iniHandler, _HostPort, 
				"HostPort");
		// Goes through the setter so the loaded level also reaches the global debug printer.
		setTraceLevel(setIntSetting(iniHandler, _TraceLevel, "TraceLevel"));
		_ComPort = setIntSetting(iniHandler, _ComPort, "ComPort");
		_DeviceAttribute.IndicateEotTransaction = setIntSetting(iniHandler,
				_DeviceAttribute.IndicateEotTransaction, "IndicateEotTransaction");
		_DeviceAttribute.CutterSupport = setIntSetting(iniHandler,
				_DeviceAttribute.CutterSupport, "CutterSupport");
		_DeviceAttribute.PrinterWidth = setIntSetting(iniHandler,
				_DeviceAttribute.PrinterWidth, "PrinterWidth");
		_DeviceAttribute.DisplayWidth= setIntSetting(iniHandler,
				_DeviceAttribute.DisplayWidth, "DisplayWidth");
		_PowerCycleCheck = setIntSetting(iniHandler,
				_PowerCycleCheck, "PowerCycleCheck");
		_TidSupervision = setIntSetting(iniHandler,
				_TidSupervision, "TidSupervision");
		_DeviceAttribute.AutoGetCustomerInfo = setIntSetting(iniHandler,
				_DeviceAttribute.AutoGetCustomerInfo, "AutoGetCustomerInfo");
		_DeviceAttribute.TerminalReady = setIntSetting(iniHandler,
				_DeviceAttribute.TerminalReady, "TerminalReady");
		_DeviceAttribute.UseDisplayTextID = setIntSetting(iniHandler,
				_DeviceAttribute.UseDisplayTextID, "UseDisplayTextID");
		_DeviceAttribute.UseExtendedLocalMode = setIntSetting(iniHandler,
				_DeviceAttribute.UseExtendedLocalMode, "UseExtendedLocalMode");
		_DeviceAttribute.UseSplitDisplayText = setIntSetting(iniHandler,
				_DeviceAttribute.UseSplitDisplayText, "UseSplitDisplayText");
		_cardInfoAll = setIntSetting(iniHandler,
				_cardInfoAll, "CardInfoAll");
		_socketListenerPort = setIntSetting(iniHandler,
				_socketListenerPort, "SocketListenerPort");
		_logAutoDeleteDays = setIntSetting(iniHandler,
				_logAutoDeleteDays, "LogAutoDeleteDays");
		_DeviceAttribute.mPosReceipt = setIntSetting(iniHandler,
				_DeviceAttribute.mPosReceipt, "MPosReceipt");
		_DeviceAttribute.AlwaysUseTotalAmountInExtendedLM = setIntSetting(iniHandler,
				_DeviceAttribute.AlwaysUseTotalAmountInExtendedLM, "AlwaysUseTotalAmountInExtendedLM");
	}
	
	/**
	 * Frames the command text between star lines in each log that exists, with a Baxi, Appl or
	 * Link prefix so the three logs can be matched up.
	 */
	private void writeUserCommandToLog(String logText)
	{
		if(fileAccessBaxiCtrl != null){
			fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_TRACE,
					"********************************************************************************");
			fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_TRACE, "Baxi: " + logText); 
			fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_TRACE,
					"********************************************************************************");
		}
		if(fileAccessApplCtrl != null){
			fileAccessApplCtrl.writeToLog(enTraceLevel.LOG_TRACE,
					"********************************************************************************");
			fileAccessApplCtrl.writeToLog(enTraceLevel.LOG_TRACE, "Appl: " + logText); 
			fileAccessApplCtrl.writeToLog(enTraceLevel.LOG_TRACE,
					"********************************************************************************");
		}
		if(fileAccessLinkCtrl != null){
			fileAccessLinkCtrl.writeToLog(enTraceLevel.LOG_TRACE,
					"********************************************************************************");
			fileAccessLinkCtrl.writeToLog(enTraceLevel.LOG_TRACE, "Link: " + logText); 
			fileAccessLinkCtrl.writeToLog(enTraceLevel.LOG_TRACE,
					"********************************************************************************");
		}
	}
	
	/**
	 * Posts the command to the controller and maps its answer: busy with request gives 7100, busy
	 * with administration 7104, plain reject 7101, closed 7103, each returning 0.
	 */
	private int tryCommand(GuiCommand guiCmd) {
			_msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("BaxiCtrl.TryCommand", guiCmd);

			GuiCommandResp.Status status = statusFromController();

			if (status == GuiCommandResp.Status.REJECT_BUSY_WITH_REQ) {
				ctrlRejectMethodCall(7100);
			}
			else if (status == GuiCommandResp.Status.REJECT_BUSY_WITH_ADM) {
				ctrlRejectMethodCall(7104);
			}
			else if (status == GuiCommandResp.Status.REJECT) {
				ctrlRejectMethodCall(7101);
			}
			else if (status == GuiCommandResp.Status.REJECT_CLOSED) {
				ctrlRejectMethodCall(7103);
			}
			else {
				return 1;
			}
			return 0; 
	}
	
	/**
	 * Each part is created only if missing, so repeated calls keep existing logs and queue map;
	 * the queue map is initialised with the application log.
	 */
	protected void allocateBasicInternalResources(){
		if(fileAccessBaxiCtrl == null){
			fileAccessBaxiCtrl = new FileAccess(_applicationContext, _logAutoDeleteDays, this);
		}
		if(fileAccessApplCtrl == null){
			fileAccessApplCtrl = new FileAccess(_applicationContext, _logAutoDeleteDays, this); 
		}
		if(fileAccessLinkCtrl == null){
			fileAccessLinkCtrl = new FileAccess(_applicationContext, _logAutoDeleteDays, this);
		}
		if (_msgQueueMap == null){
			_msgQueueMap = NetsMessageQueueMap.getInstance();
			_msgQueueMap.init(fileAccessApplCtrl);		
		}
		if(_inputValidator == null){
			_inputValidator = new InputValidator(this);  	
		}
	}
	
	/**
	 * Sets every configurable value to its -1 or "-1" sentinel so readPropertiesFromIniFile fills
	 * them; terminal-reported values become empty or null since they are never read from storage.
	 */
	private void resetAllProperties() {
		_LogFilePrefix = "-1";
		_HostIpAddress = "-1";
		_VendorInfoExtended = "-1";
		_TraceLevel = -1;
		_BaudRate = -1;
		_ComPort = -1;
		_HostPort = -1;
		_DeviceAttribute.IndicateEotTransaction = -1;
		_DeviceAttribute.CutterSupport = -1;
		_DeviceAttribute.PrinterWidth = -1;
		_DeviceAttribute.DisplayWidth = -1;
		_PowerCycleCheck = -1;
		_TidSupervision = -1;
		_DeviceAttribute.AutoGetCustomerInfo = -1;
		_DeviceAttribute.TerminalReady = -1;
		_DeviceAttribute.UseDisplayTextID = -1;
		_DeviceAttribute.UseExtendedLocalMode = -1;
		_DeviceString = "-1";
		_SerialDriver = "-1";
		_DeviceAttribute.UseSplitDisplayText = -1;
		_TerminalType = "";
		_TerminalID = "";
		_SiteID = "";
		_TerminalSwcVersion = "";
		setTerminalSerialNumber("");
		_TerminalDeviceData_TLD = null;
		_cardInfoAll = -1;
		_socketListenerPort = -1;
		_logAutoDeleteDays = -1;
		_DeviceAttribute.mPosReceipt = -1;
		_DeviceAttribute.AlwaysUseTotalAmountInExtendedLM = -1;
	}
	
	/**
	 * Closes the terminal IO first, then stops the listener, controller and link-layer threads,
	 * resets the logs, disposes the terminal IO and stops the host thread. Clearing the thread
	 * references makes isBasicInternalResourcesAllocated false, and any pending print chunks are
	 * dropped.
	 */
	private void releaseAllInternalResources()
	{

		if (terminalIO != null)
			terminalIO.close(true);
		if (baxiCtrlMsgThread != null)
			baxiCtrlMsgThread.stopThread();
		if (controllerThread != null)
			controllerThread.stopThread();
		if (linkLayerThread != null)
			linkLayerThread.stopThread();
		if (fileAccessBaxiCtrl != null) {
			fileAccessBaxiCtrl.reset();
			fileAccessBaxiCtrl = null;
		}
		if (fileAccessApplCtrl != null) {
			fileAccessApplCtrl.reset();
			fileAccessApplCtrl = null;
		}
		if (fileAccessLinkCtrl != null) {
			fileAccessLinkCtrl.reset();
			fileAccessLinkCtrl = null;
		}
		if (terminalIO != null) {
			terminalIO.dispose();
			terminalIO = null;
		}
		if (hostThread != null)
			hostThread.stopThread();
		// These references are cleared even though stopThread was only requested, so the next open
		// creates fresh threads.
		controllerThread = null;
		linkLayerThread = null;
		hostThread = null;
		baxiCtrlMsgThread = null;
		cleanUpJsonMessagesToSendList();
	}



	/**
	 * The controller thread serves as the marker for an open session; it is set only in open() and
	 * cleared only in releaseAllInternalResources.
	 */
	private boolean isBasicInternalResourcesAllocated() {
		if(controllerThread != null)
			return true;
		else return false;
	}
	
	/**
	 * Defaults to REJECT, which is what the caller sees after a timeout or an unexpected message.
	 */
	private GuiCommandResp.Status statusFromController() {
		GuiCommandResp.Status status = GuiCommandResp.Status.REJECT;

		// Exactly one response is expected per command, so more than one queued message means a
		// reply went unread and is reported as fatal.
		if (_msgQueueMap.getMessageQueueHandler(QueueType.BAXI_CTRL).numberOfMessagesInQueue() > 1) {
			NetsError.getInstance().fatal("BaxiCtrl queue build up");
		}

		// Blocks the calling thread for up to five seconds.
		Message msg = _msgQueueMap.getMessageQueueHandler(QueueType.BAXI_CTRL).receive("BaxiCtrl.StatusFromController", FIVE_SECONDS);

		// Only a GuiCommandResp carries a status; TIMEOUT reports error 7014 and any other message
		// type is reported as fatal.
		switch (msg.getMsgType()) {
		case GUI_COMMAND_RESP:	return ((GuiCommandResp) msg).getstatus();
		case TIMEOUT:			ctrlError(7014);
		break;
		default:			NetsError.getInstance().fatal("BaxiCtrl unexpected message");
		break;
		}
		return status;
	}

	/**
	 * Called in open() just before the controller is built, so the controller gets the current
	 * version and vendor info.
	 */
	private void fillInDeviceAttributes(DeviceAttributesData _devicedata) {
		_devicedata.setBaxiVersion(_Version);

		// The BBS string wraps the version read back from the device data between a fixed "BJ"
		// prefix and a fixed "00a;" suffix.
		_devicedata.BBSData = "BJ" + _devicedata.getBaxiVersion() + "00a;";

		// Set ECR information
		_devicedata.ECRData = _VendorInfoExtended;
	}
	
	/**
	 * Only the context is needed; threads, logs and the queue map are created later by open().
	 */
	public BaxiCtrl(Context context) {
		_applicationContext = context;
		_msgQueueMap = null;
		hostThread = null;
		controllerThread = null;
		linkLayerThread = null;
		baxiCtrlMsgThread = null;
		terminalIO = null;
		_inputValidator = null;
		fileAccessBaxiCtrl = null;
		fileAccessApplCtrl = null;
		fileAccessLinkCtrl = null;		
		// Resetting before reading is required, since readPropertiesFromIniFile only fills values
		// still holding a sentinel.
		resetAllProperties();
		// Registers a JVM shutdown hook that releases threads, logs and terminal IO at exit.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				releaseAllInternalResources();
			}
		});
		// Settings stored earlier are in place right after construction; setters called afterwards
		// override them.
		readPropertiesFromIniFile();
		_jsonMessagesToSendList = new LinkedList();
	}
	
	TerminalIO getTerminalIO() {
		return terminalIO;
	}
	
	/**
	 * Returns 1 only if validation, log setup, the open-request handshake, host start, terminal IO
	 * open and the final open handshake all succeed; otherwise 0, with a reject code or an error
	 * event telling which step failed.
	 */
	public int open() {
		// Error handling is set up in two parts: the first needs only the app's external files
		// directory, the second needs trace level and log prefix, which are only final after
		// validation.
		NetsError.getInstance().initializePart1(_applicationContext.getExternalFilesDir(null).getAbsolutePath());
		_exitThread = false;
		boolean openOk = true;
		int validateSendDataRetCode;
		// Allocation is skipped when a controller thread already exists, so a second open reuses
		// the running session's logs and queue map.
		if (!isBasicInternalResourcesAllocated()) {
			allocateBasicInternalResources();
		}
		eventDispatcher.setFileAccessBaxiCtrl(fileAccessBaxiCtrl);

		// The validator returns -1 when the settings are acceptable; any other value is the reject
		// code.
		validateSendDataRetCode = _inputValidator.validateForOpen();

		if (validateSendDataRetCode != -1) {
			openOk = false;
			ctrlRejectMethodCall(validateSendDataRetCode);
		}
		NetsError.getInstance().initializePart2(_TraceLevel, _LogFilePrefix);
		// Log files are created only when the trace level is not LOG_NEVER; each of the three that
		// fails to open raises 7010 and fails the open, but the others are still tried.
		if (openOk) {
			// Initialize trace
			if (_TraceLevel != enTraceLevel.LOG_NEVER.getValue()) {
				// Open Baxi log
				if(fileAccessBaxiCtrl.initialize(_TraceLevel,
						_LogFilePrefix + "Bax")){
					fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_ALWAYS,
						fileAccessBaxiCtrl.getHeader());
					fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_ERR, "");
				} else {
					openOk = false;
					ctrlError(7010);
				}				
				if(fileAccessApplCtrl.initialize(_TraceLevel,
						_LogFilePrefix + "Appl")){
					fileAccessApplCtrl.writeToLog(enTraceLevel.LOG_ALWAYS,
							fileAccessApplCtrl.getHeader());
					fileAccessApplCtrl.writeToLog(enTraceLevel.LOG_ERR, "");
				} else {
					openOk = false;
					ctrlError(7010);
				}				
				if(fileAccessLinkCtrl.initialize(_TraceLevel,
						_LogFilePrefix + "Link")){
				fileAccessLinkCtrl.writeToLog(enTraceLevel.LOG_ALWAYS,
						fileAccessLinkCtrl.getHeader());
				fileAccessLinkCtrl.writeToLog(enTraceLevel.LOG_ERR, "");
				} else {
					openOk = false;
					ctrlError(7010);
				}

				writeUserCommandToLog("Open()");
			}

		}
		if (openOk) {
			if (terminalIO == null) {
				// Create TerminalIO
				if (_SerialDriver.equalsIgnoreCase("ip")) {
					// The "ip" driver uses the plain TCP wrapper; the other recognised driver
					// value uses the PCL wrapper, which also needs the context.
					terminalIO = new TcpServerWrapperIO(_msgQueueMap,
						_socketListenerPort, fileAccessLinkCtrl);
				} else if(_SerialDriver.equalsIgnoreCase("ingenico")) {
					terminalIO = new PCLTcpServerWrapperIO(_msgQueueMap,
							_socketListenerPort, fileAccessLinkCtrl, _applicationContext);
				} else {
					// Any other driver value is reported as fatal before the link layer is built.
					NetsError.getInstance().fatal(
							"No such CommunicationDriver defined");
				}
				// The link-layer thread is created only together with a new terminal IO, and only
				// when everything so far succeeded.
				linkLayerThread = new DFS13LinkLayerTcpSM(_msgQueueMap,
						terminalIO, fileAccessLinkCtrl);
				linkLayerThread.setPriority(Thread.NORM_PRIORITY);
				linkLayerThread.start();
			}
		}

		// Start threads
		if (controllerThread == null) {
			// The controller, host and listener threads are started even when validation or log
			// setup failed, so the rejection reply below can still be delivered.
			fillInDeviceAttributes(_DeviceAttribute);
			controllerThread = new DFS13_ControllerSM(_DeviceAttribute,
					_PowerCycleCheck, _TidSupervision, _msgQueueMap, 
					fileAccessApplCtrl, _applicationContext, _SerialDriver);
			controllerThread.setPriority(Thread.NORM_PRIORITY);
			controllerThread.start();
		}

		if (hostThread == null) {
			hostThread = new HostSM(_msgQueueMap);
			hostThread.setPriority(Thread.NORM_PRIORITY);
			hostThread.start();
		}

		if (baxiCtrlMsgThread == null) {
			baxiCtrlMsgThread = new BaxiCtrlMsgListener(fileAccessBaxiCtrl,
					_msgQueueMap, eventDispatcher, this);
			baxiCtrlMsgThread.start();
		} else if (!baxiCtrlMsgThread.isAlive()) {
			baxiCtrlMsgThread.start();
		}

		if (openOk) {
			// Get response from internal
			GuiCommand guiCmd = new GuiCommand(
					GuiCommand.enCommand.GUICMD_OPEN_REQUEST);
			// First handshake: the controller must ACCEPT the open request, otherwise the call is
			// rejected with 7102 and nothing further is opened.
			_msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("BaxiCtrl.Open", guiCmd);
			GuiCommandResp.Status status = statusFromController();

			if (status != GuiCommandResp.Status.ACCEPT) {
				openOk = false;
				ctrlRejectMethodCall(7102);
			}
		}
		if (openOk) {
			// The host is started before the terminal link, so it is running even if the terminal
			// IO then fails to open.
			boolean unableToOpen=false;
			// Open Host interface
			hostThread.startHostSM(_HostPort, _HostIpAddress, 60000);
			
			// Open TerminalIO
			if (!terminalIO.open(_ComPort, _BaudRate, _DeviceString)) {
				// Error msg
				ctrlError(7011);
				// Failing to open the terminal IO reports 7011 and skips the second handshake.
				openOk = false;
				unableToOpen=true;

			}
			// Second handshake: only after the terminal IO is open is GUICMD_OPEN sent; anything
			// other than ACCEPT raises error 7005.
			if (!unableToOpen){
				// Get response from internal
				GuiCommand guiCmd = new GuiCommand(
						GuiCommand.enCommand.GUICMD_OPEN);
				_msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("BaxiCtrl.Open", guiCmd);
				GuiCommandResp.Status status = statusFromController();

				if (status != GuiCommandResp.Status.ACCEPT) {
					ctrlError(7005);
					openOk = false;
				}
			}
		}

		if (openOk) {
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Reflects only the terminal IO's state; before open or after close it is false.
	 */
	public synchronized boolean isOpen() {
		if (terminalIO != null)
			return terminalIO.isOpen();
		else
			return false;
	}
	
	/**
	 * Does nothing when no session is open, but always sleeps half a second and always returns 1.
	 */
	public int close() {
		if (isBasicInternalResourcesAllocated()) {
			writeUserCommandToLog("Close()");
			
			// Threads and logs are released first; the close commands below are then posted to the
			// controller, low-level and host queues.
			releaseAllInternalResources();

			GuiCommand guiCmd = new GuiCommand(
					GuiCommand.enCommand.GUICMD_CLOSE);
			_msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("BaxiCtrl.Close", guiCmd);

			_msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_LOW_LEVEL).send("BaxiCtrl.Close", guiCmd);

			CloseMessage closeMsg = new CloseMessage();
			_msgQueueMap.getMessageQueueHandler(QueueType.HOST).send("BaxiCtrl.Close", closeMsg);
			
			// Dropping the reference makes the next allocation fetch and initialise the queue map
			// again.
			if(_msgQueueMap != null){
				_msgQueueMap = null;
			}
		}
		// Gives the worker threads half a second to act on the close messages before the caller
		// continues.
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			BaxiDebug.Print("Thread interrupted when closing Baxi!");
		}
		return (1);
	}
	
	/**
	 * When no session is open, returns 0 and leaves the stored reject code as it was.
	 */
	public int administration(AdministrationArgs args) { 
		
		if (isBasicInternalResourcesAllocated()) {
			writeUserCommandToLog("Administration(0x" + Conversions.toHex(args.AdmCode) + ", "
					+ args.OperID + ")");
			int validateOpenRetCode = _inputValidator.validateForAdmin(
					args.AdmCode, args.OperID);
			// -1 from the validator means valid; the admin code, operator ID and optional data
			// then go to the controller through tryCommand.
			if (validateOpenRetCode == -1) {

				GuiCommand guiCmd = new GuiCommand(
						GuiCommand.enCommand.GUICMD_ADMINISTRATION);
				guiCmd.setOperID(args.OperID);
				guiCmd.setAdminCode(args.AdmCode);
				guiCmd.setOptionalData(args.OptionalData);

				return tryCommand(guiCmd);
			} else
				ctrlRejectMethodCall(validateOpenRetCode);
		}
		return 0;
	}
	
	/**
	 * Outside an open session the call is rejected with 7103.
	 */
	public int transferAmount(TransferAmountArgs args) {
			GuiCommand guiCmd = new GuiCommand(
					GuiCommand.enCommand.GUICMD_TRANSACTION);
			// The full argument list is logged before validation, so rejected calls also appear in
			// the three logs.
			if (isBasicInternalResourcesAllocated()) {

				writeUserCommandToLog("TransferAmount(" + args.getOperID() + ", 0x"
						+ Conversions.toHex(args.getType1()) + ", "
						+ Integer.toString(args.getAmount1()) + ", 0x"
						+ Conversions.toHex(args.getType2()) + ", "
						+ Integer.toString(args.getAmount2()) + ", 0x"
						+ Conversions.toHex(args.getType3()) + ", "
						+ Integer.toString(args.getAmount3()) + ", "
						+ args.getHostData() + ", " + args.getArticleDetails() + ", "
						+ args.getPaymentConditionCode() + ", " + args.getAuthCode()
						+ ", " + args.getOptionalData() + ")");

				guiCmd.setOperID(args.getOperID());
				guiCmd.setType1(args.getType1());
				guiCmd.setAmount1(args.getAmount1());
				guiCmd.setType2(args.getType2());
				guiCmd.setAmount2(args.getAmount2());
				guiCmd.setType3(args.getType3());
				guiCmd.setAmount3(args.getAmount3());
				guiCmd.setData(args.getHostData());
				guiCmd.setArticleDetails(args.getArticleDetails());
				guiCmd.setPaymentConditionCode(args.getPaymentConditionCode());
				guiCmd.setAuthCode(args.getAuthCode());
				guiCmd.setOptionalData(args.getOptionalData());

				int transferAmountValidateOpenRetCode = _inputValidator
						.validateForTransferAmount(guiCmd);
				// Validation works on the filled GuiCommand rather than the raw arguments; -1
				// means valid.
				if (transferAmountValidateOpenRetCode == -1) {
					return tryCommand(guiCmd);
				} else {
					ctrlRejectMethodCall(transferAmountValidateOpenRetCode);
				}
			} else {
				ctrlRejectMethodCall(7103);
			}
			return 0;
	}
	
	/**
	 * Null arguments or no open session return 0 without recording a reject code.
	 */
	public int sendTLD(SendTldArgs args) {
			GuiCommand guiCmd = null;
			if (args == null || !isBasicInternalResourcesAllocated()) {

			} else {

				// The TLD bytes are logged as text using the platform default charset.
				String logStr = new String(args.getTldField());

				writeUserCommandToLog("SendTLD(" + args.getTldType() + ", "
						+ logStr + ")");

				// Validation of TLD
				TLDParser.enType type = TLDParser.getTldTypeFromString(args
						.getTldType());

				// Checks run in order: unknown type gives 7508, an invalid field for that type
				// gives 7509, and a field that builds only an invalid command gives 7510.
				if (type != TLDParser.enType.NOT_SET) {
					if (TLDParser.validateTldField(type, args.getTldField())) {
						guiCmd = TLDParser.buildGuiCmdSendDataFromTLD(type,
								args.getTldField());
						if (guiCmd.getCmd() != GuiCommand.enCommand.GUICMD_INVALID) {
							return tryCommand(guiCmd);
						} else {
							ctrlRejectMethodCall(7510);
						}
					} else {
						ctrlRejectMethodCall(7509);
					}
				} else {
					ctrlRejectMethodCall(7508);

				}
			}
			return 0;
	}
	
	/**
	 * Accepts only text that parses as a JSON object; any other JSON value or a syntax error is
	 * rejected with 7515 before anything is logged.
	 */
	public int sendJson(SendJsonArgs args) {
			if (isBasicInternalResourcesAllocated()) {
			    try {
			        JsonParser parser = new JsonParser();
			        if (!parser.parse(args.getJsonData()).isJsonObject()) {
			            ctrlRejectMethodCall(7515);
			            return 0;
			        }
			    }
			    catch(JsonSyntaxException ex) {
			        // Gson raises JsonSyntaxException for malformed text; it is turned into the
			        // same 7515 reject as a non-object value.
			        ctrlRejectMethodCall(7515);
                    return 0;
                }

				// split print msg hvis den blir for stor
				if (args.getJsonData().length() > 2975 &&
						args.getJsonData().contains("printmsg")) {
					// clean up list
					cleanUpJsonMessagesToSendList();
					
					// Print messages longer than 2975 characters are split into commands of at
					// most that size after any earlier pending chunks are cleared; a null result
					// from the splitter means the message could not be split and gives 7515.
					LinkedList printJsonList = ECRPrintJsonParser
							.renderECRPrintJsonMsg(args.getJsonData(),
									2975);
					if (printJsonList != null) {
						_jsonMessagesToSendList.addAll(printJsonList);
						
						String logStr = new String(args.getJsonData());
						writeUserCommandToLog("SendJson(" + logStr + ")");
						
						// Only the first chunk is sent here and its result returned; the remaining
						// chunks stay queued for later calls to sendPendingPrintJsonMsg.
						return sendPendingPrintJsonMsg();
					}
					else{
						ctrlRejectMethodCall(7515);
						return 0;
					}
				} else {
					String logStr = new String(args.getJsonData());
					
					writeUserCommandToLog("SendJson(" + logStr + ")");
					
					// Fully qualified because the Gson JsonParser is imported under the same
					// simple name.
					GuiCommand guiCmd = eu.quamera.baxi.protocols.dfs13.JsonParser
							.buildGuiCmdSendDataFromJson(args.getJsonData());
					// Only commands recognised as bank-mode send-data requests are passed on; any
					// other or unbuildable JSON gives 7515.
					if (guiCmd != null && eu.quamera.baxi.protocols.dfs13.JsonParser.isBankModeSendDataJsonRequest(guiCmd)) {
						return tryCommand(guiCmd);
					} else {
						ctrlRejectMethodCall(7515);
						return 0;
					}
				}
			} 
			else {
				ctrlRejectMethodCall(7103);
			}
			
			return 0;
	}
		
	/**
	 * When no session is open, returns 0 and leaves the stored reject code as it was.
	 */
	public int transferCardData(TransferCardDataArgs args) {
			GuiCommand guiCmd = new GuiCommand(
					GuiCommand.enCommand.GUICMD_TRANSFER_CARDDATA);
			if (isBasicInternalResourcesAllocated()) {

				// The track data is logged as "****" so card data never reaches the log files;
				// only the track type is shown.
				writeUserCommandToLog("TransferCardData(0x"
						+ Conversions.toHex(args.getTrackType()) + ", "
						+ "****" + ")");

				int transferCardDataValidateOpenRetCode = _inputValidator
						.validateForTransferCardData(args.getTrackType(),
								args.getTrackData());
				if (transferCardDataValidateOpenRetCode == -1) {
					// The track type is narrowed to a byte for the command; validation has already
					// run on the full value.
					guiCmd.setTrackType((byte) args.getTrackType());
					guiCmd.setTrackData(args.getTrackData());

					return tryCommand(guiCmd);
				} else {
					ctrlRejectMethodCall(transferCardDataValidateOpenRetCode);
				}
			}
			return 0; // Method reject
	}
	
	/**
	 * Follows the same pattern as administration() but sends a BiB administration command with
	 * only operator ID and admin code.
	 */
	public int biBAdministration(BiBAdministrationArgs args) { 

		if (isBasicInternalResourcesAllocated()) {
			writeUserCommandToLog("BiBAdministration(0x" + Conversions.toHex(args.AdmCode) + ", "
					+ args.OperID + ")");
			int validateOpenRetCode = _inputValidator.validateForBibAdmin(
					args.AdmCode, args.OperID);
			if (validateOpenRetCode == -1) {

				GuiCommand guiCmd = new GuiCommand(
						GuiCommand.enCommand.GUICMD_BIB_ADMINISTRATION);
				guiCmd.setOperID(args.OperID);
				guiCmd.setAdminCode(args.AdmCode);

				return tryCommand(guiCmd);
			} else
				ctrlRejectMethodCall(validateOpenRetCode);
		}
		return 0; // Method reject
	}
	
	/**
	 * The validator receives the whole argument object; amount and transaction data are copied
	 * into the command only after it returns -1.
	 */
	public int biBTransaction(BiBTransactionArgs args) { 

		if (isBasicInternalResourcesAllocated()) {
			writeUserCommandToLog("BiBTransaction(" + Integer.toString(args.getAmount()) + ", "
					+ args.getTransactionData() + ")");
			int validateOpenRetCode = _inputValidator.validateForBibTransaction(args);
			if (validateOpenRetCode == -1) {

				GuiCommand guiCmd = new GuiCommand(
						GuiCommand.enCommand.GUICMD_BIB_TRANSACTION);
				guiCmd.setBibAmount(args.getAmount());
				guiCmd.setBibData(args.getTransactionData());

				return tryCommand(guiCmd);
			} else
				ctrlRejectMethodCall(validateOpenRetCode);
		}
		
		return 0; // Method reject
	}
	
	/**
	 * Can be called before open(), since the dispatcher exists from construction.
	 */
	public void addBaxiCtrlEventListener(BaxiCtrlEventListener listener) {
		eventDispatcher.addBaxiCtrlEventListener(listener);
	}

	public void removeBaxiCtrlEventListener(BaxiCtrlEventListener listener) {
		eventDispatcher.removeBaxiCtrlEventListener(listener);
	}
	
	public String getTerminalSerialNumber(){
		return _TerminalSerialNumber;
	}
	
	public void setTerminalSerialNumber(String value){
		_TerminalSerialNumber = value;
	} 
	
	/**
	 * Lets the listener replace the reference held here; open() and release test that reference.
	 */
	protected void setBaxiCtrlMsgListener(BaxiCtrlMsgListener baxiCtrlMsgThread){
		this.baxiCtrlMsgThread = baxiCtrlMsgThread;
	}
	
	protected void setTerminalType(String newVal) {
		this._TerminalType = newVal;
	}

	protected void setTerminalDeviceDataTLD(byte[] _TerminalDeviceData_TLD) {
		this._TerminalDeviceData_TLD = _TerminalDeviceData_TLD;
	}

	protected void setSiteID(String _SiteID) {
		this._SiteID = _SiteID;
	}
	
	protected BaxiCtrlMsgListener getBaxiCtrlMsgListener(){
		return baxiCtrlMsgThread;
	}

	/**
	 * Returns 1 when nothing is pending, so callers can call it after every reply without checking
	 * the list first.
	 */
	protected int sendPendingPrintJsonMsg() {
		if (_jsonMessagesToSendList != null && _jsonMessagesToSendList.size() > 0) {
			int retVal = tryCommand((GuiCommand) _jsonMessagesToSendList.getFirst());
			// The chunk is removed whether or not the controller accepted it, so a rejected chunk
			// is not resent.
			_jsonMessagesToSendList.removeFirst();
			return retVal;
		}
		else
			return 1;
	}

	/**
	 * Empties the pending print chunks; called before a new oversized print message is split and
	 * on release.
	 */
	protected void cleanUpJsonMessagesToSendList() {
		if (_jsonMessagesToSendList != null) {
			if (_jsonMessagesToSendList.size() > 0)
				_jsonMessagesToSendList.clear();
		}
	}
	
}
