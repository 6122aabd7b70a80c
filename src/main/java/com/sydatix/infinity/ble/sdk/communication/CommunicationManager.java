/*
 * Manages Bluetooth LE links to lockers, keyed by a device UID string that onDeviceScan takes from
 * the second advertised service UUID. Per-UID state lives in parallel hash maps: GATT handle, MAC
 * address, chunk size, expected auth response and device. The connected UID, the ready flag, the
 * two located characteristics and three CountDownTimers are single fields, so these track only one
 * link at a time. Bluetooth events arrive through the DeviceScanListener and BleListener methods
 * and request timeouts through onRequestTimeout, and outcomes go to the static
 * SydaTixLockerManager.lockerCallback. initiateBroadcastReceiver must run before addLockerCallback
 * or releaseBroadcastReceiver, since both use the receiver it creates.
 */
package com.sydatix.infinity.ble.sdk.communication;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sydatix.infinity.ble.sdk.communication.bluetoothHelpers.BluetoothScanner;
import com.sydatix.infinity.ble.sdk.communication.bluetoothHelpers.BluetoothSubscriber;
import com.sydatix.infinity.ble.sdk.communication.bluetoothHelpers.BluetoothWriter;
import com.sydatix.infinity.ble.sdk.communication.requestTimeout.RequestTimeoutCallback;
import com.sydatix.infinity.ble.sdk.communication.requestTimeout.RequestTimeoutHandler;
import com.sydatix.infinity.ble.sdk.locker.LockerCallback;
import com.sydatix.infinity.ble.sdk.locker.LockerConstants;
import com.sydatix.infinity.ble.sdk.locker.SydaTixLockerManager;
import com.sydatix.infinity.ble.sdk.utils.BleUtils;
import com.sydatix.infinity.ble.sdk.utils.Logger;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Drives one locker connection at a time: addConnectionRequest starts a scan, onDeviceScan
 * connects when the requested UID is advertised, onConnectionStatusChanged starts subscription,
 * and onSubscribeNext marks the link ready for authenticate and the token writes. Each stage has a
 * one-shot timer: request 10 s by default, subscription 5 s, retry delay 3 s, auth response 6 s.
 * Results go to SydaTixLockerManager.lockerCallback when it is set.
 */
public class CommunicationManager implements DeviceScanListener, BleListener, RequestTimeoutCallback {

    /**
     * Set by extractCharacteristics once subscription finishes and shared by every UID rather than
     * stored per device; all write methods skip silently while the needed one is still null.
     */
    private BluetoothGattCharacteristic openDoorCharacteristic, firmwareUpdateCharacteristic;

    /**
     * One RequestTimeoutHandler per pending UID, added in addConnectionRequest and removed either
     * when the GATT connect is issued or when the timeout fires.
     */
    private HashMap<String, RequestTimeoutHandler> connectionRequestTimeoutHashMap = new HashMap<>();
    /**
     * Static and shared by all instances. Each connection request reads it when it is added, so
     * setConnectionRequestTimeout applies to the next request.
     */
    private static long connectionRequestTimeout = 10000;

    private BleCommunication bleCommunication;
    /**
     * A UID has an entry here from the moment connectGatt is issued. addConnectionRequest treats
     * such a UID as already handled, and disconnect only cleans up UIDs present here.
     */
    private HashMap<String, BluetoothGatt> bluetoothGattHashMap;
    /**
     * UIDs with a request still in flight. A non-empty set blocks further requests, and the set is
     * emptied when subscription completes, on timeout or on disconnect.
     */
    private Set<String> connectionRequestUIDs;

    /**
     * Filled by onMtuAvailable and passed to bluetoothWriter as the chunk size for every write to
     * that UID.
     */
    private HashMap<String, Integer> chunkSizeHashMap;
    /**
     * Expected reply stored by authenticate, compared later in onAuthResponseAvailable.
     */
    private HashMap<String, String> authResponseHashMap;
    /**
     * UID to MAC address. onDeviceScan also uses a present key as the marker that a connect was
     * already started for that UID, and getUid reads the map in reverse.
     */
    private HashMap<String, String> macAddressHashMap;
    private HashMap<String, BluetoothDevice> deviceHashMap;

    private BluetoothWriter bluetoothWriter;
    private BluetoothSubscriber bluetoothSubscriber;
    private BluetoothScanner bluetoothScanner;

