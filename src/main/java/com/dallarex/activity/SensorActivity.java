/*
 * Lists nearby sensors from BLE advertisements and lets the user rename a sensor and set its alert
 * temperature over GATT. Scan results are filtered, parsed into SensorData and pushed to the
 * adapter on the UI thread, and a sound plays on alarm. Tapping a sensor with a configurable name
 * connects through the bound BluetoothLeService. Broadcasts from that service then drive the steps
 * in order: services discovered opens the name dialog, confirming it sends the default password,
 * and the next data packet whose first two characters contain "05" triggers the name and
 * temperature writes and the commit. Scanning follows onResume, onPause and the refresh button.
 */
package com.dallarex.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.dallarex.adapter.SensorListAdapter;
import com.dallarex.sensor.SensorDataParser;
import com.dallarex.sensor.model.SensorData;
import com.dallarex.beacon.temp.R;
import com.dallarex.util.DialogHelper;
import com.dallarex.service.BluetoothLeService;

public class SensorActivity extends BaseActivity implements View.OnClickListener {
    private SensorListAdapter adapter;
    private Animation rotateAnimation;
    /**
     * Null until onServiceConnected runs and again after onDestroy or a disconnect from the
     * service.
     */
    private BluetoothLeService service;
    /**
     * Time in milliseconds of the last back press that only showed the quit toast; onKeyDown
     * compares against it.
     */
    private long lastBackPressTime = 0;
    private MediaPlayer player;
    /**
     * Holds whichever dialog was shown last, either the connecting progress dialog or the name
     * dialog, so the receiver can dismiss it.
     */
    private Dialog dialog;
    /**
     * Set from the name dialog and written to the device once the data packet starting with "05"
     * arrives.
     */
    private String deviceName;
    /**
     * First seeded from the tapped sensor's alert value, then replaced by the number entered in
     * the name dialog.
     */
    private float temperature;

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((BluetoothLeService.LocalBinder) binder).getService();
            // If the service cannot initialize, the screen closes, since no connection could be
            // made.
            if (!service.initialize()) {
                finish();
            }

        }
    };
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @SuppressLint("DefaultLocale")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A disconnect dismisses any open dialog and reports that the connection failed.
            if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // 在UI主线程中，通知连接已断开
                if (null != dialog) dialog.dismiss();
                Toast.makeText(SensorActivity.this, getString(R.string.toast_connect_failed), Toast.LENGTH_SHORT).show();
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // 已连接到GATT服务器，并提供了服务
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    showNameDialog(temperature);
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // 从设备收到的数据
                String hexStr = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                if (hexStr != null) {
                    // Only the first two characters are checked; for example "05A1" gives "05" and
                    // starts the write sequence.
                    String hex = hexStr.substring(0, 2);
                    if (hex.contains("05")) {
                        // The placeholder name is not written back, but the temperature always is,
                        // and commitChanges then applies the writes.
                        if (!deviceName.equals("ENTER NAME")) {
                            service.writeName(deviceName);
                        }
                        service.setTargetTemperature(temperature);
                        service.commitChanges();
                    }
                }
            }
        }
    };
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            // skip advertisements that don't match the sensor's record layout
            if (device == null
                    || scanRecord[5] != scanRecord[9]
                    || scanRecord[7] != 0x09)
                return;
            // Parsing runs on the scan callback thread; only the adapter update is posted to the
            // UI thread.
            final SensorData sensorData = SensorDataParser.parse(device, scanRecord, rssi);
            // The sound starts only when it is not already playing, so repeated alarm packets do
            // not restart it.
            if (!player.isPlaying() && sensorData.alarm)
                player.start();
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    adapter.updateDevice(sensorData);

                }
            });
        }
    };

    private void initAnimation() {
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        // A linear interpolator keeps the refresh icon spinning at a constant speed.
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setFillBefore(true);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so GATT broadcasts reach the receiver
     * for the whole life of the screen.
     */
    private static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return filter;
    }

    private void setupList() {
        refreshButton.setOnClickListener(this);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                SensorData device = adapter.getItem(position);
                // A sensor with no name gets only a hint toast. Only names containing "ENTER NAME"
                // or "_n" start a connection; any other name is ignored.
                if (null == device || TextUtils.isEmpty(device.name)) {
                    Toast.makeText(SensorActivity.this, getString(R.string.toast_connect_tip), Toast.LENGTH_SHORT).show();
                } else if (device.name.contains("ENTER NAME") || device.name.contains("_n")) {
                    // Each key event on the progress dialog cancels it and drops the connection.
                    // Returning false leaves the key unconsumed, so normal key handling continues.
                    dialog = DialogHelper.createProgressDialog(
                            SensorActivity.this, getString(R.string.dialog_connecting),
                            true, new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.cancel();
                                    }
                                    service.disconnect();
                                    return false;
                                }
                            }
                    );
                    service.connect(device.address);
                    // The tapped sensor's alert value is kept so the name dialog can show it after
                    // services are discovered.
                    temperature = device.alertValue;
                }
            }
        });
        adapter = new SensorListAdapter(this);
        deviceList.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // The animation doubles as the scan state. If it has ended, scanning is off, so the tap
        // starts scanning, empties the list and spins the icon; otherwise the tap stops both.
        if (rotateAnimation.hasEnded()) {
            Toast.makeText(this, getResources().getString(R.string.Searching_please_wait), Toast.LENGTH_SHORT).show();
            setScanning(true, scanCallback);
            adapter.clear();
            refreshButton.startAnimation(rotateAnimation);
        } else {
            setScanning(false, scanCallback);
            refreshButton.clearAnimation();
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already bound the views, so setupList can use refreshButton and
        // deviceList.
        setupList();
        titleView.setText("ictemp");
        // Binding is asynchronous, so service stays null until onServiceConnected runs.
        bindService(new Intent(this, BluetoothLeService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
        registerReceiver(gattReceiver, createIntentFilter());
        player = MediaPlayer.create(this, R.raw.break3);
        initAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown mirrors onCreate: the receiver and the binding are released, and the player is
        // stopped and freed.
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
        }
        unregisterReceiver(gattReceiver);
        unbindService(serviceConnection);
        service = null;
        player.stop();
        player.release();
        player = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            /** 判断时间差 */
            long curPressTime = System.currentTimeMillis();
            // Two presses within 2000 ms exit. A press at t=0 shows the toast, one at t=1500
            // finishes the screen and ends the process, and one at t=2500 only shows the toast
            // again.
            if (curPressTime - lastBackPressTime > 2000) {
                Toast.makeText(getApplicationContext(), getString(R.string.toast_quit),
                        Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                finish();
                System.exit(0);
            }
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void onPause() {
        super.onPause();
        refreshButton.clearAnimation();
        // Scanning stops whenever the screen leaves the foreground and restarts in onResume.
        setScanning(false, scanCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (rotateAnimation != null) {
            refreshButton.startAnimation(rotateAnimation);
        }
        // Resuming restarts both the spinning icon and the scan, which keeps them in the paired
        // state that onClick reads.
        setScanning(true, scanCallback);
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    private void showNameDialog(float alertValue) {
        // Inflated without a parent because the AlertDialog supplies the container.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_modify_name_temp, null);
        final EditText nameEdit = dialogView.findViewById(R.id.editName);
        final EditText tempEdit = dialogView.findViewById(R.id.editTemp);
        tempEdit.setText("" + alertValue);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.key_board_ensure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                deviceName = nameEdit.getText().toString();
                String tempStr = tempEdit.getText().toString();
                // deviceName is stored before this check, so an empty entry replaces it. On empty
                // input or a non-numeric temperature, only a toast is shown and nothing is sent.
                if (TextUtils.isEmpty(deviceName) || TextUtils.isEmpty(tempStr)) {
                    Toast.makeText(SensorActivity.this, "please input the parameter", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        temperature = Float.parseFloat(tempStr);
                    } catch (NumberFormatException e) {
                        Toast.makeText(SensorActivity.this, "please input the parameter", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The stored name and temperature are written later, in the receiver, when a
                    // data packet starting with "05" arrives.
                    service.sendDefaultPassword();
                }
            }
        });
        builder.setNegativeButton(R.string.key_board_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancelling drops the connection without writing anything.
                service.disconnect();
            }
        });
        dialog = builder.create();
        // Back presses and outside taps are disabled, so only the two buttons close the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
