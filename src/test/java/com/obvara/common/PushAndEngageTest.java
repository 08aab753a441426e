/*
 * Exercises the push and engage groups through the bridge. Subscription changes and decision
 * points take effect only after a configuration load and initializeDeltaDNA. Promo notifications
 * arrive as broadcasts to the receiver class recorded by DDNANotifications, and the activity's
 * paused or resumed state decides whether each one is dropped, cached for
 * processCachedNotifications or engaged at once.
 */
package com.obvara.common;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.notifications.*;
import com.obvara.ModuleTestBase;
import com.obvara.analytics.ModuleAnalytics;
import com.obvara.analytics.ModuleAnalyticsTest;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PushAndEngageTest extends ModuleTestBase {

    static final String PUSH = "ndk-receiver-pushmanager";
    static final String ENGAGE = EngageManagerAndroid.ENGAGE_MANAGER_NDK_GROUP;

    private void startDeltaDNA() throws Exception {
        loadConfiguration(ModuleAnalyticsTest.CONFIG);
        ModuleAnalytics.initializeDeltaDNA();
    }

    @Test
    public void subscriptionChangesReachDDNAOnlyOnceNotificationsAreSetUp() throws Exception {
        // Before DeltaDNA starts, resubscribing registers nothing, and the tag messages complete
        // without throwing.
        send(PUSH, "resubscribeNotifications", "{}");
        assertFalse(DDNANotifications.isRegistered());
        send(PUSH, "_sendTags", "{a:'1'}");
        send(PUSH, "_deleteTags", "{}");

        startDeltaDNA();
        // Once DeltaDNA has started, unsubscribe drops the registration and resubscribe restores
        // it.
        send(PUSH, "unsubscribeNotifications", "{}");
        assertFalse(DDNANotifications.isRegistered());
        send(PUSH, "resubscribeNotifications", "{}");
        assertTrue(DDNANotifications.isRegistered());
    }

    @Test
    public void systemPermissionStatusIsStoredForNativeCode() throws Exception {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Each default passed to getBoolForKey is the opposite of the expected value, so a pass
        // proves the module stored the flag.
        shadowOf(manager).setNotificationsEnabled(false);
        send(PUSH, "getSystemPermissionStatus", "{}");
        assertFalse(Cocos2dxHelper.getBoolForKey("areSystemNotificationsEnabled", true));
        shadowOf(manager).setNotificationsEnabled(true);
        send(PUSH, "getSystemPermissionStatus", "{}");
        assertTrue(Cocos2dxHelper.getBoolForKey("areSystemNotificationsEnabled", false));
    }

    @Test
    public void openSettingsAppOpensThisAppsDetails() throws Exception {
        send(PUSH, "openSettingsApp", "{}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), intent.getData());
    }

    @Test
    public void decisionPointAnswerIsSentBackOnceDeltaDNAIsOn() throws Exception {
        send(ENGAGE, "engageDecisionPoint", "{decisionPoint:'shop'}");
        // No engagement request is made while DeltaDNA is off.
        assertTrue(DDNA.ENGAGEMENT_REQUESTS.isEmpty());
        startDeltaDNA();
        send(ENGAGE, "engageDecisionPoint", "{decisionPoint:'shop'}");
        // The SDK holds no engagement for shop yet, so no reply is sent.
        assertNull(lastSent("handleEngageResponse"));

        // With an engagement that holds parameters, the reply names the decision point and carries
        // those parameters as params.
        DDNA.ENGAGEMENTS.put("shop", new JSONObject("{parameters:{sale:1},eventParams:{responseDecisionpointName:'shop'}}"));
        send(ENGAGE, "engageDecisionPoint", "{decisionPoint:'shop'}");
        JSONObject reply = lastSent("handleEngageResponse").params;
        assertEquals("shop", reply.getString("decisionPoint"));
        assertEquals(1, reply.getJSONObject("params").getInt("sale"));
    }

    @Test
    public void promoNotificationsAreDroppedCachedOrEngaged() throws Exception {
        startDeltaDNA();
        // While the activity is paused, a posted promo and an opened promo without a promo_id
        // leave nothing behind; only the opened promo 2 is cached, and it is sent later as a
        // notificationDeeplink request.
        controller.pause();
        deliver(promo(EventReceiver.ACTION_NOTIFICATION_POSTED, "1"));
        deliver(promo(EventReceiver.ACTION_NOTIFICATION_OPENED, "2"));
        deliver(promo(EventReceiver.ACTION_NOTIFICATION_OPENED, null));
        assertTrue(DDNA.ENGAGEMENT_REQUESTS.isEmpty());

        send(ENGAGE, "processCachedNotifications", "{}");
        assertEquals("[{\"decisionPoint\":\"notificationDeeplink\",\"params\":{\"promo_id\":\"2\"}}]",
                DDNA.ENGAGEMENT_REQUESTS.toString());

        // After resume, a posted promo is engaged at once and lands at index 1, after the cached
        // request.
        controller.resume();
        deliver(promo(EventReceiver.ACTION_NOTIFICATION_POSTED, "3"));
        assertEquals("3", DDNA.ENGAGEMENT_REQUESTS.get(1).getJSONObject("params").getString("promo_id"));
    }

    /** Delivers the notification as the SDK does: a broadcast to the class given to setReceiver. */
    private void deliver(Intent intent) {
        // setClass aims the broadcast at the receiver class, and idling the main thread lets the
        // broadcast and any work it posts run before the assertions.
        activity.sendBroadcast(intent.setClass(activity, DDNANotifications.getReceiver()));
        idleMainThread();
    }

    private static Intent promo(String action, String promoId) {
        return new Intent(action).putExtra("promo_id", promoId);
    }
}
