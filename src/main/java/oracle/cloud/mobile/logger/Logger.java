/*
 * Static wrappers over android.util.Log at the debug, warn and error levels.
 */
package oracle.cloud.mobile.logger;

import android.util.Log;

/**
 * The client's logging, written to the Android log.
 */
public final class Logger {

    private Logger() {
    }

    public static void debug(String tag, String message) {
        // String.valueOf turns a null message into the text null, so Log always gets a string.
        Log.d(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
