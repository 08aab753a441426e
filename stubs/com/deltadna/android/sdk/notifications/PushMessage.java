/*
 * Stand-in for the deltaDNA SDK's PushMessage: the data of a received push message.
 */
package com.deltadna.android.sdk.notifications;

import java.util.Map;

public class PushMessage {

    public final Map<String, String> data;

    public PushMessage(Map<String, String> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "PushMessage" + data;
    }
}
