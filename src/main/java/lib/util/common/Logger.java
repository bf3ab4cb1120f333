package lib.util.common;

import android.util.Log;

/**
 * The app's one log helper: every class logs through it under one tag.
 */
public final class Logger {

    private static final String TAG = "MonsterBLE";

    private Logger() {
    }

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }
}
