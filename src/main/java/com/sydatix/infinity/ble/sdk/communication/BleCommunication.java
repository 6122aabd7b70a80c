/*
 * Turns GATT events for locker links into listener calls keyed by uid. After service discovery it
 * offers the encrypted and plain door characteristics for subscription. Plain notifications are
 * parsed by their first byte into auth responses, compartment states or errors, and each is also
 * forwarded raw. Encrypted notifications are reassembled across packets in the c2 fields, which
 * persist between calls, and delivered as Base64 once the buffer is full.
 */
package com.sydatix.infinity.ble.sdk.communication;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.text.TextUtils;

import com.sydatix.infinity.ble.sdk.utils.BleUtils;
import com.sydatix.infinity.ble.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

class BleCommunication extends BleObserver {

  private final int doorServiceIndex = 4;
  private BleListener bleListener = null;
  private boolean isConnected;
  /**
   * c2Index holds the index of the last byte written, not a count; c2Size is the expected total,
   * and is 0 after a rejected header or an overflow.
   */
  private byte[] c2Bytes;
  private int c2Index;
  private int c2Size;

  BleCommunication(BleListener bleListener) {
    this.bleListener = bleListener;
  }

  /**
   * Six header bytes, plus the values at positions 1 and 5, plus a big-endian 16-bit length in
   * positions 2 and 3: header 00 40 00 10 00 40 gives 6+64+64+16 = 150.
   */
  private int calculateC2Size(int[] bytes) {
    return 6 + bytes[1] + bytes[5] + ((bytes[2] << 8) | (bytes[3]));
  }

  /**
   * Finds out the correct characteristic from the given list
   * of characteristics, which are going to be subscribed to.
   * @param bluetoothGatt is the BluetoothGatt of the connected device
   * @return the required list of characteristics, or null if none was found
   */
  private List<BluetoothGattCharacteristic> extractDoorCharacteristicToSubscribe(BluetoothGatt bluetoothGatt) {
    final String doorServiceUuid = "18FA8491-0AC4-8421-0677-329C013F34A0";
    final String encryptedCharacteristicUuid = "18FA8493-0AC4-8421-0677-329C013F34A0";
    final String plainCharacteristicUuid = "18FA8494-0AC4-8421-0677-329C013F34A0";
    List<BluetoothGattCharacteristic> result = null;

    List<BluetoothGattService> serviceList = bluetoothGatt.getServices();
    Logger.logEvent("Services", "number of services " + serviceList.size());
    List<BluetoothGattCharacteristic> doorServiceCharacteristics = null;
    int foundCount = 0;

    // If several services carry the door UUID, the last one wins.
    for (int i = 0; i < serviceList.size(); i++) {
      if (doorServiceUuid.equalsIgnoreCase(serviceList.get(i).getUuid().toString()))
      {
        doorServiceCharacteristics = serviceList.get(i).getCharacteristics();
      }
    }

    // Accepted only when position 1 holds the encrypted and position 2 the plain characteristic;
    // the list then holds those two in that order, and null is returned otherwise.
    if (doorServiceCharacteristics != null && doorServiceCharacteristics.size() >= 3
      && encryptedCharacteristicUuid.equalsIgnoreCase(doorServiceCharacteristics.get(1).getUuid().toString())
      && plainCharacteristicUuid.equalsIgnoreCase(doorServiceCharacteristics.get(2).getUuid().toString())) {
      result = new ArrayList<>();
      if (encryptedCharacteristicUuid.equalsIgnoreCase(doorServiceCharacteristics.get(1).getUuid().toString())
        && plainCharacteristicUuid.equalsIgnoreCase(doorServiceCharacteristics.get(2).getUuid().toString()))
      {
        result.add(doorServiceCharacteristics.get(1));
        result.add(doorServiceCharacteristics.get(2));
      } else {
        for (BluetoothGattService service : serviceList) {
          List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
          for (BluetoothGattCharacteristic characteristic : characteristics) {
            if (characteristic.getUuid().toString().equalsIgnoreCase(encryptedCharacteristicUuid)
              || characteristic.getUuid().toString().equalsIgnoreCase(plainCharacteristicUuid)
            ) {
              result.add(characteristic);
              foundCount++;
              if (foundCount == 2) break;
            }
          }
          if (foundCount == 2) break;
        }
      }
    }
    return result;
  }

