/*
 * Launch screen that closes at once on devices without Bluetooth LE. On Android 6.0 and later it
 * asks for location permission when coarse location is missing; otherwise it opens SensorActivity
 * after a delay. The pending launch is posted to handler, and onDestroy removes it so a splash
 * closed early does not start the next screen.
 */
package com.dallarex.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Toast;

import com.dallarex.beacon.temp.R;

public class SplashActivity extends Activity {

    Handler handler = new Handler();
    /**
     * Opens the sensor list with a fade and finishes the splash so back does not return to it.
     */
    Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(SplashActivity.this,
                    SensorActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (!getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
                    .show();
            finish();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasLocationPermission = checkSelfPermission(
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            // When permission is requested, the launch waits for onRequestPermissionsResult
            // instead of being posted here.
            if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                }, 1);
            } else {
                handler.postDelayed(launchRunnable, 1300);
            }
        } else {
            handler.postDelayed(launchRunnable, 1300);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, coarse location, is checked. A grant schedules the launch after
        // 1000 ms; a denial, an empty result or another request code closes the screen and ends
        // the process.
        if (requestCode == 1
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            handler.postDelayed(launchRunnable, 1000);
        } else {
            finish();
            System.exit(0);
        }
    }
}
