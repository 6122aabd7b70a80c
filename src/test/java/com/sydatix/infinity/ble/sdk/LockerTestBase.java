/*
 * Each test runs under Robolectric on a phone with Bluetooth on and the BLUETOOTH_SCAN and
 * BLUETOOTH_CONNECT permissions granted. Before each test, reflection clears the SDK's static
 * singletons and counters so that no state leaks between tests. Helpers create ParcelLockers,
 * connect the wrapper, advance the main looper and build shipment JSON. Events records every
 * callback as a line of text.
 */
package com.sydatix.infinity.ble.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.sydatix.infinity.ble.sdk.communication.CommunicationManager;
import com.sydatix.infinity.ble.sdk.locker.SydaTixLockerManager;
import com.sydatix.infinity.ble.sdk.utils.Logger;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import locker.ParcelLocker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A phone with Bluetooth on and the SDK's permissions granted, the SDK's static state reset, and
 * an app callback that records every event.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LockerTestBase {

    static final String UID = "0c7a5e2e-8f7c-4a8e-9a57-2d1b3c4d5e6f";
    static final String OTHER_UID = "5b0d1c2e-3f4a-4b5c-8d6e-7f8091a2b3c4";
    /**
     * CHALLENGE, RESPONSE and TOKEN are compared verbatim with what the locker reports receiving.
     */
    static final String CHALLENGE = "AQIDBA==";
    static final String RESPONSE = "BQYHCA==";
    static final String TOKEN = "CQoLDA==";

    protected Application context;
    /**
     * A new Events object is made for each test instance, so event lists start empty.
     */
    protected final Events events = new Events();

    @Before
    public void setUpPhone() throws Exception {
        // Without this reset, getInstance would return an earlier test's wrapper along with its
        // callback.
        setStatic(BLELockerWrapper.class, "bleLockerWrapper", null);
        setStatic(SydaTixLockerManager.class, "sydaTixLockerManager", null);
        SydaTixLockerManager.lockerCallback = null;
        // The retry count restarts at zero, and the 10 s timeout is the basis of the timing in
        // noLockerGives133AfterThreeRetries.
        CommunicationManager.connectionRetryCount = 0;
        setStatic(CommunicationManager.class, "connectionRequestTimeout", 10000L);
        // Logging starts on, and ConnectTest relies on this when getInstance is called without a
        // flag.
        Logger.enableLogging(true);
        Logger.clearLogsArray();

        context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds private fields, setAccessible makes them writable, and set(null,
        // ...) works only because the fields are static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Lets this much time pass on the main looper. */
    static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    ParcelLocker locker(String uid) {
        // UID gets address ...:55 and any other uid gets ...:66; ConnectTest looks up the ...:55
        // device.
        return new ParcelLocker(context, uid, uid.equals(UID) ? "00:11:22:33:44:55" : "00:11:22:33:44:66");
    }

    /** The wrapper as the app gets it, connected to the locker. */
    BLELockerWrapper connected(String uid) {
        BLELockerWrapper sdk = BLELockerWrapper.getInstance(context, events, "app");
        sdk.connect(uid, "sp-1");
        // One second of looper time is enough for the scan and connect to report status 2.
        run(1000);
        return sdk;
    }

    /** A shipment for the locker with this token and challenge/response pairs. */
    static String shipment(String uid, String token, String... pairs) {
        return shipmentWith(uid, "", token, pairs);
    }

    /** The same, with extra fields of the locker entry, e.g. "\"firmware\": [...],". */
    static String shipmentWith(String uid, String lockerFields, String token, String... pairs) {
        // Values alternate between challenge and response, so an odd count makes pairs[i + 1]
        // throw ArrayIndexOutOfBoundsException.
        StringBuilder auth = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2)
            auth.append(i > 0 ? "," : "").append("{\"challenge\":\"").append(pairs[i])
                    .append("\",\"response\":\"").append(pairs[i + 1]).append("\"}");
        // sp_id is always sp-1 and compartment_id always 3; lockerFields goes just before
        // "pieces", so it must end with a comma.
        return "{\"sp_id\":\"sp-1\",\"lockers\":[{\"uid\":\"" + uid + "\"," + lockerFields
                + "\"pieces\":{\"delivery\":[{\"compartment_id\":3,\"token\":\"" + token
                + "\",\"auth\":[" + auth + "]}]}}]}";
    }

    /** Records what the app is told, one line an event. */
    static class Events implements BLELockerCallback {
        /**
         * One line per callback, in arrival order, which lets tests compare whole sequences.
         */
        final List<String> all = new ArrayList<>();
        /**
         * Only the most recent onDataAvailable payload is kept.
         */
        JSONObject data;

        @Override
        public void onConnectionStatusChanged(String uid, int connectionStatus) {
            all.add("connection " + uid + " " + connectionStatus);
        }

        @Override
        public void onCompartmentStatusChanged(String uid, int compartmentId, int compartmentStatus) {
            all.add("compartment " + uid + " " + compartmentId + " " + compartmentStatus);
        }

        @Override
        public void onError(boolean isFatal, int error) {
            all.add("error " + isFatal + " " + error);
        }

        @Override
        public void onFirmwareUpdateInProgress(int progress) {
            all.add("firmware " + progress);
        }

        @Override
        public void onDataAvailable(JSONObject data) {
            this.data = data;
            all.add("data");
        }

        @Override
        public void onOpenCompartmentDetected(int[] listOfCompartmentsToIgnore) {
            all.add("open " + Arrays.toString(listOfCompartmentsToIgnore));
        }
    }
}
