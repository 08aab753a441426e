/*
 * Stand-in for the deltaDNA SDK's EngageListener: receives the answer to an engagement request.
 */
package com.deltadna.android.sdk.listeners;

public interface EngageListener<E> {
    void onCompleted(E engagement);

    void onError(Throwable t);
}
