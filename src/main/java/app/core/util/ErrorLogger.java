package app.core.util;

import android.util.Log;

/**
 * Logs caught exceptions and errors; the app carries on after each.
 */
public class ErrorLogger {
	private static final String TAG = "ErrorLogger";

	public static void log(Exception ex) {
		Log.e(TAG, String.valueOf(ex.getMessage()), ex);
	}

	public static void logException(Exception ex) {
		log(ex);
	}

	public static void logError(Error error) {
		Log.e(TAG, String.valueOf(error.getMessage()), error);
	}
}
