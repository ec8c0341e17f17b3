/*
 * Fetches the system Bluetooth adapter when the process starts and keeps it in a public field for
 * other code. If the adapter exists but is off, it asks the system to turn it on.
 */
package com.dallarex.application;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;

public class MyApplication extends Application {

    public BluetoothAdapter bluetoothAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }
}
