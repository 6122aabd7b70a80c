/*
 * Scans for BLE advertisers matching either of two fixed service UUIDs and forwards each match to
 * the DeviceScanListener given at construction. The constructor looks up the adapter and LE
 * scanner and builds one ScanCallback that both startScan and stopScan reuse, since Android
 * identifies the scan to stop by that same callback instance. startScan repeats the scanner lookup
 * and does nothing while Bluetooth is off. isScanning only mirrors the last start or stop call.
 */
package com.sydatix.infinity.ble.sdk.communication.bluetoothHelpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import com.sydatix.infinity.ble.sdk.communication.DeviceScanListener;
import com.sydatix.infinity.ble.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class BluetoothScanner {

    private Context context;
    /**
     * Set only after a scan actually starts; stopScan clears it even when no stop call reaches the
     * scanner.
     */
    private boolean isScanning;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Null when Bluetooth was off at lookup time, which is why startScan repeats the lookup.
     */
    private BluetoothLeScanner bluetoothLeScanner;
    private ScanCallback scanCallback;

    public BluetoothScanner(Context context, DeviceScanListener deviceScanListener) {
        this.context = context;
        initBluetoothAdapter(context);

        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                String uid = "";

                // The second advertised service UUID, if at least two are present, is used only as
                // the log identifier; the result itself is passed on unchanged, even when it is
                // null.
                if (result != null && result.getScanRecord() != null)
                    if (result.getScanRecord().getServiceUuids() != null)
                        if (result.getScanRecord().getServiceUuids().size() >= 2)
                            uid = result.getScanRecord().getServiceUuids().get(1).toString();

                Logger.logEvent("device found", uid);
                deviceScanListener.onDeviceScan(result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batch results are not forwarded to the listener.
                super.onBatchScanResults(results);
            }
        };
    }

    private void initBluetoothAdapter(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) Objects.requireNonNull(context.getSystemService(Context.BLUETOOTH_SERVICE));
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null)
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
    }

    public void startScan() {
        if (bluetoothLeScanner == null)
            initBluetoothAdapter(context);

        // Returns without starting or flagging a scan if the adapter is missing or not fully on.
        if (!isBluetoothEnable())
            return;

        // Low-latency mode; a result is reported when it matches any one filter in the list.
        bluetoothLeScanner.startScan(getScanFilter(), new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        isScanning = true;
    }

    public void stopScan() {
        if (bluetoothLeScanner != null && isBluetoothEnable())
            bluetoothLeScanner.stopScan(scanCallback);
        isScanning = false;
    }

    public boolean isScanning() {
        return isScanning;
    }

    public boolean isBluetoothEnable() {
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON);
    }

    private List<ScanFilter> getScanFilter() {
        List<ScanFilter> scanFilters = new ArrayList<>();
        ParcelUuid serviceDoor1 = new ParcelUuid(UUID.fromString("18fa8491-0ac4-8421-0677-329c013f34a0"));
        ScanFilter scanFilter1 = new ScanFilter.Builder().setServiceUuid(serviceDoor1).build();

        ParcelUuid serviceDoor2 = new ParcelUuid(UUID.fromString("18fa8491-0ac4-8421-0677-329c013f34a1"));
        ScanFilter scanFilter2 = new ScanFilter.Builder().setServiceUuid(serviceDoor2).build();

        scanFilters.add(scanFilter1);
        scanFilters.add(scanFilter2);
        return scanFilters;
    }
}
