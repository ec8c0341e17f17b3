package com.dallarex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dallarex.beacon.temp.R;
import com.dallarex.service.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.security.Permission;

/** The phone's part in the tests: its features, grants, media, service binding and sensors. */
public final class TestHost {

    /** A phone with LE, coarse location granted, the alarm sound playable and the service bindable. */
    public static void phone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.break3),
                new ShadowMediaPlayer.MediaInfo(400, 0));
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(new Intent()));
    }

    public static BluetoothDevice sensor(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** An advert that passes the app's filter, laid out as shared/PROJECT.md decides. */
    public static byte[] advert(int temperatureTenths, int humidityTenths, int flags, int power, int alertTenths) {
        byte[] record = new byte[62];
        record[5] = 0x1A;
        record[7] = 0x09;
        record[9] = 0x1A;
        record[12] = (byte) (temperatureTenths >> 8);
        record[13] = (byte) temperatureTenths;
        record[14] = (byte) (humidityTenths >> 8);
        record[15] = (byte) humidityTenths;
        record[16] = (byte) flags;
        record[17] = (byte) power;
        record[18] = (byte) (alertTenths >> 8);
        record[19] = (byte) alertTenths;
        return record;
    }

    /** Runs a step that must end the process, stopping the System.exit that it asks for. */
    public static void assertExits(Runnable step) {
        class ExitAsked extends SecurityException {
        }
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitAsked();
            }
        });
        try {
            step.run();
            fail("System.exit was not asked for");
        } catch (ExitAsked expected) {
            // the exit was asked for and stopped
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
