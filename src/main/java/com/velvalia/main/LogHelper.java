package com.velvalia.main;

import android.util.Log;

/**
 * Debug log lines of the screens.
 */
public class LogHelper {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
