/*
 * Bound service that holds one GATT connection to a device offering SERVICE_UUID, with one
 * characteristic for commands and one for notifications. A client binds, gets the instance through
 * LocalBinder, calls initialize to fetch the adapter, then calls connect with an address. The
 * callback chains connection to service discovery to enabling notifications, and sends an action
 * broadcast at each stage. Each notification is turned into text by PacketCodec and broadcast as
 * an extra. Outgoing commands are small byte arrays or PacketCodec packets, and each one goes
 * through writeData as a no-response write.
 */
package com.dallarex.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.dallarex.util.PacketCodec;

import java.util.UUID;

/**
 * 蓝牙服务
 */
@SuppressLint("NewApi")
public class BluetoothLeService extends Service {

    /**
     * WRITE_UUID receives commands and NOTIFY_UUID sends data back; both are looked up under this
     * service.
     */
    public static final UUID SERVICE_UUID   = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID     = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID    = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    private final IBinder binder = new LocalBinder();
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The last address passed to connect; connect compares against it to decide whether the
     * existing gatt can be reused.
     */
    private String deviceAddress;
    /**
     * The single live connection: connect replaces it and close sets it to null. Methods that use
     * it without a null check need connect to have run first.
     */
    private BluetoothGatt bluetoothGatt;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only notifications from NOTIFY_UUID are forwarded; changes on any other
            // characteristic are ignored.
            if (NOTIFY_UUID.equals(characteristic.getUuid())) {
                broadcastCharacteristic("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Discovery starts here, and its result arrives in onServicesDiscovered, which enables
            // notifications, so no data is received before that step completes.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                bluetoothGatt.discoverServices();
                broadcast("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Listeners are told first, then disconnect() runs on the same gatt object, which
                // stays open so connect can reuse it for the same address.
                broadcast("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
                disconnect();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast and leaves notifications off.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                enableNotifications();
                broadcast("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
            }
        }
    };

    /**
     * 发送广播
     *
     * @param action 广播命令
     */
    private void broadcast(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * 启用通知
     */
    public void enableNotifications() {
        // Does nothing if the service or the notify characteristic is absent; it needs
        // bluetoothGatt set by connect.
        BluetoothGattService service = bluetoothGatt.getService(BluetoothLeService.SERVICE_UUID);
        if (service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(BluetoothLeService.NOTIFY_UUID);
            if (characteristic != null) {
                setNotification(characteristic, true);
            }
        }
    }

    /**
     * 写入蓝牙数据
     *
     * @param value 字节数组
     */
    public void writeData(final byte[] value) {
        // The write characteristic is looked up on every call, and if the service or
        // characteristic is missing the bytes are dropped without any signal.
        BluetoothGattService service = bluetoothGatt.getService(BluetoothLeService.SERVICE_UUID);
        if (service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(BluetoothLeService.WRITE_UUID);
            if (characteristic != null) {
                characteristic.setValue(value);
                // With no-response writes, the call returns without an acknowledgement from the
                // device.
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                bluetoothGatt.writeCharacteristic(characteristic);
                try {
                    // Blocks the calling thread for 500 ms after each write, so back-to-back
                    // commands such as writeName then commitChanges are spaced at least that far
                    // apart.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 设置通知
     *
     * @param characteristic 蓝牙特征
     * @param enabled        是否启用
     */
    public void setNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Returns silently until both initialize and connect have run.
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            return;
        }
        // 启用通知
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        // Enabling notification locally is not enough; the value is also written to the standard
        // client characteristic configuration descriptor so the device starts sending.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * 设置目标温度
     *
     * @param temperature 温度
     */
    public void setTargetTemperature(final float temperature) {
        // The packet is command byte 0xf followed by the temperature in tenths as a high byte and
        // a low byte. For 37.5 the value is 375, giving a high byte of 1 (375/256 truncated) and a
        // low byte of 119 (375 % 256).
        final byte[] value = new byte[3];
        value[0] = 0xf;
        value[1] = (byte) (temperature * 10.0f / 256.0f);
        value[2] = (byte) (temperature * 10.0f % 256.0f);
        writeData(value);
    }

    /**
     * 发送默认密码
     */
    public void sendDefaultPassword() {
        // Sends the fixed string as a PacketCodec packet with type byte 4.
        writeData(PacketCodec.buildPacket("123456", (byte) 4));
    }

    /**
     * 写入名称
     *
     * @param name 名称
     */
    public void writeName(String name) {
        // Packed like the password, but with type byte 6.
        writeData(PacketCodec.buildPacket(name, (byte) 6));
    }

    /**
     * 提交修改
     */
    public void commitChanges() {
        // A single-byte command 7 with no payload.
        final byte[] cmd = new byte[]{7};
        writeData(cmd);
    }

    /**
     * 连接远程设备
     *
     * @param address 设备地址
     * @return 连接结果
     */
    public boolean connect(final String address) {
        // Returns false until initialize has set the adapter.
        if (bluetoothAdapter == null || address == null) {
            return false;
        }
        // For the same address with an existing gatt, it reconnects that object instead of opening
        // a new one, and the result comes from BluetoothGatt.connect.
        if (deviceAddress != null && address.equals(deviceAddress) && bluetoothGatt != null) {
            return bluetoothGatt.connect();
        }
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return false;
        }
        // Any gatt for another address is closed before it is replaced, so only one connection is
        // held at a time.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        // With autoConnect false, it connects directly rather than waiting for the device to
        // appear. Returning true only means the attempt started; the outcome arrives through the
        // callback broadcasts.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        deviceAddress = address;
        return true;
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        // disconnect keeps the gatt object for reuse, whereas close releases it.
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.disconnect();
    }

    /**
     * 关闭连接
     */
    public void close() {
        // After this, the next connect builds a fresh gatt even for the same address.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * 初始化
     *
     * @return 初始化结果
     */
    public boolean initialize() {
        // The manager is fetched once and cached, while the adapter is read again on each call.
        // The result tells callers whether connect can work.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null;
    }

    /**
     * 广播蓝牙数据
     *
     * @param action         命令
     * @param characteristic 蓝牙特征
     */
    private void broadcastCharacteristic(final String action, final BluetoothGattCharacteristic characteristic) {
        // The payload is the characteristic's value at callback time, converted by PacketCodec and
        // carried in the EXTRA_DATA extra under the given action.
        final Intent intent = new Intent(action);
        // 处理数据
        final byte[] realData = characteristic.getValue();
        // The notified bytes are forwarded as text produced by PacketCodec.
        final String data = PacketCodec.bytesToString(realData);
        // 发送广播
        intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", data);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding releases the connection, so a client that binds again must call connect again.
        close();
        return super.onUnbind(intent);
    }

    /**
     * 本地绑定类
     */
    public class LocalBinder extends Binder {
        /**
         * Lets clients in the same process call the service's methods directly after binding.
         */
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }
}
