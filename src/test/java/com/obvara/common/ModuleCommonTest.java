/*
 * Checks that launching the activity makes it the static context, and that an installation query
 * pushed through the bridge gets an isGameInstalledStatus reply naming the same package.
 */
package com.obvara.common;

import com.easyndk.classes.AndroidNDKHelper;
import com.obvara.ModuleTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ModuleCommonTest extends ModuleTestBase {

    @Test
    public void launchedActivityAnswersNativeMessageThroughItsModule() throws Exception {
        assertSame(activity, ModuleCommon.getActivityContext());

        send("ndk-receiver-installationdetection-module", "___isGameInstalled___",
                "{\"packageName\":\"com.lantato.slotsape\"}");

        // The reply reports the package as installed and echoes its name.
        AndroidNDKHelper.Message reply = lastSent("isGameInstalledStatus");
        assertTrue(reply.params.getBoolean("isInstalled"));
        assertEquals("com.lantato.slotsape", reply.params.getString("packageName"));
    }
}
