package eu.quamera.baxi.log;

import android.content.Context;
import android.os.Environment;

import eu.quamera.baxi.client.BaxiCtrl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Appends trace lines to one log file per calendar day and, when logDaysBackAllowed is above zero,
 * prunes old .log files once per day.
 */
public class FileAccess {

	private boolean _bInitialized;
	private enTraceLevel _traceLevel;
	private String _logFilePrefix;

	private final Object _lockThis = new Object();
	private Context applicationContext;
	private int logDaysBackAllowed;
	private BaxiCtrl baxiCtrl;
	private final String _directoryDelimiter = "/";

	private Calendar now = null;

	/**
	 * 
	 * @param applicationContext
	 * @param logDaysBackAllowed
	 *            number of days allowed to keep the existing log file before it
	 *            is deleted. Set this to 0 to prevent auto deletion.
	 */
	public FileAccess(Context applicationContext, int logDaysBackAllowed, BaxiCtrl baxiCtrl) {
		this.logDaysBackAllowed = logDaysBackAllowed;
		this.applicationContext = applicationContext;
		this.baxiCtrl = baxiCtrl;

		_bInitialized = false;
		_traceLevel = enTraceLevel.LOG_NEVER;
		_logFilePrefix = "";
	}

	/**
	 * For the inscribing to Log files, the log line can be prepared by using
	 * getLogFileLine
	 */
	public static String getLogFileLine(String logInfo) {
		String currentTimeStamp = null;
		Date date = new Date();
		Timestamp ts = new Timestamp(date.getTime());
		String dateStr = ts.toString();
		// Timestamp.toString drops trailing zeros of the fraction, so the length varies from 21
		// ("2000-01-01 10:20:30.0") to 23 characters and up to 29 with nanoseconds; padding aligns
		// milliseconds. A length of 19 or 20 does not occur here.
		int nLen = dateStr.length();
		currentTimeStamp = dateStr;

		// Pad the fractional seconds to three digits
		if (nLen == 19) {
			currentTimeStamp += ".000"; // Add 3 digits after seconds in
										// timestamp
		} else if (nLen == 20) {
			currentTimeStamp += "000"; // Add 3 digits after seconds in timestamp
		} else if (nLen == 21) {
			currentTimeStamp += "00"; // Add 2 digits after seconds in timestamp
		} else if (nLen == 22) {
			currentTimeStamp += "0"; // Add 1 digit after seconds in timestamp
		}
		// Each line ends in "\n", so a header built from several lines needs no separator between
		// them.
		return currentTimeStamp + "  :  " + logInfo + "\n";
	}