    BluetoothBroadCastReceiver bluetoothBroadCastReceiver;
    private Context context;
    /**
     * Guards against registering the receiver twice. releaseBroadcastReceiver resets it so a later
     * initiate registers again.
     */
    private boolean isBroadcastReceiverActive = false;

    /**
     * The lockerCallback and deviceModel arguments are not kept; results go out through the static
     * SydaTixLockerManager.lockerCallback instead.
     */
    public CommunicationManager(Context context, LockerCallback lockerCallback, String deviceModel) {

        this.context = context;

        bleCommunication = new BleCommunication(this);
        connectionRequestUIDs = new HashSet<>();
        bluetoothGattHashMap = new HashMap<>();
        authResponseHashMap = new HashMap<>();

        macAddressHashMap = new HashMap<>();
        chunkSizeHashMap = new HashMap<>();
        deviceHashMap = new HashMap<>();

        bluetoothWriter = new BluetoothWriter();
        bluetoothSubscriber = new BluetoothSubscriber();

        bluetoothScanner = new BluetoothScanner(context, this);

    }
    /**
     * Lets callers stop the 6 s auth timer so it does not disconnect the device and report a
     * failed authentication.
     */
    public void unsetAuthResponseCountDownTimer(){
        authResponseCountDownTimer.cancel();
    }
    /**
     * deviceModel is handed to the receiver only on the first call; later calls while it is active
     * are ignored.
     */
    public void initiateBroadcastReceiver(String deviceModel) {

        if (!isBroadcastReceiverActive) {
            isBroadcastReceiverActive = true;
            bluetoothBroadCastReceiver = new BluetoothBroadCastReceiver(deviceModel);
            context.registerReceiver(bluetoothBroadCastReceiver, bluetoothBroadCastReceiver.getActionToListen());
        }
    }

    /**
     * Unregisters the receiver, cancels all three timers and ends the current work. A connected
     * device is fully disconnected; otherwise only the pending request UIDs are dropped.
     */
    public void releaseBroadcastReceiver() {

        context.unregisterReceiver(bluetoothBroadCastReceiver);
        isBroadcastReceiverActive = false;

        mtuSubscriptionCountDownTimer.cancel();
        connectionRetryCountDownTimer.cancel();
        authResponseCountDownTimer.cancel();

        if (!TextUtils.isEmpty(connectedDeviceUID)) {
            Logger.logEvent("SydaTix", "CommunicationManager: SDK disconnecting device " + connectedDeviceUID);
            disconnect(connectedDeviceUID);
        } else if (connectionRequestUIDs.size() > 0) {
            connectionRequestUIDs.clear();
        }
    }

    public void addLockerCallback(String deviceModel) {
        bluetoothBroadCastReceiver.addLockerCallback(deviceModel);
    }

    /**
     * The isScanning check only gates the log line; startScan is called either way.
     */
    public void startScanning() {

        if (!bluetoothScanner.isScanning())
            Logger.logEvent("SydaTix", "start scan");
        bluetoothScanner.startScan();
    }

    public void stopScanning() {

        if (bluetoothScanner.isScanning())
            Logger.logEvent("SydaTix", "stop scan");
        bluetoothScanner.stopScan();
    }

    /**
     * Rejects with POOL_FULL when a GATT is held (MAX_CONNECTION is 1) and a device is connected,
     * or with IN_PROGRESS when any request is pending. For example, a second UID requested during
     * a scan gets IN_PROGRESS, while the first request keeps running.
     */
    public void addConnectionRequest(String deviceUID) {

        if (bluetoothGattHashMap.size() >= MAX_CONNECTION && !TextUtils.isEmpty(connectedDeviceUID)) {
            if (SydaTixLockerManager.lockerCallback != null)
                SydaTixLockerManager.lockerCallback.onError(deviceUID, LockerConstants.ERROR_CODE_CONNECTION_POOL_FULL);
            Logger.logEvent("error code", String.valueOf(LockerConstants.ERROR_CODE_CONNECTION_POOL_FULL));
        } else if (connectionRequestUIDs.size() > 0) {
            if (SydaTixLockerManager.lockerCallback != null)
                SydaTixLockerManager.lockerCallback.onError(deviceUID, LockerConstants.ERROR_CODE_CONNECTION_IN_PROGRESS);
            Logger.logEvent("error code", String.valueOf(LockerConstants.ERROR_CODE_CONNECTION_IN_PROGRESS));
        } else {
            if (!connectionRequestUIDs.contains(deviceUID) && !bluetoothGattHashMap.containsKey(deviceUID)) {
                connectionRequestUIDs.add(deviceUID);
                // Kept so the retry timer knows which UID to act on.
                requestedDeviceUID = deviceUID;
                startScanning();
                // The timeout length is read now, so changing connectionRequestTimeout later does
                // not affect this request.
                connectionRequestTimeoutHashMap.put(deviceUID, new RequestTimeoutHandler(deviceUID, this, connectionRequestTimeout));
                Logger.logEvent("connection request", "added " + deviceUID);
            } else
                Logger.logEvent("connection request", "already exist " + deviceUID);
        }
    }

