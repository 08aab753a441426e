/*
 * Stand-in for the deltaDNA SDK's NotificationInfo: a notification built from a push message.
 */
package com.deltadna.android.sdk.notifications;

public class NotificationInfo {

    public final PushMessage message;

    public NotificationInfo(PushMessage message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "NotificationInfo{" + message + "}";
    }
}
