package logging;

import android.util.Log;

/**
 * Writes an error note to the log. Nothing is sent anywhere.
 */
public class ErrorLogger {
    public static void log(int level, String where, String message) {
        Log.d("ErrorLogger", "level " + level + ", " + where + ": " + message);
    }
}
