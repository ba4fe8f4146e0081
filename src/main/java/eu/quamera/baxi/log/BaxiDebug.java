package eu.quamera.baxi.log;

import android.util.Log;

public class BaxiDebug {

	public static void Print(String message) {
		try {
			// Nothing reaches Log.d until setTraceLevel has set a level other than LOG_NEVER,
			// which is also the starting value.
			if (traceLevel != enTraceLevel.LOG_NEVER) {
				// Android: logging is written to the IDE Log-tab
				Log.d("jbaxi", message);
			}
		} catch (Exception ex) {
			// if Android Log fails
			System.out.println("Log.d failed and is routed to System.out with:\n" + message);
		}
	}

	/**
	 * Shared by every caller; written by setTraceLevel without synchronization.
	 */
	private static enTraceLevel traceLevel = enTraceLevel.LOG_NEVER;

	static void PrintLevel1(String message) {
	}

	public static void setTraceLevel(enTraceLevel traceLevel) {
		BaxiDebug.traceLevel = traceLevel;
	}

}
