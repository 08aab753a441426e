/*
 * Stand-in for the Cocos2d-x engine's helper: the key-value store that the native game shares
 * with Java, kept in the activity's SharedPreferences.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class Cocos2dxHelper {

    private static final String PREFS_NAME = "Cocos2dxPrefsFile";
    private static SharedPreferences sharedPreferences;

    static void init(Activity activity) {
        sharedPreferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolForKey(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    /** Kept in memory at once and written to storage in the background. */
    public static void setBoolForKey(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    /** Writes what is kept to storage before returning. */
    public static void flush() {
        sharedPreferences.edit().commit();
    }
}
