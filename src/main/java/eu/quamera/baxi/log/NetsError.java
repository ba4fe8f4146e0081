package eu.quamera.baxi.log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Error codes with names, plus a single process-wide fatal logger that writes to its own file and
 * then throws.
 */
public class NetsError {

	// <summary>
	// No error has been set, No error = Success
	// <summary>
	public static final int ERR_NOT_SET = -1;
	// <summary>
	// General Socket error
	// <summary>
	public static final int SOCKET_GENERAL_ERROR = 2111;
	// <summary>
	// Timeout error (example request message expected but no response received from terminal)
	// <summary>
	public static final int SOCKET_TIMEOUT = 2112;
	// <summary>
	// Socket error
	// <summary>
	public static final int SOCKET_SOCKET_ERROR = 2113;
	// <summary>
	// Frame length error
	// <summary>
	public static final int SOCKET_MESSAGE_LENGTH_ERROR = 2114;
	// <summary>
	// Send error (message has not been sent to terminal)
	// <summary>
	public static final int SOCKET_SENDING_OF_MESSAGE_FAILED = 2115;

	// <summary>
	// Connect error via socket
	// <summary>
	public static final int SOCKET_CONNECTION_ERROR = 2116;

	// <summary>
	// Error has occured in Baxi Core Library (UsbCom, MsgRouter, etc...)
	// <summary>
	public static final int MSGROUTER_GENERAL_ERROR = 2101;

	// <summary>
	// No response in SYNC mode where request is sent to synchronous port
	// <summary>
	public static final int MSGROUTER_TIMEOUT = 2102;

	// <summary>
	// Socket error occured
	// <summary>
	public static final int MSGROUTER_SOCKET_ERROR = 2103;
	// <summary>
	// Message length error
	// <summary>
	public static final int MSGROUTER_MESSAGE_LENGTH_ERROR = 2104;

	// <summary>
	// Sending of message failed
	// <summary>
	public static final int MSGROUTER_SENDING_OF_MESSAGE_FAILED = 2105;

	// <summary>
	// Connection error
	// <summary>
	public static final int MSGROUTER_CONNECTION_ERROR = 2106;

	// <summary>
	// Error is returned by sendLowLevel
	// <summary>
	public static final int ERR_SEND_LOW_LEVEL_FAIL = 2011;

	// <summary>
	// Baxi is busy
	// <summary>
	public static final int ERR_BUSY = 6003;

	// <summary>
	// Baxi is locked
	// <summary>
	public static final int ERR_BAXI_LOCKED = 6006;

	// <summary>
	// Unspecified error
	// <summary>
	public static final int ERR_UNKNOWN = 7001;

	// <summary>
	// Transaction Manager "OPEN" transaction was rejected by Baxi
	// <summary>
	public static final int ERR_OPEN_REJECTED = 7005;

	// <summary>
	// Terminal version not accepted
	// <summary>
	public static final int ERR_OBSOLETE_TERMINAL_VERSION = 7007;

	// <summary>
	// No contact with host, waiting for response timeout
	// <summary>
	public static final int ERR_HOST_CONTACT = 7008;

	// <summary>
	// No contact with terminal, waiting for response timeout
	// <summary>
	public static final int ERR_NO_RESPONSE_FROM_TERMINAL = 7009;

	// <summary>
	// Creating LogDir.
	// <summary>
	public static final int ERR_LOG_DIR_CREATE = 7010;

	// <summary>
	// Open communication port/terminal failed
	// <summary>
	public static final int ERR_OPEN_TERMINAL_IO_FAIL = 7011;

	// <summary>
	// Received unexpected frame when port was opened with synchronous port
	// <summary>
	public static final int ERR_UNEXPECTED_TERMINAL_FRAME = 7012;

	// <summary>
	// Close (terminal) was rejected
	// <summary>
	public static final int ERR_CLOSE_REJECTED = 7013;

	// <summary>
	// No response from controller
	// <summary>
	public static final int ERR_NO_RESPONSE_FROM_CONTROLLER = 7014;

	// <summary>
	// Not understandable frame from terminal
	// <summary>
	public static final int ERR_UNKNOWN_TERMINAL_FRAME = 7015;

	// <summary>
	// Terminal reboot detected by TidSupervision
	// <summary>
	public static final int ERR_TERMINAL_REBOOT_DETECTED = 7016;

	/**
	 * Holder class: the instance is created lazily and thread-safely on the first getInstance
	 * call.
	 */
	private static class NetsErrorHolder {
		public static final NetsError INSTANCE = new NetsError();
	}

	private NetsError() {
	}

	public static NetsError getInstance() {
		return NetsErrorHolder.INSTANCE;
	}

	/**
	 * Defaults apply until initializePart1/initializePart2 are called; LOG_ALWAYS means fatal
	 * messages are written to file from the start.
	 */
	private enTraceLevel _tracelevel = enTraceLevel.LOG_ALWAYS;
	private String _logpath = "logfiles";
	private String _logprefix = "baxilog";
	private String _logname = "Fatal";

	// <summary>
	// Sets the directory for the fatal log
	// </summary>
	// <param name="logPath">
	// Directory of the fatal log
	// </param>
	public void initializePart1(String logPath) {
		_logpath = logPath;
	}

	// <summary>
	// Enables logging of fatal messages
	// </summary>
	// <param name="logVerbosity">
	// Verbosity
	// </param>
	// <param name="logPrefix">
	// Prefix for each logFile.
	// </param>
	public void initializePart2(int logVerbosity, String logPrefix) {
		// Replaces the trace level and prefix; a LOG_NEVER level stops fatal messages from
		// reaching the file.
		_tracelevel = enTraceLevel.setFromIntValue(logVerbosity);
		_logprefix = logPrefix;
	}

