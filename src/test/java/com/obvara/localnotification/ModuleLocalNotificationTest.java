/*
 * Schedules local notifications through the module's message group and checks them in
 * Robolectric's shadow AlarmManager, NotificationManager and service records. One test checks that
 * entries are parsed, scheduled and cancelled together. The other follows a fired alarm through
 * the started LocalNotificationService to the posted notification.
 */
package com.obvara.localnotification;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obvara.ModuleTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ModuleLocalNotificationTest extends ModuleTestBase {

    private static final String GROUP = "ndk-receiver-module-LocalNotification";

    /**
     * delay is an Object so a test can pass either a number or a quoted JSON string; the string
     * makes an entry the module skips.
     */
    private static String entry(String key, Object delay, boolean loop) {
        return "{\"NOTIFICATION_KEY\":\"" + key + "\",\"NOTIFICATION_BODY\":\"Body " + key
                + "\",\"NOTIFICATION_DELAY\":" + delay + ",\"NOTIFICATION_SHOULD_LOOP\":" + loop + "}";
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void registerSchedulesEachGoodEntryAndCancelAllRemovesThem() throws Exception {
        send(GROUP, "___registerNotifications___", "{\"notifications\":[" + entry("once", 60, false) + ","
                + entry("bad", "\"soon\"", false) + "," + entry("daily", 10, true) + "]}");

        // Three entries give two alarms: the "soon" delay is not a number, and the entries around
        // it are still scheduled.
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // The alarms' order is not relied on: the one with interval 0 is the non-repeating "once".
        ShadowAlarmManager.ScheduledAlarm once = scheduled.get(0).getIntervalMs() == 0 ? scheduled.get(0) : scheduled.get(1);
        ShadowAlarmManager.ScheduledAlarm daily = once == scheduled.get(0) ? scheduled.get(1) : scheduled.get(0);
        assertEquals("once", shadowOf(once.operation).getSavedIntent().getStringExtra("Tag"));
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
        assertEquals("daily", shadowOf(daily.operation).getSavedIntent().getStringExtra("Tag"));
        // Delays of 60 and 10 seconds give trigger times 50000 ms apart, so delays are in seconds
        // from the same base time.
        assertEquals(50000L, once.getTriggerAtMs() - daily.getTriggerAtMs());

        send(GROUP, "___cancelAllLocalNotifications___", "{}");
        assertEquals(0, alarms().getScheduledAlarms().size());

        // request codes start again at 0, so the next cancel finds the new one
        send(GROUP, "___registerNotifications___", "{\"notifications\":[" + entry("again", 1, false) + "]}");
        assertEquals(1, alarms().getScheduledAlarms().size());
        send(GROUP, "___cancelAllLocalNotifications___", "{}");
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void firedAlarmPostsNotificationWithAppNameBodyAndKey() throws Exception {
        send(GROUP, "___registerNotifications___", "{\"notifications\":[" + entry("gift", 5, false) + "]}");
        PendingIntent operation = alarms().getNextScheduledAlarm().operation;
        Application app = RuntimeEnvironment.getApplication();

        // Firing the alarm's pending intent and idling the main thread is expected to start
        // LocalNotificationService, whose start intent is checked next.
        operation.send();
        idleMainThread();
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertEquals(LocalNotificationService.class.getName(), serviceIntent.getComponent().getClassName());
        // Robolectric only records started services, so the service is created and started here
        // with the captured intent.
        Robolectric.buildService(LocalNotificationService.class, serviceIntent).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = null;
        // Polls up to 500 times with 10 ms sleeps, about five seconds, since the notification may
        // be posted after startCommand returns; the key "gift" is the notification tag and
        // LOCAL_NOTIFICATION_TAG the id.
        for (int i = 0; i < 500 && posted == null; i++) {
            posted = shadowOf(manager).getNotification("gift", LocalNotificationService.LOCAL_NOTIFICATION_TAG);
            if (posted == null) Thread.sleep(10);
        }
        assertNotNull(posted);
        // The title is the app name and the text is the entry's body.
        assertEquals("Game", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Body gift", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }
}
