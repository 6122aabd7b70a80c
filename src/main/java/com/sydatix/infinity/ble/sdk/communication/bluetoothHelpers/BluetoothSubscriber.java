/*
 * Enables notifications on a list of characteristics one at a time, because a BluetoothGatt
 * connection handles only one descriptor write in flight. subscribeForDoorService stores the
 * connection and list and starts at index 0. The caller invokes subscribeNext after each write
 * completes, and can use isSubscriptionPending to see whether more remain.
 */
package com.sydatix.infinity.ble.sdk.communication.bluetoothHelpers;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.sydatix.infinity.ble.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * used to subscribe for notifications in synchronous sequence after discovery
 * takes BluetoothGattCharacteristic as input and recursively subscribes on index++ through callbacks
 */
public class BluetoothSubscriber {

    private int indexToSubscribe = 0;
    private String uid;
    private BluetoothGatt bluetoothGatt;
    private List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();

    public void subscribeForDoorService(String uid, BluetoothGatt bluetoothGatt, List<BluetoothGattCharacteristic> characteristics) {
        this.uid = uid;
        indexToSubscribe = 0;
        this.bluetoothGatt = bluetoothGatt;
        this.characteristics = characteristics;

        if (characteristics != null && characteristics.size() > 0)
            subscribeNotification(characteristics.get(indexToSubscribe));
    }

    public void subscribeNext() {
        if (characteristics != null) {
            indexToSubscribe++;
            if (indexToSubscribe < characteristics.size())
                subscribeNotification(characteristics.get(indexToSubscribe));
        }
    }

    public boolean isSubscriptionPending() {
        // True while a characteristic after the current one remains: with three entries, index 1
        // gives 1 < 2, so true, and index 2 gives false. An empty list yields false.
        if (characteristics != null && indexToSubscribe < characteristics.size() - 1)
            return true;
        return false;
    }

    private void subscribeNotification(BluetoothGattCharacteristic characteristic) {
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        // Notifications need both the local setCharacteristicNotification flag and the descriptor
        // write to the device.
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        bluetoothGatt.setCharacteristicNotification(characteristic, true);
        bluetoothGatt.writeDescriptor(descriptor);
        Logger.logEvent("subscription requested", uid);
    }

}
