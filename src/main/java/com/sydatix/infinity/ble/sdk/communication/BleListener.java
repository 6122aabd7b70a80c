/*
 * Receives the link events that BleCommunication parses from GATT callbacks, each keyed by a uid.
 */
package com.sydatix.infinity.ble.sdk.communication;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.List;

interface BleListener {
  /**
   * Maps a device address to the uid passed to the other callbacks; an empty result makes
   * connection-status events be dropped.
   */
  String getUid(String address);

  void onConnectionStatusChanged(String uid, int status, int newState);

  void onCharacteristicAvailableForSubscription(String uid, List<BluetoothGattCharacteristic> list);

  void onSubscribeNext(String uid);

  void onMtuAvailable(String uid, int mtu);

  void onAuthResponseAvailable(String uid, String value);

  void onCharacteristicWritten(String uid);

  void onPlainDataAvailable(String uid, byte[] data);

  void onC2Available(String uid, String c2);

  void onCompartmentStatusChanged(String uid, int type, int status);

  void onError(String uid, int error);
}
