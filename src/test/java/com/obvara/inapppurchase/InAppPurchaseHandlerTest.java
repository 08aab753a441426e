/*
 * Drives the in-app purchase handler through its message group, with the stubbed billing client
 * answering from the in-process PlayStore. Each test seeds the store's catalog and purchases,
 * sends init or purchase messages, and then reads back by name the replies the handler sent
 * through AndroidNDKHelper. The stub calls every billing listener before returning, so the tests
 * assert right after send without waiting. One test checks Security.verifyPurchase directly; the
 * others meet the signature check through a key that the same test shows cannot verify anything.
 */
package com.obvara.inapppurchase;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.easyndk.classes.AndroidNDKHelper;
import com.obvara.ModuleTestBase;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class InAppPurchaseHandlerTest extends ModuleTestBase {

    private static final String GROUP = "ndk-receiver-iap-module";
    private static final String TEST_ID = "android.test.purchased";

    @Before
    public void startIap() throws Exception {
        // Three products are in the catalog, but initIap asks only for the test id and "gems", so
        // "coins" is known to the store yet never requested.
        PlayStore.addSkuDetails(sku(TEST_ID, 990000, "$0.99"));
        PlayStore.addSkuDetails(sku("gems", 1990000, "$1.99"));
        PlayStore.addSkuDetails(sku("coins", 4990000, "$4.99"));
        // The key "-" fails Security.verifyPurchase in the signature test, so "gems" purchases
        // here fail the check, while a purchase listing only the test id is accepted with "sig".
        loadConfiguration("{\"Base64EncodedPublicKey\":\"-\"}");
        InAppPurchaseHandler.initialize();
    }

    /**
     * Price micros are millionths of the currency unit: 1990000 becomes the price 1.99 checked in
     * the first test, while "$1.99" passes through as priceStr.
     */
    private static SkuDetails sku(String id, long micros, String price) throws Exception {
        return new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"title\":\"T\","
                + "\"description\":\"D\",\"price\":\"" + price + "\",\"price_amount_micros\":" + micros
                + ",\"price_currency_code\":\"USD\"}");
    }

    /**
     * ids is pasted raw into the productIds array, so callers quote each id and separate several
     * with commas. The token is "tok-" plus the order id, which lets a test find a purchase in
     * PlayStore.owned(). In these tests state 1 is delivered and consumed, while state 2 is left
     * in the store.
     */
    private static Purchase purchase(String order, String ids, int state, String signature) throws Exception {
        return new Purchase("{\"orderId\":\"" + order + "\",\"purchaseToken\":\"tok-" + order
                + "\",\"purchaseState\":" + state + ",\"productIds\":[" + ids + "]}", signature);
    }

    private static void initIap() throws Exception {
        send(GROUP, "___initIAP___", "{\"products\":[\"" + TEST_ID + "\",\"gems\"]}");
    }

    private static void buy(String id) throws Exception {
        send(GROUP, "___purchaseProduct___", "{\"productID\":\"" + id + "\"}");
    }

    @Test
    public void initIapSendsRequestedProductsThenQueriesPending() throws Exception {
        initIap();

        // Products come back in the order requested, so index 1 is "gems".
        AndroidNDKHelper.Message products = lastSent("onProductRequestSuccess");
        assertEquals(2, products.params.getJSONArray("products").length());
        JSONObject gems = products.params.getJSONArray("products").getJSONObject(1);
        assertEquals("gems", gems.getString("productIdentifier"));
        assertEquals(1.99, Double.parseDouble(gems.getString("price")), 1e-6);
        assertEquals("USD", gems.getString("currencyCode"));
        assertEquals("$1.99", gems.getString("priceStr"));
        // The store holds no purchases yet, so the pending query that follows the product reply
        // fails; the indexOf check below pins that order.
        assertEquals("No pending purchase", lastSent("onQueryPurchaseFailed").params.getString("message"));
        assertTrue(AndroidNDKHelper.getSentMessages().indexOf(products)
                < AndroidNDKHelper.getSentMessages().indexOf(lastSent("onQueryPurchaseFailed")));
    }

    @Test
    public void unpaidPurchaseIsCanceled() throws Exception {
        initIap();
        // With no stored purchase for "gems", the stub's billing flow reports USER_CANCELED, which
        // the handler turns into onCanceled with the message "skip".
        buy("gems");

        AndroidNDKHelper.Message canceled = lastSent("onCanceled");
        assertEquals("skip", canceled.params.getString("message"));
        assertEquals("gems", canceled.params.getString("purchasedID"));
        assertNull(lastSent("onSuccess"));
    }

    @Test
    public void paidPurchaseSucceedsOnceAndIsConsumed() throws Exception {
        initIap();
        Purchase paid = purchase("GPA.1", "\"" + TEST_ID + "\"", 1, "sig");
        PlayStore.putPurchase(paid);
        // The stub finds the stored purchase by product id and hands it to the purchases listener
        // before buy returns.
        buy(TEST_ID);

        JSONObject success = lastSent("onSuccess").params;
        assertEquals(TEST_ID, success.getString("purchasedID"));
        JSONObject receipt = success.getJSONObject("receiptInfo");
        assertEquals("google_play", receipt.getString("store"));
        assertEquals(paid.getOriginalJson(), receipt.getString("dataReceipt"));
        // The receipt field holds the purchase's original JSON in Base64, while dataReceipt
        // carries the same JSON as plain text.
        assertEquals(paid.getOriginalJson(),
                new String(Base64.decode(receipt.getString("receipt"), Base64.DEFAULT)));
        assertEquals("sig", receipt.getString("signature"));
        // Consuming removes the purchase from the store by its token.
        assertTrue(PlayStore.owned().isEmpty());

        // A second purchase with the same order id GPA.1 is refused as "already done" and not
        // delivered again, yet it is still removed from the store.
        PlayStore.putPurchase(purchase("GPA.1", "\"" + TEST_ID + "\"", 1, "sig"));
        buy(TEST_ID);
        assertEquals("already done", lastSent("onFailure").params.getString("message"));
        assertEquals(1, countSent("onSuccess"));
        assertTrue(PlayStore.owned().isEmpty());
    }

    @Test
    public void purchasesFailingTheCheckOrUnknownReportError() throws Exception {
        initIap();
        // A real product's bad signature; a test id mixed with a real one is no test purchase.
        PlayStore.putPurchase(purchase("GPA.2", "\"gems\"", 1, "bad"));
        buy("gems");
        assertEquals("error", lastSent("onFailure").params.getString("message"));
        // clear empties the catalog as well as the purchases, which is why "gems" is added back
        // before the next buy.
        PlayStore.clear();
        PlayStore.addSkuDetails(sku("gems", 1990000, "$1.99"));
        PlayStore.putPurchase(purchase("GPA.3", "\"" + TEST_ID + "\",\"gems\"", 1, "bad"));
        buy("gems");
        assertEquals(2, countSent("onFailure"));
        // The failing GPA.3 is left in the store rather than consumed.
        assertEquals(1, PlayStore.owned().size());

        // "coins" was never requested by initIap and is no longer in the catalog, so its purchase
        // fails and the failure names it.
        buy("coins");
        assertEquals("coins", lastSent("onFailure").params.getString("purchasedID"));
        assertNull(lastSent("onSuccess"));
    }

    @Test
    public void queryPendingDeliversOwnedPurchasesOnly() throws Exception {
        initIap();
        PlayStore.putPurchase(purchase("GPA.4", "\"" + TEST_ID + "\"", 1, "sig"));
        PlayStore.putPurchase(purchase("GPA.5", "\"" + TEST_ID + "\"", 2, "sig"));
        // GPA.4 has state 1 and GPA.5 state 2, so only GPA.4 is reported and consumed, leaving
        // GPA.5 as the single owned purchase.
        send(GROUP, "___queryPendingPurchases___", "{}");

        assertEquals(1, countSent("onSuccess"));
        assertEquals(TEST_ID, lastSent("onSuccess").params.getString("purchasedID"));
        assertEquals(1, PlayStore.owned().size());
        assertEquals("tok-GPA.5", PlayStore.owned().get(0).getPurchaseToken());
    }

    @Test
    public void verifyPurchaseAcceptsOnlyTheKeysSignature() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // A fresh RSA pair: the public key is passed as Base64 of its encoded form without line
        // breaks, and the signature is SHA1withRSA over "data".
        KeyPair pair = generator.generateKeyPair();
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update("data".getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(Security.verifyPurchase(key, "data", signature));
        // Each false case changes one input: other data, a signature that is not a valid RSA
        // signature, and three keys that do not give a usable public key.
        assertFalse(Security.verifyPurchase(key, "other", signature));
        assertFalse(Security.verifyPurchase(key, "data", "AAAA"));
        assertFalse(Security.verifyPurchase("", "data", signature));
        assertFalse(Security.verifyPurchase("-", "data", signature));
        assertFalse(Security.verifyPurchase("AAAA", "data", signature));
    }

    @Test
    public void activityDestroyEndsConnection() throws Exception {
        initIap();
        // mBillingClient is private, so reflection reads the client held by the static handler
        // instance; the stub reports ready as soon as startConnection runs.
        Field field = InAppPurchaseHandler.class.getDeclaredField("mBillingClient");
        field.setAccessible(true);
        BillingClient client = (BillingClient) field.get(InAppPurchaseHandler.mHandler);
        assertTrue(client.isReady());

        // Walking the activity through pause, stop and destroy is expected to make the handler end
        // the connection, which in the stub clears ready.
        controller.pause().stop().destroy();
        assertFalse(client.isReady());
    }

    /**
     * Counts every sent message with this name, whereas lastSent gives only one, so repeated
     * replies can be checked.
     */
    private static int countSent(String name) {
        int count = 0;
        for (AndroidNDKHelper.Message message : AndroidNDKHelper.getSentMessages()) {
            if (message.name.equals(name)) {
                count++;
            }
        }
        return count;
    }
}
