/*
 * Checks the installation-detection module's replies by installing packages in Robolectric's
 * shadow package manager and sending requests through the module's message group.
 * com.lantato.slotsape is never installed by a test, yet it is reported as installed and as the
 * current game. It is therefore expected to be the test app's own package.
 */
package com.obvara.installationdetection;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.obvara.ModuleTestBase;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ModuleInstallationDetectionTest extends ModuleTestBase {

    private static final String GROUP = "ndk-receiver-installationdetection-module";
    /**
     * Names one package the tests install, one they never install, and the app's own package.
     */
    private static final String LIST = "{\"packageNames\":[\"com.other.game\",\"com.missing.game\",\"com.lantato.slotsape\"]}";

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package with Robolectric's package manager, so the module's lookups for
        // that name succeed.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void isGameInstalledTellsInstalledFromMissing() throws Exception {
        install("com.other.game");

        send(GROUP, "___isGameInstalled___", "{\"packageName\":\"com.other.game\"}");
        assertTrue(lastSent("isGameInstalledStatus").params.getBoolean("isInstalled"));

        send(GROUP, "___isGameInstalled___", "{\"packageName\":\"com.missing.game\"}");
        JSONObject reply = lastSent("isGameInstalledStatus").params;
        assertFalse(reply.getBoolean("isInstalled"));
        // The reply echoes the package name it was asked about.
        assertEquals("com.missing.game", reply.getString("packageName"));
    }

    @Test
    public void countAndListOfInstalledGames() throws Exception {
        install("com.other.game");

        send(GROUP, "___checkNumerOfGameInstalled___", LIST);
        // Two of the three count as installed: com.other.game and the app's own package.
        assertEquals(2, lastSent("numberOfGameInstalledStatus").params.getInt("numberOfGamesInstalled"));

        send(GROUP, "___checkListOfGameInstalled___", LIST);
        JSONObject list = lastSent("checkListOfGameInstalledStatus").params;
        // One boolean entry per requested name, keyed by the package name.
        assertEquals(3, list.length());
        assertTrue(list.getBoolean("com.other.game"));
        assertFalse(list.getBoolean("com.missing.game"));
        assertTrue(list.getBoolean("com.lantato.slotsape"));
    }

    @Test
    public void allGamesMarksInstalledAndCurrentGame() throws Exception {
        install("com.other.game");

        send(GROUP, "___checkAllGamesInstalled___", LIST);

        // Each package maps to an object with kIsInstalled and kIsCurrentGame; only the app's own
        // package is the current game.
        JSONObject all = lastSent("checkAllGamesInstalledStatus").params;
        JSONObject other = all.getJSONObject("com.other.game");
        assertTrue(other.getBoolean("kIsInstalled"));
        assertFalse(other.getBoolean("kIsCurrentGame"));
        JSONObject missing = all.getJSONObject("com.missing.game");
        assertFalse(missing.getBoolean("kIsInstalled"));
        assertFalse(missing.getBoolean("kIsCurrentGame"));
        JSONObject current = all.getJSONObject("com.lantato.slotsape");
        assertTrue(current.getBoolean("kIsInstalled"));
        assertTrue(current.getBoolean("kIsCurrentGame"));
    }

    @Test
    public void launchAppStartsLaunchIntentAndNothingForMissingPackage() throws Exception {
        send(GROUP, "___launchApp___", "{\"packageName\":\"com.missing.game\"}");
        // A package with no launch intent starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        send(GROUP, "___launchApp___", "{\"packageName\":\"com.lantato.slotsape\"}");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        // The own package's launch intent is a main-action intent for ModuleCommon.
        assertEquals("com.obvara.common.ModuleCommon", started.getComponent().getClassName());
    }
}
