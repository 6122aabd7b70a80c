/*
 * Sends a string to one characteristic in chunkSize-byte pieces, one write at a time: startWriting
 * converts the string and writes chunk 0, and the caller calls writeSuccessful after each
 * confirmed write to send the next one.
 */
package com.sydatix.infinity.ble.sdk.communication.bluetoothHelpers;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.sydatix.infinity.ble.sdk.utils.BleUtils;

public class BluetoothWriter {

    private int writeIndex = 0, chunkSize, numberOfChunks = 0;
    private byte[] byteArray;
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic characteristic;

    public void startWriting(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int chunkSize, String stringToWrite) {
        writeIndex = 0;
        this.chunkSize = chunkSize;
        this.bluetoothGatt = bluetoothGatt;
        this.characteristic = characteristic;
        byteArray = BleUtils.convertStringToByteArray(stringToWrite, chunkSize, true);
        // Rounds up so a partial tail gets its own write: 45 bytes at chunkSize 20 gives 3 chunks.
        numberOfChunks = (int) Math.ceil((double) byteArray.length / chunkSize);
        writeNext();
    }

    public void writeSuccessful() {
        writeIndex++;
        if (writeIndex < numberOfChunks)
            writeNext();
    }

    private void writeNext() {
        characteristic.setValue(BleUtils.getRequiredByteArrayChunk(byteArray, writeIndex, chunkSize));
        bluetoothGatt.writeCharacteristic(characteristic);
    }

}
