package com.obvara.localnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms scheduled by ModuleLocalNotification and hands their extras to
 * LocalNotificationService, which posts the notification.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, LocalNotificationService.class);
        serviceIntent.putExtras(intent);
        context.startService(serviceIntent);
    }
}
