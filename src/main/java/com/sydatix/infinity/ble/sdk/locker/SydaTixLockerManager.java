package com.sydatix.infinity.ble.sdk.locker;

import android.content.Context;

import com.sydatix.infinity.ble.sdk.communication.CommunicationManager;
import com.sydatix.infinity.ble.sdk.utils.Logger;

import java.util.HashMap;

/**
 * We implemented singleton pattern so only one object of {@link SydaTixLockerManager} be created.
 */

public class SydaTixLockerManager {

    /**
     * Replaced on every getInstance call. The CommunicationManager keeps the callback it was given
     * when the singleton was first built, so the two can refer to different objects.
     */
    public static LockerCallback lockerCallback;
    /**
     * Created lazily by the first getInstance call and reused afterwards. The context, callback
     * and deviceId of later calls do not reach the CommunicationManager.
     */
    private static SydaTixLockerManager sydaTixLockerManager;
    private CommunicationManager communicationManager;

    public static HashMap<String, LockerCallback> lockerCallbackHashMap;

    /**
     * When {@link SydaTixLockerManager} getInstance(Context, LockerCallback, String)
     * method is call this method set up instance variables, initialize
     * {@link CommunicationManager} object.
     *
     * @param context: required to initialise {@link CommunicationManager} class
     * @param lockerCallback:        object of applications which implements {@link LockerCallback} callback interface
     * @param deviceId        :        unique id of the application
     */
    private SydaTixLockerManager(Context context, LockerCallback lockerCallback, String deviceId) {
        // The callback and deviceId are fixed here for the lifetime of the singleton.
        communicationManager = new CommunicationManager(context, lockerCallback, deviceId);
    }

    /**
     * When {@link SydaTixLockerManager} getInstance(Context, LockerCallback, boolean, String)
     * method is call this method set up instance variables, initialize
     * {@link CommunicationManager} object, but also allow logging to be controlled as per the source
     * application requirement.
     *
     * @param context: required to initialise {@link CommunicationManager} class
     * @param lockerCallback:        object of applications which implements {@link LockerCallback} callback interface
     * @param enableLogging   : allows source application to control logging, if true logging is enabled else it is disabled.
     * @param deviceId        :        unique id of the application
     */
    private SydaTixLockerManager(Context context, LockerCallback lockerCallback, boolean enableLogging, String deviceId) {
        // The flag is set before the CommunicationManager is built, so it already applies to
        // anything logged while that object is created.
        Logger.enableLogging(enableLogging);
        communicationManager = new CommunicationManager(context, lockerCallback, deviceId);
    }


    /**
     * The getInstance(Context, LockerCallback, String) method of
     * {@link SydaTixLockerManager} is the entry point to use the
     * singleton class object and its method.
     *
     * @param context:        required to initialise {@link CommunicationManager} class
     * @param lockerCallback: object of applications which implements {@link LockerCallback} callback interface
     * @param deviceId        :        unique id of the application
     * @return returns instance of {@link SydaTixLockerManager} object
     */
    public static SydaTixLockerManager getInstance(Context context, LockerCallback lockerCallback, String deviceId) {
        // Only the first call constructs. Later calls only update the static lockerCallback below;
        // their context and deviceId are dropped.
        if (sydaTixLockerManager == null) {
            sydaTixLockerManager = new SydaTixLockerManager(context, lockerCallback, deviceId);
        }
        SydaTixLockerManager.lockerCallback = lockerCallback;
        return sydaTixLockerManager;
    }


    /**
     * The getInstance(Context, LockerCallback, boolean, String) method of
     * {@link SydaTixLockerManager} is the entry point to use the
     * singleton class object and its method.
     * Important - this method can be used when we need to control the sdk logging
     *
     * @param context:        required to initialise {@link CommunicationManager} class
     * @param lockerCallback: object of applications which implements {@link LockerCallback} callback interface
     * @param enableLogging   : allows source application to control logging, if true logging is enabled else it is disabled.
     * @param deviceId        : unique id of the application
     * @return returns instance of {@link SydaTixLockerManager} object
     */
    public static SydaTixLockerManager getInstance(Context context, LockerCallback lockerCallback, boolean enableLogging, String deviceId) {
        // Unlike the three-argument overload, this one applies the logging flag on every call,
        // including when the instance already exists.
        if (sydaTixLockerManager == null) {
            sydaTixLockerManager = new SydaTixLockerManager(context, lockerCallback, enableLogging, deviceId);
        } else {
            Logger.enableLogging(enableLogging);
        }
        SydaTixLockerManager.lockerCallback = lockerCallback;
        return sydaTixLockerManager;
    }


