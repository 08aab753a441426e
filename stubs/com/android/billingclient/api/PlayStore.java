/*
 * Stand-in for the store's server side behind the Play Billing stand-in (not a class of the real
 * library). Nobody pays here: the store only knows what a test puts in it.
 *   PlayStore.addSkuDetails(SkuDetails) - adds a product to the catalog answered by querySkuDetailsAsync.
 *   PlayStore.putPurchase(Purchase)     - only tests call this: the purchase becomes owned; a billing
 *                                         flow for one of its skus then succeeds with it, and
 *                                         queryPurchasesAsync lists it until it is consumed.
 *   PlayStore.owned()                   - the purchases owned and not consumed yet (read-only view).
 *   PlayStore.clear()                   - empties the catalog and the owned purchases.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PlayStore {
    static final List<SkuDetails> catalog = new ArrayList<>();
    static final List<Purchase> purchases = new ArrayList<>();

    private PlayStore() {
    }

    public static void addSkuDetails(SkuDetails details) {
        catalog.add(details);
    }

    public static void putPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    public static List<Purchase> owned() {
        return Collections.unmodifiableList(purchases);
    }

    public static void clear() {
        catalog.clear();
        purchases.clear();
    }
}
