package com.sydatix.infinity.ble.sdk.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * This class takes care of logging controlling, either application developer want application to
 * log everything or not to log any data sdk supports both.
 */

public class Logger {

    public static final String EVENT_MESSAGE = "Message",
            EVENT_SERVICES = "Services",
            EVENT_SUBSCRIPTION_REQUESTED = "subscription requested",
            EVENT_SUBSCRIPTION_SUCCESSFUL = "subscription successful",
            EVENT_CONNECTION_REQUEST = "connection request",
            EVENT_DEVICE_DISCONNECTED = "device disconnected",
            EVENT_CONNECTION_RETRY = "connection retry",
            EVENT_CONNECTION_REQUEST_TIME_OUT = "connection request time out",
            EVENT_CONNECTION_REQUEST_SENT = "connection request sent",
            EVENT_CONNECTION_STATUS_UPDATE = "connection status update",
            EVENT_MESSAGE_DATA_RECEIVED_WITHOUT_AUTHENTICATION = "data received on hardware channel without authentication",
            EVENT_MESSAGE_ALREADY_CONNECTED = "hardware already connected",
            EVENT_MESSAGE_NUMBER_OF_SERVICES = "number of services",
            EVENT_MESSAGE_REQUEST_ADDED = "added",
            EVENT_MESSAGE_REQUEST_ALREADY_EXIST = "already exist",
            EVENT_START_SCAN = "start scan",
            EVENT_STOP_SCAN = "stop scan",
            EVENT_DEVICE_FOUND = "device found",
            EVENT_AUTH_RESPONSE_AVAILABLE = "auth response available",
            EVENT_OPEN_DOOR_DETECTED = "open door detected",
            EVENT_DOOR_STATE_CHANGED = "door state changed",
            EVENT_MTU_UPDATED = "MTU updated",
            EVENT_MTU = "MTU",
            EVENT_FIRMWARE_UPDATE_TOKEN_EXECUTED = "firmware update token executed",
            EVENT_HARDWARE_TOKEN_RECEIVED = "hardware token received",
            EVENT_ERROR_CODE = "error code";

    /**
     * Logging is on by default until enableLogging(false) is called.
     */
    private static boolean isEnable = true;
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.getDefault());
    private static ArrayList<String> logsArray = new ArrayList<>();

    public static final String TAG = "SydaTix";

    /**
     * Enable or disable sdk logging
     *
     * @param enableLogging : if true logging is enabled else logging is disabled
     */
    public static void enableLogging(boolean enableLogging) {
        isEnable = enableLogging;
    }

    /**
     * The isEnable flag only controls Logcat output. Synchronized, as the radio's callback threads
     * log while the app logs, reads or clears the logs.
     */
    public static synchronized void logEvent(String event, String msg) {
        if (isEnable) {
            Log.d(TAG, event + ": " + msg);
        }
        // The entry is stored in logsArray whether or not Logcat output is enabled. The list keeps
        // growing until clearLogsArray is called.
        logsArray.add(simpleDateFormat.format(Calendar.getInstance().getTime()) + " " + event + ": " + msg);
    }

    /**
     * Same as logEvent(String, String) but writes to Logcat under the given tag. The stored entry
     * does not include the tag.
     */
    public static synchronized void logEvent(String tag, String event, String msg) {
        if (isEnable) {
            Log.d(tag, event + ": " + msg);
        }
        logsArray.add(simpleDateFormat.format(Calendar.getInstance().getTime()) + " " + event + ": " + msg);
    }

    /**
     * Returns a copy of the entries logged so far, which later logging and clearing leave as it is.
     */
    public static synchronized ArrayList<String> getLogsArray() {
        return new ArrayList<>(logsArray);
    }

    public static synchronized void clearLogsArray() {
        logsArray.clear();
    }
}
