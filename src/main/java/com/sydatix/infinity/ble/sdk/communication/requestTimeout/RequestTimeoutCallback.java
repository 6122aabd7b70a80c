/*
 * Notified with the uid whose request timed out before being cancelled.
 */
package com.sydatix.infinity.ble.sdk.communication.requestTimeout;

public interface RequestTimeoutCallback {
    void onRequestTimeout(String uid);
}
