package com.obvara.example;

import android.app.Activity;

import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.SkuDetails;
import com.easyndk.classes.AndroidNDKHelper;
import com.obvara.analytics.ModuleAnalytics;
import com.obvara.common.ModuleCommon;
import com.obvara.inapppurchase.InAppPurchaseHandler;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric launches ModuleCommon and this example plays the native game's part.
 * It sends stubs/config.json, makes the static calls native code makes, then sends each line of
 * the session file (system property "session", "group method {json}") and prints them; the bridge
 * prints every message sent back to native code.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeGameExample {

    @Test
    public void playSession() throws Exception {
        Robolectric.buildActivity(ModuleCommon.class).setup();
        // the store's listing, which the billing stand-in answers from
        PlayStore.addSkuDetails(new SkuDetails("{\"productId\":\"coins_small\",\"type\":\"inapp\",\"title\":\"Coins\","
                + "\"description\":\"A few coins\",\"price\":\"$0.99\",\"price_amount_micros\":990000,"
                + "\"price_currency_code\":\"USD\"}"));

        String config = new String(Files.readAllBytes(Paths.get("stubs", "config.json")), StandardCharsets.UTF_8);
        AndroidNDKHelper.receiveNativeMessage("ndk-receiver-configurationStorage-module",
                "___loadConfiguration___", new JSONObject(config));
        ModuleAnalytics.initializeAnalytics();
        ModuleAnalytics.initializeDeltaDNA();
        InAppPurchaseHandler.initialize();

        String session = System.getProperty("session", "stubs/session.txt");
        for (String line : Files.readAllLines(Paths.get(session), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            System.out.println("from native: " + parts[1] + " " + parts[2]);
            try {
                AndroidNDKHelper.receiveNativeMessage(parts[0], parts[1], new JSONObject(parts[2]));
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
        }
    }
}
