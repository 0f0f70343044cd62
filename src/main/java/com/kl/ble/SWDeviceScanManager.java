/*
 * Looks up the system Bluetooth adapter once in the constructor and resolves MAC strings to
 * devices through it; the scan callback is only stored.
 */
package com.kl.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class SWDeviceScanManager {

    private BluetoothAdapter bluetoothAdapter;

    private DeviceScanCallBack scanCallBack;

    public SWDeviceScanManager(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager.getAdapter();
    }

    public BluetoothDevice retrieveBluetoothDeviceWithMac(String mac) {
        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        return bluetoothAdapter.getRemoteDevice(mac);
    }

    public void setScanCallBack(DeviceScanCallBack scanCallBack) {
        this.scanCallBack = scanCallBack;
    }
}
