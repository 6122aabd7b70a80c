package com.sydatix.infinity.ble.sdk.locker;

/**
 * This class contains all the general constants applicable to locker, an integer constant value or String constant value.
 */

public class LockerConstants {

    /**
     * Detect current activity name
     */
    public static String CURRENT_ACTIVITY_NAME;

    /**
     * General error message
     */
    public static final int GENERIC_ERROR = 0;

    /**
     * Input data error message. Not using object passed as argument instead you may be using null reference.
     */
    public static final int INPUT_DATA_ERROR = 1;

    /**
     * Guid is null or empty.
     */
    public static final int GUID_ERROR = 2;

    /**
     * Time stamp must be greater than current time
     */
    public static final int TIMESTAMP_ERROR = 3;

    /**
     * Failed to encrypted token data.
     */
    public static final int RSA_ENCRYPTION_FAILED = 4;

    /**
     * Failed to decrypted token data.
     */
    public static final int RSA_DECRYPTION_FAILED = 5;

    /**
     * Failed to sign token data.
     */
    public static final int RSA_SIGN_FAILED = 6;

    /**
     * Failed to verify signature on token data.
     */
    public static final int RSA_VERIFY_FAILED = 7;

    /**
     * Failed to perform AES encryption for token data.
     */
    public static final int AES_ENCRYPTION_FAILED = 8;

    /**
     * Failed to perform AES decryption for token data.
     */
    public static final int AES_DECRYPTION_FAILED = 9;

    /**
     * Failed to generate SHA hash.
     */
    public static final int SHA_FAILED = 10;

    /**
     * Unable to verify, server key on locker is different from what we have in our database.
     */
    public static final int WRONG_SERVER_KEY = 11;

    /**
     * Missing or invalid server key.
     */
    public static final int INVALID_SERVER_KEY = 12;

    /**
     * Server key missing or invalid.
     */
    public static final int INVALID_SERVER_KEY1 = 13;

    /**
     * Hardware error.
     */
    public static final int HARDWARE_ERROR = 14;

    /**
     * Firmware error.
     */
    public static final int FIRMWARE_ERROR = 15;

    /**
     * TImestamp, guid or input data received is invalid.
     */
    public static final int PARAMETER_ERROR = 16;

    /**
     * Called method input parameter is not valid. This typically happens when assigned property value is null
     */
    public static final int ERROR_INVALID_OBJECT = -1;

    /**
     * While initializing CommunicationManager class instance, either ble is not available on the device or not granted required permission
     */
    public static final int ERROR_PERMISSION_NOT_GRANTED = -2;

    /**
     * The connection pool is full, so a connection with this device can not be established.
     */
    public static final int ERROR_CODE_CONNECTION_POOL_FULL = -3;

    /**
     * While sending connection request, ble is not enabled
     */
    public static final int ERROR_BLUETOOTH_DISABLE = -4;

    /**
     * While sending connection request, ble connection connection is in progress to another locker.
     */
    public static final int ERROR_CODE_CONNECTION_IN_PROGRESS = -5;

    /**
     * Another request is already in progress
     */
    public static final int ERROR_CODE_REQUEST_IN_PROGRESS = -6;

    /**
     * Device is disconnected.
     */
    public static final int STATUS_DEVICE_DISCONNECTED = -7;

    /**
     * Device is not connected yet.
     */
    public static final int STATUS_DEVICE_NOT_CONNECTED_YET = -8;

    /**
     * On connecting to device we found that device has not the requested characteristic
     */
    public static final int STATUS_CHARACTERISTIC_NOT_FOUND = -9;

    /**
     * While subscribing to descriptor we found change notification is failed
     */
    public static final int STATUS_FAILED_TO_SUBSCRIBE = -10;

    /**
     * User has not responded to authentication request send by locker within authentication response timeout duration.
     */
    public static final int STATUS_FAILED_AUTH_RESPONSE = -11;

    /**
     * Location services are disabled on the device, so the scanner can not be started.
     */
    public static final int ERROR_LOCATION_SERVICES_DISABLE = -12;

    /**
     * Before start scanning verify whether location permission is granted or not. But this error code will be sent
     * after request permission is sent and user denied location permission request
     */
    public static final int ERROR_LOCATION_PERMISSION_NOT_GRANTED = -13;

    /**
     * Check for bluetooth permission
     */
    public static final int ERROR_BLUETOOTH_PERMISSION_NOT_GRANTED = -14;

    /**
     * Locker door is closed.
     */
    public static final int STATUS_COMPARTMENT_CLOSE = 0x00;

    /**
     * Locker door is opened.
     */
    public static final int STATUS_COMPARTMENT_OPEN = 0x01;

    /**
     * Device not found
     */
    public static final int STATUS_DEVICE_NOT_FOUND = 133;

    /**
     * Device remote disconnected
     */
    public static final int STATUS_REMOTE_DEVICE_DISCONNECTED = 19;

    /**
     * Device connected to phone
     */
    public static final int STATUS_DEVICE_CONNECTED = 0x02;

    /**
     * Device out of range
     */
    public static final int STATUS_DEVICE_OUT_OF_RANGE = 0x08;


    /**
     * @param errorCode device error code value
     * @return error code message
     */

    public static String getErrorMessage(int errorCode) {
        // Maps a code to text by its numeric value alone. Several constants share a value (8 is
        // both AES_ENCRYPTION_FAILED and STATUS_DEVICE_OUT_OF_RANGE, 2 is both GUID_ERROR and
        // STATUS_DEVICE_CONNECTED), so 8 always returns the out-of-range text whatever path
        // produced it.
        switch (errorCode) {
            // Negative codes come from the SDK itself. Only -7 and -3 have their own text; every
            // other negative code falls through to the default.
            case STATUS_DEVICE_DISCONNECTED:
                return "Disconnected, error code -7";
            case ERROR_CODE_CONNECTION_POOL_FULL:
                return "Connection pool full, error code -3";
            // 133 and 19 are positive status values, kept apart from the SDK's negative range, so
            // they cannot collide with the -1 to -14 codes.
            case STATUS_DEVICE_NOT_FOUND:
                return "Device not found, error code 133";
            case STATUS_DEVICE_OUT_OF_RANGE:
                return "Device disconnected out of range, error code 8";
            case STATUS_REMOTE_DEVICE_DISCONNECTED:
                return "BluetoothGatt exception, remote device disconnected, error code 19";
            // Any value without a case, including 0 to 16 except 8, yields "Unknown error code "
            // followed by the number, e.g. "Unknown error code 5". It never returns null.
            default:
                return "Unknown error code " + errorCode;
        }
    }
}
