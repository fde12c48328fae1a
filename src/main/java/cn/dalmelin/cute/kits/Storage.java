/*
 * Wraps one SharedPreferences file behind a static instance that init creates. instance() returns
 * null until init has run, and each init replaces the instance.
 */
package cn.dalmelin.cute.kits;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept in SharedPreferences; Cute.create gives it its context.
 */
public final class Storage {

    private static final String NAME = "cute_storage";
    private static Storage sInstance;

    private final SharedPreferences mPreferences;

    private Storage(Context context) {
        mPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // The application context keeps the long-lived static instance from holding an activity.
        sInstance = new Storage(context.getApplicationContext());
    }

    public static Storage instance() {
        return sInstance;
    }

    public String getString(String key, String def) {
        return mPreferences.getString(key, def);
    }
}
