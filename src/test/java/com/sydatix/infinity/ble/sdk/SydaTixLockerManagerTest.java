/*
 * Tests the locker manager end to end against a simulated parcel locker, recording every callback
 * the manager makes to the app as a line of text. The first test walks one full session: scan,
 * connect, authenticate, write a firmware token, open a compartment, disconnect and stop scanning.
 * It then checks the callbacks heard, the writes the locker received, that the link is gone and
 * that no scan is left running. The second test checks the connect timeouts with no locker
 * present.
 */
package com.sydatix.infinity.ble.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;

import com.sydatix.infinity.ble.sdk.locker.LockerCallback;
import com.sydatix.infinity.ble.sdk.locker.SydaTixLockerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import locker.ParcelLocker;

import org.junit.Test;

public class SydaTixLockerManagerTest extends LockerTestBase {

    /**
     * Each callback appends one line here in arrival order, so a test can compare the whole
     * sequence with one assertEquals.
     */
    private final List<String> heard = new ArrayList<>();

    /** The app's own callback. */
    private final LockerCallback app = new LockerCallback() {
        @Override
        public void onConnectionStatusChanged(String uid, int status) {
            heard.add("connection " + uid + " " + status);
        }

        @Override
        public void onStatusAvailable(String uid, byte[] status) {
            heard.add("status " + Arrays.toString(status));
        }

        @Override
        public void onCompartmentStatusChanged(String uid, int compartmentId, int status) {
            heard.add("compartment " + compartmentId + " " + status);
        }

        @Override
        public void onError(String uid, int errorCode) {
            heard.add("error " + errorCode);
        }

        @Override
        public void onTokenAvailable(String uid, String data) {
            heard.add("token " + data);
        }

        @Override
        public void onOpenCompartmentDetected(byte[] data) {
            heard.add("open " + Arrays.toString(data));
        }

        @Override
        public void onAuthenticationStatusChanged(String uid, boolean status) {
            heard.add("authenticated " + status);
        }
    };

    @Test
    public void drivesTheLockerForTheAppsOwnCallback() {
        ParcelLocker locker = locker(UID).knowChallenge(CHALLENGE, RESPONSE).acceptParcelToken(TOKEN, 3)
                .expectFirmware("EQ==");
        SydaTixLockerManager manager = SydaTixLockerManager.getInstance(context, app, false, "app");

        manager.startScan();
        // The uid is passed upper-cased, yet the expected connection callback carries UID itself.
        manager.connect(UID.toUpperCase());
        assertTrue(manager.isConnectionInProgress());
        run(1000);
        assertFalse(manager.isConnectionInProgress());
        // the locker, advertising again under another address while it is linked
        new ParcelLocker(context, UID, "00:11:22:33:44:77");
        // Scanning again while linked must not start a second connection: the expected list holds
        // only one connection entry.
        manager.startScan();
        run(300);
        manager.authenticate(UID, CHALLENGE, RESPONSE);
        run(100);
        manager.writeFirmwareToken(UID, "EQ==", true);
        run(100);
        manager.openCompartment(UID, TOKEN);
        run(100);
        manager.disconnect(UID);
        manager.stopScan();

        // Each status array is a frame from the locker: the auth frame is 5, the response length,
        // then the response bytes; [7, 0] acknowledges the firmware token and [3, 2, 0, 18]
        // follows the last one; [1, 0, 3, 1] opens compartment 3.
        assertEquals(Arrays.asList("connection " + UID + " 2", "authenticated true", "status [5, 4, 5, 6, 7, 8]",
                "status [7, 0]", "status [3, 2, 0, 18]", "compartment 3 1", "status [1, 0, 3, 1]"), heard);
        // The locker logs each write without its prefix byte, so this lists the three payloads in
        // the order written.
        assertEquals(Arrays.asList(CHALLENGE, "EQ==", TOKEN), locker.received());
        assertFalse(locker.isLinked());
        assertTrue(shadowOf(context.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner())
                .getActiveScans().isEmpty());
    }

    @Test
    public void connectTimesOutAfterTenSecondsOrTheTimeoutGiven() {
        SydaTixLockerManager manager = SydaTixLockerManager.getInstance(context, app, "app");

        manager.connect(UID);
        run(9900);
        assertEquals(Collections.emptyList(), heard);
        run(200);
        // Just past ten seconds the default timeout reports status 133 once.
        assertEquals(Arrays.asList("connection " + UID + " 133"), heard);

        // The given 3000 ms timeout replaces the default: nothing at 2.9 s, a second 133 at 3.1 s.
        manager.connect(UID, 3000);
        run(2900);
        assertEquals(1, heard.size());
        run(200);
        assertEquals(Arrays.asList("connection " + UID + " 133", "connection " + UID + " 133"), heard);
    }
}
