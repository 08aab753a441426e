/*
 * Drives ModuleAnalytics through the bridge and checks what reaches the AppsFlyer, Firebase,
 * Crashlytics and DeltaDNA classes, whose recorded calls and events these assertions read.
 * AppsFlyer and DeltaDNA start only from initializeAnalytics and initializeDeltaDNA after a
 * configuration load, as native code would call them. Custom events, Crashlytics messages and
 * memory warnings work without any configuration.
 */
package com.obvara.analytics;

import com.appsflyer.AppsFlyerLib;
import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.notifications.DDNANotifications;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obvara.ModuleTestBase;
import com.obvara.common.*;

import org.json.JSONObject;
import org.junit.Test;

import static java.util.Collections.singletonList;
import static org.junit.Assert.*;

public class ModuleAnalyticsTest extends ModuleTestBase {

    static final String GROUP = "ndk-receiver-analytics-module";
    /**
     * Written with single quotes and bare keys, which the lenient org.json parser accepts;
     * Base64EncodedPublicKey is the key that AppsFlyer purchase validation later receives.
     */
    public static final String CONFIG = "{APPFLYER_KEY:'af',DELTADNA_ENVIRONMENT_KEY:'env',"
            + "DELTADNA_COLLECT_URL:'http://c',DELTADNA_ENGAGE_URL:'http://e',Base64EncodedPublicKey:'pk'}";

    private void startDeltaDNA() throws Exception {
        loadConfiguration(CONFIG);
        // The configuration has to be loaded first, since the DeltaDNA values are read from it.
        ModuleAnalytics.initializeDeltaDNA();
    }

    private static JSONObject lastParams() throws Exception {
        // Returns the params of the newest DeltaDNA event, and throws if no event was recorded.
        return DDNA.RECORDED_EVENTS.get(DDNA.RECORDED_EVENTS.size() - 1).getJSONObject("eventParams");
    }

    @Test
    public void initializeAnalyticsStartsAppsFlyerAndLogsSessionWithInstallId() throws Exception {
        loadConfiguration(CONFIG);
        ModuleAnalytics.initializeAnalytics();
        assertEquals("af", AppsFlyerLib.devKey);
        // The AppsFlyer session is started with the install's identifier that CommonModuleUtils
        // keeps in preferences.
        assertEquals(singletonList(CommonModuleUtils.getUniqueIdentifier()), AppsFlyerLib.sessions);
    }

    @Test
    public void initializeDeltaDNAStartsSdkAndSetsUpNotifications() throws Exception {
        startDeltaDNA();
        assertTrue(DDNA.instance().isStarted());
        assertTrue(DDNANotifications.isRegistered());
        assertSame(DDNANotificationsManager.class, DDNANotifications.getReceiver());
        // The activity's own preferences gain an enableDDNANotifications flag set to true.
        assertTrue(activity.getPreferences(0).getBoolean("enableDDNANotifications", false));

        // Pausing, stopping and destroying the activity runs the onDestroy hook, which must leave
        // the SDK stopped.
        controller.pause().stop().destroy();
        assertFalse(DDNA.instance().isStarted());
    }

    @Test
    public void deltaDNAStaysOffUnlessAllThreeValuesAreSet() throws Exception {
        // Three keys times two values gives six loads; setting any one key to a dash or to an
        // empty string keeps DeltaDNA from starting.
        for (String key : new String[] {"DELTADNA_ENVIRONMENT_KEY", "DELTADNA_COLLECT_URL", "DELTADNA_ENGAGE_URL"}) {
            for (String value : new String[] {"-", ""}) {
                loadConfiguration(new JSONObject(CONFIG).put(key, value).toString());
                ModuleAnalytics.initializeDeltaDNA();
                assertFalse(key + "=" + value, DDNANotifications.isRegistered());
            }
        }
        ModuleAnalytics.stop();
        // With the module stopped, the SDK is initialised directly; the two events below still
        // record nothing, so the module forwards events only after it has started DeltaDNA itself.
        DDNA.initialise(new DDNA.Configuration(activity.getApplication(), "env", "c", "e"));
        send(GROUP, "____postDeltaDNAEvent___", "{eventName:'e'}");
        send(GROUP, "____postDeltaDNATransactionEvent___", "{transactionName:'t'}");
        assertTrue(DDNA.RECORDED_EVENTS.isEmpty());
    }

    @Test
    public void customEventReachesAppsFlyerAndFirebaseAsStrings() throws Exception {
        send(GROUP, "___postCustomEvent___", "{eventName:'win',eventParams:{coins:5}}");
        // This event has no eventParams, and the newest logged event stays win, so it reaches
        // neither SDK; the number 5 arrives in both as the string 5.
        send(GROUP, "___postCustomEvent___", "{eventName:'lost'}");
        AppsFlyerLib.LoggedEvent af = AppsFlyerLib.events.get(AppsFlyerLib.events.size() - 1);
        assertEquals("win 5", af.name + " " + af.values.get("coins"));
        FirebaseAnalytics.LoggedEvent fb = FirebaseAnalytics.events.get(FirebaseAnalytics.events.size() - 1);
        assertEquals("win 5", fb.name + " " + fb.params.getString("coins"));
    }

