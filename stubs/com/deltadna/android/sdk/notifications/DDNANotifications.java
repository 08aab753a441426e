/*
 * Stand-in for the deltaDNA SDK's DDNANotifications: push registration state, kept in memory.
 *
 * Test hooks: isRegistered() is true after register and false after unregister (and initially);
 * getReceiver() returns the class last given to setReceiver (null initially). Nothing is
 * delivered by these calls; deliver notifications with EventReceiver.onReceive.
 */
package com.deltadna.android.sdk.notifications;

import android.content.Context;

public final class DDNANotifications {

    private static boolean registered;
    private static Class<? extends EventReceiver> receiver;

    private DDNANotifications() {
    }

    public static synchronized void register(Context context) {
        registered = true;
    }

    public static synchronized void unregister() {
        registered = false;
    }

    public static synchronized void setReceiver(Class<? extends EventReceiver> receiverClass) {
        receiver = receiverClass;
    }

    public static synchronized boolean isRegistered() {
        return registered;
    }

    public static synchronized Class<? extends EventReceiver> getReceiver() {
        return receiver;
    }
}
