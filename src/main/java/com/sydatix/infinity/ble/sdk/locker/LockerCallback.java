package com.sydatix.infinity.ble.sdk.locker;

/**
 * Callback interface implemented by the application, {@link CommunicationManager}
 * use this interface method of {@link LockerCallback} to share information..
 */

public interface LockerCallback {

    /**
     * {@link CommunicationManager} use this method to connection status
     *
     * @param uid : uid of device which was requested for connection
     * @param status     : connection status
     */
    void onConnectionStatusChanged(String uid, int status);

    /**
     * {@link CommunicationManager} use this method to provide status (Authentication or company key) of the device
     *
     * @param uid : uid of device
     * @param status     : byte array of Status
     */
    void onStatusAvailable(String uid, byte[] status);

    /**
     * {@link CommunicationManager} use this method to provide the status of the compartment
     *
     * @param uid    : uid of device
     * @param compartmentId : compartment id
     * @param status        : open or close status value 0 for close, 1 for open
     */
    void onCompartmentStatusChanged(String uid, int compartmentId, int status);

    /**
     * {@link CommunicationManager} use this method inform error related to the request
     *
     * @param uid : uid of the device
     * @param errorCode  : error code
     */
    void onError(String uid, int errorCode);

    /**
     * {@link CommunicationManager} use this method to share the open compartment token
     *
     * @param uid : uid of the device
     * @param data       : token string
     */
    void onTokenAvailable(String uid, String data);

    /**
     * {@link CommunicationManager} use this method to report an open compartment
     *
     * @param data : raw data describing the open compartment
     */
    void onOpenCompartmentDetected(byte[] data);

    /**
     * {@link CommunicationManager} use this method to share user authentication status
     *
     * @param uid : uid of the device whose generated user authentication response
     * @param status     : authentication status
     */
    void onAuthenticationStatusChanged(String uid, boolean status);

}
