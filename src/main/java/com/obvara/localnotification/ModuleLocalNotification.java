/*
 * Schedules local notifications as alarms that broadcast to LocalNotificationReceiver, and cancels
 * them again. The static initialize creates one shared handler, whose init stores the activity,
 * registers the handler with AndroidNDKHelper and clears notifications already shown. The static
 * ___name___ methods reach instance state only through handler, so initialize must run first.
 * Registering walks a JSON array and schedules each entry under a fresh request code taken from
 * m_uniqueIdentifier. Cancelling walks those codes up from zero and then resets the counter.
 */
package com.obvara.localnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.easyndk.classes.AndroidNDKHelper;
import com.obvara.common.CommonModuleUtils;
import com.obvara.common.LogWrapper;
import com.obvara.common.ModuleCommon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleLocalNotification {
    private static final String TAG = ModuleLocalNotification.class.getSimpleName();
    /**
     * The single instance created by initialize; it stays null until then, and the static methods
     * dereference it without a check.
     */
    static ModuleLocalNotification handler = null;
    Activity activity = null;

    public static final String NOTIFICATION_KEY = "NOTIFICATION_KEY";
    public static final String NOTIFICATION_BODY = "NOTIFICATION_BODY";
    public static final String NOTIFICATION_DELAY = "NOTIFICATION_DELAY";
    public static final String NOTIFICATION_SHOULD_LOOP = "NOTIFICATION_SHOULD_LOOP";
    /**
     * Next PendingIntent request code. Alarm intents differ only in their extras, which do not
     * make PendingIntents distinct, so each alarm needs its own code or FLAG_UPDATE_CURRENT would
     * replace an earlier alarm.
     */
    private int m_uniqueIdentifier = 0;

    public static void initialize() {
        if (handler == null) {
            handler = new ModuleLocalNotification();
            handler.init();
        }
    }

    public void init() {
        activity = ModuleCommon._context;
        AndroidNDKHelper.AddNDKReceiver(this, "ndk-receiver-module-LocalNotification");
        ((NotificationManager)ModuleCommon._context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public static void ___registerNotifications___( JSONObject obj ) {
        try {
            if( obj == null ) {
                LogWrapper.e(TAG,"Problem In registerNotifications ---- Obj is Null");
                return;
            }
            JSONArray array = obj.getJSONArray("notifications");
            if( array == null ) {
                LogWrapper.e(TAG,"Problem In registerNotifications ---- notifications is Null");
                return;
            }
            // An element that is not an object throws here and ends the loop. Missing keys inside
            // an element are caught in scheduleLocalNotificationForData, so only that one entry is
            // skipped.
            for( int i = 0; i < array.length(); ++i ) {
                JSONObject notif = array.getJSONObject(i);
                handler.scheduleLocalNotificationForData(notif);
            }
        } catch (JSONException e) {
            LogWrapper.e(TAG,e.getLocalizedMessage());
        }
    }

    public static void ___cancelAllLocalNotifications___( JSONObject obj ) {
        Intent myIntent = new Intent(handler.activity, LocalNotificationReceiver.class);

        // FLAG_NO_CREATE returns the existing PendingIntent or null, so this probes whether code 0
        // is in use without creating one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(handler.activity, 0, myIntent, PendingIntent.FLAG_NO_CREATE);
        int notificationId = 0;
        // Codes are tried 0, 1, 2 and so on, stopping at the first unused one. With three
        // scheduled alarms, codes 0 to 2 are cancelled and the loop ends when code 3 returns null.
        while (pendingIntent!=null) {
            ((AlarmManager) handler.activity.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            pendingIntent.cancel();
            myIntent = new Intent(handler.activity, LocalNotificationReceiver.class);
            pendingIntent = PendingIntent.getBroadcast(handler.activity, ++notificationId, myIntent, PendingIntent.FLAG_NO_CREATE);
        }
        // Resetting makes the next registration start again at code 0, which is where this loop
        // begins probing.
        handler.m_uniqueIdentifier = 0;
    }

    public static int getVersionCode(Context context)
    {
        // Stays -1 when the own package cannot be found.
        int versionCode = -1;
        try
        {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e1)
        {
            LogWrapper.e(TAG,e1.getMessage());
        }

        return versionCode;
    }

    private void scheduleLocalNotificationForData( JSONObject obj ) {
        try {
            if( obj == null ) {
                LogWrapper.e(TAG,"Problem In scheduleLocalNotificationForData --- Object is NULL");
                return;
            }

            String key = obj.getString(NOTIFICATION_KEY);
            String body = obj.getString(NOTIFICATION_BODY);
            // The delay is in seconds and truncated toward zero: 90.7 becomes 90, giving an alarm
            // 90000 ms from now.
            long delay = (long) obj.getDouble(NOTIFICATION_DELAY);
            boolean shouldLoop = obj.getBoolean(NOTIFICATION_SHOULD_LOOP);

            // Everything used for the notification travels as extras, since the later broadcast
            // carries only this intent.
            Intent myIntent = new Intent(activity, LocalNotificationReceiver.class);
            int titleIdentifier = CommonModuleUtils.getIdentifierFromString("app_name");
            myIntent.putExtra("Title",  activity.getResources().getString(titleIdentifier));
            myIntent.putExtra("Message", body);
            myIntent.putExtra("IconIdentifier", CommonModuleUtils.getIdentifierFromDrawable("ic_stat_notification"));
            myIntent.putExtra("IconIdentifierColoured", CommonModuleUtils.getIdentifierFromDrawable("icon"));
            myIntent.putExtra("Tag", key);
            myIntent.putExtra("ClassName", ModuleCommon._context.getClass().getName());
            myIntent.putExtra("VersionCode", getVersionCode(ModuleCommon._context));

            // Post-increment means the first alarm uses code 0 and the counter then holds 1.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, m_uniqueIdentifier++, myIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            if( shouldLoop == false ) {
                // ELAPSED_REALTIME counts time since boot, including sleep, but does not wake the
                // device, so a due alarm fires when the device next wakes.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay * 1000L, pendingIntent);
            } else {
                // The alarm repeats once a day.
                alarmManager.setRepeating( AlarmManager.ELAPSED_REALTIME,
                                           SystemClock.elapsedRealtime() + delay * 1000L,
                                           AlarmManager.INTERVAL_DAY,
                                           pendingIntent );
            }
        } catch (JSONException e) {
            LogWrapper.e(TAG,"JSONException In scheduleLocalNotificationForData" + e.getLocalizedMessage());
        }
    }
}