    /**
     * {@link SydaTixLockerManager} use this method to initiate connection
     * request to the remote locker device.
     *
     * @param deviceIdentifier unique id of the device which we want to connect to.
     */
    public void connect(String deviceIdentifier) {
        //reset retry count value as this is new connection request
        CommunicationManager.connectionRetryCount = 0;
        // Identifiers are lowercased here and in every other method, so one address in any letter
        // case reaches CommunicationManager as the same string. A null identifier throws
        // NullPointerException.
        communicationManager.addConnectionRequest(deviceIdentifier.toLowerCase());
    }


    /**
     * {@link SydaTixLockerManager} use this method to initiate connection
     * request to the remote locker device.
     *
     * @param deviceIdentifier     unique id of the device which we want to connect to.
     * @param connectionTimeOut    : application can define custom connection timeout period.
     */
    public void connect(String deviceIdentifier, long connectionTimeOut) {
        // The timeout is set before the request is queued, so the request below already uses it.
        // It also resets the retry count through connect(String).
        communicationManager.setConnectionRequestTimeout(connectionTimeOut);
        connect(deviceIdentifier);
    }


    /**
     * {@link SydaTixLockerManager} use this method to disconnect
     * request to the remote locker device.
     *
     * @param deviceIdentifier unique id of the device which we want to disconnect from.
     */
    public void disconnect(String deviceIdentifier) {
        // Lowercased to match the form used when the connection was requested.
        communicationManager.disconnect(deviceIdentifier.toLowerCase());
    }

    /**
     * {@link SydaTixLockerManager} use this method to start the scanner
     * on smartphone.
     */
    public void startScan() {
        communicationManager.startScanning();
    }

    /**
     * {@link SydaTixLockerManager} use this method to stop the scanner
     * on smartphone.
     */
    public void stopScan() {
        communicationManager.stopScanning();
    }

    /**
     * {@link SydaTixLockerManager} use this method to communicate
     * authentication response to the remote device.
     *
     * @param deviceIdentifier     unique id of the device.
     * @param challenge        : unique challenge string generated by remote device
     * @param response         : unique response string generated by remote device
     *                         <p>
     *                         send subscribed, send/write authentication response request
     *                         to the device in order to send hardware status request i.e. hardware state and
     *                         compartment state update
     */
    public void authenticate(String deviceIdentifier, String challenge, String response) {
        // Lowercased so it matches the identifier used by connect.
        communicationManager.authenticate(deviceIdentifier.toLowerCase(), challenge, response);
    }


    public void unsetAuthResponseCountDownTimer() {
        communicationManager.unsetAuthResponseCountDownTimer();
    }


    /**
     * To open compartment on remote device first connect to locker device then
     * call
     * authenticate(String, String, String) method to get challenge response
     * from the remote device. When we receive authentication status from remote locker
     * device as true then we must invoke this method open the particular compartment.
     *
     * @param deviceIdentifier This is the unique id of the device which we want to open compartment with it.
     * @param token        This is unique token generated using challenge response value we received
     *                     during authenticate device.
     */

    public void openCompartment(String deviceIdentifier, String token) {
        // Requires an earlier successful authenticate on the same lowercased identifier, as
        // described above.
        communicationManager.writeToken(deviceIdentifier.toLowerCase(), token);
    }

    /**
     * Send firmware update request to device and param isReconnectToFirmwareUpdate, set this value to true when we
     * are trying to reconnect for any failed attempt of firmware update.
     *
     * @param deviceIdentifier                  : unique id of the device
     * @param token                         : firmware update token value
     * @param isReconnectToFirmwareUpdate : set this value to true when we
     *                                    are trying to reconnect for any failed attempt of firmware update
     */
    public void writeFirmwareToken(String deviceIdentifier, String token, boolean isReconnectToFirmwareUpdate) {
        communicationManager.writeFirmwareToken(deviceIdentifier.toLowerCase(), token, isReconnectToFirmwareUpdate);
    }


    public boolean isConnectionInProgress() {
        return communicationManager.isConnectionInProgress();
    }

    /**
     * Lifecycle hooks controlling the broadcast receiver of
     * {@link SydaTixLockerManager#communicationManager}.
     */
    private void onResume(String currentActivity) {
        // The activity name is recorded even when communicationManager is null; only the receiver
        // setup is skipped.
        LockerConstants.CURRENT_ACTIVITY_NAME = currentActivity;
        if (communicationManager != null) {
            communicationManager.initiateBroadcastReceiver(currentActivity);
        }
    }

    /**
     * Releases the receiver first, then stops any running scan.
     */
    private void onPause() {
        communicationManager.releaseBroadcastReceiver();
        stopScan();
    }
}
