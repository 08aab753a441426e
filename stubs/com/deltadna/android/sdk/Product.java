/*
 * Stand-in for the deltaDNA SDK's Product: virtual currencies, items and a real currency amount.
 * Recorded as JSON: {"virtualCurrencies": [{"virtualCurrencyName", "virtualCurrencyType",
 * "virtualCurrencyAmount"}], "items": [{"itemName", "itemType", "itemAmount"}],
 * "realCurrency": {"realCurrencyType", "realCurrencyAmount"}}; empty parts are left out.
 */
package com.deltadna.android.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;

public class Product {

    private final JSONArray virtualCurrencies = new JSONArray();
    private final JSONArray items = new JSONArray();
    private JSONObject realCurrency;

    public Product addVirtualCurrency(String name, String type, long amount) {
        try {
            virtualCurrencies.put(new JSONObject()
                    .put("virtualCurrencyName", name)
                    .put("virtualCurrencyType", type)
                    .put("virtualCurrencyAmount", amount));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public Product addItem(String name, String type, int amount) {
        try {
            items.put(new JSONObject()
                    .put("itemName", name)
                    .put("itemType", type)
                    .put("itemAmount", amount));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public Product setRealCurrency(String type, int amount) {
        try {
            realCurrency = new JSONObject()
                    .put("realCurrencyType", type)
                    .put("realCurrencyAmount", amount);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * Converts a decimal amount into the currency's minor units, rounding half up, e.g. 1.99 USD
     * gives 199 and 120 JPY gives 120. An unknown code throws IllegalArgumentException.
     */
    public static int convertCurrency(DDNA ddna, String code, float value) {
        int digits = Math.max(0, Currency.getInstance(code).getDefaultFractionDigits());
        return new BigDecimal(Float.toString(value))
                .movePointRight(digits)
                .setScale(0, RoundingMode.HALF_UP)
                .intValue();
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (virtualCurrencies.length() > 0) {
            json.put("virtualCurrencies", new JSONArray(virtualCurrencies.toString()));
        }
        if (items.length() > 0) {
            json.put("items", new JSONArray(items.toString()));
        }
        if (realCurrency != null) {
            json.put("realCurrency", new JSONObject(realCurrency.toString()));
        }
        return json;
    }
}
