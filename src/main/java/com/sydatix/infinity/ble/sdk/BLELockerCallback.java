package com.sydatix.infinity.ble.sdk;

import org.json.JSONObject;

/**
 * Callbacks for locker events, each keyed by the locker's uid string. Statuses and errors arrive
 * as plain ints, not enums.
 */
public interface BLELockerCallback {

    /**
     * Returns the connectivity status as an integer
     */
    void onConnectionStatusChanged(String uid,int connectionStatus);

    /**
     * Returns the status of a compartment
     */
    void onCompartmentStatusChanged(String uid,int compartmentId,int compartmentStatus);

    /**
     * Returns the error as an integer
     */
    void onError(boolean isFatal, int error);

    /**
     * Returned in the firmware update process
     */
    void onFirmwareUpdateInProgress(int progress);

    /**
     * Delivers data as a JSON object
     */
    void onDataAvailable(JSONObject data);

    /**
     * Reports the compartments detected as open
     */
    void onOpenCompartmentDetected(int[] listOfCompartmentsToIgnore);
}
