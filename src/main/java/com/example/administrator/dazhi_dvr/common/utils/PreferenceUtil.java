/*
 * Stores and reads single string, int and boolean settings through one static SharedPreferences
 * handle, and every write is committed at once.
 */
package com.example.administrator.dazhi_dvr.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static access to the app's default SharedPreferences; init(Context) must run first
 * (VLCApplication.onCreate does it).
 */
public class PreferenceUtil {
    /**
     * Null until init runs; every other method dereferences it without a check, so each one needs
     * init to have run first.
     */
    private static SharedPreferences sp;

    public static void init(Context context) {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void commitString(String key, String value) {
        // commit() writes synchronously and its success flag is ignored; each call opens its own
        // editor, so values set in separate calls are separate disk writes.
        sp.edit().putString(key, value).commit();
    }

    public static void commitInt(String key, int value) {
        sp.edit().putInt(key, value).commit();
    }

    public static void commitBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).commit();
    }

    public static String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    /**
     * 清除所有保存的设置
     */
    public static void removeAll() {
        sp.edit().clear().commit();
    }
}
