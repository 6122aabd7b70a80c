/*
 * Adapts Android's GATT callbacks into address-keyed abstract hooks and drives connection setup: a
 * connect requests a 256-byte MTU, the first MTU reply starts service discovery, and discovery
 * results go to onServiceDiscovered. Notifications are routed by characteristic UUID to the
 * encrypted or plain handler, and other UUIDs are ignored.
 */
package com.sydatix.infinity.ble.sdk.communication;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.sydatix.infinity.ble.sdk.utils.Logger;

abstract class BleObserver extends BluetoothGattCallback {

  private BluetoothGatt bluetoothGatt;
  /**
   * Ensures only the first MTU reply of a connection reports an MTU and starts discovery; it is
   * reset on each connect.
   */
  private boolean isUpdatedMTU;

  @Override
  public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    super.onConnectionStateChange(gatt, status, newState);
    // Forwarded for every state change, before the connected check.
    onConnectionStatusChanged(gatt.getDevice().getAddress(), status, newState);

    if (newState == BluetoothProfile.STATE_CONNECTED) {
      isUpdatedMTU = false;
      Logger.logEvent("MTU", "request sent");
      // Requested on every connect; the reply arrives in onMtuChanged.
      gatt.requestMtu(256);
      bluetoothGatt = gatt;
    }
  }

  @Override
  public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    super.onCharacteristicWrite(gatt, characteristic, status);
    // The write status is not passed on.
    onCharacteristicWritten(gatt.getDevice().getAddress(), characteristic.getValue());
  }

  @Override
  public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    super.onCharacteristicChanged(gatt, characteristic);
    // Encrypted characteristic UUID; the next branch checks the plain one.
    if (characteristic.getUuid().toString().equalsIgnoreCase("18FA8493-0AC4-8421-0677-329C013F34A0"))
      onEncryptedCharacteristicChanged(gatt.getDevice().getAddress(), characteristic.getValue());
    else if (characteristic.getUuid().toString().equalsIgnoreCase("18FA8494-0AC4-8421-0677-329C013F34A0"))
      onPlainCharacteristicChanged(gatt.getDevice().getAddress(), characteristic.getValue());
  }

  @Override
  public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    super.onDescriptorWrite(gatt, descriptor, status);
    // The status is not checked, so every descriptor write completion is reported.
    onDescriptorUpdated(gatt.getDevice().getAddress());
  }

  @Override
  public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    super.onMtuChanged(gatt, mtu, status);
    if (!isUpdatedMTU) {
      isUpdatedMTU = true;
      // Subtracts 4 here; the subclass subtracts 3 more before reporting.
      onMtuUpdated(gatt.getDevice().getAddress(), mtu - 4);
      gatt.discoverServices();
    }
  }

  @Override
  public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    super.onServicesDiscovered(gatt, status);
    // Forwarded regardless of the discovery status.
    onServiceDiscovered(gatt.getDevice().getAddress(), gatt);
  }

  abstract void onConnectionStatusChanged(String address, int status, int newState);

  abstract void onDescriptorUpdated(String address);

  abstract void onMtuUpdated(String address, int mtu);

  abstract void onServiceDiscovered(String address, BluetoothGatt gatt);

  abstract void onCharacteristicWritten(String address, byte[] value);

  abstract void onPlainCharacteristicChanged(String address, byte[] value);

  abstract void onEncryptedCharacteristicChanged(String address, byte[] value);
}
