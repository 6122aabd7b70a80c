/*
 * Runs one Bluetooth locker session for an app: it checks permissions and radio state, connects
 * through a shared locker manager, authenticates with challenge/response pairs taken from a
 * shipment JSON, optionally writes firmware tokens, and then sends the open command for the
 * parcel. A single instance receives the manager's callbacks and forwards results to whichever app
 * callback was registered last. The steps share state through flags and counters (connected,
 * authenticated, in-progress, retry counts) that the callbacks read and reset, so openCompartment
 * works only after connect has succeeded. Sent tokens and received replies are logged in a
 * hardware data model that getHardwareData returns as JSON.
 */
package com.sydatix.infinity.ble.sdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.sydatix.infinity.ble.sdk.datamodels.Auth;
import com.sydatix.infinity.ble.sdk.datamodels.DataModelBasic;
import com.sydatix.infinity.ble.sdk.datamodels.DataModelHardware;
import com.sydatix.infinity.ble.sdk.datamodels.DataModelShipment;
import com.sydatix.infinity.ble.sdk.datamodels.SdkConfig;
import com.sydatix.infinity.ble.sdk.locker.LockerCallback;
import com.sydatix.infinity.ble.sdk.locker.LockerConstants;
import com.sydatix.infinity.ble.sdk.locker.SydaTixLockerManager;
import com.sydatix.infinity.ble.sdk.utils.BleUtils;
import com.sydatix.infinity.ble.sdk.utils.JsonConverter;
import com.sydatix.infinity.ble.sdk.utils.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * This wrapper class provides the easiest way to connect and communicate with hardware.
 * The {@link #connect(String, String)} function can be used to establish a connection.
 * Make sure that the required bluetooth and location permissions are granted to your app.
 */
public class BLELockerWrapper implements LockerCallback {

    /**
     * The single shared instance, created by the first getInstance call and reused by every later
     * one.
     */
    private static BLELockerWrapper bleLockerWrapper;
    /**
     * Maps each callback tag to the app callback registered with it, so onResume can restore the
     * callback for a tag. Entries are added or overwritten here but never removed.
     */
    private static HashMap<String, BLELockerCallback> bleLockerCallbackHashMap = new HashMap<>();
    /**
     * Milliseconds between starting the open timer and sending the open command. The same value is
     * both the total and the tick interval, so onFinish does the real work.
     */
    private final int COMMAND_EXECUTION_DELAY = 1600;

    /**
     * The manager that scans, connects, authenticates, writes firmware tokens and opens
     * compartments. Its results come back through the LockerCallback methods of this class.
     */
    private SydaTixLockerManager lockerManager;
    /**
     * The app callback that receives forwarded events. Each getInstance call replaces it, and
     * onResume may replace it too.
     */
    private BLELockerCallback bleLockerCallback;

    /**
     * UID of the locker the manager reported as connected. It becomes "" after a disconnect or
     * most failures, but a connection-pool-full status keeps it.
     */
    private String connectedUid;
    private boolean isConnected;
    private boolean isAuthenticated;
    /**
     * Keys are "challenge : response", and each value tells whether that pair has already been
     * sent. The first untried pair is used next, and auth failures retry until no false value is
     * left.
     */
    private HashMap<String, Boolean> authChallenges;
    /**
     * Shipment parsed from the last JSON given to openCompartment or reopenCompartment. The open
     * timer and the auth, status and compartment handlers read its locker, so a shipment must have
     * been parsed before those flows run.
     */
    private DataModelShipment dataModelShipment;
    /**
     * Set when an open starts on the connected locker, and cleared by a compartment reply, an
     * error or a disconnect. While it is set, a second openCompartment is refused with the
     * request-in-progress error.
     */
    private boolean isOpenCompartmentInProgress = false;
    /**
     * Marks that the open must wait for a connection. The next connected event clears it and
     * resumes through reopenCompartment with shouldInitiateConnection false.
     */
    private boolean isReopenCompartmentInProgress = false;
    /**
     * Taken from the shipment and used by clearLogsData to pick the log-clearing policy. It stays
     * null until the first openCompartment parses a shipment, so earlier connect calls skip
     * clearing.
     */
    private SdkConfig sdkConfig = null;
    private String openDoorToken = "";
    /**
     * Log of sent tokens, received tokens and status bytes, plus the last error message.
     */
    private DataModelHardware dataModelHardware = new DataModelHardware();
    /**
     * Counts reconnect attempts after device-not-found events. It is reset by connect,
     * openCompartment and reopenCompartment.
     */
    private int connectionRetryCount = 0;
    /**
     * The raw shipment JSON, kept so reopenCompartment can parse it again after a reconnect or a
     * failed authentication.
     */
    private String lastBleLockerData = null;
    /**
     * Counts re-sent open commands after a closed-compartment reply.
     */
    private int openingRetryCount = 0;
    /**
     * True once the timer has sent the open command. Only then does a closed-compartment reply
     * count as a failed open that may be retried.
     */
    private boolean isOpenCommandExecuted = false;
    /**
     * True while an authentication request is outstanding. Together with isAuthenticated, it
     * decides whether data arriving from the hardware is accepted.
     */
    private boolean isAuthExecuted = false;
    /**
     * Context from the first construction, used for the permission and location checks and for
     * registering the Bluetooth receiver.
     */
    private Context context = null;
    private BroadcastReceiver bluetoothStateReceiver = null;

    /**
     * The check is `connectionRetryCount++ < 3`, which passes for counts 0, 1 and 2. That gives
     * three reconnects, and the fourth not-found event is reported as an error.
     */
    private static final int MAX_CONNECTION_RETRIES = 3;
    /**
     * The check is `++openingRetryCount < 3`, which passes for counts 1 and 2. That gives two
     * re-sent open commands, and the third closed reply is forwarded to the app.
     */
    private static final int MAX_OPENING_RETRIES = 3;

    /**
     * True from the first firmware token write until error code 2 arrives or the connection is
     * lost. While it is true, onError forwards every error and does not run its authentication
     * handling.
     */
    private boolean isFirmwareUpdateInProgress;
    /**
     * Index of the next firmware token to write. writeFirmwareToken post-increments it, so after
     * the last write it equals the number of tokens.
     */
    private int firmwareTokenIndex = 0;
    /**
     * Joins a challenge and its response into one authChallenges key. authenticate splits the key
     * on this same sequence.
     */
    private final String AUTH_RESPONSE_SEPARATOR = " : ";

    /**
     * Service point given to the last connect. clearLogsData policy "1" compares the next one
     * against it.
     */
    private String currentServicePointID = "";

    /**
     * One-shot delay before the open command. onFinish records and sends the parcel token of
     * whatever shipment is current when it fires.
     */
    private final CountDownTimer openCompartmentCountDownTimer = new CountDownTimer(COMMAND_EXECUTION_DELAY,
            COMMAND_EXECUTION_DELAY) {

        @Override
        public void onTick(long l) {
            // Execution time for CountDownTimer
        }

        @Override
        public void onFinish() {
            openDoorToken = dataModelShipment.getLocker().getParcelToken();
            DataModelBasic dataModelBasic = new DataModelBasic(openDoorToken, String.valueOf(System.currentTimeMillis()), connectedUid);
            // The token is logged as sent before the command goes out, so the hardware data shows
            // the attempt even if no reply arrives.
            dataModelHardware.getDataSent().add(dataModelBasic);
            Logger.logEvent("Open Token", openDoorToken);
            lockerManager.openCompartment(connectedUid, openDoorToken);
            // Lets onCompartmentStatusChanged treat a later closed status as a failed open and
            // retry it.
            isOpenCommandExecuted = true;
        }
    };

    /**
     * Registers the app callback under its tag and passes this object to the manager as the
     * callback for locker events.
     */
    private BLELockerWrapper(Context context, BLELockerCallback bleLockerCallback, boolean isBackFromLock, String callbackTag) {

        lockerManager = SydaTixLockerManager.getInstance(context, this, isBackFromLock, callbackTag);
        this.bleLockerCallback = bleLockerCallback;
        this.authChallenges = new HashMap<>();
        bleLockerCallbackHashMap.put(callbackTag, bleLockerCallback);
        this.context = context;
    }

    /**
     * This API can be used to get an instance of the sdk
     *
     * @param context the activity
     * @return {@link BLELockerWrapper} the instance of SDK
     */
    public static BLELockerWrapper getInstance(Context context, BLELockerCallback bleLockerCallback,
                                               String callbackTag) {
        // A later call adds its callback to the map and makes it the one that receives events.
        if (bleLockerWrapper == null) {
            // This overload always passes true for isBackFromLock to the manager.
            bleLockerWrapper = new BLELockerWrapper(context, bleLockerCallback, true, callbackTag);
        } else {
            bleLockerCallbackHashMap.put(callbackTag, bleLockerCallback);
            bleLockerWrapper.bleLockerCallback = bleLockerCallback;
        }

        return bleLockerWrapper;
    }

    /**
     * This API can be used to get an instance of the sdk
     *
     * @param context           the activity
     * @param bleLockerCallback callback receiving connection, compartment and error events
     * @param isBackFromLock    flag passed on to the locker manager
     * @param callbackTag       key under which the callback is registered
     * @return {@link BLELockerWrapper} the instance of SDK
     */
    public static BLELockerWrapper getInstance(Context context, BLELockerCallback bleLockerCallback,
                                               boolean isBackFromLock,
                                               String callbackTag) {
        // The context and isBackFromLock take effect only on the first call. Later calls just
        // register the callback and make it the active one.
        if (bleLockerWrapper == null) {
            bleLockerWrapper = new BLELockerWrapper(context, bleLockerCallback, isBackFromLock, callbackTag);
        } else {
            bleLockerCallbackHashMap.put(callbackTag, bleLockerCallback);
            bleLockerWrapper.bleLockerCallback = bleLockerCallback;
        }

        return bleLockerWrapper;
    }

    /**
     * Registered lazily on the first connect. When the adapter turns off, the receiver resets all
     * connection and progress state.
     */
    private void registerBLEStateReceiver() {

        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {

                        if (intent == null) {
                            return;
                        }

                        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                                == BluetoothAdapter.STATE_OFF) {
                            Logger.logEvent("bluetoothStateReceiver", "STATE_OFF");
                            // Runs before connectedUid is cleared, because disconnectInternal does
                            // nothing when connectedUid is empty. It also reports the disconnect
                            // to the app through onConnectionStatusChanged.
                            disconnectInternal();
                            connectedUid = "";
                            isConnected = false;
                            isAuthenticated = false;
                            lockerManager.stopScan();
                            isFirmwareUpdateInProgress = false;

                            isOpenCompartmentInProgress = false;
                            isReopenCompartmentInProgress = false;

                        } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                                == BluetoothAdapter.STATE_ON) {
                            Logger.logEvent("bluetoothStateReceiver", "STATE_ON");
                        }
                    }
                }
            };

            // Registered on the context kept at construction, so the receiver lives as long as
            // that context.
            context.registerReceiver(bluetoothStateReceiver,
                    new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        }
    }

    /**
     * Empties the log before a connection according to clearLogType. "1" clears when no service
     * point is recorded or it differs, "2" clears when the connected locker differs, and "3"
     * always clears. An empty type defaults to "1". Example: with type "1", a recorded service
     * point "A" and an incoming "B", the log is cleared, while an incoming "A" keeps it.
     */
    private void clearLogsData(String serviceUID, String servicePointID) {

        Logger.logEvent("SydaTix", "sdkConfig.clearLogType: " + sdkConfig.getClearLogType());

        if (sdkConfig != null && TextUtils.isEmpty(sdkConfig.getClearLogType())) {
            sdkConfig.setClearLogType("1");
        }

        if (sdkConfig != null &&
                TextUtils.equals(sdkConfig.getClearLogType(), "1")) {
            if (TextUtils.isEmpty(currentServicePointID) || !currentServicePointID.equalsIgnoreCase(servicePointID)) {
                // clear all logs before connection
                dataModelHardware.clearData(true);
                Logger.logEvent("SydaTix", "clearLogType: SERVICE_POINT: previous logs removed");
            }
        } else if (sdkConfig != null &&
                TextUtils.equals(sdkConfig.getClearLogType(), "2")) {
            // connectedUid still names the locker connected before this request, so switching
            // lockers clears the log.
            if (TextUtils.isEmpty(connectedUid) || !connectedUid.equalsIgnoreCase(serviceUID)) {
                // clear all logs before connection
                dataModelHardware.clearData(true);
                Logger.logEvent("SydaTix", "clearLogType: HARDWARE: previous logs removed");
            }
        } else if (sdkConfig != null &&
                TextUtils.equals(sdkConfig.getClearLogType(), "3")) {
            // clear all logs before connection
            dataModelHardware.clearData(true);
            Logger.logEvent("SydaTix", "clearLogType: EVERY_CONNECT: previous logs removed");
        }
    }

    /**
     * Use this function to connect the device with application and start scanning
     *
     * @param lockerUuid       – Locker UUID
     * @param servicePointUUID – Service point UUID
     *                   Note that:
     *                   <p>
     *                   If there is already a different device connected, the SDK internally
     *                   disconnects it and starts scanning. As soon as the required
     *                   bluetooth device is found, it will be connected. If the same device is
     *                   already connected, onConnectionStatusChanged() is triggered with status code 2.
     */
    public void connect(String lockerUuid, String servicePointUUID) {
        Logger.logEvent("SydaTix", "Wrapper connect executed");
        registerBLEStateReceiver();

        // The checks run in order: location permission, location services, Bluetooth permission,
        // then adapter enabled. The first failure is reported as a non-missed error and returns
        // before any state changes. On Android 12 (S) and later, both location checks always pass.
        if (isLocationPermissionNotGranted(context)) {
            Logger.logEvent("error code", "ERROR_LOCATION_PERMISSION_NOT_GRANTED: -13");
            bleLockerCallback.onError(false, LockerConstants.ERROR_LOCATION_PERMISSION_NOT_GRANTED);
            return;
        }

        if (!isLocationEnabled(context)) {
            Logger.logEvent("error code", "ERROR_LOCATION_SERVICES_DISABLE: -12");
            bleLockerCallback.onError(false, LockerConstants.ERROR_LOCATION_SERVICES_DISABLE);
            return;
        }

        if (isBluetoothPermissionNotGranted(context)) {
            Logger.logEvent("error code", "ERROR_BLUETOOTH_PERMISSION_NOT_GRANTED: -14");
            bleLockerCallback.onError(false, LockerConstants.ERROR_BLUETOOTH_PERMISSION_NOT_GRANTED);
            return;
        }

        if (!isBluetoothEnable()) {
            Logger.logEvent("error code", "ERROR_BLUETOOTH_DISABLE: -4");
            bleLockerCallback.onError(false, LockerConstants.ERROR_BLUETOOTH_DISABLE);
            return;
        }

        // Keeps clearLogsData from comparing against null.
        if (currentServicePointID == null) {
            currentServicePointID = "";
        }

        // Must run before currentServicePointID is overwritten, so policy "1" compares against the
        // previous service point.
        if (sdkConfig != null) {
            clearLogsData(lockerUuid, servicePointUUID);
        }
        currentServicePointID = servicePointUUID;

        // The locker UID is compared case-insensitively. A different connected locker is dropped
        // before scanning for the new one, the same locker is reported as connected at once
        // without the manager, and with no connection a scan and connect start.
        if (isConnected && !connectedUid.equalsIgnoreCase(lockerUuid)) {
            Logger.logEvent("SydaTix", "SDK disconnecting device " + connectedUid);
            lockerManager.disconnect(connectedUid);
            lockerManager.startScan();
            isAuthenticated = false;
            lockerManager.connect(lockerUuid);
        } else if (isConnected && connectedUid.equalsIgnoreCase(lockerUuid)) {
            bleLockerCallback.onConnectionStatusChanged(lockerUuid, LockerConstants.STATUS_DEVICE_CONNECTED);
            Logger.logEvent("hardware already connected", lockerUuid);
        } else if (!isConnected) {
            lockerManager.startScan();
            isAuthenticated = false;
            lockerManager.connect(lockerUuid);
        }

        // Each connect request starts with fresh retry budgets for not-found and open retries.
        openingRetryCount = 0;
        connectionRetryCount = 0;
    }

    /**
     * Use this function to open compartment of particular device.
     *
     * @param bleLockerData the locker data that
     *                      should be passed in json format. Note that:
     *                      <p>
     *                      Please make sure that {@link #connect(String, String)} function is executed successfully before
     *                      calling this function.
     *                      <p>
     */
    public void openCompartment(String bleLockerData) {
        Logger.logEvent("SydaTix", "Wrapper openCompartment executed");

        // An open requires a prior connection, even when the shipment names another locker.
        if (!isConnected) {
            Logger.logEvent("error code", "STATUS_DEVICE_NOT_CONNECTED_YET: -8");
            bleLockerCallback.onError(false, LockerConstants.STATUS_DEVICE_NOT_CONNECTED_YET);
            return;
        }

        // Clears a stale flag so data arriving before the new authentication request is not
        // accepted on its account.
        isAuthExecuted = false;

        if (!TextUtils.isEmpty(bleLockerData)) {
            try {
                // The shipment and sdkConfig are replaced before the later checks run. A request
                // rejected by those checks still leaves the new shipment and config in place.
                dataModelShipment = JsonConverter.convertFromJson(bleLockerData);
                sdkConfig = dataModelShipment.getSdkConfig();

                Logger.logEvent("SydaTix", "set sdkConfig.clearLogType: " + sdkConfig.getClearLogType());
            } catch (Exception e) {
                Logger.logEvent("error code", "ERROR_INVALID_OBJECT: -1");
                bleLockerCallback.onError(false, LockerConstants.ERROR_INVALID_OBJECT);
                Logger.logEvent("Json Exception", e.getMessage());
                return;
            }

            if (isLocationPermissionNotGranted(context)) {
                Logger.logEvent("error code", "ERROR_LOCATION_PERMISSION_NOT_GRANTED: -13");
                bleLockerCallback.onError(false, LockerConstants.ERROR_LOCATION_PERMISSION_NOT_GRANTED);
                return;
            }

            if (!isLocationEnabled(context)) {
                Logger.logEvent("error code", "ERROR_LOCATION_SERVICES_DISABLE: -12");
                bleLockerCallback.onError(false, LockerConstants.ERROR_LOCATION_SERVICES_DISABLE);
                return;
            }

            if (isBluetoothPermissionNotGranted(context)) {
                Logger.logEvent("error code", "ERROR_BLUETOOTH_PERMISSION_NOT_GRANTED: -14");
                bleLockerCallback.onError(false, LockerConstants.ERROR_BLUETOOTH_PERMISSION_NOT_GRANTED);
                return;
            }

            if (!isBluetoothEnable()) {
                Logger.logEvent("error code", "ERROR_BLUETOOTH_DISABLE: -4");
                bleLockerCallback.onError(false, LockerConstants.ERROR_BLUETOOTH_DISABLE);
                return;
            }

            // Refused while an earlier open is still waiting for its compartment reply.
            if (isOpenCompartmentInProgress) {
                bleLockerCallback.onError(false, LockerConstants.ERROR_CODE_REQUEST_IN_PROGRESS);
                Logger.logEvent("openCompartment failed", "open compartment in progress error code -6");
                return;
            }

            if (lockerManager.isConnectionInProgress()) {
                bleLockerCallback.onError(false, LockerConstants.ERROR_CODE_CONNECTION_IN_PROGRESS);
                Logger.logEvent("openCompartment failed", "connection in progress error code -5");
                return;
            }

            // Counters are reset only after every check has passed, so rejected calls leave the
            // running counts alone.
            openingRetryCount = 0;
            connectionRetryCount = 0;
            // A new shipment's firmware tokens are written from the first one.
            firmwareTokenIndex = 0;

            // Kept so reopenCompartment can parse the same shipment again after a reconnect.
            lastBleLockerData = bleLockerData;

            // Valid means a locker with a non-empty UID, at least one auth pair and a non-empty
            // parcel token. Anything else is reported as an invalid object.
            if (isShipmentObjectValid(dataModelShipment)) {
                String lockerUuid = dataModelShipment.getLocker().getLockerUid();
                dataModelHardware.setLockerUID(lockerUuid);

                // A different locker is connected. The log is cleared by policy, the old link is
                // dropped, challenges are rebuilt for the new shipment, and the reopen flag defers
                // the open until the connected event.
                if (isConnected && !connectedUid.equalsIgnoreCase(lockerUuid)) {

                    if (sdkConfig != null) {
                        clearLogsData(lockerUuid, dataModelShipment.servicePointID);
                    }

                    dataModelHardware.setLockerUID(lockerUuid);

                    Logger.logEvent("SydaTix", "SDK disconnecting device " + connectedUid);
                    lockerManager.disconnect(connectedUid);
                    addAuthenticationChallenges();
                    // The open resumes in onConnectionStatusChanged once the new locker is connected.
                    isReopenCompartmentInProgress = true;
                    lockerManager.startScan();
                    isAuthenticated = false;
                    lockerManager.connect(lockerUuid);
                } else if (isConnected && connectedUid.equalsIgnoreCase(lockerUuid)) {
                    // Same locker: the open starts at once if already authenticated, otherwise the
                    // first untried challenge is sent and a successful result starts the timer.
                    isOpenCompartmentInProgress = true;
                    addAuthenticationChallenges();
                    if (isAuthenticated) {
                        openCompartmentCountDownTimer.start();
                    } else {
                        authenticate(lockerUuid);
                    }
                }
            } else {
                Logger.logEvent("error code", "ERROR_INVALID_OBJECT: -1");
                bleLockerCallback.onError(false, LockerConstants.ERROR_INVALID_OBJECT);
            }
        } else {
            Logger.logEvent("error code", "ERROR_INVALID_OBJECT: -1");
            bleLockerCallback.onError(false, LockerConstants.ERROR_INVALID_OBJECT);
        }
    }

    /**
     * With shouldInitiateConnection true it drops the held link and the connected flag and forces
     * a fresh scan and connect; with false it continues on the connection that now exists.
     */
    private void reopenCompartment(String bleLockerData, boolean shouldInitiateConnection) {
        // sdk is reconnecting: the held link is dropped first, or the locker manager refuses the
        // new connection with -3
        if (shouldInitiateConnection) {
            lockerManager.disconnect(connectedUid);
            isConnected = false;
        }

        // Data from the hardware is again ignored until a new authentication request is sent.
        isAuthExecuted = false;

        if (!TextUtils.isEmpty(bleLockerData)) {
            try {
                dataModelShipment = JsonConverter.convertFromJson(bleLockerData);
            } catch (Exception e) {
                bleLockerCallback.onError(false, LockerConstants.ERROR_INVALID_OBJECT);
                Logger.logEvent("Json Exception", e.getMessage());
                return;
            }

            // Counters are reset for each reconnection round, including the rounds triggered by a
            // failed authentication.
            openingRetryCount = 0;
            connectionRetryCount = 0;

            lastBleLockerData = bleLockerData;

            if (isShipmentObjectValid(dataModelShipment)) {
                // With true, the next connected event calls back here with false, and that second
                // call clears the flag. Example: auth fails → reopen(true) drops the link → scan
                // and connect → connected event → reopen(false) finds the same locker connected →
                // authenticate sends the next untried pair.
                if (shouldInitiateConnection) {
                    isReopenCompartmentInProgress = true;
                } else {
                    isReopenCompartmentInProgress = false;
                }

                String lockerUuid = dataModelShipment.getLocker().getLockerUid();
                dataModelHardware.setLockerUID(lockerUuid);

                // Same three branches as openCompartment, but addAuthenticationChallenges keeps
                // the tried flags, so each pass moves on to a new pair.
                if (isConnected && !connectedUid.equalsIgnoreCase(lockerUuid)) {
                    Logger.logEvent("SydaTix", "SDK disconnecting device " + connectedUid);
                    lockerManager.disconnect(connectedUid);
                    addAuthenticationChallenges();
                    lockerManager.startScan();
                    isAuthenticated = false;
                    lockerManager.connect(lockerUuid);
                } else if (isConnected && connectedUid.equalsIgnoreCase(lockerUuid)) {
                    isOpenCompartmentInProgress = true;
                    addAuthenticationChallenges();
                    if (isAuthenticated) {
                        openCompartmentCountDownTimer.start();
                    } else {
                        authenticate(lockerUuid);
                    }
                } else {
                    // The usual path after a failed authentication, since the link was just
                    // dropped above.
                    lockerManager.startScan();
                    addAuthenticationChallenges();
                    isAuthenticated = false;
                    lockerManager.connect(lockerUuid);
                }
            } else {
                Logger.logEvent("error code", "ERROR_INVALID_OBJECT: -1");
                bleLockerCallback.onError(false, LockerConstants.ERROR_INVALID_OBJECT);
            }
        } else {
            Logger.logEvent("error code", "ERROR_INVALID_OBJECT: -1");
            bleLockerCallback.onError(false, LockerConstants.ERROR_INVALID_OBJECT);
        }

    }

    /**
     * Base64-decodes the input without padding, gunzips it and reads it as UTF-8 text. readLine
     * drops line terminators, so multi-line content comes back joined with no separators.
     */
    private static String decompress(String input) throws IOException {
        // Decode the compressed data from Base64 format
        byte[] compressedData = Base64.decode(input, Base64.NO_PADDING);

        // Wrap the compressed data in a GZIP reader
        ByteArrayInputStream bis = new ByteArrayInputStream(compressedData);
        GZIPInputStream gzipInputStream = new GZIPInputStream(bis);
        BufferedReader reader = new BufferedReader(new InputStreamReader(gzipInputStream, StandardCharsets.UTF_8));

        // Read the decompressed data into a string
        StringBuilder decompressedData = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            decompressedData.append(line);
        }

        // Close the reader and return the decompressed data
        reader.close();
        gzipInputStream.close();
        bis.close();
        return decompressedData.toString();
    }

    /**
     * Use to disconnect the connected device
     */
    public void disconnect() {
        Logger.logEvent("SydaTix", "Wrapper disconnect executed");

        // Goes through this class's own onConnectionStatusChanged, so local state is cleared and
        // the app hears the disconnected status. With nothing connected, the app gets the
        // not-connected error instead.
        if (!TextUtils.isEmpty(connectedUid)) {
            lockerManager.disconnect(connectedUid);
            onConnectionStatusChanged(connectedUid, LockerConstants.STATUS_DEVICE_DISCONNECTED);
        } else {
            Logger.logEvent("error code", "STATUS_DEVICE_NOT_CONNECTED_YET: -8");
            bleLockerCallback.onError(false, LockerConstants.STATUS_DEVICE_NOT_CONNECTED_YET);
        }
    }

    /**
     * Same as disconnect, but it does nothing when no locker is connected.
     */
    private void disconnectInternal() {

        if (!TextUtils.isEmpty(connectedUid)) {
            Logger.logEvent("SydaTix", "SDK disconnecting device " + connectedUid);
            lockerManager.disconnect(connectedUid);
            onConnectionStatusChanged(connectedUid, LockerConstants.STATUS_DEVICE_DISCONNECTED);
        }
    }

    /**
     * Use this function to get all recent activities/data sent and received from hardware
     *
     * @return {@link JSONObject} json object containing received and sent
     * hardware data
     */
    public JSONObject getHardwareData() {
        // Passes an empty service UID to the same JSON builder that the other overload uses.
        return dataModelHardware.getJson("");
    }


    /**
     * Use this function to get all recent activities/data sent and received from hardware
     *
     * @return {@link JSONObject} json object containing received and sent
     * hardware data
     */
    public JSONObject getHardwareData(String serviceUID) {
        return dataModelHardware.getJson(serviceUID);
    }

    /**
     * Sends the first pair still marked false, in HashMap iteration order, which need not match
     * the shipment's order. The pair is marked tried before it is sent, so a failure moves on to
     * another pair. When no untried pair exists, the app gets the auth-failed error and the locker
     * is disconnected.
     */
    private void authenticate(String uuid) {
        boolean hasAuthenticationDataToken = false;

        if (authChallenges.size() > 0 && authChallenges.containsValue(false)) {
            // use the first challenge that has not been tried yet
            for (String key : authChallenges.keySet()) {
                if (!authChallenges.get(key)) {
                    // Index 0 is the challenge and index 1 the response, as joined by
                    // addAuthenticationChallenges.
                    String[] separated = key.split(AUTH_RESPONSE_SEPARATOR);

                    authChallenges.put(key, true);
                    DataModelBasic dataModelBasic = new DataModelBasic(separated[0], String.valueOf(System.currentTimeMillis()), connectedUid);
                    // Only the challenge is logged as sent, not the response.
                    dataModelHardware.getDataSent().add(dataModelBasic);
                    isAuthExecuted = true;
                    Logger.logEvent("SydaTix", "Auth Info: " + separated[0] + ", " + separated[1]);
                    lockerManager.authenticate(connectedUid, separated[0], separated[1]);

                    hasAuthenticationDataToken = true;

                    break;
                }
            }
        }

        if (!hasAuthenticationDataToken) {
            Logger.logEvent("error code", "STATUS_FAILED_AUTH_RESPONSE: -11");
            bleLockerCallback.onError(false, LockerConstants.STATUS_FAILED_AUTH_RESPONSE);
            isOpenCompartmentInProgress = false;
            disconnectInternal();
        }
    }

    /**
     * Rebuilds authChallenges from the current shipment's auth list. A pair already marked tried
     * stays tried, new pairs start untried, and pairs missing from the shipment are dropped.
     * Example: {a:true, b:false} with shipment pairs [a, c] becomes {a:true, c:false}. Tried flags
     * therefore carry over to later opens that reuse the same pairs.
     */
    private void addAuthenticationChallenges() {

        HashMap<String, Boolean> authChallengesCopy = new HashMap<>();

        if (authChallenges.size() > 0) {
            for (Auth auth : dataModelShipment.getLocker().getAuth()) {
                boolean isTried = false;
                String challengeKey = auth.getChallenge() + AUTH_RESPONSE_SEPARATOR + auth.getResponse();

                for (String key : authChallenges.keySet()) {
                    if (TextUtils.equals(key, challengeKey)) {
                        if (authChallenges.get(key)) {
                            isTried = true;
                            break;
                        }
                    }
                }

                authChallengesCopy.put(challengeKey, isTried);
            }

            authChallenges.clear();
            authChallenges = authChallengesCopy;
        } else {
            // The map is empty, so every pair from the shipment starts untried.
            authChallenges.clear();

            for (Auth auth : dataModelShipment.getLocker().getAuth()) {
                String challengeKey = auth.getChallenge() + AUTH_RESPONSE_SEPARATOR + auth.getResponse();
                authChallenges.put(challengeKey, false);
            }
        }
    }

    /**
     * Checks, in order, the shipment, its locker, the locker UID, a non-empty auth list and the
     * parcel token, and stops at the first missing one.
     */
    private boolean isShipmentObjectValid(DataModelShipment dataModelShipment) {
        return (dataModelShipment != null && dataModelShipment.getLocker() != null && !TextUtils.isEmpty(dataModelShipment.getLocker().getLockerUid())
                && dataModelShipment.getLocker().getAuth() != null && dataModelShipment.getLocker().getAuth().size() > 0
                && !TextUtils.isEmpty(dataModelShipment.getLocker().getParcelToken()));
    }

    private boolean isBluetoothEnable() {
        // A device with no Bluetooth adapter counts as disabled.
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    //This function is used to initialize sdk when app has resumed. This function not required to call
    private void onResume(String callbackTag) {
        // Makes this object the manager's callback for the tag again and restores the app callback
        // stored under it. That callback is null if the tag was never registered.
        SydaTixLockerManager.lockerCallbackHashMap.put(callbackTag, this);
        bleLockerCallback = bleLockerCallbackHashMap.get(callbackTag);
    }

    //This function is used to clear the sdk objects when app has paused. This function not required to call
    private void onPause() {
        // Cancels a pending open and clears local connection state and the scan, but does not ask
        // the manager to disconnect.
        openCompartmentCountDownTimer.cancel();
        connectedUid = "";
        isConnected = false;
        isAuthenticated = false;
        lockerManager.stopScan();
        isOpenCompartmentInProgress = false;
    }

    /**
     * Combines both permission sets: scan and connect on Android 12 and later, and fine location
     * plus the legacy Bluetooth permissions before that.
     */
    private boolean isPermissionNotGranted(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Fine location is required only below Android 12, so on later versions this always reports
     * granted.
     */
    private boolean isLocationPermissionNotGranted(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return false;
        } else {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED;
        }
    }

    private boolean isBluetoothPermissionNotGranted(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Location services are checked only below Android 12, and on later versions this always
     * returns true.
     */
    private boolean isLocationEnabled(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return true;
        } else {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return LocationManagerCompat.isLocationEnabled(locationManager);
        }
    }

    /**
     * Handles connection events from the manager, and is also called directly by disconnect and
     * disconnectInternal. Connected events store the UID and may resume a deferred open. Not-found
     * events trigger reconnects until the retry limit. Connection-in-progress is forwarded as an
     * error with state kept. Every other status clears the session and is forwarded.
     */
    @Override
    public void onConnectionStatusChanged(String uuid, int statusCode) {

        if (statusCode == LockerConstants.STATUS_DEVICE_CONNECTED) {
            //clear if connection is established with different device
            if (connectedUid != null && !connectedUid.contentEquals(uuid)) {
                // Also runs when reconnecting to the same locker after a disconnect, because
                // connectedUid is then "" and differs from any non-empty UID.
                dataModelHardware.clearData(false);
            }

            connectedUid = uuid;
            isConnected = true;
            // The scan is no longer needed once a locker is connected.
            lockerManager.stopScan();

            if (isReopenCompartmentInProgress) {
                isReopenCompartmentInProgress = false;

                // Runs before the app hears about the connection, so authentication has already
                // been sent when the app's callback fires.
                reopenCompartment(lastBleLockerData, false);
            }

            bleLockerCallback.onConnectionStatusChanged(uuid, statusCode);

        } else if (statusCode == LockerConstants.STATUS_DEVICE_NOT_FOUND
                && connectionRetryCount++ < MAX_CONNECTION_RETRIES) {
            Logger.logEvent("connection status update", "connection retry: " + connectionRetryCount);

            // The count is tested before it is incremented, so the first three not-found events
            // each lead to another connect.
            lockerManager.connect(uuid);
        } else if (statusCode == LockerConstants.STATUS_DEVICE_NOT_FOUND) {
            connectedUid = "";
            isConnected = false;
            isAuthenticated = false;
            lockerManager.stopScan();
            isFirmwareUpdateInProgress = false;

            isOpenCompartmentInProgress = false;

            Logger.logEvent("connection status update", "error code: " + statusCode);
            bleLockerCallback.onError(false, statusCode);
        } else if (statusCode == LockerConstants.ERROR_CODE_CONNECTION_IN_PROGRESS) {
            bleLockerCallback.onError(false, statusCode);
        } else {
            // Pool-full keeps the previous UID, so a later connect can still compare against it.
            if (statusCode != LockerConstants.ERROR_CODE_CONNECTION_POOL_FULL) {
                connectedUid = "";
            }

            isConnected = false;
            isAuthenticated = false;
            lockerManager.stopScan();
            isFirmwareUpdateInProgress = false;

            isOpenCompartmentInProgress = false;
            bleLockerCallback.onConnectionStatusChanged(uuid, statusCode);
            // The last failure is stored as a readable message in the hardware data.
            dataModelHardware.setErrorMessage(LockerConstants.getErrorMessage(statusCode));
        }
    }

    /**
     * On success, any firmware tokens are written before opening, otherwise the open timer starts.
     * On failure, the next untried pair is tried over a fresh connection, or the app gets the
     * auth-failed error once every pair has been tried.
     */
    @Override
    public void onAuthenticationStatusChanged(String uuid, boolean status) {
        if (status) {
            connectedUid = uuid;
            isAuthExecuted = false;
            isAuthenticated = true;

            // openCompartment resets the token index to 0, so after a completed update on the same
            // shipment (index equal to the token count) a new authentication goes straight to
            // opening.
            if (dataModelShipment.getLocker().getFirmware() != null && dataModelShipment.getLocker().getFirmware().size() > 0 &&
                    firmwareTokenIndex < dataModelShipment.getLocker().getFirmware().size()) {
                firmwareTokenIndex = 0;
                isFirmwareUpdateInProgress = true;
                // Reports 0 percent, because the index was just reset.
                bleLockerCallback.onFirmwareUpdateInProgress(firmwareTokenIndex * 100 / dataModelShipment.getLocker().getFirmware().size());
                // The first token is written with reset true. Example: with 3 tokens, token 0 is
                // sent and the index becomes 1.
                writeFirmwareToken(true);
            } else {
                openCompartmentCountDownTimer.start();
            }
        } else {
            //If has next auth then try connection again
            if (authChallenges.containsValue(false)) {
                Logger.logEvent("Services", "Failed to get auth response, connection attempt executing using next auth " + uuid);
                //Try again to connect
                reopenCompartment(lastBleLockerData, true);
            } else if (!authChallenges.containsValue(false)) {
                //Authentication Failed
                Logger.logEvent("Services", "Failed to get auth response, " + uuid + ", errorCode: -11");
                bleLockerCallback.onError(false, LockerConstants.STATUS_FAILED_AUTH_RESPONSE);
                // The app gets the disconnected status after the auth error.
                disconnectInternal();
            }
        }
    }

    private void writeFirmwareToken(boolean reset) {
        // Writes the token at the current index and then advances it. The reset flag is passed
        // through as given.
        lockerManager.writeFirmwareToken(connectedUid, dataModelShipment.getLocker().getFirmware().get(firmwareTokenIndex++), reset);
    }

    /**
     * Compartment replies are accepted only while authentication is pending or done. A closed
     * reply after the open command is answered by re-sending the parcel token within the retry
     * limit. Those re-sends are not logged as sent data.
     */
    @Override
    public void onCompartmentStatusChanged(String uuid, int compartmentNumber, int compartmentStatusCode) {
        if (!isAuthExecuted && !isAuthenticated) {
            Logger.logEvent("onCompartmentStatusChanged - data received on hardware channel without authentication", uuid);
            return;
        }

        // Any accepted reply ends the in-progress state, so a new openCompartment is allowed.
        isOpenCompartmentInProgress = false;
        //retry opening while the locker responds with status code 0
        if (isOpenCommandExecuted && compartmentStatusCode == LockerConstants.STATUS_COMPARTMENT_CLOSE) {
            if (++openingRetryCount < MAX_OPENING_RETRIES) {
                Logger.logEvent("onCompartmentStatusChanged", "retry: " + openingRetryCount);
                lockerManager.openCompartment(uuid, dataModelShipment.getLocker().getParcelToken());
            } else {
                isOpenCommandExecuted = false;
                // Retries are used up, and the closed status reaches the app.
                bleLockerCallback.onCompartmentStatusChanged(uuid, compartmentNumber, compartmentStatusCode);
            }
        } else {
            isOpenCommandExecuted = false;
            bleLockerCallback.onCompartmentStatusChanged(uuid, compartmentNumber, compartmentStatusCode);
        }
    }

    /**
     * Drives the firmware token sequence from status replies. Each matching two-byte reply writes
     * the next token, reset being true only for the last one. Example with 3 tokens: progress 33
     * and token 1 with reset false, then progress 66 and token 2 with reset true. Once the index
     * reaches 3, the pattern no longer matches. The four-byte reply reports 100 and starts the
     * open timer.
     */
    @Override
    public void onStatusAvailable(String uuid, byte[] statusBytes) {
        if (statusBytes.length == 2 && statusBytes[0] == 0x07 && statusBytes[1] == 0x00 && firmwareTokenIndex < dataModelShipment.getLocker().getFirmware().size()) {
            bleLockerCallback.onFirmwareUpdateInProgress(firmwareTokenIndex * 100 / dataModelShipment.getLocker().getFirmware().size());
            writeFirmwareToken(firmwareTokenIndex == dataModelShipment.getLocker().getFirmware().size() - 1);
        } else if (statusBytes.length == 4 && statusBytes[0] == 0x03 && statusBytes[1] == 0x02 && statusBytes[2] == 0x00 && statusBytes[3] == 0x12) {
            bleLockerCallback.onFirmwareUpdateInProgress(100);
            //Firmware Update Completed
            openCompartmentCountDownTimer.start();
        }

        // Every status reply is logged as comma-separated bytes, whether or not it matched a
        // firmware pattern.
        DataModelBasic dataModelBasic = new DataModelBasic(BleUtils.convertToCommaSeparateString(statusBytes), String.valueOf(System.currentTimeMillis()), uuid);
        dataModelHardware.getPlainDataReceived().add(dataModelBasic);
    }

    /**
     * Hardware tokens are accepted under the same authentication gate. Each accepted token is
     * logged and pushes the whole hardware JSON to the app.
     */
    @Override
    public void onTokenAvailable(String uuid, String hardwareToken) {
        if (!isAuthExecuted && !isAuthenticated) {
            Logger.logEvent("onTokenAvailable - data received on hardware channel without authentication", uuid);
            return;
        }

        DataModelBasic dataModelBasic = new DataModelBasic(hardwareToken, String.valueOf(System.currentTimeMillis()), uuid);
        dataModelHardware.getDataReceived().add(dataModelBasic);

        bleLockerCallback.onDataAvailable(getHardwareData());
    }

    @Override
    public void onError(String uuid, int errorCode) {
        // Positive codes are flagged to the app as missed errors, and zero or negative codes as
        // ordinary ones.
        boolean isMissedError = errorCode > 0;
        if (isFirmwareUpdateInProgress) {
            bleLockerCallback.onError(isMissedError, errorCode);
            // Code 2 during a firmware update ends the update and continues to the open timer,
            // while other codes are only forwarded.
            if (errorCode == 2) {
                isFirmwareUpdateInProgress = false;
                openCompartmentCountDownTimer.start();
            }
        } else {
            isOpenCompartmentInProgress = false;

            // Invalid Auth Response
            if (isAuthExecuted && isMissedError && errorCode == 2 && authChallenges.containsValue(false)) {
                // reset data received on auth response time out
                lockerManager.unsetAuthResponseCountDownTimer();
                //process auth response as false and continue execution
                if (SydaTixLockerManager.lockerCallback != null) {
                    // Feeds a failed authentication result back through the manager's static
                    // callback, which leads to reopenCompartment trying the next untried pair.
                    SydaTixLockerManager.lockerCallback.onAuthenticationStatusChanged(uuid, false);
                }
            } else {
                if (isMissedError) {
                    // Positive codes are stored as the bare number, and other codes as the message
                    // from LockerConstants.
                    dataModelHardware.setErrorMessage(String.valueOf(errorCode));
                } else {
                    dataModelHardware.setErrorMessage(LockerConstants.getErrorMessage(errorCode));
                }

                bleLockerCallback.onError(isMissedError, errorCode);
            }
        }
    }

    /**
     * Logs the raw bytes and forwards the IDs that BleUtils.extractIds takes from them. Data
     * arriving before any authentication request is dropped.
     */
    @Override
    public void onOpenCompartmentDetected(byte[] statusBytes) {
        if (!isAuthExecuted && !isAuthenticated) {
            Logger.logEvent("onOpenCompartmentDetected - data received on hardware channel without authentication", "");
            return;
        }

        String response = BleUtils.convertToCommaSeparateString(statusBytes);
        DataModelBasic dataModelBasic = new DataModelBasic(response, String.valueOf(System.currentTimeMillis()), connectedUid);
        dataModelHardware.getPlainDataReceived().add(dataModelBasic);

        bleLockerCallback.onOpenCompartmentDetected(BleUtils.extractIds(statusBytes));
    }

}
