/*
 * Bridges Google Play Billing in-app purchases to the game's native layer. A product list arrives
 * as JSON, its SKU details are fetched and sent back, purchase flows are launched, and completed
 * purchases are verified, reported once per order and consumed. initialize() creates at most one
 * shared instance, which owns the BillingClient built on the UI thread. Billing requests go
 * through executeServiceRequest, which runs them at once when connected or queues them and
 * connects, draining the queue on a successful setup. ___purchaseProduct___ depends on details
 * cached by an earlier ___initIAP___ query, and every result returns to native code as a named
 * message.
 */
package com.obvara.inapppurchase;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.easyndk.classes.AndroidNDKHelper;
import com.obvara.analytics.ModuleAnalytics;
import com.obvara.common.CommonModuleUtils;
import com.obvara.common.LogWrapper;
import com.obvara.common.ModuleCommon;
import com.obvara.configurationstorage.ModuleConfigurationStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseHandler implements PurchasesUpdatedListener, PurchasesResponseListener {
    /**
     * Configuration-storage key under which init() looks up the public key used for signature
     * checks.
     */
    public static final String Base64EncodedPublicKey = "Base64EncodedPublicKey";

    private static final String TAG = "InAppPurchaseHandler";

    /**
     * Shared instance set by initialize(); it serves as the billing listener and is read by
     * destroy() and the purchase runnable.
     */
    static InAppPurchaseHandler mHandler = null;
    /**
     * Requests waiting for the billing service; they run in order and are cleared once setup
     * reports OK.
     */
    private List<Runnable> mRunablesList;
    /**
     * Details from the last successful SKU query; stays null until a query returns products, and
     * ___purchaseProduct___ searches it by SKU.
     */
    private List<SkuDetails> mSkuDetailsList;
    private Activity mActivity = null;
    /**
     * SKU ids from the latest ___initIAP___ call, cleared and refilled each time and passed by
     * reference into the details query.
     */
    private final List<String> mSkuList = new ArrayList<String>();
    /**
     * Consume requests already scheduled, created lazily by consumeAsync and used to skip a repeat
     * of an equal request.
     */
    private Set<ConsumeParams> mProductToBeConsumed;
    private String mBase64EncodedPublicKey;
    /**
     * SKU of the purchase most recently started; failure, cancel and "already done" callbacks
     * report this id, not the id on the Purchase.
     */
    private String mActiveSku = "";
    /**
     * True only between an OK setup callback and a disconnect or destroy(); decides whether a
     * request runs now or is queued.
     */
    private boolean mIsServiceConnected = false;
    private BillingClient mBillingClient = null;

    /**
     * Creates and initializes the shared handler on the first call; later calls do nothing.
     */
    public static void initialize() {
        if (mHandler == null) {
            mHandler = new InAppPurchaseHandler();
            mHandler.init();
        }
    }
    /**
     * start, resume and pause do no work and leave billing state untouched.
     */
    public static void start() {

    }

    public static void resume() {

    }

    public static void pause() {

    }

    public void init() {
        // Requires ModuleCommon._context to be set before initialize() is called.
        mActivity = ModuleCommon._context;
        AndroidNDKHelper.AddNDKReceiver(this, "ndk-receiver-iap-module");

        mRunablesList = new ArrayList<Runnable>();
        mBase64EncodedPublicKey = ModuleConfigurationStorage.getValueForKey(Base64EncodedPublicKey);

        // The client is built later on the UI thread, so mBillingClient can still be null right
        // after init() returns; no connection is started here, only on the first
        // executeServiceRequest.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {

                try {
                    // The billing library needs enablePendingPurchases before build; the listener
                    // is the shared instance, so purchase updates reach onPurchasesUpdated.
                    mBillingClient = BillingClient.newBuilder(mActivity)
                            .enablePendingPurchases()
                            .setListener(mHandler)
                            .build();
                    ModuleAnalytics.setCrashlyticsCustomKey("InAppPurchaseHandler::mBillingClient", "created");
                } catch (Exception e) {
                    Log.e(TAG, "Exception: ", e);
                    ModuleAnalytics.setCrashlyticsCustomKey("InAppPurchaseHandler::mBillingClient", "exception");
                }
            }
        });
    }

    /**
     * Re-queries owned purchases so any that were never consumed are reported and consumed again.
     */
    public void ___queryPendingPurchases___(JSONObject info) throws JSONException {
        Log.d(TAG, "queryPendingPurchases");
        queryPurchases();
    }
    /**
     * Calls the client directly rather than through executeServiceRequest, so mBillingClient must
     * already be built; the answer arrives in onQueryPurchasesResponse on the shared instance.
     */
    private void queryPurchases() {
        mBillingClient.queryPurchasesAsync(
                BillingClient.SkuType.INAPP,
                mHandler
        );
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

        // A non-OK code, or a client cleared by destroy(), ends in onQueryPurchaseFailed with the
        // code in the message.
        if (mBillingClient == null || billingResult.getResponseCode() != BillingResponseCode.OK) {
            Log.w(TAG, "Billing client was null or result code (" + billingResult.getResponseCode() + ") was bad - quitting");

            sendQueryPurchaseFailCallback("QueryPurchase fail response code:" + billingResult.getResponseCode());
            return;
        }
        Log.d(TAG, "Query purchases was successful.");
        // Each returned purchase goes through handlePurchase; an empty list is reported as one "No
        // pending purchase" failure.
        if (purchases.size() > 0) {
            for (Purchase purchase : purchases) {
                Log.d(TAG, "Pending Purchase:" + purchase.getSkus().get(0));

                handlePurchase(purchase);
            }
        }
        else {
            sendQueryPurchaseFailCallback("No pending purchase");
        }
    }

    /**
     * Sends onQueryPurchaseFailed with a single "message" field.
     */
    public void sendQueryPurchaseFailCallback(String errorMsg) {

        Map<String, Object> processParams = new HashMap<String, Object>();
        processParams.put("message", errorMsg );

        JSONObject info = new JSONObject(processParams);
        SendMessageWithParametersInGLThread("onQueryPurchaseFailed", info);
    }
    public void startServiceConnection() {

        // Does nothing while the client is unbuilt or destroyed, and queued requests stay in the
        // list until a later connection succeeds.
        if (mBillingClient != null) {
            mBillingClient.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {

                    // A non-OK setup leaves the flag false and the queue intact, so the next
                    // executeServiceRequest tries to connect again.
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        Log.d(TAG, "mIsServiceConnected");
                        ModuleAnalytics.setCrashlyticsCustomKey("InAppPurchaseHandler::mBillingClient::connection","connected");
                        mIsServiceConnected = true;
                        //Run any requests that came in earlier.
                        for (Runnable r : mRunablesList) {
                            // Queued requests run in arrival order inside the setup callback;
                            // clearing afterwards stops them from running twice.
                            r.run();
                        }
                        mRunablesList.clear();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.d(TAG, "mIsServiceDisConnected");
                    ModuleAnalytics.setCrashlyticsCustomKey("InAppPurchaseHandler::mBillingClient::connection", "disconnected");
                    // With the flag cleared, the next request queues itself and reconnects.
                    mIsServiceConnected = false;
                }
            });
        }
    }

    /**
     * Example: a call while disconnected queues and connects; a second call before setup finishes
     * also queues and calls startConnection again, and both run on the first OK setup.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            //If billing service was disconnected, queue the request and try to reconnect.
            mRunablesList.add(runnable);
            startServiceConnection();
        }
    }

    /**
     * Logs a Crashlytics breadcrumb, then sends onProductRequestFailure with a "message" field.
     */
    public void productRequestResponseFailed(String errorMsg) {
        postCrashlyticsCustomLog("productRequestResponseFailed called");

        Map<String, Object> processParams = new HashMap<String, Object>();
        processParams.put("message", errorMsg );

        JSONObject info = new JSONObject(processParams);
        SendMessageWithParametersInGLThread("onProductRequestFailure", info);
    }

    public void postCrashlyticsCustomLog(String message) {
        ModuleAnalytics.postCrashlyticsCustomLog(message);
    }

    /**
     * Replaces the SKU list with the "products" array; a missing key throws JSONException before
     * any query is posted.
     */
    public void ___initIAP___(JSONObject info) throws JSONException{
        mSkuList.clear();
        JSONArray skuArray = info.getJSONArray("products");
        for (int i = 0; i < skuArray.length(); i++) {
            final String sku = skuArray.getString(i);
            mSkuList.add(sku);
        }

        // The query is posted to the UI thread, and an exception while starting it is caught
        // inside the runnable.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    querySkuDetailsAsync(mSkuList);
                } catch (Exception e) {

                }
            }
        });
    }

    public void querySkuDetailsAsync(final List<String> skuList){

        // Runs through executeServiceRequest, so it may wait for a connection. A non-OK result is
        // only logged, and a null or empty list takes neither branch, so no success or failure
        // message is sent in those cases.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                //Fetch In-App items
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                                // Process the result.
                                if (result.getResponseCode() != BillingResponseCode.OK) {
                                    Log.w(TAG, "Unsuccessful query for type: "
                                            + BillingClient.SkuType.INAPP + ". Error code: " + result.getResponseCode());
                                }
                                else if (skuDetailsList != null
                                        && skuDetailsList.size() > 0) {

                                    JSONArray productInfos = new JSONArray();

                                    // Replaces the cached details used by later purchase lookups
                                    // with this response.
                                    mSkuDetailsList = skuDetailsList;
                                    for (SkuDetails iapSkuDetails : skuDetailsList) {
                                        Log.i(TAG, "Adding sku: " + iapSkuDetails);
                                        if (iapSkuDetails != null) {

                                            String title        = iapSkuDetails.getTitle();
                                            String description  = iapSkuDetails.getDescription();
                                            String productID    = iapSkuDetails.getSku();
                                            String priceStr     = iapSkuDetails.getPrice();
                                            String currencyCode = iapSkuDetails.getPriceCurrencyCode();
                                            // Converts micros to units, for example 1990000
                                            // becomes 1.99f and is sent as the string "1.99".
                                            float price = iapSkuDetails.getPriceAmountMicros() / 1000000.0f;

                                            Map<String, Object> data = new HashMap<String, Object>();
                                            data.put("title", title );
                                            data.put("description", description );
                                            data.put("productIdentifier", productID );
                                            data.put("price", price + "" );
                                            data.put("currencyCode", currencyCode );
                                            // currencySymbol is sent empty; the store-formatted
                                            // price travels in priceStr.
                                            data.put("currencySymbol", "" );
                                            data.put("priceStr", priceStr );
                                            productInfos.put(new JSONObject(data));
                                        }
                                    }

                                    // Empty only when every entry in a non-empty list was null,
                                    // which is reported as "No Products Found".
                                    if (productInfos.length() > 0) {

                                        Map<String, Object> processParams = new HashMap<String, Object>();
                                        processParams.put("products", productInfos );
                                        JSONObject info = new JSONObject(processParams);
                                        SendMessageWithParametersInGLThread("onProductRequestSuccess", info);
                                    
                                        // After the products are reported, owned purchases are
                                        // queried so earlier unconsumed ones are delivered and
                                        // consumed.
                                        queryPurchases();
                                        
                                    }
                                    else {
                                        productRequestResponseFailed("No Products Found");
                                    }
                                }
                            }
                        });
            }
        });
    }

    public void ___purchaseProduct___(JSONObject info) throws JSONException {
        String productID = info.getString("productID");
        // The SKU is recorded before the flow starts so later callbacks name it; a missing
        // "productID" throws JSONException.
        mHandler.mActiveSku = productID;

        mActivity.runOnUiThread(new Runnable() {

            public void run() {
                try {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {

                            //Fetch the runtime SKU object.
                            SkuDetails iapSkuDetails = null;
                            // When run immediately, an exception here (no cached details, or an
                            // unknown SKU via requireNonNull) reaches the catch below and sends
                            // onFailure; when queued, the runnable runs later from the setup
                            // callback, outside that try.
                            for (SkuDetails details : mSkuDetailsList) {
                                if (details.getSku().equals(mHandler.mActiveSku)) {
                                    iapSkuDetails = details;
                                    break;
                                }
                            }
                            Objects.requireNonNull(iapSkuDetails, "SKU Details Missing");

                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(iapSkuDetails)
                                    .build();

                            // This code only covers launching the flow; the purchase outcome
                            // arrives in onPurchasesUpdated.
                            int responseCode = mBillingClient.launchBillingFlow(mActivity, flowParams).getResponseCode();

                            // An owned item is re-queried so it is reported and consumed, which
                            // lets it be bought again.
                            if (responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
                                queryPurchases();
                            } else if (responseCode != BillingResponseCode.OK) {
                                sendFailCallback(mHandler.mActiveSku, "error");
                            }
                        }
                    };
                    executeServiceRequest(r);
                } catch (Exception e) {
                    sendFailCallback(mHandler.mActiveSku, "error");
                    LogWrapper.e(TAG, e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Every native callback passes through here to CommonModuleUtils.
     */
    public void SendMessageWithParametersInGLThread(final String functionName, final JSONObject info) {
        CommonModuleUtils.SendMessageWithParametersInGLThread(functionName, info);
    }

    /**
     * Acts only on a ready client. Afterwards startServiceConnection does nothing and purchase
     * queries report failure, and the shared instance remains, so initialize() will not build a
     * new client.
     */
    public static void destroy() {
        if (mHandler != null && mHandler.mBillingClient != null && mHandler.mBillingClient.isReady()) {
            mHandler.mBillingClient.endConnection();
            mHandler.mBillingClient = null;
            mHandler.mIsServiceConnected = false;
            ModuleAnalytics.setCrashlyticsCustomKey("InAppPurchaseHandler::mBillingClient", "destroyed");
        }
    }

    /**
     * Logs a breadcrumb, then sends onFailure with the message and the given purchase id.
     */
    public void sendFailCallback(String purchasedID, String errorMsg) {
        postCrashlyticsCustomLog("sendFailCallback called");

        Map<String, Object> processParams = new HashMap<String, Object>();
        processParams.put("message", errorMsg );
        processParams.put("purchasedID", purchasedID );

        JSONObject info = new JSONObject(processParams);
        SendMessageWithParametersInGLThread("onFailure", info);
    }

    /**
     * Logs a breadcrumb, then sends onCanceled with the message and the given purchase id.
     */
    public void sendCancelCallback(String purchasedID, String errorMsg) {
        postCrashlyticsCustomLog("sendCancelCallback called");

        Map<String, Object> processParams = new HashMap<String, Object>();
        processParams.put("message", errorMsg );
        processParams.put("purchasedID", purchasedID );

        JSONObject info = new JSONObject(processParams);
        SendMessageWithParametersInGLThread("onCanceled", info);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // On OK each purchase is handled; cancel, already-owned and other codes map to onCanceled,
        // a re-query and onFailure, each naming mActiveSku.
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }

        } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");

            sendCancelCallback(mActiveSku, "skip");
        } else if (billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
            queryPurchases();
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());
            sendFailCallback(mActiveSku, "error");
        }
    }

    private void handlePurchase(Purchase purchase){
        // Only PURCHASED purchases are acted on; a pending one is left until a later query shows
        // it as purchased.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // A bad signature sends onFailure for the active SKU, and the purchase is neither
            // reported nor consumed.
            if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
                sendFailCallback(mActiveSku, "error");
                return;
            }

            reportAndConsumePurchase(purchase);
        }
    }
    private void reportAndConsumePurchase(Purchase purchase) {
        final String orderID = purchase.getOrderId();
        // Deduplicates by order id in Cocos2dx storage. The first delivery of an order sends
        // onSuccess and stores true; any later delivery of the same order sends "already done"
        // instead.
        boolean isSuccess = Cocos2dxHelper.getBoolForKey(orderID, false);
        if (!isSuccess) {
            // Only the first SKU of the purchase is reported.
            String purchasedID = purchase.getSkus().get(0);

            Map<String, Object> processParams = new HashMap<String, Object>();
            processParams.put("purchasedID", purchasedID);
                    
            JSONObject info = new JSONObject(processParams);

            String signature = purchase.getSignature();
            String dataReceipt = purchase.getOriginalJson();
            // receipt is the Base64 of the original JSON, sent next to the raw JSON and its
            // signature.
            String receipt = new String(Base64.encode(dataReceipt.getBytes(), Base64.DEFAULT));
            
            try {
                Map<String, Object> receiptParams = new HashMap<String, Object>();
                receiptParams.put("store", "google_play" );
                receiptParams.put("receipt", receipt );
                receiptParams.put("dataReceipt", dataReceipt );
                receiptParams.put("signature", signature );
                
                JSONObject receiptInfo = new JSONObject(receiptParams);
                info.put("receiptInfo",receiptInfo);
            } catch (JSONException e) {
                LogWrapper.d(TAG, "onIabPurchaseFinished: signature exception");
            }
            
            SendMessageWithParametersInGLThread("onSuccess", info);
            
            // The flag is written after onSuccess and flushed at once so the dedupe survives a
            // restart.
            Cocos2dxHelper.setBoolForKey(orderID, true);
            Cocos2dxHelper.flush();
        } else {
            sendFailCallback(mActiveSku, "already done");
        }

        // Consumption is requested in both branches, so a redelivered order is also cleared.
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        consumeAsync(consumeParams);
    }

    /**
     * Test purchases skip the check; any other purchase is verified against the configured key,
     * and an exception counts as invalid.
     */
    private boolean verifyValidSignature(String signedData, String signature) {

        if (isTestPurchase(signedData)) {
            Log.i(TAG, "Purchase is FAKE. Validating signature.");
            return true;
        }

        try {

            return Security.verifyPurchase(mBase64EncodedPublicKey, signedData, signature);
        } catch (Exception e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * Returns true when a non-empty "productIds" array holds only the test id, or, without that
     * array, when "productId" equals it. Example: ["android.test.purchased","gems"] gives false,
     * {"productId":"android.test.purchased"} gives true, and unparsable JSON gives false.
     */
    private static boolean isTestPurchase(String signedData) {
        final String testProductId = "android.test.purchased";
        try {
            JSONObject json = new JSONObject(signedData);
            JSONArray productIds = json.optJSONArray("productIds");
            if (productIds == null) {
                return testProductId.equals(json.optString("productId"));
            }
            if (productIds.length() == 0) {
                return false;
            }
            for (int i = 0; i < productIds.length(); i++) {
                if (!testProductId.equals(productIds.optString(i))) {
                    return false;
                }
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }


    // Consume product

    public void consumeAsync(final ConsumeParams consumeParams) {
        // The first call creates the set, so nothing can be a repeat; otherwise an equal entry
        // already recorded skips the request.
        if (mProductToBeConsumed == null) {
            mProductToBeConsumed = new HashSet<ConsumeParams>();
        } else if (mProductToBeConsumed.contains(consumeParams)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        mProductToBeConsumed.add(consumeParams);

        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {

            }
        };

        // The consume call goes through executeServiceRequest, so it waits for a connection if
        // needed.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.consumeAsync(consumeParams, onConsumeListener);
            }
        });
    }
}
