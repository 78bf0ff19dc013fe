/*
 * Stores strings, ints and longs by key in one app-private SharedPreferences file, fetched by name
 * on every call. Writes use apply, so later reads in the same process see the value at once while
 * the disk write happens in the background.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The one shared preferences file of the library.
 */
public class PrefStore {

    /**
     * Renaming this leaves every earlier stored value behind in the old file.
     */
    private static final String NAME = "pay_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * Reading a key with a getter of another type than it was stored with throws
     * ClassCastException; a missing key gives the default.
     */
    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    /**
     * After removal each getter returns its default again.
     */
    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
