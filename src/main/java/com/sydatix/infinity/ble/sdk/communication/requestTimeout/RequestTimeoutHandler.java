/*
 * Arms a one-shot timer at construction that reports the stored uid to the callback after timeout
 * milliseconds, unless cancelHandler removes it first.
 */
package com.sydatix.infinity.ble.sdk.communication.requestTimeout;

import android.os.Handler;

public class RequestTimeoutHandler implements Runnable {

    private String uid;
    private Handler handler;
    private RequestTimeoutCallback requestTimeoutCallback;

    public RequestTimeoutHandler(String uid, RequestTimeoutCallback requestTimeoutCallback, long timeout) {
        this.uid = uid;

        this.requestTimeoutCallback = requestTimeoutCallback;

        // Handler() uses the calling thread's Looper, so construct this on a thread that has one.
        handler = new Handler();
        handler.postDelayed(this, timeout);
    }

    @Override
    public void run() {
        requestTimeoutCallback.onRequestTimeout(uid);
    }

    public void cancelHandler() {
        handler.removeCallbacks(this);
        handler = null;
    }

}