    @Test
    public void crashlyticsKeyLogAndNonFatalError() throws Exception {
        send(GROUP, "____setCrashlyticsCustomKey___", "{key:'k',value:'v'}");
        send(GROUP, "____postCrashlyticsCustomLog___", "{message:'log'}");
        send(GROUP, "____postNonFatalError___", "{message:'oops'}");
        assertEquals("v", FirebaseCrashlytics.customKeys.get("k"));
        assertEquals(singletonList("log"), FirebaseCrashlytics.logs);
        assertEquals("oops", FirebaseCrashlytics.exceptions.get(0).getMessage());
    }

    @Test
    public void memoryWarningsAreSentAndRecorded() throws Exception {
        // Level 15 reaches native code as an int, and reaches Crashlytics as the key value 15 and
        // as a log line.
        activity.onTrimMemory(15);
        assertEquals(15, lastSent("onReceiveMemoryWarning").params.getInt("trimMemoryLevel"));
        assertEquals("15", FirebaseCrashlytics.customKeys.get("onTrimMemoryLastLevel"));
        assertEquals("onTrimMemory LEVEL = 15", FirebaseCrashlytics.logs.get(0));

        activity.onLowMemory();
        assertEquals("YES", FirebaseCrashlytics.customKeys.get("onLowMemory"));
    }

    @Test
    public void appsFlyerPurchaseReachesValidationWithReceipt() throws Exception {
        loadConfiguration(CONFIG);
        // receipt_info is a JSON string inside the JSON; its signature and dataReceipt are passed
        // on with the amount, the currency and the configured public key pk.
        send(GROUP, "___postAppsFlyerPurchaseEvent___",
                "{receipt_info:'{\"signature\":\"sig\",\"dataReceipt\":\"data\"}',amount:'1.99',currency:'USD'}");
        AppsFlyerLib.ValidationRequest request = AppsFlyerLib.validations.get(0);
        assertEquals("pk sig data 1.99 USD", request.publicKey + " " + request.signature + " "
                + request.purchaseData + " " + request.price + " " + request.currency);
        // Only the validation request is made here; no onIAPValidated message has been sent.
        assertNull(lastSent("onIAPValidated"));
    }

    @Test
    public void deltaDNAEventRecordsParamsAndRewardAndAnswersGameParameters() throws Exception {
        startDeltaDNA();
        String reward = "rewardProducts:[{virtualCurrencyName:'gold',virtualCurrencyType:'GRIND',virtualCurrencyAmount:5}]";
        // shouldEngageEvent is removed from the recorded params; the reward is named after the
        // event, spin, and its currencies are listed under virtualCurrencies.
        send(GROUP, "____postDeltaDNAEvent___", "{eventName:'spin',eventParams:{bet:2,shouldEngageEvent:false}," + reward + "}");
        JSONObject params = lastParams();
        assertEquals(2, params.getInt("bet"));
        assertFalse(params.has("shouldEngageEvent"));
        assertEquals("spin", params.getJSONObject("reward").getString("rewardName"));
        assertEquals(5, params.getJSONObject("reward").getJSONObject("rewardProducts")
                .getJSONArray("virtualCurrencies").getJSONObject(0).getInt("virtualCurrencyAmount"));
        // An explicit rewardName overrides the event name.
        send(GROUP, "____postDeltaDNAEvent___", "{eventName:'spin',rewardName:'bonus'," + reward + "}");
        assertEquals("bonus", lastParams().getJSONObject("reward").getString("rewardName"));

        DDNA.EVENT_GAME_PARAMETERS.put("spin", new JSONObject("{offer:7}"));
        // With shouldEngageEvent true and game parameters known for spin, offer 7 comes back to
        // native code as handleEventTriggeredResponse.
        send(GROUP, "____postDeltaDNAEvent___", "{eventName:'spin',eventParams:{shouldEngageEvent:true}}");
        JSONObject reply = lastSent("handleEventTriggeredResponse").params;
        assertEquals("spin", reply.getString("eventTrigger"));
        assertEquals(7, reply.getJSONObject("params").getInt("offer"));
    }

    @Test
    public void deltaDNATransactionRecordsPriceReceiptAndParams() throws Exception {
        startDeltaDNA();
        send(GROUP, "____postDeltaDNATransactionEvent___", "{transactionName:'gems',productsSpent:{currencyCode:'USD',"
                + "priceString:'1.99',purchasedID:'gem_pack',receiptInfo:{dataReceipt:'data',signature:'sig'}},"
                + "transactionParams:{shop:'main'}}");
        JSONObject params = lastParams();
        assertEquals("gems", params.getString("transactionName"));
        // priceString 1.99 becomes realCurrencyAmount 199, the price times 100.
        assertEquals(199, params.getJSONObject("productsSpent").getJSONObject("realCurrency").getInt("realCurrencyAmount"));
        // The receipt, signature and product are copied from productsSpent, the server is GOOGLE,
        // and transactionParams such as shop are merged into the top-level params.
        assertEquals("data gem_pack GOOGLE sig main", params.getString("transactionReceipt") + " "
                + params.getString("productID") + " " + params.getString("transactionServer") + " "
                + params.getString("transactionReceiptSignature") + " " + params.getString("shop"));
    }
}
