/*
 * Stand-in for the Facebook SDK's FacebookSdk: records the debug flag and the logging behaviours
 * turned on; tests read them with isDebugEnabled() and getLoggingBehaviors().
 */
package com.facebook;

import java.util.EnumSet;
import java.util.Set;

public final class FacebookSdk {

    private static boolean debugEnabled;
    private static final EnumSet<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

    private FacebookSdk() {
    }

    public static synchronized void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static synchronized boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
    }

    /** A copy of the behaviours added so far. */
    public static synchronized Set<LoggingBehavior> getLoggingBehaviors() {
        return EnumSet.copyOf(loggingBehaviors);
    }
}
