/*
 * Stand-in for Firebase Crashlytics: nothing is sent anywhere. Calls are recorded in public static
 * fields for tests to read: logs (log messages, in order), customKeys (last value per key) and
 * exceptions (recorded throwables, in order).
 */
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {

    public static final List<String> logs = new ArrayList<String>();
    public static final Map<String, String> customKeys = new LinkedHashMap<String, String>();
    public static final List<Throwable> exceptions = new ArrayList<Throwable>();

    private static FirebaseCrashlytics instance;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void log(String message) {
        logs.add(message);
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public void recordException(Throwable throwable) {
        exceptions.add(throwable);
    }
}
