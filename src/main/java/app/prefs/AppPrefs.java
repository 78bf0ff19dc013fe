/*
 * Wraps PrefStore with fixed keys for the app key, device identifiers, an initial-step counter and
 * a generated new-user id. Each setter writes one key and each getter reads it back with a
 * default. String getters fall back to "", and the step counter defaults to 0 as an int but 1 as a
 * long.
 */
package app.prefs;

import android.content.Context;

import java.util.UUID;

import app.util.PrefStore;

public class AppPrefs {

    private static final String APP_KEY = "pre_app_key";
    private static final String IMEI = "pre_imei";
    private static final String IMSI = "pre_imsi";
    private static final String INITIAL_STEP = "pre_initial_step";
    private static final String NEW_USER_ID = "pre_is_new_user";

    public static void setAppKey(Context context, String v) {
        PrefStore.putString(context, APP_KEY, v);
    }

    public static String getAppKey(Context context) {
        return PrefStore.getString(context, APP_KEY, "");
    }

    public static void setImei(Context context, String v) {
        PrefStore.putString(context, IMEI, v);
    }

    public static String getImei(Context context) {
        return PrefStore.getString(context, IMEI, "");
    }

    public static void setImsi(Context context, String v) {
        PrefStore.putString(context, IMSI, v);
    }

    public static String getImsi(Context context) {
        return PrefStore.getString(context, IMSI, "");
    }

    /**
     * The int and long accessors share the INITIAL_STEP key, so pair each getter with the setter
     * of the same width.
     */
    public static void setInitialStep(Context context, int v) {
        PrefStore.putInt(context, INITIAL_STEP, v);
    }

    public static int getInitialStep(Context context) {
        return PrefStore.getInt(context, INITIAL_STEP, 0);
    }

    public static void setInitialStepLong(Context context, long v) {
        PrefStore.putLong(context, INITIAL_STEP, v);
    }

    public static long getInitialStepLong(Context context) {
        return PrefStore.getLong(context, INITIAL_STEP, 1l);
    }

    /**
     * Each call stores a fresh random UUID, replacing any previous one. InitTask removes it
     * through clearNewUser after a successful init.
     */
    public static void generateNewUser(Context context) {
        PrefStore.putString(context, NEW_USER_ID, UUID.randomUUID().toString());
    }

    /**
     * Returns "" when no id is stored, for example after clearNewUser.
     */
    public static String getNewUserId(Context context) {
        return PrefStore.getString(context, NEW_USER_ID, "");
    }

    public static void clearNewUser(Context context) {
        PrefStore.remove(context, NEW_USER_ID);
    }
}
