/*
 * The one-argument forms use the shared MusicPlayer tag and the others take the caller's. Info
 * goes through logWithTag and error through error(tag, message).
 */
package com.galrivo.musicplayer.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log, silent unless AppConstants.DEBUG_ENABLED.
 */
public class Logger {

    private static final String TAG = "MusicPlayer";

    public static void log(String message) {
        logWithTag(TAG, message);
    }

    public static void log(String tag, String message) {
        logWithTag(tag, message);
    }

    public static void logWithTag(String tag, String message) {
        // String.valueOf turns a null message into the text null, so Log is always handed a
        // string.
        if (AppConstants.DEBUG_ENABLED)
            Log.i(tag, String.valueOf(message));
    }

    public static void debug(String message) {
        if (AppConstants.DEBUG_ENABLED)
            Log.d(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        error(TAG, message);
    }

    public static void error(String tag, String message) {
        if (AppConstants.DEBUG_ENABLED)
            Log.e(tag, String.valueOf(message));
    }
}
