/*
 * Robolectric tests that drive SensorActivity the way the user and the Bluetooth stack would. Scan
 * adverts go through the LE scan callback the app registered, and GATT links are faked by a shadow
 * gatt that offers a write and a notify characteristic. setUp builds the phone through TestHost
 * before the activity, and idle runs the main looper after each step so posted work lands before
 * the assertions. Writes to the sensor are caught in the written list, and connect swaps the app's
 * gatt callback for one that delivers events later, as a real stack does. The tests cover the
 * list, the alarm sound, the detail screen, quitting and the configure dialogs.
 */
package com.dallarex.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dallarex.TestHost;
import com.dallarex.beacon.temp.R;
import com.dallarex.service.BluetoothLeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SensorActivityTest {
    private SensorActivity activity;
    /**
     * Shadow of the MediaPlayer the activity creates, caught by the create listener in setUp; it
     * stays null until the activity makes a player.
     */
    private ShadowMediaPlayer player;
    /**
     * Each value the app sets on the write characteristic, in order. The characteristic subclass
     * built in connect fills it, and JUnit makes a new test instance per test, so each test starts
     * with it empty.
     */
    private final List<byte[]> written = new ArrayList<>();
    /**
     * Notify characteristic from the latest connect; tests set a value on it and hand it to the
     * app's callback to fake a sensor reply.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * The app's own gatt callback, saved before connect replaces it; calling it directly delivers
     * an event at once instead of through the main looper.
     */
    private BluetoothGattCallback appCallback;

    @Before
    public void setUp() {
        // Must run before the activity is built, so the LE feature, the location grant, the alarm
        // sound and the service binding already exist when it starts.
        TestHost.phone();
        // Registered before the activity exists, so the shadow of the player it creates is caught.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        activity = Robolectric.buildActivity(SensorActivity.class).setup().get();
        // Runs whatever the activity posted while starting, so each test begins from a settled
        // state.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void advertise(BluetoothDevice device, int rssi, byte[] record) {
        // Hands the advert to the scan callback the app registered; the idle below lets the list
        // update before the caller checks it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, rssi, record);
        idle();
    }

    private String rowName(int position) {
        // Builds a new row view for the position straight from the adapter and reads its name
        // text, so no layout pass is needed.
        View row = activity.deviceList.getAdapter().getView(position, null, activity.deviceList);
        return ((TextView) row.findViewById(R.id.txt_deviceName)).getText().toString();
    }

    /**
     * Five adverts arrive but only three rows remain: the fourth has a different byte at index 7
     * and is dropped, and the repeat from ...:01 replaces its old row. Sorted by rssi, the rows
     * are Far at -50, the nameless sensor at -60 shown as unknown_device, and Alarm at -70. The
     * Alarm advert sets flag bit 0, which gives its row the alarm background.
     */
    @Test
    public void scanListsMatchingSensorsOnceEachStrongestFirst() {
        // Scanning and the refresh button's animation both start together with the activity.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
        assertTrue(activity.refreshButton.getAnimation() != null);
        byte[] plain = TestHost.advert(250, 600, 0, 80, 300);
        advertise(TestHost.sensor("00:00:00:00:00:01", "Far"), -90, plain);
        advertise(TestHost.sensor("00:00:00:00:00:02", null), -60, plain);
        advertise(TestHost.sensor("00:00:00:00:00:03", "Alarm"), -70, TestHost.advert(250, 600, 1, 80, 300));
        // the same sensor again, now stronger: its row is replaced and moves up
        advertise(TestHost.sensor("00:00:00:00:00:01", "Far"), -50, plain);
        byte[] other = TestHost.advert(250, 600, 0, 80, 300);
        // Every advert TestHost builds holds 0x09 at index 7; changing it makes this advert fail
        // the app's filter.
        other[7] = 0x08;
        advertise(TestHost.sensor("00:00:00:00:00:04", "Other"), -40, other);

        assertEquals(3, activity.deviceList.getAdapter().getCount());
        assertEquals("Far", rowName(0));
        assertEquals(activity.getString(R.string.unknown_device), rowName(1));
        assertEquals("Alarm", rowName(2));
        View alarmRow = activity.deviceList.getAdapter().getView(2, null, activity.deviceList);
        assertEquals(R.drawable.shape_item_alarml, shadowOf(alarmRow.getBackground()).getCreatedFromResId());
        View plainRow = activity.deviceList.getAdapter().getView(0, null, activity.deviceList);
        assertEquals(R.drawable.select_connect, shadowOf(plainRow.getBackground()).getCreatedFromResId());
    }

    @Test
    public void refreshButtonTogglesTheScan() {
        advertise(TestHost.sensor("00:00:00:00:00:01", "One"), -50, TestHost.advert(250, 600, 0, 80, 300));
        // The first click stops the scan and the animation; the second restarts both, shows a
        // toast and empties the list that held the One row.
        activity.refreshButton.performClick();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertNull(activity.refreshButton.getAnimation());

        activity.refreshButton.performClick();
        assertEquals(activity.getString(R.string.Searching_please_wait), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
        assertEquals(0, activity.deviceList.getAdapter().getCount());
        assertNotNull(activity.refreshButton.getAnimation());
    }

    @Test
    public void alarmAdvertPlaysTheAlarmSound() {
        BluetoothDevice device = TestHost.sensor("00:00:00:00:00:01", "One");
        advertise(device, -50, TestHost.advert(250, 600, 0, 80, 300));
        // The first advert has flag bit 0 clear, so no sound plays yet.
        assertFalse(player.isReallyPlaying());
        advertise(device, -50, TestHost.advert(250, 600, 1, 80, 300));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // TestHost registered the sound as 400 ms long, so 500 ms of looper time is enough for
        // playback to complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player.getState());
        // A later alarm advert starts the sound again once it has completed.
        advertise(device, -50, TestHost.advert(250, 600, 1, 80, 300));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void rowIconOpensTheDetailScreenInFahrenheitAndCelsius() {
        // The advert's 250 and 600 tenths become 25.0 °C, first shown as 77.0 °F (25 × 1.8 + 32),
        // and 60.0 % humidity; power 80 and the alert value of 300 tenths show as 80% and 30.0.
        advertise(TestHost.sensor("00:00:00:00:00:01", "One"), -50, TestHost.advert(250, 600, 0, 80, 300));
        View row = activity.deviceList.getAdapter().getView(0, null, activity.deviceList);
        row.findViewById(R.id.imgBtn_temp).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TemperatureActivity.class.getName(), intent.getComponent().getClassName());
        // the extra crosses to the new screen as a parcel
        Parcel parcel = Parcel.obtain();
        // Writing and re-reading the intent runs SensorData's writeToParcel and its Parcel
        // constructor, so a field-order mismatch between the two would show in the texts checked
        // below.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        // Lets the extras find the SensorData class when they are unparcelled.
        intent.setExtrasClassLoader(getClass().getClassLoader());

        TemperatureActivity detail = Robolectric.buildActivity(TemperatureActivity.class, intent).setup().get();
        TextView temperature = detail.findViewById(R.id.txt_temp);
        assertEquals("77.0\u00b0F", temperature.getText().toString());
        assertEquals("Power: 80%\nHumidity: 60.0%",
                ((TextView) detail.findViewById(R.id.txt_power)).getText().toString());
        assertEquals("Alert Value:30.0\u00b0F", ((TextView) detail.findViewById(R.id.txt_alarm)).getText().toString());
        ((RadioButton) detail.findViewById(R.id.radio2)).performClick();
        // radio2 switches the reading to Celsius, and radio1 switches it back to Fahrenheit.
        assertEquals("25.0\u2103", temperature.getText().toString());
        ((RadioButton) detail.findViewById(R.id.radio1)).performClick();
        assertEquals("77.0\u00b0F", temperature.getText().toString());
    }

    /**
     * The first back press is consumed and only shows a toast. A second press straight after asks
     * for System.exit, which assertExits stops, and the activity is then finishing. The two-second
     * limit itself is not exercised.
     */
    @Test
    public void backKeyToastsThenQuitsWithinTwoSeconds() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_quit),
                ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        TestHost.assertExits(() -> activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());
    }

    /** The phone's Bluetooth stack: it calls the app back after the call that caused it returns. */
    private static BluetoothGattCallback later(final BluetoothGattCallback app) {
        // Posting to the main looper holds each event until the test idles, so the app never
        // receives it inside the call that caused it.
        final Handler main = new Handler(Looper.getMainLooper());
        // Only connection and discovery events are forwarded; the other BluetoothGattCallback
        // methods keep their empty defaults, so the tests call appCallback directly for
        // characteristic changes.
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                main.post(() -> app.onConnectionStateChange(gatt, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                main.post(() -> app.onServicesDiscovered(gatt, status));
            }
        };
    }

    /** The sensor that the app connected to offers service 0xFFF0, and the stack reports the link. */
    private ShadowBluetoothGatt connect(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The last gatt in the list comes from the most recent connect call the app made to this
        // device.
        ShadowBluetoothGatt gatt = shadowOf(gatts.get(gatts.size() - 1));
        BluetoothGattService service = new BluetoothGattService(BluetoothLeService.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The anonymous subclass records each value the app sets before storing it.
        service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLeService.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                written.add(value);
                return super.setValue(value);
            }
        });
        // The descriptor is writable so the app can turn notifications on; the configure test
        // checks that it ends up holding ENABLE_NOTIFICATION_VALUE.
        notifyCharacteristic = new BluetoothGattCharacteristic(BluetoothLeService.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        gatt.addDiscoverableService(service);
        // Saved before the swap below, so tests can still reach the app's callback without the
        // delay.
        appCallback = gatt.getGattCallback();
        gatt.setGattCallback(later(appCallback));
        // The link is reported through the delaying callback; the idle then delivers it, along
        // with any service discovery the app starts in response.
        gatt.notifyConnection(device.getAddress());
        idle();
        return gatt;
    }

    private static AlertDialog fillNameDialog(String name, String alertValue) {
        // Fills the latest alert dialog's name and alert-value fields without pressing a button.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editName)).setText(name);
        ((EditText) dialog.findViewById(R.id.editTemp)).setText(alertValue);
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        // The idle lets work posted by the button's handler run before the caller checks anything.
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Clicking the row shows the connecting dialog. Once linked, the app turns notifications on
     * and opens the name dialog filled with the advert's alert value, 300 tenths as 30.0.
     * Confirming writes only command 4 with the text "123456"; the rest waits for the sensor's 05
     * 01 reply.
     */
    @Test
    public void configureWritesNameAlertValueAndCommitOnTheSensorsReply() {
        BluetoothDevice device = TestHost.sensor("00:00:00:00:00:05", "ENTER NAME");
        advertise(device, -50, TestHost.advert(250, 600, 0, 80, 300));
        activity.deviceList.performItemClick(null, 0, 0);
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());
        assertEquals(activity.getString(R.string.dialog_connecting),
                ((TextView) connecting.findViewById(R.id.message)).getText().toString());

        connect(device);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notifyCharacteristic.getDescriptors().get(0).getValue());
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(nameDialog.isShowing());
        assertEquals("30.0", ((EditText) nameDialog.findViewById(R.id.editTemp)).getText().toString());

        press(fillNameDialog("Kitchen", "25.5"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, written.size());
        assertArrayEquals(new byte[]{4, '1', '2', '3', '4', '5', '6'}, written.get(0));

        notifyCharacteristic.setValue(new byte[]{0x05, 0x01});
        // The reply goes straight to the app's own callback, because the delaying wrapper forwards
        // no characteristic changes.
        appCallback.onCharacteristicChanged(shadowOf(device).getBluetoothGatts().get(0), notifyCharacteristic);
        idle();
        // The reply brings three more writes: command 6 with the name, command 0x0F with the alert
        // value 25.5 as big-endian tenths (255, so 0x00 0xFF), and then command 7 on its own.
        assertEquals(4, written.size());
        assertArrayEquals(new byte[]{6, 'K', 'i', 't', 'c', 'h', 'e', 'n'}, written.get(1));
        assertArrayEquals(new byte[]{0x0F, 0x00, (byte) 0xFF}, written.get(2));
        assertArrayEquals(new byte[]{7}, written.get(3));
    }

    /**
     * Covers four paths: a nameless row only shows toast_connect_tip and opens no link; an empty
     * name and an alert value of "-" each show "please input the parameter" and write nothing;
     * cancelling the name dialog drops the link; and a failed attempt hides the connecting dialog
     * and shows toast_connect_failed.
     */
    @Test
    public void configureAnswersANamelessRowAnEmptyFieldCancelAndALostConnection() {
        advertise(TestHost.sensor("00:00:00:00:00:06", null), -50, TestHost.advert(250, 600, 0, 80, 300));
        activity.deviceList.performItemClick(null, 0, 0);
        assertEquals(activity.getString(R.string.toast_connect_tip), ShadowToast.getTextOfLatestToast());

        BluetoothDevice device = TestHost.sensor("00:00:00:00:00:05", "T_n");
        // At -40 this sensor is stronger than the nameless one at -50, so it becomes row 0, which
        // every click below targets.
        advertise(device, -40, TestHost.advert(250, 600, 0, 80, 300));
        activity.deviceList.performItemClick(null, 0, 0);
        ShadowBluetoothGatt gatt = connect(device);
        press(fillNameDialog("", "25.5"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("please input the parameter", ShadowToast.getTextOfLatestToast());
        assertTrue(written.isEmpty());

        // A second click on the row brings the name dialog back, and fillNameDialog picks it up as
        // the latest alert dialog.
        activity.deviceList.performItemClick(null, 0, 0);
        idle();
        // Cleared so the toast checked next must come from this attempt and not from the one
        // before.
        ShadowToast.reset();
        press(fillNameDialog("Kitchen", "-"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("please input the parameter", ShadowToast.getTextOfLatestToast());
        assertTrue(written.isEmpty());

        activity.deviceList.performItemClick(null, 0, 0);
        idle();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(gatt.isConnected());
        assertTrue(written.isEmpty());

        // a connection attempt to another sensor fails while the connecting dialog is up
        BluetoothDevice lost = TestHost.sensor("00:00:00:00:00:07", "ENTER NAME");
        // At -30 this sensor becomes row 0, ahead of the other two.
        advertise(lost, -30, TestHost.advert(250, 600, 0, 80, 300));
        activity.deviceList.performItemClick(null, 0, 0);
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());
        ShadowToast.reset();
        BluetoothGatt lostGatt = shadowOf(lost).getBluetoothGatts().get(0);
        // The failure goes straight to the app's callback, because connect never wrapped this
        // gatt; it is a non-zero status together with STATE_DISCONNECTED.
        shadowOf(lostGatt).getGattCallback().onConnectionStateChange(lostGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertFalse(connecting.isShowing());
        assertEquals(activity.getString(R.string.toast_connect_failed), ShadowToast.getTextOfLatestToast());
    }
}