	private static String prepareBaxiLogFileName() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int week = calendar.get(Calendar.WEEK_OF_YEAR);
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		int monthNr = calendar.get(Calendar.MONTH);
		monthNr++; // Jan = 0
		String month = String.format(Locale.UK, "%02d", monthNr);
		String dayOfMonthStr = String.format(Locale.UK, "%02d", dayOfMonth);
		// Gives e.g. "_2024_03_07.log" for the 7th of March, so the file name changes at local
		// midnight. The year and week locals are unused by the result.
		return "_" + Integer.toString(calendar.get(Calendar.YEAR)) + "_" + month + "_" + dayOfMonthStr + ".log";
	}

	// <summary>
	// Generating the BaxiLogFileName from provided FileNamePrefix.
	// <summary>
	// <param name="fileNamePrefix"></param>
	// <returns></returns>
	public static String getBaxiLogFileName(String fileNamePrefix) {
		return fileNamePrefix + prepareBaxiLogFileName();
	}

	public String getBaxiLogFileName() {
		return getBaxiLogFileName(_logFilePrefix);
	}

	// <summary>
	// The settings and BaxiCtrl version written as header in the log file
	// </summary>
	// <returns></returns>
	public String getHeader() {
		String header = "";
		// Every getter on baxiCtrl runs here, so baxiCtrl must be non-null and its settings
		// readable before the header is built.
		header += getLogFileLine(baxiCtrl.getVersion());
		header += getLogFileLine("BAXI------------------------------------------------");
		header += getLogFileLine("LogFilePath            = " + getLogFilePath());
		header += getLogFileLine("LogFilePrefix          = " + baxiCtrl.getLogFilePrefix());
		header += getLogFileLine("LogAutoDeleteDays      = " + baxiCtrl.getLogAutoDeleteDays());
		header += getLogFileLine("TraceLevel             = " + baxiCtrl.getTraceLevel());
		header += getLogFileLine("DeviceString           = " + baxiCtrl.getDeviceString());
		header += getLogFileLine("TERMINAL--------------------------------------------");
		header += getLogFileLine("BaudRate               = " + baxiCtrl.getBaudRate());
		header += getLogFileLine("ComPort                = " + baxiCtrl.getComPort());
		header += getLogFileLine("PowerCycleCheck        = " + baxiCtrl.getPowerCycleCheck());
		header += getLogFileLine("TidSupervision         = " + baxiCtrl.getTidSupervision());
		header += getLogFileLine("HOST------------------------------------------------");
		header += getLogFileLine("HostPort               = " + baxiCtrl.getHostPort());
		header += getLogFileLine("HostIpAddress          = " + baxiCtrl.getHostIpAddress());
		header += getLogFileLine("DEVICEATTRIBUTES------------------------------------");
		header += getLogFileLine("VendorInfoExtended     = " + baxiCtrl.getVendorInfoExtended());
		header += getLogFileLine("CutterSupport          = " + baxiCtrl.getCutterSupport());
		header += getLogFileLine("PrinterWidth           = " + baxiCtrl.getPrinterWidth());
		header += getLogFileLine("DisplayWidth           = " + baxiCtrl.getDisplayWidth());
		header += getLogFileLine("IndicateEotTrans       = " + baxiCtrl.getIndicateEotTransaction());
		header += getLogFileLine("AutoGetCustomerInfo    = " + baxiCtrl.getAutoGetCustomerInfo());
		header += getLogFileLine("TerminalReady          = " + baxiCtrl.getTerminalReady());
		header += getLogFileLine("UseDisplayTextID       = " + baxiCtrl.getUseDisplayTextID());
		header += getLogFileLine("UseExtendedLocalMode   = " + baxiCtrl.getUseExtendedLocalMode());
		header += getLogFileLine("UseSplitDisplayText    = " + baxiCtrl.getUseSplitDisplayText());
		header += getLogFileLine("CardInfoAll            = " + baxiCtrl.getCardInfoAllAsInt());
		header += getLogFileLine("AlwaysUseTotalAmountInExtendedLM = " + baxiCtrl.getAlwaysUseTotalAmountInExtendedLM());
		header += getLogFileLine("MPosReceipt            = " + baxiCtrl.getMPosReceipt());
		header += getLogFileLine("TCPIPSERVER-----------------------------------------");
		header += getLogFileLine("SocketListenerPort     = " + baxiCtrl.getSocketListenerPort());

		return header;
	}

	// <summary>
	// Creates the LogDir if it does not exist; returns false if creation fails
	// </summary>
	// <param name="logPath"></param>
	public static boolean createLogDir(String logPath) {
		File dir = new File(logPath);
		if (!dir.exists()) {
			// mkdirs creates missing parents; false means nothing or only part of the path was
			// created.
			return dir.mkdirs();
		}
		return true;
	}

	public boolean initialize(int traceLevel, String logFilePrefix) {
		_traceLevel = enTraceLevel.setFromIntValue(traceLevel);
		_logFilePrefix = logFilePrefix;
		// LOG_NEVER counts as initialized without touching storage, since nothing will ever be
		// written.
		if (_traceLevel.getValue() == enTraceLevel.LOG_NEVER.getValue()) {
			_bInitialized = true;
		} else {
			// With logging on, initialization fails and stays false while storage is not writable,
			// and writeToLog then does nothing.
			if (checkExternalStorageState()) {
				_bInitialized = true;
			}
		}
		return _bInitialized;
	}

	public void reset() {
		_bInitialized = false;
	}

	/* Checks if external storage is available for read and write */
	private boolean checkExternalStorageState() {
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
			// Read-only media still returns false; only MEDIA_MOUNTED allows logging.
			BaxiDebug.Print("External storage device is readonly! Cannot write logs!");
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
			BaxiDebug.Print("External storage device is not mounted! Cannot write logs!");
		}
		return mExternalStorageWriteable;
	}

	// <summary>
	// Delete log-files.
	// <summary>
	// <param name="path">
	// The path of the directory that holds the log files
	// </param> <param name="daysBackAllowed">
	// Defines the no day back to keep files before they are deleted
	// </param>
	private void deleteObsoleteLogs(String path, int daysBackAllowed) {
		File dir = new File(path);

		if (!dir.exists()) {
			BaxiDebug.Print("Log-Files were not deleted, directory " + path + " doesn't exist!");
		} else {
			File[] listFiles = dir.listFiles();
			Calendar calendar = Calendar.getInstance();
			// Files last modified more than daysBackAllowed days before now are removed; with 7, a
			// file touched 8 days ago goes.
			calendar.add(Calendar.DATE, -1 * daysBackAllowed);
			long dateToKeep = calendar.getTimeInMillis();

			// listFiles returns null if path is not a readable directory, which this loop does not
			// guard.
			for (File f : listFiles) {
				if (f.lastModified() < dateToKeep) {
					// Only the .log suffix is checked, so any such file in the directory is
					// pruned, not just those with this prefix.
					if (f.getName().endsWith(".log")) {
						if (!f.delete()) {
							BaxiDebug.Print("Unable to delete log-file: " + f);
						}
					}
				}
			}
		}
	}

	private String getLogFilePath() {
		// getExternalFilesDir can return null when external storage is unavailable, which would
		// throw here.
		return applicationContext.getExternalFilesDir(null).getAbsolutePath() + _directoryDelimiter + "logFiles"
				+ _directoryDelimiter;
	}

	// WriteToLog(enTraceLevel, String)
	//
	// Summary:
	// Writes an application specific trace message to the daily log file based
	// on the TraceLevel, and deletes obsolete log files once per day.
	//
	// Parameters:
	// traceLevel The level of the message
	// logText The trace string
	//
	public void writeToLog(enTraceLevel traceLevel, String logText) {
		// The line goes to Android Log regardless of file settings or initialization.
		BaxiDebug.Print(logText);
		if (_bInitialized) {
			synchronized (_lockThis) {

				String path = getLogFilePath();
				// Smaller level values are more important: a message is written when its level
				// does not exceed the configured one, and never when the configured level is
				// LOG_NEVER.
				if ((_traceLevel.getValue() > enTraceLevel.LOG_NEVER.getValue())
						&& (traceLevel.getValue() <= _traceLevel.getValue())) {
					String fullPath = path + getBaxiLogFileName();
					try {
						File f = new File(path);
						if (!f.exists()) {
							f.mkdirs();
						}
						FileWriter fw;
						// Append mode keeps earlier lines of the same day; the writer is opened
						// and closed per message.
						fw = new FileWriter(fullPath, true);
						BufferedWriter bw = new BufferedWriter(fw);
						String logLine = getLogFileLine(logText);
						bw.write(logLine);
						// If write throws, close is skipped and the writer is not closed.
						bw.close();
					} catch (IOException e) {
						// Only re-checks storage, which logs a reason when it is not mounted; the
						// message itself is dropped.
						checkExternalStorageState();
					}

					boolean removeLogs = false;
					if (logDaysBackAllowed > 0) {
						if (now == null) {
							removeLogs = true;
							now = Calendar.getInstance();
						} else {
							Calendar currentTime = Calendar.getInstance();
							// Compares day of year only, so pruning runs on the first write and
							// then on the first write of each new day.
							if (currentTime.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
								removeLogs = true;
								now = Calendar.getInstance();
							}
						}
					}

					if (removeLogs) {
						deleteObsoleteLogs(path, logDaysBackAllowed);
					}
				}
			}
		}
	}
}
