/*
 * Stand-in for the deltaDNA SDK's EventActionEvaluateCompleteHandler: told when an EventAction has
 * finished running its handlers.
 */
package com.deltadna.android.sdk;

public interface EventActionEvaluateCompleteHandler {
    void onComplete(Event event);
}
