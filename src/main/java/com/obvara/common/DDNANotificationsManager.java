/*
 * Receives push notification callbacks from the deltaDNA SDK and logs each one. Posted
 * notifications go on to EngageManagerAndroid.processNotification only while the shared paused
 * flag is false; opened notifications always go on. The static onResume and onPause set that flag,
 * so the app's lifecycle has to call them for foreground handling to happen.
 */
package com.obvara.common;

import android.content.Context;

import com.deltadna.android.sdk.notifications.EventReceiver;
import com.deltadna.android.sdk.notifications.NotificationInfo;
import com.deltadna.android.sdk.notifications.PushMessage;

public class DDNANotificationsManager extends EventReceiver {

    private static final String TAG = "DDNANotificationsManager";
    /**
     * Shared by every instance. It starts true, so a notification posted before the first onResume
     * is logged but not processed.
     */
    private static boolean isPaused = true;

    public static void onResume() {
        LogWrapper.d(TAG, "onResume");
        isPaused = false;
    }

    public static void onPause() {
        LogWrapper.d(TAG, "onPause");
        isPaused = true;
    }

    /**
     * Public no-argument constructor, because the receiver is registered by class in
     * PushNotificationManagerAndroid.setupDDNANotifications rather than as an instance.
     */
    public DDNANotificationsManager() {
        LogWrapper.d(TAG,
                "Constructor: " + this +
                ", isPaused = " + isPaused);
    }

    @Override
    protected void onRegistered(
            final Context context,
            final String registration) {
        LogWrapper.d(TAG, "onRegistered with: " + registration);
    }

    @Override
    protected void onRegistrationFailed(
            final Context context,
            final Throwable error) {
        LogWrapper.w(TAG, "onRegistrationFailed with: " + error);
    }

    @Override
    protected void onMessageReceived(
            final Context context,
            final PushMessage message) {
        LogWrapper.d(TAG, "onMessageReceived with: " + message);
    }

    @Override
    protected void onNotificationDismissed(
            final Context context,
            final NotificationInfo info) {
        LogWrapper.d(TAG, "onNotificationDismissed with: " + info);
    }

    @Override
    protected void onNotificationPosted(
            final Context context,
            final NotificationInfo info) {
        LogWrapper.d(TAG, "onNotificationPosted with: " + info);
        // Only handle posted notifications while the app is in the foreground
        if (!isPaused) {
            processNotification(info);
        }
    }

    @Override
    protected void onNotificationOpened(
            final Context context,
            final NotificationInfo info) {
        LogWrapper.d(TAG, "onNotificationOpened with: " + info);
        // Unlike posted notifications, an opened one is processed whatever the paused flag says.
        processNotification(info);
    }

    protected void processNotification(NotificationInfo pushNotification) {
        LogWrapper.d(TAG,
                "processNotification with: " + pushNotification);
        // The static handler either requests an engagement straight away or caches the
        // notification, depending on whether processCachedNotifications has run yet.
        EngageManagerAndroid.processNotification(pushNotification);
    }
}
