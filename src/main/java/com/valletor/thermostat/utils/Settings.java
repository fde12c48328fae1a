/*
 * Keeps app settings in a private SharedPreferences file and caches the device type in memory.
 * init(Context) must run before any other call, because it opens the file, creates the one shared
 * editor and loads the cached value. setDeviceType writes through to the file only when the value
 * changes, and getDeviceType reads only the cache. Every save or remove commits on its own.
 */
package com.valletor.thermostat.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 配置信息的存储和缓存
 */
public class Settings {

    private static final String APP_SHAREDPREFERENCES_NAME = "thermostat.xml";

    private static SharedPreferences mSharedPreferences;
    private static SharedPreferences.Editor mEditor;

    /**
     * Held for as long as the class is loaded; it is used only in init to open the preferences
     * file.
     */
    private static Context mContext;

    //缓存

    private static int mDeviceType;

    public static void init(Context context) {
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(APP_SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();

        init();
    }


    private static void init() {
        // 0 is used when the key has never been stored.
        mDeviceType = getInt(KeySharedPreferences.DEVICE_TYPE, 0);
    }

    public static void setDeviceType(int deviceType) {
        // An unchanged value skips the synchronous commit.
        if (mDeviceType != deviceType) {
            mDeviceType = deviceType;
            save(KeySharedPreferences.DEVICE_TYPE, mDeviceType);
        }
    }

    public static int getDeviceType() {
        return mDeviceType;
    }


    private static String getString(String key) {
        return mSharedPreferences.getString(key, null);
    }

    private static String getString(String key, String defaultvalue) {
        return mSharedPreferences.getString(key, defaultvalue);
    }

    private static boolean getBoolean(String key) {
        return mSharedPreferences.getBoolean(key, false);
    }

    private static int getInt(String key) {
        // 1 is the default when the key is absent, unlike the explicit default used for the device
        // type.
        return mSharedPreferences.getInt(key, 1);
    }

    private static int getInt(String key, int defaultvalue) {
        return mSharedPreferences.getInt(key, defaultvalue);
    }

    private static long getLong(String key) {
        // -1 is returned when the key is absent.
        return mSharedPreferences.getLong(key, -1L);
    }

    private static void save(String key, String value) {
        mEditor.putString(key, value);
        // commit writes to disk synchronously on the calling thread, once per save.
        mEditor.commit();
    }

    private static void save(String key, int value) {
        mEditor.putInt(key, value);
        mEditor.commit();
    }

    private static void save(String key, long value) {
        mEditor.putLong(key, value);
        mEditor.commit();
    }

    private static void save(String key, boolean value) {
        mEditor.putBoolean(key, value);
        mEditor.commit();
    }

    private static void remove(String key) {
        mEditor.remove(key);
        mEditor.commit();
    }

    private static class KeySharedPreferences {
        /**
         * The preferences key under which the device type is stored.
         */
        public static final String DEVICE_TYPE = "device_type";
    }
}