    /**
     * autoConnect is false, so Android makes one direct attempt over the LE transport.
     * bleCommunication receives every GATT callback.
     */
    private BluetoothGatt connectToDevice(BluetoothDevice device) {

        return device.connectGatt(context, false, bleCommunication, BluetoothDevice.TRANSPORT_LE);
    }

    public boolean isConnectionInProgress() {
        return connectionRequestUIDs.size() > 0;
    }

    /**
     * Clears connectedDeviceUID and cancels the auth timer before the lookup, so the single-device
     * state resets even when no GATT is stored for the UID.
     */
    public void disconnect(String deviceUID) {

        connectedDeviceUID = "";
        authResponseCountDownTimer.cancel();

        final BluetoothGatt bluetoothGatt = bluetoothGattHashMap.get(deviceUID);
        if (bluetoothGatt != null) {

            // executeHiddenMethod looks the GATT up in the map, so the bond goes before the entry
            executeHiddenMethod(deviceUID, "removeBond");

            connectionRequestUIDs.remove(deviceUID);
            bluetoothGattHashMap.remove(deviceUID);
            macAddressHashMap.remove(deviceUID);
            chunkSizeHashMap.remove(deviceUID);
            deviceHashMap.remove(deviceUID);
            // disconnect is called before close so the link is torn down before the GATT client is
            // released.
            bluetoothGatt.disconnect();
            bluetoothGatt.close();

            Logger.logEvent("device disconnected", deviceUID);
        }
    }

    /**
     * The expected response is stored before the write so a reply that arrives quickly can already
     * be compared. The 6 s auth timer starts only if the write was actually started.
     */
    public void authenticate(String deviceUID, String unlockRequest, String unlockResponse) {

        authResponseHashMap.put(deviceUID, unlockResponse);

        final BluetoothGatt bluetoothGatt = bluetoothGattHashMap.get(deviceUID);
        if (bluetoothGatt != null && openDoorCharacteristic != null) {

            bluetoothWriter.startWriting(bluetoothGatt, openDoorCharacteristic, chunkSizeHashMap.get(deviceUID), unlockRequest);

            authResponseCountDownTimer.start();
        }
    }

    public void writeToken(String deviceUID, String hardwareToken) {

        final BluetoothGatt bluetoothGatt = bluetoothGattHashMap.get(deviceUID);
        if (bluetoothGatt != null && openDoorCharacteristic != null)
            bluetoothWriter.startWriting(bluetoothGatt, openDoorCharacteristic, chunkSizeHashMap.get(deviceUID), hardwareToken);
    }

    /**
     * Both characteristics must be known even though only one is written. openDoor true sends the
     * token on the open-door characteristic; false sends it on the firmware one.
     */
    public void writeFirmwareToken(String deviceUID, String firmwareToken, boolean openDoor) {
        final BluetoothGatt bluetoothGatt = bluetoothGattHashMap.get(deviceUID);
        if (bluetoothGatt != null && openDoorCharacteristic != null && firmwareUpdateCharacteristic != null)
            bluetoothWriter.startWriting(bluetoothGatt, openDoor ? openDoorCharacteristic : firmwareUpdateCharacteristic, chunkSizeHashMap.get(deviceUID), firmwareToken);
    }

