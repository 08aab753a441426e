/*
 * Stand-in for the deltaDNA SDK's Engagement: a decision point request (an Event named after the
 * decision point, with parameters) that DDNA.requestEngagement fills with the engage answer
 * registered in DDNA.ENGAGEMENTS.
 */
package com.deltadna.android.sdk;

import org.json.JSONObject;

public class Engagement extends Event {

    private JSONObject json;

    public Engagement(String decisionPoint) {
        super(decisionPoint);
    }

    @Override
    public Engagement putParam(String key, Object value) {
        super.putParam(key, value);
        return this;
    }

    void setResponse(JSONObject json) {
        this.json = json;
    }

    public boolean isSuccessful() {
        return json != null;
    }

    public JSONObject getJson() {
        return json;
    }
}
