/*
 * Stand-in for the Facebook SDK's FacebookSdk: its debug settings. The stand-in writes no debug
 * log of its own, so they are taken and kept only.
 */
package com.facebook;

import java.util.EnumSet;

public final class FacebookSdk {

    private static boolean debugEnabled;
    private static final EnumSet<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

    private FacebookSdk() {
    }

    public static synchronized void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
    }
}
