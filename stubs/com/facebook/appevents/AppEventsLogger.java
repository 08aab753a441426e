/*
 * Stand-in for the Facebook SDK's AppEventsLogger: every logged event, from any logger and any
 * thread, is appended to one process-wide list. Tests read it with getLoggedEvents(), wait for
 * events logged from background threads with awaitEvents(count, timeoutMillis). A purchase is
 * recorded under the name PURCHASE_EVENT_NAME with its amount as value and its currency; other
 * events have a null currency.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {

    public static final String PURCHASE_EVENT_NAME = "purchase";

    public static final class LoggedEvent {
        public final String name;
        public final double value;
        /** A copy of the parameters as logged, or null. */
        public final Bundle params;
        public final Currency currency;

        LoggedEvent(String name, double value, Bundle params, Currency currency) {
            this.name = name;
            this.value = value;
            this.params = params != null ? new Bundle(params) : null;
            this.currency = currency;
        }
    }

    private static final List<LoggedEvent> events = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        record(new LoggedEvent(eventName, valueToSum, parameters, null));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        record(new LoggedEvent(PURCHASE_EVENT_NAME, purchaseAmount.doubleValue(), parameters, currency));
    }

    private static void record(LoggedEvent event) {
        synchronized (events) {
            events.add(event);
            events.notifyAll();
        }
    }

    /** A snapshot of the events logged so far, oldest first. */
    public static List<LoggedEvent> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /**
     * Waits until at least count events are logged or timeoutMillis passes, then returns a
     * snapshot as getLoggedEvents() does.
     */
    public static List<LoggedEvent> awaitEvents(int count, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (events) {
            long left;
            while (events.size() < count && (left = deadline - System.currentTimeMillis()) > 0) {
                events.wait(left);
            }
            return new ArrayList<>(events);
        }
    }
}
