package com.obvara.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.easyndk.classes.AndroidNDKHelper;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Helpers shared by the modules. Every method needs ModuleCommon._context, set when the activity
 * is created.
 */
public class CommonModuleUtils {

    private static final String TAG = "CommonModuleUtils";
    private static final String PREFERENCES_NAME = "CommonModuleUtils";
    private static final String UNIQUE_IDENTIFIER_KEY = "uniqueIdentifier";

    public static void SendMessageWithParametersInGLThread(final String functionName, final JSONObject info) {
        ModuleCommon moduleCom = (ModuleCommon) ModuleCommon._context;
        moduleCom.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                AndroidNDKHelper.SendMessageWithParameters(functionName, info);
            }
        });
    }

    /**
     * Returns 0 when this package has no string of that name.
     */
    public static int getIdentifierFromString(String name) {
        return getIdentifier(name, "string");
    }

    public static int getIdentifierFromDrawable(String name) {
        return getIdentifier(name, "drawable");
    }

    private static int getIdentifier(String name, String type) {
        return ModuleCommon._context.getResources().getIdentifier(name, type, ModuleCommon._context.getPackageName());
    }

    public static boolean isConnectedToInternet() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) ModuleCommon._context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Made on the first call and kept in the app's preferences, so it stays the same for the
     * install.
     */
    public static String getUniqueIdentifier() {
        SharedPreferences preferences = ModuleCommon._context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String identifier = preferences.getString(UNIQUE_IDENTIFIER_KEY, null);
        if (identifier == null) {
            identifier = UUID.randomUUID().toString();
            preferences.edit().putString(UNIQUE_IDENTIFIER_KEY, identifier).apply();
        }
        return identifier;
    }

    /**
     * The app's version name, or an empty string when the package lookup fails.
     */
    public static String getDeviceVersion() {
        try {
            return ModuleCommon._context.getPackageManager()
                    .getPackageInfo(ModuleCommon._context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogWrapper.e(TAG, e.getMessage());
            return "";
        }
    }
}
