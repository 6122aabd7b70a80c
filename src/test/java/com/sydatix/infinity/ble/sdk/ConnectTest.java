/*
 * Tests connect and disconnect on BLELockerWrapper by reading the callback lines recorded in
 * Events, in order, together with ParcelLocker's link state. The cases cover the shared instance,
 * repeat and switched connects, the scan timeout, permission and adapter checks, drops from the
 * locker, explicit disconnect and Bluetooth being switched off.
 */
package com.sydatix.infinity.ble.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;

import locker.ParcelLocker;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ConnectTest extends LockerTestBase {

    @Test
    public void oneSdkAProcessTellsTheLatestCallerAndKeepsItsLoggingFlag() {
        locker(UID);
        Events first = new Events();
        // The false flag here turns logging off, overriding the base setup that turned it on, and
        // the later call without a flag does not turn it back on.
        BLELockerWrapper sdk = BLELockerWrapper.getInstance(context, first, false, "first");

        // The same object comes back, and from then on only the second callback hears events; the
        // first stays empty.
        assertSame(sdk, BLELockerWrapper.getInstance(context, events, "second"));
        sdk.connect(UID, "sp-1");
        run(1000);

        assertEquals(Arrays.asList("connection " + UID + " 2"), events.all);
        assertEquals(Collections.emptyList(), first.all);
        // No lines under the SDK's log tag, so the flag from the first getInstance is still in
        // force.
        assertTrue(ShadowLog.getLogsForTag("SydaTix").isEmpty());
    }

    @Test
    public void connectsToTheLockerAdvertisingItsUidAndAgainAtOnce() {
        ParcelLocker locker = locker(UID);
        BLELockerWrapper sdk = connected(UID);
        assertTrue(locker.isLinked());
        // With no flag given, the logging enabled in setUpPhone stays on.
        assertFalse(ShadowLog.getLogsForTag("SydaTix").isEmpty());

        // Without running the looper, a repeat connect to the locker already linked reports status
        // 2 again at once.
        sdk.connect(UID, "sp-1");

        assertEquals(Arrays.asList("connection " + UID + " 2", "connection " + UID + " 2"), events.all);
    }

    @Test
    public void anotherLockerReplacesTheFirst() {
        ParcelLocker first = locker(UID);
        ParcelLocker second = locker(OTHER_UID);
        BLELockerWrapper sdk = connected(UID);

        sdk.connect(OTHER_UID, "sp-1");
        run(1000);

        // Connecting to OTHER_UID unlinks the first locker, and only one link is held at a time.
        assertFalse(first.isLinked());
        assertTrue(second.isLinked());
        assertEquals(Arrays.asList("connection " + UID + " 2", "connection " + OTHER_UID + " 2"), events.all);
    }

    @Test
    public void noLockerGives133AfterThreeRetries() {
        // No ParcelLocker is created, so the scan never finds the UID.
        BLELockerWrapper sdk = BLELockerWrapper.getInstance(context, events, "app");

        sdk.connect(UID, "sp-1");
        // setUpPhone sets connectionRequestTimeout to 10 s, so nothing is reported up to 39 s and
        // error 133 has arrived by 41 s.
        run(39_000);
        assertEquals(Collections.emptyList(), events.all);
        run(2000);

        assertEquals(Arrays.asList("error false 133"), events.all);
    }

    @Test
    public void checksBluetoothPermissionsThenBluetoothBeforeScanning() {
        ParcelLocker locker = locker(UID);
        BLELockerWrapper sdk = BLELockerWrapper.getInstance(context, events, "app");

        shadowOf(context).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The permission denial is reported as -14 without running the looper; after the grant,
        // the disabled adapter gives -4.
        sdk.connect(UID, "sp-1");
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        sdk.connect(UID, "sp-1");
        run(1000);

        assertEquals(Arrays.asList("error false -14", "error false -4"), events.all);
        // Neither connect reached the locker, so it was never linked.
        assertFalse(locker.isLinked());
    }

    @Test
    public void aRemoteDropReportsItsStatusOrMinus7() {
        ParcelLocker locker = locker(UID);
        BLELockerWrapper sdk = connected(UID);

        // A drop with status 19 or 62 is reported unchanged, while status 0 becomes -7; a
        // reconnect between drops gives each drop a live link.
        locker.drop(19);
        sdk.connect(UID, "sp-1");
        run(1000);
        locker.drop(62);
        sdk.connect(UID, "sp-1");
        run(1000);
        locker.drop(0);

        assertEquals(Arrays.asList("connection " + UID + " 2", "connection " + UID + " 19",
                "connection " + UID + " 2", "connection " + UID + " 62",
                "connection " + UID + " 2", "connection " + UID + " -7"), events.all);
    }

    @Test
    public void disconnectDropsTheLinkAndTheBondOrReportsNothingConnected() {
        ParcelLocker locker = locker(UID);
        BLELockerWrapper sdk = connected(UID);
        // Uses the same address that LockerTestBase.locker gives to UID.
        BluetoothDevice device = context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Marking the device bonded lets the test see disconnect remove the bond.
        shadowOf(device).setCreatedBond(true);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);

        sdk.disconnect();
        assertFalse(locker.isLinked());
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
        // With nothing connected, the second disconnect reports error -8 and no status.
        sdk.disconnect();

        assertEquals(Arrays.asList("connection " + UID + " 2", "connection " + UID + " -7", "error false -8"), events.all);
    }

    @Test
    public void bluetoothSwitchedOffDropsTheLinkAndResetsTheState() {
        ParcelLocker locker = locker(UID);
        BLELockerWrapper sdk = connected(UID);

        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        // The STATE_OFF broadcast, processed during run(100), drops the link and reports -7; the
        // open that follows then finds no connection and gives -8.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        run(100);
        sdk.openCompartment(shipment(UID, TOKEN, CHALLENGE, RESPONSE));

        assertFalse(locker.isLinked());
        assertEquals(Arrays.asList("connection " + UID + " 2", "connection " + UID + " -7", "error false -8"), events.all);
    }
}