	public static String getErrorString(int err) {
		String sret;

		switch (err) {
			case NetsError.SOCKET_GENERAL_ERROR:
				sret = "SOCKET_GENERAL_ERROR";
				break;
			case NetsError.SOCKET_TIMEOUT:
				sret = "SOCKET_TIMEOUT";
				break;
			case NetsError.SOCKET_SOCKET_ERROR:
				sret = "SOCKET_SOCKET_ERROR";
				break;
			case NetsError.SOCKET_MESSAGE_LENGTH_ERROR:
				sret = "SOCKET_MESSAGE_LENGTH_ERROR";
				break;
			case NetsError.SOCKET_SENDING_OF_MESSAGE_FAILED:
				sret = "SOCKET_SENDING_OF_MESSAGE_FAILED";
				break;
			case NetsError.SOCKET_CONNECTION_ERROR:
				// The returned text differs from the constant's name here
				// ("SOCKET_CONNECT_FAILED") and for ERR_BUSY ("TERMINAL_BUSY").
				sret = "SOCKET_CONNECT_FAILED";
				break;
			case NetsError.ERR_SEND_LOW_LEVEL_FAIL:
				sret = "ERR_SEND_LOW_LEVEL_FAIL";
				break;
			case NetsError.ERR_BUSY:
				sret = "TERMINAL_BUSY";
				break;
			case NetsError.ERR_BAXI_LOCKED:
				sret = "ERR_BAXI_LOCKED";
				break;
			case NetsError.ERR_OPEN_REJECTED:
				sret = "ERR_OPEN_REJECTED";
				break;
			case NetsError.ERR_OPEN_TERMINAL_IO_FAIL:
				sret = "ERR_OPEN_TERMINAL_IO_FAIL";
				break;
			case NetsError.ERR_OBSOLETE_TERMINAL_VERSION:
				sret = "ERR_OBSOLETE_TERMINAL_VERSION";
				break;
			case NetsError.ERR_HOST_CONTACT:
				sret = "ERR_HOST_CONTACT";
				break;
			case NetsError.ERR_NO_RESPONSE_FROM_TERMINAL:
				sret = "ERR_NO_RESPONSE_FROM_TERMINAL";
				break;
			case NetsError.ERR_LOG_DIR_CREATE:
				sret = "ERR_LOG_DIR_CREATE";
				break;
			case NetsError.ERR_UNEXPECTED_TERMINAL_FRAME:
				sret = "ERR_UNEXPECTED_TERMINAL_FRAME";
				break;
			case NetsError.ERR_CLOSE_REJECTED:
				sret = "ERR_CLOSE_REJECTED";
				break;
			case NetsError.ERR_NO_RESPONSE_FROM_CONTROLLER:
				sret = "ERR_NO_RESPONSE_FROM_CONTROLLER";
				break;
			case NetsError.ERR_UNKNOWN_TERMINAL_FRAME:
				sret = "ERR_UNKNOWN_TERMINAL_FRAME";
				break;
			case NetsError.ERR_TERMINAL_REBOOT_DETECTED:
				sret = "ERR_TERMINAL_REBOOT_DETECTED";
				break;
			// Codes without a case, including ERR_NOT_SET, ERR_UNKNOWN and the MSGROUTER_* values,
			// fall through to this text with the number.
			default:
				sret = "ERR Unknown err code:" + Integer.toString(err);
				break;
		}
		return sret;
	}

	// <summary>
	// Fatal Log with additional exception info.
	// </summary>
	// <param name="text">
	// Additional text for error name
	// </param> <param name="ex">
	// Exception error if found from callers perspective
	// </param>
	public void fatal(String text, Exception ex) {
		// ex must be non-null; only its message is printed, and only to the debug output, not the
		// file.
		BaxiDebug.Print("Exception:" + ex.getMessage());
		fatal(text);
	}

	// <summary>
	// Fatal Logging. Writes the message prefixed with the calling class and
	// throws an IllegalStateException.
	// <summary>
	// <param name="text">
	// Additional text for error name
	// </param>
	public void fatal(String text) {
		// Index 1 is the direct caller of fatal(String); called through fatal(String, Exception),
		// that is the two-argument overload in this class.
		StackTraceElement stackElement = new Throwable().getStackTrace()[1];
		String outerClass = stackElement.getClassName();

		String msg = outerClass + " : ERROR: " + text;
		writeToLog(msg);
		// Always throws after writing, so callers never continue past fatal.
		throw new IllegalStateException(msg);
	}

	private void writeToLog(String text) {
		BaxiDebug.Print(text);
		if (_tracelevel.getValue() > enTraceLevel.LOG_NEVER.getValue()) {
			boolean mLogDirFound = false;
			mLogDirFound = FileAccess.createLogDir(_logpath);
			if (mLogDirFound) {
				// The file is the prefix followed by "Fatal" and the date, e.g.
				// "baxilogFatal_2024_03_07.log" with the defaults.
				String fullPath = _logpath + File.separator + FileAccess.getBaxiLogFileName(_logprefix + _logname);
				// Index 2 skips writeToLog and fatal; the class recorded is the one that called
				// fatal.
				String sClassName = new Throwable().getStackTrace()[2].getClassName();
				try {
					FileWriter fw = new FileWriter(fullPath, true);
					BufferedWriter bw = new BufferedWriter(fw);
					String textLine = FileAccess.getLogFileLine(sClassName + " : " + text);
					bw.write(textLine);
					bw.close();
				} catch (IOException e) {
					// On failure the message is only printed, and the exception from fatal is
					// still thrown.
					BaxiDebug.Print("Cannot write to Fatal log: " + NetsError.class.getName()
							+ System.getProperty("line.separator") + e.getStackTrace().toString());
				}
			}
		}
	}

}
