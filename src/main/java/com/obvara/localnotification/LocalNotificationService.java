/*
 * An IntentService that posts one local notification per received intent on its worker thread. The
 * extras supply the title, message, tag, small icon resource and the class name of the activity to
 * open on tap. The notification plays the default notification sound and clears itself when
 * tapped.
 */
package com.obvara.localnotification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import androidx.core.app.NotificationCompat;

import com.obvara.common.LogWrapper;

public class LocalNotificationService extends IntentService {
    /**
     * A fixed id combined with the Tag extra in notify. A new notification with an existing tag
     * replaces the old one, while different tags stay side by side.
     */
    public static final int LOCAL_NOTIFICATION_TAG = 11231;
    private static final String TAG = LocalNotificationService.class.getSimpleName();

    public LocalNotificationService() {
        super("LocalNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        registerNotification(intent);
    }

    private void registerNotification(Intent intent) {
        try {
            // Read String Data Passed from Intent - Title & Message & Tag (Used for Identify Notification)
            if (intent == null) {
                LogWrapper.e(TAG, "Problem In registerNotification ---- intent is Null");
            } else {
                String titleString = intent.getStringExtra("Title");
                String messageString = intent.getStringExtra("Message");
                String tagValue = intent.getStringExtra("Tag");
                // Defaults to 0 when the IconIdentifier extra is absent.
                int iconIdentifier = intent.getIntExtra("IconIdentifier", 0);
                String activityClassName = intent.getStringExtra("ClassName");

                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Class.forName throws ClassNotFoundException for an unknown name. The catch below
                // logs it, and no notification is posted.
                Intent notificationIntent = new Intent(this, Class.forName(activityClassName));

                // Request code 0 with FLAG_UPDATE_CURRENT makes notifications that open the same
                // activity share one PendingIntent, which is updated in place.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification = new NotificationCompat.Builder(this)
                        .setContentTitle(titleString)
                        .setContentText(messageString)
                        .setSmallIcon(iconIdentifier)
                        .setContentIntent(pendingIntent).setSound(soundUri).build();
                // FLAG_AUTO_CANCEL removes the notification once the user taps it.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                notificationManager.notify(tagValue, LOCAL_NOTIFICATION_TAG, notification);
            }
        } catch (ClassNotFoundException e) {
            // Reached only with a non-null intent, since the null case never calls Class.forName.
            LogWrapper.e(TAG, "Unable to find Class Name " + intent.getStringExtra("ClassName"));
        }
    }
}
