/*
 * Stand-in for the deltaDNA SDK's DDNA entry point: initialise/instance, start/stop, event
 * recording and engagement requests, all in memory.
 *
 * Test hooks (all static):
 * - RECORDED_EVENTS: every recordEvent call, in order, as {"eventName": ..., "eventParams": {...}}.
 *   Events are recorded whether or not the SDK is started.
 * - ENGAGEMENT_REQUESTS: every requestEngagement call, in order, as
 *   {"decisionPoint": ..., "params": {...}}.
 * - ENGAGEMENTS: decision point -> the JSON the engage server answers for it (stands for a
 *   campaign; callers read "parameters" and "eventParams"). Unregistered decision points are
 *   answered {"decisionPoint": name}: successful, no "parameters".
 * - EVENT_GAME_PARAMETERS: event name -> game parameters handed to the event's
 *   GameParametersHandler when its EventAction runs.
 * Instance helper: isStarted().
 * Engagement listeners are called synchronously, on the calling thread, before requestEngagement
 * returns.
 */
package com.deltadna.android.sdk;

import android.app.Application;

import com.deltadna.android.sdk.listeners.EngageListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DDNA {

    public static final List<JSONObject> RECORDED_EVENTS = new ArrayList<>();
    public static final List<JSONObject> ENGAGEMENT_REQUESTS = new ArrayList<>();
    public static final Map<String, JSONObject> ENGAGEMENTS = new HashMap<>();
    public static final Map<String, JSONObject> EVENT_GAME_PARAMETERS = new HashMap<>();

    private static DDNA instance;

    private final Configuration configuration;
    private boolean started;

    private DDNA(Configuration configuration) {
        this.configuration = configuration;
    }

    public static synchronized DDNA initialise(Configuration configuration) {
        if (instance == null) {
            instance = new DDNA(configuration);
        }
        return instance;
    }

    public static synchronized DDNA instance() {
        if (instance == null) {
            throw new IllegalStateException("DDNA has not been initialised");
        }
        return instance;
    }

    public void startSdk() {
        started = true;
    }

    public void stopSdk() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public EventAction recordEvent(Event event) {
        JSONObject record = new JSONObject();
        try {
            record.put("eventName", event.name);
            record.put("eventParams", event.params.toJson());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        JSONObject gameParameters;
        synchronized (DDNA.class) {
            RECORDED_EVENTS.add(record);
            gameParameters = copy(EVENT_GAME_PARAMETERS.get(event.name));
        }
        return new EventAction(event, gameParameters);
    }

    public void requestEngagement(String decisionPoint, EngageListener<Engagement> listener) {
        requestEngagement(new Engagement(decisionPoint), listener);
    }

    public void requestEngagement(Engagement engagement, EngageListener<Engagement> listener) {
        JSONObject request = new JSONObject();
        JSONObject response;
        try {
            request.put("decisionPoint", engagement.name);
            request.put("params", engagement.params.toJson());
            synchronized (DDNA.class) {
                ENGAGEMENT_REQUESTS.add(request);
                response = copy(ENGAGEMENTS.get(engagement.name));
            }
            if (response == null) {
                response = new JSONObject().put("decisionPoint", engagement.name);
            }
        } catch (JSONException e) {
            listener.onError(e);
            return;
        }
        engagement.setResponse(response);
        listener.onCompleted(engagement);
    }

    private static JSONObject copy(JSONObject json) {
        try {
            return json == null ? null : new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Configuration {

        public final Application application;
        public final String environmentKey;
        public final String collectUrl;
        public final String engageUrl;
        public String userId;
        public String clientVersion;

        public Configuration(
                Application application,
                String environmentKey,
                String collectUrl,
                String engageUrl) {
            this.application = application;
            this.environmentKey = environmentKey;
            this.collectUrl = collectUrl;
            this.engageUrl = engageUrl;
        }

        public Configuration userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Configuration clientVersion(String clientVersion) {
            this.clientVersion = clientVersion;
            return this;
        }
    }
}
