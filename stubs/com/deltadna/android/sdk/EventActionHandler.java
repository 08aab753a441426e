/*
 * Stand-in for the deltaDNA SDK's EventActionHandler: holds the handler types an EventAction
 * runs. Only game parameters handlers exist here.
 */
package com.deltadna.android.sdk;

import org.json.JSONObject;

public final class EventActionHandler {

    private EventActionHandler() {
    }

    public interface Callback<T> {
        void handle(T action);
    }

    public static final class GameParametersHandler {

        final Callback<JSONObject> callback;

        public GameParametersHandler(Callback<JSONObject> callback) {
            this.callback = callback;
        }
    }
}