    // Invokes a non-public BluetoothDevice method (e.g. removeBond) through reflection
    private void executeHiddenMethod(String deviceUID, String methodName) {

        final BluetoothGatt bluetoothGatt = bluetoothGattHashMap.get(deviceUID);

        if (bluetoothGatt != null) {
            BluetoothDevice bluetoothDevice = bluetoothGatt.getDevice();

            try {

                if (bluetoothDevice == null)
                    throw new Exception();

                Method method = bluetoothDevice.getClass().getMethod(methodName);
                method.invoke(bluetoothDevice);
                // Blocks the calling thread for 300 ms after the call, which delays every later
                // step of disconnect or the bond-recovery path by that much.
                Thread.sleep(300);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setConnectionRequestTimeout(long timeout) {
        connectionRequestTimeout = timeout;
    }

    /**
     * Removing the handler from the map before cancelling means a later onRequestTimeout for the
     * same UID finds nothing to cancel.
     */
    private void cancelConnectionRequestHandler(String deviceUID) {
        RequestTimeoutHandler requestTimeoutHandler = connectionRequestTimeoutHashMap.remove(deviceUID);
        if (requestTimeoutHandler != null)
            requestTimeoutHandler.cancelHandler();
    }

    /**
     * Wraps the bundle in an Intent under the "EXTRA_BUNDLE" extra and sends it as an app-wide
     * broadcast with the given action.
     */
    private void broadcastEvent(String action, Bundle data) {
        Intent intent = new Intent(action);
        intent.putExtra("EXTRA_BUNDLE", data);
        context.sendBroadcast(intent);
    }

    @Override
    public void onConnectionStatusChanged(final String deviceUID, int state, int newState) {

        // The matching log calls status 22 a bond issue. The bond is removed and the GATT closed,
        // then after 100 ms on the main looper a new GATT replaces the old one in the map under
        // the same UID. No callback is reported for this status.
        if (state == 22){
            // issue with the bond: remove it, close the connection and reconnect
            final BluetoothGatt bluetoothGatt = bluetoothGattHashMap.get(deviceUID);
            if (bluetoothGatt != null && bluetoothGatt.getDevice() != null) {
                final BluetoothDevice bluetoothDevice = bluetoothGatt.getDevice();
                executeHiddenMethod(deviceUID, "removeBond");
                Logger.logEvent("SydaTix", "CommunicationManager: SDK disconnecting device from STATUS_ISSUE_WITH_BOUND STATUS " + deviceUID);
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothGatt gattInstance = connectToDevice(bluetoothDevice);
                        bluetoothGattHashMap.put(deviceUID, gattInstance);
                    }
                }, 100);
            }

            return;
        }

        // Scanning stops and the 5 s subscription timer starts. isReadyToWrite is reset so that
        // timer treats this link as not yet subscribed until onSubscribeNext finishes.
        if (newState == BluetoothGatt.STATE_CONNECTED) {
            isReadyToWrite = false;
            connectedDeviceUID = deviceUID;
            bluetoothScanner.stopScan();
            mtuSubscriptionCountDownTimer.start();
        } else {

            // A clean disconnect is handled below; any failure status drops the device here.
            switch (state) {

                case BluetoothGatt.GATT_SUCCESS:
                    break;
                case LockerConstants.STATUS_REMOTE_DEVICE_DISCONNECTED:
                case LockerConstants.STATUS_DEVICE_OUT_OF_RANGE:
                case LockerConstants.STATUS_DEVICE_NOT_FOUND:
                default: {
                    Logger.logEvent("SydaTix", "CommunicationManager: SDK disconnecting device " + deviceUID + ", newState: " + newState + ", state: " + state);
                    disconnect(deviceUID);
                    connectionRequestUIDs.remove(deviceUID);
                    mtuSubscriptionCountDownTimer.cancel();
                    connectionRetryCountDownTimer.cancel();

                    if (SydaTixLockerManager.lockerCallback != null)
                        SydaTixLockerManager.lockerCallback.onConnectionStatusChanged(deviceUID, state);
                    break;
                }
            }

            // Only a disconnect with GATT_SUCCESS status reaches here. It is reported as
            // STATUS_DEVICE_DISCONNECTED instead of the raw status.
            if (newState == BluetoothGatt.STATE_DISCONNECTED && state == BluetoothGatt.GATT_SUCCESS) {
                Logger.logEvent("connection status update", "device disconnected" + deviceUID);
                Logger.logEvent("SydaTix", "CommunicationManager: SDK disconnecting device " + deviceUID + ", newState: " + newState + ", state: " + state);
                disconnect(deviceUID);
                connectionRequestUIDs.remove(deviceUID);
                mtuSubscriptionCountDownTimer.cancel();
                connectionRetryCountDownTimer.cancel();

                if (SydaTixLockerManager.lockerCallback != null)
                    SydaTixLockerManager.lockerCallback.onConnectionStatusChanged(deviceUID, LockerConstants.STATUS_DEVICE_DISCONNECTED);
            }
        }
    }

