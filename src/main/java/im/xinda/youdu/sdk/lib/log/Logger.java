package im.xinda.youdu.sdk.lib.log;

import android.util.Log;

/**
 * App-wide logger writing to logcat under a single tag.
 */
public final class Logger {

    private static final String TAG = "YOUDU";
    // logcat truncates longer entries
    private static final int MAX_CHUNK = 4000;

    /** Gates verbose logging that is expensive to build; callers check it before calling debug(). */
    public static boolean DEBUG = false;

    private Logger() {
    }

    public static void debug(String msg) {
        write(Log.DEBUG, msg);
    }

    public static void info(Object msg) {
        write(Log.INFO, String.valueOf(msg));
    }

    public static void warn(String msg) {
        write(Log.WARN, msg);
    }

    /**
     * A Throwable is logged with its stack trace. Anything else goes through String.valueOf, so
     * null logs as "null".
     */
    public static void error(Object msg) {
        if (msg instanceof Throwable) {
            Throwable t = (Throwable) msg;
            Log.e(TAG, t.toString(), t);
        } else {
            write(Log.ERROR, String.valueOf(msg));
        }
    }

    public static void error(String msg, Throwable t) {
        // the stack trace alone is dropped by logcat for some exceptions, keep t.toString() in the message
        Log.e(TAG, msg + ": " + t, t);
    }

    private static void write(int priority, String msg) {
        if (msg == null) {
            msg = "null";
        }
        // Longer messages are split into pieces of at most 4000 chars, each its own logcat entry.
        // A 9000-char message gives three entries of 4000, 4000 and 1000.
        if (msg.length() <= MAX_CHUNK) {
            Log.println(priority, TAG, msg);
            return;
        }
        for (int start = 0; start < msg.length(); start += MAX_CHUNK) {
            Log.println(priority, TAG, msg.substring(start, Math.min(msg.length(), start + MAX_CHUNK)));
        }
    }
}
