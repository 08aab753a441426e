/*
 * Tests the share module's chooser by registering fake ACTION_SEND text/plain targets with
 * Robolectric's package manager, sending a share request, and feeding results back to the
 * activity. The chooser pins the first allowed target as its main intent and lists the other
 * allowed targets as initial intents. Blacklisted packages such as org.mozilla.firefox are
 * dropped. A result for the share request comes back as sharingCompleteCallback.
 */
package com.obvara.xplatformshare;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import com.obvara.ModuleTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ModuleXPlatformShareTest extends ModuleTestBase {

    private static final String GROUP = "ndk-receiver-xplatformshare-module";

    private void addShareTarget(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        // Registered for ACTION_SEND with type text/plain, so only a query for that intent finds
        // it.
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    private ShadowActivity.IntentForResult share(boolean trackLimits) throws Exception {
        send(GROUP, "___showShareScreen___", "{\"message\":\"Play\",\"ShareURL\":\"http://x.y\","
                + "\"title\":\"T\",\"trackLimits\":" + trackLimits + "}");
        // Returns the next activity started for result, or null when nothing was started.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void chooserLeavesOutBlacklistAndResultIsSentBack() throws Exception {
        addShareTarget("com.mail.app");
        addShareTarget("org.mozilla.firefox");
        addShareTarget("com.chat.app");

        ShadowActivity.IntentForResult started = share(true);

        // The share is started with request code 1100; the next test shows that a result for
        // another request code sends nothing.
        assertEquals(1100, started.requestCode);
        Intent chooser = started.intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.mail.app", first.getPackage());
        // The text joins message and ShareURL with a newline.
        assertEquals("Play\nhttp://x.y", first.getStringExtra(Intent.EXTRA_TEXT));
        Parcelable[] rest = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // Only com.chat.app is left: firefox is dropped and com.mail.app is already the main
        // intent.
        assertEquals(1, rest.length);
        assertEquals("com.chat.app", ((Intent) rest[0]).getPackage());

        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        JSONObject reply = lastSent("sharingCompleteCallback").params;
        assertTrue(reply.getBoolean("isShareDone"));
        // trackLimits is echoed from the request.
        assertTrue(reply.getBoolean("trackLimits"));
    }

    @Test
    public void onlyBlacklistedTargetsShowTheUnpinnedIntentAndOtherResultsSendNothing() throws Exception {
        Intent other = new Intent("other.screen");
        activity.startActivityForResult(other, 7);
        shadowOf(activity).receiveResult(other, Activity.RESULT_OK, null);
        // A result for another request (code 7) produces no share callback.
        assertNull(lastSent("sharingCompleteCallback"));

        addShareTarget("org.mozilla.firefox");

        Intent chooser = share(false).intent;

        Intent shown = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // When every target is blacklisted, the main intent carries no package, so the chooser
        // shows the plain share intent.
        assertNull(shown.getPackage());
        assertEquals("Play\nhttp://x.y", shown.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // A canceled share still sends the callback, echoing trackLimits false.
        assertFalse(lastSent("sharingCompleteCallback").params.getBoolean("trackLimits"));
    }
}