  @Override
  void onConnectionStatusChanged(String address, int status, int newState) {
    String uid = bleListener.getUid(address);
    // Events for addresses without a uid are dropped.
    if (!TextUtils.isEmpty(uid)) {
      bleListener.onConnectionStatusChanged(uid, status, newState);
      Logger.logEvent("connection status update", status + ", newState: " + newState);
    }
  }

  @Override
  void onMtuUpdated(String address, int mtu) {
    // The observer already subtracted 4, so a 256-byte MTU is reported as 249.
    int formatedMTU = mtu - 3;
    bleListener.onMtuAvailable(bleListener.getUid(address), formatedMTU);
    Logger.logEvent("MTU updated", String.valueOf(formatedMTU));
  }

  @Override
  void onServiceDiscovered(String address, BluetoothGatt bluetoothGatt) {
    bleListener.onCharacteristicAvailableForSubscription(bleListener.getUid(address),
      extractDoorCharacteristicToSubscribe(bluetoothGatt));
  }

  @Override
  void onDescriptorUpdated(String address) {
    String uid = bleListener.getUid(address);
    bleListener.onSubscribeNext(uid);
    Logger.logEvent("subscription successful", uid);
  }

  @Override
  void onCharacteristicWritten(String address, byte[] value) {
    bleListener.onCharacteristicWritten(bleListener.getUid(address));
  }

  @Override
  void onPlainCharacteristicChanged(String address, byte[] value) {
    // Auth response: byte 1 is the payload length and the payload starts at byte 2, so 05 03 aa bb
    // cc yields aa bb cc. Lengths of 0x80 and above read as negative and are rejected, as is any
    // length that runs past the array end.
    if (value.length > 4 && value[0] == 0x05) {
      int authResponseLength = value[1];
      if (authResponseLength >= 0 && authResponseLength <= value.length - 2) {
        byte[] authResponseBytes = new byte[authResponseLength];
        System.arraycopy(value, 2, authResponseBytes, 0, authResponseLength);
        bleListener.onAuthResponseAvailable(bleListener.getUid(address), BleUtils.convertBytesToBase64(authResponseBytes));
      }
    } else if (value.length == 4 && value[0] == 0x01) {
      String uid = bleListener.getUid(address);
      // Id and state are signed bytes, so values above 0x7F arrive negative.
      bleListener.onCompartmentStatusChanged(uid, value[2], value[3]);
      Logger.logEvent("door state changed", uid + ", compartment id: " + value[2]
        + ", state: " + value[3]);
    } else if (value.length == 4 && value[0] == 0x02) {
      String uid = bleListener.getUid(address);
      bleListener.onError(uid, value[3]);
    }
    // Runs for every packet, parsed or not.
    bleListener.onPlainDataAvailable(bleListener.getUid(address), value);
  }

  @Override
  void onEncryptedCharacteristicChanged(String address, byte[] value) {
    int[] intValues = BleUtils.convertBytesToUnsignedIntArray(value);
    // A header packet starts a new C2 buffer; following packets are appended to it
    if (intValues.length > 5 && intValues[0] == 0 &&
      (intValues[1] == 0 || intValues[1] == 0x40 || intValues[1] == 0x80) &&
      intValues[4] == 0 && (intValues[5] == 0x40 || intValues[5] == 0x80)) {
      c2Index = 0;
      c2Bytes = null;
      c2Size = calculateC2Size(intValues);
      // A header longer than its declared size leaves no buffer, so packets are ignored until the
      // next valid header.
      if (value.length <= c2Size) {
        c2Bytes = new byte[c2Size];
        System.arraycopy(value, 0, c2Bytes, c2Index, value.length);
        // A 20-byte header leaves c2Index at 19.
        c2Index += value.length - 1;
      } else {
        c2Size = 0;
      }
    } else if (c2Bytes != null && c2Index < c2Size) {
      // Appends after the last written byte; a packet that would overflow drops the whole message.
      if (c2Index + 1 + value.length <= c2Bytes.length) {
        System.arraycopy(value, 0, c2Bytes, c2Index + 1, value.length);
        c2Index += value.length;
      } else {
        c2Bytes = null;
        c2Index = 0;
        c2Size = 0;
      }
    }

    // With size 150, that 20-byte header plus 130 more bytes brings c2Index to 149 and delivers
    // the buffer; a header whose length equals its size is delivered at once.
    if (c2Bytes != null && c2Index == c2Bytes.length - 1) {
      bleListener.onC2Available(bleListener.getUid(address), BleUtils.convertBytesToBase64(c2Bytes));
    }
  }
}
