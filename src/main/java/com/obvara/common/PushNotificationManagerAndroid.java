/*
 * Bridges native push-notification requests to OneSignalManager and the deltaDNA notification SDK.
 * innitialiseSDK creates one instance, registers it under "ndk-receiver-pushmanager", and
 * initialises OneSignal. setupDDNANotifications registers the device, installs
 * DDNANotificationsManager as the receiver, and turns on the static flag that lets unsubscribe and
 * resubscribe reach deltaDNA. The instance methods also report whether system notifications are
 * enabled and open the app's system settings page.
 */
package com.obvara.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.deltadna.android.sdk.notifications.DDNANotifications;
import com.easyndk.classes.AndroidNDKHelper;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class PushNotificationManagerAndroid {

    public static PushNotificationManagerAndroid instance;
    /**
     * This is separate from EngageManagerAndroid's flag, which is enabled through its own setter.
     */
    public static boolean isDDNAEnabled = false;

    public static void innitialiseSDK() {
        // Guarded so that only the first call registers a receiver and initialises OneSignal.
        if (instance == null) {
            instance = new PushNotificationManagerAndroid();
            AndroidNDKHelper.AddNDKReceiver(instance, "ndk-receiver-pushmanager");
            OneSignalManager.initOneSignal();
        }
    }

    public static void setupDDNANotifications() {
        LogWrapper.d("DDNA", "Initialising notifications.");

        isDDNAEnabled = true;

        DDNANotifications.register(ModuleCommon.getActivityContext());
        // Registered as a class, with DDNANotificationsManager receiving the SDK's notification
        // callbacks.
        DDNANotifications.setReceiver(DDNANotificationsManager.class);

        // Records the setup in the activity's private preferences under "enableDDNANotifications";
        // apply writes it asynchronously.
        SharedPreferences sharedPref = ModuleCommon._context.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putBoolean("enableDDNANotifications", true);
        sharedPrefEditor.apply();
    }

    public void _sendTags(JSONObject params)
    {
        OneSignalManager.sendOneSignalTags(params);
    }

    public void _deleteTags(JSONObject params)
    {
        OneSignalManager.deleteOneSignalTags(params);
    }

    public void unsubscribeNotifications(JSONObject params)
    {
        OneSignalManager.unsubscribeNotifications();
        LogWrapper.d("DDNA", "Unsubscribing from notifications.");

        // This depends on the in-memory flag rather than the saved preference, so it only takes
        // effect after setupDDNANotifications has run in the same process.
        if (isDDNAEnabled) {
            DDNANotifications.unregister();
        }
    }

    public void resubscribeNotifications(JSONObject params)
    {
        OneSignalManager.resubscribeNotifications();
        LogWrapper.d("DDNA", "Resubscribing to notifications.");

        if (isDDNAEnabled) {
            DDNANotifications.register(ModuleCommon.getActivityContext());
        }
    }

    public void getSystemPermissionStatus(JSONObject params) {
        // Copies the current system-level notification permission into the Cocos2dx key store,
        // where native code can read it back.
        Cocos2dxHelper.setBoolForKey(
                "areSystemNotificationsEnabled",
                NotificationManagerCompat.from(
                        ModuleCommon._context).areNotificationsEnabled());
        Cocos2dxHelper.getBoolForKey(
                "areSystemNotificationsEnabled",
                true);
    }

    public void openSettingsApp(JSONObject params) {
        final String packageName = ModuleCommon._context.getPackageName();
        // The "package:" URI opens this app's details page in the system settings.
        final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + packageName));
        ModuleCommon._context.startActivity(i);
    }
}
