/*
 * Debug logging through Log.d; messages go through String.valueOf, so null prints as "null".
 */
package cn.dalmelin.cute.log;

import android.util.Log;

/**
 * Debug log.
 */
public final class L {

    private static final String TAG = "cute";

    public static void d(Object msg) {
        d(TAG, msg);
    }

    public static void d(String tag, Object msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
