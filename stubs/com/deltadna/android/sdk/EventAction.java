/*
 * Stand-in for the deltaDNA SDK's EventAction, returned by DDNA.recordEvent. run() calls, on the
 * calling thread before returning, every GameParametersHandler with the parameters registered in
 * DDNA.EVENT_GAME_PARAMETERS for the event's name (skipped when none are registered), then every
 * evaluate-complete handler with the event.
 */
package com.deltadna.android.sdk;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class EventAction {

    private final Event event;
    private final JSONObject gameParameters;
    private final List<EventActionHandler.GameParametersHandler> handlers = new ArrayList<>();
    private final List<EventActionEvaluateCompleteHandler> completeHandlers = new ArrayList<>();

    EventAction(Event event, JSONObject gameParameters) {
        this.event = event;
        this.gameParameters = gameParameters;
    }

    public EventAction add(EventActionHandler.GameParametersHandler handler) {
        handlers.add(handler);
        return this;
    }

    public EventAction addEvaluateCompleteHandler(EventActionEvaluateCompleteHandler handler) {
        completeHandlers.add(handler);
        return this;
    }

    public void run() {
        if (gameParameters != null) {
            for (EventActionHandler.GameParametersHandler handler : handlers) {
                handler.callback.handle(gameParameters);
            }
        }
        for (EventActionEvaluateCompleteHandler handler : completeHandlers) {
            handler.onComplete(event);
        }
    }
}
