package com.norriria.usrcck.units;

import android.util.Log;

/**
 * The library's logging helper, writing to Android's log.
 */
public final class BstLog {

    private BstLog() {
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
