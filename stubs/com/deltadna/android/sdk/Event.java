/*
 * Stand-in for the deltaDNA SDK's Event: a name plus parameters (see Params for accepted values).
 * DDNA.recordEvent records it into DDNA.RECORDED_EVENTS.
 */
package com.deltadna.android.sdk;

public class Event {

    final String name;
    final Params params = new Params();

    public Event(String name) {
        this.name = name;
    }

    public Event putParam(String key, Object value) {
        params.put(key, value);
        return this;
    }
}