    @Override
    public void onCompartmentStatusChanged(String deviceUID, int doorNo, int status) {
        if (SydaTixLockerManager.lockerCallback != null)
            SydaTixLockerManager.lockerCallback.onCompartmentStatusChanged(deviceUID, doorNo, status);
    }

    /**
     * Static and public, so every instance and outside code share one retry count.
     */
    public static int connectionRetryCount = 0;
    private int MAX_CONNECTION = 1;
    private int MAX_CONNECTION_RETRIES = 2;
    /**
     * An empty string means no device is connected. addConnectionRequest and
     * releaseBroadcastReceiver check it with TextUtils.isEmpty.
     */
    private String connectedDeviceUID = "";
    /**
     * Kept so the retry timer can request the same device again after disconnect has cleared
     * connectedDeviceUID.
     */
    private String requestedDeviceUID = "";
    private boolean isReadyToWrite = false;

    /**
     * Fires if subscription has not finished 5 s after connecting.
     */
    private CountDownTimer mtuSubscriptionCountDownTimer = new CountDownTimer(5000, 5000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            if (!isReadyToWrite) {
                Logger.logEvent("Services", "Failed to subscribe events");
                Logger.logEvent("SydaTix", "CommunicationManager: SDK disconnecting device " + connectedDeviceUID);
                String deviceUID = connectedDeviceUID;
                disconnect(connectedDeviceUID);
                // Post-increment against MAX_CONNECTION_RETRIES of 2. Starting from 0, the first
                // failure retries (count becomes 1) and the second retries (count 2). The third
                // sees 2 < 2 false and reports STATUS_FAILED_TO_SUBSCRIBE.
                if (connectionRetryCount++ < MAX_CONNECTION_RETRIES){
                    connectionRetryCountDownTimer.start();
                    Logger.logEvent("connection retry", String.valueOf(connectionRetryCount));
                }else {
                    if (SydaTixLockerManager.lockerCallback != null) {
                        SydaTixLockerManager.lockerCallback.onError(deviceUID, LockerConstants.STATUS_FAILED_TO_SUBSCRIBE);
                    }
                }
            }
        }
    };

    /**
     * After 3 s a new scan starts and the saved UID is requested again. disconnect has already
     * removed it from the request set and the maps, so the request is not rejected as in progress.
     */
    private CountDownTimer connectionRetryCountDownTimer = new CountDownTimer(3000, 3000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            Logger.logEvent("connection retry", "executed");
            bluetoothScanner.startScan();
            addConnectionRequest(requestedDeviceUID);
        }
    };

    /**
     * Started by authenticate and cancelled by onAuthResponseAvailable, disconnect or
     * unsetAuthResponseCountDownTimer. If it expires, the link is dropped and authentication is
     * reported as failed.
     */
    private CountDownTimer authResponseCountDownTimer = new CountDownTimer(6000, 6000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            Logger.logEvent("Services", "Failed to get auth response");
            Logger.logEvent("SydaTix", "CommunicationManager: SDK disconnecting device " + connectedDeviceUID);
            // The UID is copied first because disconnect clears connectedDeviceUID before the
            // callback needs it.
            String deviceUID = connectedDeviceUID;
            disconnect(connectedDeviceUID);
            if (SydaTixLockerManager.lockerCallback != null) {
                SydaTixLockerManager.lockerCallback.onAuthenticationStatusChanged(deviceUID, false);
            }
        }
    };

    @Override
    public void onMtuAvailable(String deviceUID, int mtuSize) {

        chunkSizeHashMap.put(deviceUID, mtuSize);
    }

    /**
     * Signals bluetoothWriter that the last write completed so it can go on with the rest of the
     * data.
     */
    @Override
    public void onCharacteristicWritten(String deviceUID) {
        bluetoothWriter.writeSuccessful();
    }

    /**
     * The timer is cancelled before reporting so a slow reply cannot also trigger the timeout
     * failure. Success means the reply equals, exactly, the string that authenticate stored for
     * this UID.
     */
    @Override
    public void onAuthResponseAvailable(String deviceUID, String authResponse) {

        authResponseCountDownTimer.cancel();
        if (SydaTixLockerManager.lockerCallback != null) {
            SydaTixLockerManager.lockerCallback.onAuthenticationStatusChanged(deviceUID, authResponseHashMap.get(deviceUID).equals(authResponse));
        }
        Logger.logEvent("auth response available", authResponse);
    }

    @Override
    public void onPlainDataAvailable(final String deviceUID, byte[] plainData) {
        // Only 4- or 6-byte packets are checked. Byte 0 must be 6, byte 1 must be 2 or 4, and
        // bytes 2 and 3 must not both be 0xff. For example, {6,2,0x01,0xff} is reported as an open
        // compartment, while {6,2,0xff,0xff} goes to onStatusAvailable.
        if (plainData.length == 6 || plainData.length == 4) {
            if (plainData[0] == 6 && (plainData[1] == 2 || plainData[1] == 4) && (plainData[2] != (byte) 0xff | plainData[3] != (byte) 0xff)) {
                Logger.logEvent("open door detected", BleUtils.convertToHexString(plainData));
                if (SydaTixLockerManager.lockerCallback != null)
                    SydaTixLockerManager.lockerCallback.onOpenCompartmentDetected(plainData);
                return;
            }
        }

        if (SydaTixLockerManager.lockerCallback != null) {
            SydaTixLockerManager.lockerCallback.onStatusAvailable(deviceUID, plainData);
        }
    }

    @Override
    public void onC2Available(String deviceUID, String hardwareToken) {

        if (SydaTixLockerManager.lockerCallback != null)
            SydaTixLockerManager.lockerCallback.onTokenAvailable(deviceUID, hardwareToken);

        Logger.logEvent("hardware token received", deviceUID + ", C2: " + hardwareToken);
    }

    /**
     * Subscriptions are chained: each confirmation asks bluetoothSubscriber for the next pending
     * one. When none remain, the link is ready for writes and the connection is reported.
     */
    @Override
    public void onSubscribeNext(String deviceUID) {

        if (bluetoothSubscriber.isSubscriptionPending())
            bluetoothSubscriber.subscribeNext();
        else {
            mtuSubscriptionCountDownTimer.cancel();
            isReadyToWrite = true;
            extractCharacteristics(deviceUID, bluetoothGattHashMap.get(deviceUID));
            // Removing the UID here makes isConnectionInProgress false and lets
            // addConnectionRequest accept a new request.
            connectionRequestUIDs.remove(deviceUID);

            if (SydaTixLockerManager.lockerCallback != null) {
                SydaTixLockerManager.lockerCallback.onConnectionStatusChanged(deviceUID, BluetoothGatt.STATE_CONNECTED);
            }
        }
    }

    /**
     * Scans every service of the GATT whose UUID matches one of two fixed strings, ignoring case.
     * Within those services it picks the open-door and firmware characteristics by UUID, and a
     * later match overwrites an earlier one.
     */
    private void extractCharacteristics(String deviceUID, BluetoothGatt bluetoothGatt) {

        if (bluetoothGatt != null) {

            for (int i = 0; i < bluetoothGatt.getServices().size(); i++) {

                if (bluetoothGatt.getServices().get(i).getUuid().toString().equalsIgnoreCase("18FA8491-0AC4-8421-0677-329C013F34A0") || bluetoothGatt.getServices().get(i).getUuid().toString().equalsIgnoreCase("8763A2C1-5F4E-9052-114F-983FC3452BA4")) {

                    for (BluetoothGattCharacteristic characteristic : bluetoothGatt.getServices().get(i).getCharacteristics()) {

                        if (characteristic.getUuid().toString().equalsIgnoreCase("18fa8492-0ac4-8421-0677-329c013f34a0"))
                            openDoorCharacteristic = characteristic;
                        else if (characteristic.getUuid().toString().equalsIgnoreCase("8763A2C2-5F4E-9052-114F-983FC3452BA4"))
                            firmwareUpdateCharacteristic = characteristic;
                    }
                }
            }
        }
    }

    /**
     * A null list means the expected characteristics were not found, so the device is dropped and
     * STATUS_CHARACTERISTIC_NOT_FOUND is reported. Otherwise subscription starts on this UID's
     * GATT.
     */
    @Override
    public void onCharacteristicAvailableForSubscription(String deviceUID, List<BluetoothGattCharacteristic> characteristicList) {

        if (characteristicList != null) {

            bluetoothSubscriber.subscribeForDoorService(deviceUID, bluetoothGattHashMap.get(deviceUID), characteristicList);
        } else {
            Logger.logEvent("Services", "characteristics not found disconnected");
            Logger.logEvent("SydaTix", "CommunicationManager: SDK disconnecting device " + deviceUID);
            disconnect(deviceUID);
            if (SydaTixLockerManager.lockerCallback != null)
                SydaTixLockerManager.lockerCallback.onError(deviceUID, LockerConstants.STATUS_CHARACTERISTIC_NOT_FOUND);
        }
    }

    @Override
    public void onError(final String deviceUID, int errorCode) {
        if (SydaTixLockerManager.lockerCallback != null)
            SydaTixLockerManager.lockerCallback.onError(deviceUID, errorCode);
        Logger.logEvent("error code", String.valueOf(errorCode));
    }

    /**
     * Reverse lookup from MAC address to device UID through macAddressHashMap. Returns an empty
     * string when no UID is mapped to that address.
     */
    @Override
    public String getUid(String macAddress) {
        if(macAddressHashMap.containsValue(macAddress)) {
            for (Map.Entry<String, String> entry : macAddressHashMap.entrySet()) {
                if (entry.getValue().equals(macAddress))
                    return entry.getKey();
            }
        }
        return "";
    }

    @Override
    public void onDeviceScan(ScanResult scanResult) {

        if (scanResult != null) {

            // Only adverts with at least two service UUIDs are used, because the UID is taken from
            // the second one. requireNonNull throws if the scan result has no scan record.
            if (Objects.requireNonNull(scanResult.getScanRecord()).getServiceUuids().size() >= 2) {

                final String uid = scanResult.getScanRecord().getServiceUuids().get(1).toString();

                // A mapped MAC means a connect for this UID has already been started, so further
                // adverts for it are ignored.
                if(macAddressHashMap.containsKey(uid)){
                    Logger.logEvent("connection request already sent", uid);
                    return;
                }

                else if (connectionRequestUIDs.contains(uid)) {
                    // The MAC is recorded before the delayed connect, so adverts received during
                    // the 150 ms wait are dropped by the check above.
                    macAddressHashMap.put(uid, scanResult.getDevice().getAddress());
                    stopScanning();
                    if (connectionRequestUIDs.contains(uid) && !bluetoothGattHashMap.containsKey(uid)) {
                        // The connect runs 150 ms later on the main looper after scanning stops.
                        // The request timeout is cancelled only once connectGatt has been issued,
                        // so a timeout can still fire during that wait.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                bluetoothGattHashMap.put(uid, connectToDevice(scanResult.getDevice()));
                                deviceHashMap.put(uid, scanResult.getDevice());
                                cancelConnectionRequestHandler(uid);
                                Logger.logEvent("connection request sent", uid);
                            }
                        }, 150);
                    }
                }
            }
        }
    }

    /**
     * The request's RequestTimeoutHandler passes its device UID here. The timeout is reported to
     * the callback as status 133.
     */
    @Override
    public void onRequestTimeout(String deviceUID) {
        // Drops the pending request and its handler and the stored device, then reports
        // STATUS_DEVICE_NOT_FOUND.
        cancelConnectionRequestHandler(deviceUID);
        connectionRequestUIDs.remove(deviceUID);
        deviceHashMap.remove(deviceUID);
        Logger.logEvent("connection request time out", deviceUID);
        if (SydaTixLockerManager.lockerCallback != null)
            SydaTixLockerManager.lockerCallback.onConnectionStatusChanged(deviceUID, LockerConstants.STATUS_DEVICE_NOT_FOUND);
    }

    private BluetoothDevice getRequiredDevice(String deviceUID) {
        return null;
    }
}
