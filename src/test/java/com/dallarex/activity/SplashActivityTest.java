/*
 * Robolectric tests for the launch path: the splash screen's delayed hand-off to SensorActivity,
 * the location permission request and both of its answers, the toast shown without Bluetooth LE,
 * and the application turning on a disabled adapter. Tests that need a capable phone call
 * TestHost.phone first. The missing-LE test does not call it, so no LE feature is declared.
 */
package com.dallarex.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dallarex.TestHost;
import com.dallarex.beacon.temp.R;
import com.dallarex.application.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Starts the app as a user does: the launcher opens SensorActivity, which scans and lists. */
    @Test
    public void startOpensSensorActivity() {
        TestHost.phone();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing has started after 1200 ms, and the hand-off has happened by 1300 ms, so the
        // splash delay lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SensorActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building SensorActivity from the splash's own intent checks the screen the user reaches:
        // its title, a list adapter and one connection bound to the service.
        SensorActivity main = Robolectric.buildActivity(SensorActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ictemp", ((TextView) main.findViewById(R.id.txt_title)).getText().toString());
        assertTrue(((ListView) main.findViewById(R.id.listView_device)).getAdapter() != null);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void permissionIsAskedThenAGrantOpensSensorActivityAndADenialQuits() {
        TestHost.phone();
        Application app = RuntimeEnvironment.getApplication();
        // Denying coarse location overrides the grant TestHost.phone made, so the splash has to
        // ask.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The request uses code 1 and asks for coarse and fine location together; the answers
        // below reuse that code and that array.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        splash.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // After a grant, SensorActivity starts within 1000 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(SensorActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // A second splash screen gets the denial; it asks for System.exit, which assertExits
        // stops, and ends up finishing.
        final SplashActivity denied = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestHost.assertExits(() -> denied.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED}));
        assertTrue(denied.isFinishing());
    }

    @Test
    public void withoutBluetoothLeItToastsNotSupported() {
        // Without TestHost.phone the LE feature is not declared, so the splash screen shows
        // ble_not_supported.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ble_not_supported),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void applicationEnablesADisabledAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // onCreate runs again on the existing application after the adapter has been disabled; it
        // turns the adapter back on and keeps it in bluetoothAdapter.
        app.onCreate();
        assertTrue(adapter.isEnabled());
        assertEquals(adapter, app.bluetoothAdapter);
    }
}
