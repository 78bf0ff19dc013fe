/*
 * Static checks used around payment: a once-per-install init flag kept through AppPrefs, whether a
 * network is connected, empty text, and whether a package is installed.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import app.prefs.AppPrefs;

public class Utils {

    /**
     * The initial step recorded once init has succeeded.
     */
    private static final int INITIALIZED = 1;

    /**
     * Init runs once per install: false once markInitialized has recorded a successful init.
     */
    public static boolean canInit(Context context) {
        // Any stored step other than 1 allows init, so only markInitialized switches it off.
        return AppPrefs.getInitialStep(context) != INITIALIZED;
    }

    public static void markInitialized(Context context) {
        AppPrefs.setInitialStep(context, INITIALIZED);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, and an active one that is still connecting is not
        // connected; both give false.
        return null != info && info.isConnected();
    }

    public static boolean isEmpty(String s) {
        // True for null as well as "".
        return TextUtils.isEmpty(s);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra details; an unknown package throws NameNotFoundException,
            // which means not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
