package eu.quamera.baxi.protocols.dfs13;

import android.content.Context;

import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.log.enTraceLevel;

import java.io.File;

/**
 * Terminal-ID supervision. The supervision file (TidSupervision) holds the terminal id and serial
 * number first seen; when another terminal id reports, the file is locked and every command but
 * open is rejected from then on. A locked file stays locked whatever the TidSupervision setting
 * is: only removing the file (a service task) lifts the lock.
 */
public class TamperingProtect {
	private static final String TERMINAL_SUPERVISION_FILE_NAME = "baxi_tid_supervision.dat";
	private static final String BAXI_LOCKED = "BAXI_LOCKED";
	private static final String REJECT_ON_POWERCYCLE = "Terminal restarted. Transaction cancelled.";
	private static final String REJECT_ON_LOCKED_BAXI = "BAXI locked: terminal ID changed. Contact service.";

	private final int _tidSupervision;
	private final int _powerCycleCheck;
	private final FileAccess _fileAccess;
	private final Context _appContext;

	public TamperingProtect(int tidSupervision, int powerCycleCheck, FileAccess fileAccess, Context appContext) {
		_tidSupervision = tidSupervision;
		_powerCycleCheck = powerCycleCheck;
		_fileAccess = fileAccess;
		_appContext = appContext;
	}

	/**
	 * Called with the terminal id and serial number of each status response. With supervision on,
	 * the first terminal seen is recorded and a different terminal id locks the library.
	 */
	public void superviseTID(String terminalId, String serialNo) {
		// Checked first, so a locked file is reported even when supervision is off.
		if (TidSupervision.isTIDSupervisionFileLocked(_fileAccess, _appContext)) {
			_fileAccess.writeToLog(enTraceLevel.LOG_ALWAYS, "TID supervision: BAXI is locked");
			return;
		}
		// Only 1 turns supervision on; any other value skips recording and comparing.
		if (_tidSupervision != 1) {
			return;
		}
		// The first terminal seen becomes the reference; nothing is compared on this call.
		if (!TidSupervision.isTIDSupervisionFileCreated(_appContext)) {
			TidSupervision.createTIDSupervisionFile(terminalId, serialNo, _fileAccess, _appContext);
			_fileAccess.writeToLog(enTraceLevel.LOG_TRACE, "TID supervision: recorded terminal " + terminalId);
			return;
		}
		String stored = TidSupervision.parseTIDFile(_fileAccess, _appContext);
		// Only the part before the first ';' is compared, so a different serial number with the
		// same terminal id does not lock.
		String storedTid = stored.substring(0, stored.indexOf(';'));
		// String.valueOf makes a null terminalId compare as the text "null" instead of throwing.
		if (!storedTid.equals(String.valueOf(terminalId))) {
			_fileAccess.writeToLog(enTraceLevel.LOG_ALWAYS, "TID supervision: terminal id changed from " + storedTid + " to " + terminalId + ", locking BAXI");
			TidSupervision.lockTIDSupervisionFile(_fileAccess, _appContext);
		}
	}

	public static String getTerminalSupervisionFileName(Context appContext) {
		return new File(appContext.getFilesDir(), TERMINAL_SUPERVISION_FILE_NAME).getAbsolutePath();
	}

	public static String getbaxiLockedString() {
		return BAXI_LOCKED;
	}

	public static String getRejectOnPowercycle() {
		return REJECT_ON_POWERCYCLE;
	}

	public static String getRejectOnLockedBaxi() {
		return REJECT_ON_LOCKED_BAXI;
	}
}
