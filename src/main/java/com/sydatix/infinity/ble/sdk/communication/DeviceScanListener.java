package com.sydatix.infinity.ble.sdk.communication;

import android.bluetooth.le.ScanResult;

/**
 * Receives each result of the BLE scan.
 */
public interface DeviceScanListener {
    void onDeviceScan(ScanResult scanResult);
}
