/*
 * Stand-in for the deltaDNA SDK's Params: named values for an event. Values may be JSON-compatible
 * objects, nested Params or Product; they are turned into JSON when the event is recorded.
 */
package com.deltadna.android.sdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class Params {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public Params put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Params) {
                value = ((Params) value).toJson();
            } else if (value instanceof Product) {
                value = ((Product) value).toJson();
            }
            json.put(entry.getKey(), value);
        }
        return json;
    }
}
