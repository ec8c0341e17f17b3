/*
 * Shared base for screens using the activity_main layout. onCreate hides the title bar, takes the
 * Bluetooth adapter from the application object, inflates the layout and binds its views into
 * protected fields for subclasses. setScanning starts or stops LE scans with a callback the caller
 * supplies.
 */
package com.dallarex.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dallarex.application.MyApplication;
import com.dallarex.beacon.temp.R;

public class BaseActivity extends Activity {
    protected ImageView temperatureImage;
    protected ImageButton refreshButton;
    protected MyApplication app;
    protected BluetoothAdapter bluetoothAdapter;
    protected TextView titleView;
    protected ListView deviceList;

    private void bindViews() {
        temperatureImage = findViewById(R.id.img_temperature);
        refreshButton = findViewById(R.id.img_refresh);
        titleView = findViewById(R.id.txt_title);
        deviceList = findViewById(R.id.listView_device);
    }

    /**
     * Stopping only takes effect when given the same callback instance that started the scan.
     */
    public void setScanning(boolean enable, BluetoothAdapter.LeScanCallback scanCallback) {
        if (enable)
            bluetoothAdapter.startLeScan(scanCallback);
        else
            bluetoothAdapter.stopLeScan(scanCallback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since a window feature cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        app = (MyApplication) getApplication();
        bluetoothAdapter = app.bluetoothAdapter;
        setContentView(R.layout.activity_main);
        // Runs after setContentView so the lookups find the inflated views instead of returning
        // null.
        bindViews();

    }
}
