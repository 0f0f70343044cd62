/*
 * Callback interface taking a scanned Bluetooth device, its signal strength and raw scan record.
 */
package com.kl.ble;

import android.bluetooth.BluetoothDevice;

public interface DeviceScanCallBack {

    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
}
