/*
 * Stand-in for the deltaDNA SDK's EventReceiver: a BroadcastReceiver whose protected callbacks
 * subclasses override (all do nothing here).
 *
 * Test hook: onReceive(context, intent) dispatches synchronously by intent action. The intent's
 * String extras become the PushMessage data (e.g. putExtra("promo_id", "42")):
 * - ACTION_MESSAGE_RECEIVED -> onMessageReceived(context, message)
 * - ACTION_NOTIFICATION_POSTED / _OPENED / _DISMISSED -> onNotificationPosted / Opened /
 *   Dismissed(context, new NotificationInfo(message))
 * - ACTION_REGISTERED -> onRegistered(context, extra EXTRA_REGISTRATION_TOKEN)
 * - ACTION_REGISTRATION_FAILED -> onRegistrationFailed(context, new Exception(extra EXTRA_ERROR))
 * Other actions are ignored.
 */
package com.deltadna.android.sdk.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public abstract class EventReceiver extends BroadcastReceiver {

    private static final String PREFIX = "com.deltadna.android.sdk.notifications.";
    public static final String ACTION_REGISTERED = PREFIX + "REGISTERED";
    public static final String ACTION_REGISTRATION_FAILED = PREFIX + "REGISTRATION_FAILED";
    public static final String ACTION_MESSAGE_RECEIVED = PREFIX + "MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_POSTED = PREFIX + "NOTIFICATION_POSTED";
    public static final String ACTION_NOTIFICATION_OPENED = PREFIX + "NOTIFICATION_OPENED";
    public static final String ACTION_NOTIFICATION_DISMISSED = PREFIX + "NOTIFICATION_DISMISSED";
    public static final String EXTRA_REGISTRATION_TOKEN = "registration_token";
    public static final String EXTRA_ERROR = "error";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_REGISTERED.equals(action)) {
            onRegistered(context, intent.getStringExtra(EXTRA_REGISTRATION_TOKEN));
            return;
        }
        if (ACTION_REGISTRATION_FAILED.equals(action)) {
            onRegistrationFailed(context, new Exception(intent.getStringExtra(EXTRA_ERROR)));
            return;
        }
        // Only String extras reach the message, because Bundle.getString gives null for other
        // value types and those keys are skipped.
        Map<String, String> data = new HashMap<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                String value = extras.getString(key);
                if (value != null) {
                    data.put(key, value);
                }
            }
        }
        PushMessage message = new PushMessage(data);
        if (ACTION_MESSAGE_RECEIVED.equals(action)) {
            onMessageReceived(context, message);
        } else if (ACTION_NOTIFICATION_POSTED.equals(action)) {
            onNotificationPosted(context, new NotificationInfo(message));
        } else if (ACTION_NOTIFICATION_OPENED.equals(action)) {
            onNotificationOpened(context, new NotificationInfo(message));
        } else if (ACTION_NOTIFICATION_DISMISSED.equals(action)) {
            onNotificationDismissed(context, new NotificationInfo(message));
        }
    }

    protected void onRegistered(Context context, String registration) {
    }

    protected void onRegistrationFailed(Context context, Throwable error) {
    }

    protected void onMessageReceived(Context context, PushMessage message) {
    }

    protected void onNotificationPosted(Context context, NotificationInfo info) {
    }

    protected void onNotificationOpened(Context context, NotificationInfo info) {
    }

    protected void onNotificationDismissed(Context context, NotificationInfo info) {
    }
}
