/*
 * Stand-in for Play Billing's BillingClient: talks to the in-process PlayStore (see there for the
 * test hooks). Every listener is called synchronously, on the calling thread, before the method
 * returns. Queries answer whether or not the client is connected.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even without a listener or enablePendingPurchases, unlike Play Billing, whose
         * build() throws IllegalArgumentException in either case.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored, so a null one is accepted here, unlike Play Billing, whose build()
     * throws for it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : PlayStore.catalog) {
            // A catalog entry without a type matches any type.
            boolean typeMatches = details.getType().isEmpty() || details.getType().equals(params.type);
            if (params.skus.contains(details.getSku()) && typeMatches) {
                found.add(details);
            }
        }
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
    }

    /**
     * Shows no purchase screen, unlike Play Billing: it reports the first stored purchase listing
     * the product, or else USER_CANCELED, and always returns OK.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        Purchase bought = null;
        for (Purchase purchase : PlayStore.purchases) {
            if (purchase.getSkus().contains(sku)) {
                bought = purchase;
                break;
            }
        }
        if (bought != null) {
            List<Purchase> list = new ArrayList<>();
            list.add(bought);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK), list);
        } else {
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        }
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK),
                new ArrayList<>(PlayStore.purchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        Iterator<Purchase> it = PlayStore.purchases.iterator();
        while (it.hasNext()) {
            if (it.next().getPurchaseToken().equals(params.getPurchaseToken())) {
                it.remove();
                code = BillingResponseCode.OK;
                break;
            }
        }
        responseListener.onConsumeResponse(result(code), params.getPurchaseToken());
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }
}
