package com.dallarex.sensor;

import android.bluetooth.BluetoothDevice;

import com.dallarex.sensor.model.SensorData;

public class SensorDataParser {

    /**
     * Every parsed result is a shallow copy of this empty instance.
     */
    private static SensorData template = new SensorData();

    /**
     * 解析传感器数据
     *
     * @param device     设备
     * @param scanRecord 广播包数据
     * @param rssi       rssi
     * @return 传感器数据
     */
    public static SensorData parse(BluetoothDevice device, byte[] scanRecord, int rssi) {
        // Bytes up to index 19 are read below, so shorter or null records yield null.
        if (scanRecord == null || scanRecord.length < 20) {
            return null;
        }
        SensorData data = (SensorData) template.clone();
        // Raw bytes are signed, so values 0x80 and above become negative ints.
        data.mode = scanRecord[11];
        data.rssi = rssi;
        data.flags = scanRecord[16];
        data.alarm = (data.flags & 0x01) != 0;
        data.power = scanRecord[17] & 0x00FF;
        // Big-endian tenths, as BluetoothLeService.setTargetTemperature writes it.
        data.alertValue = ((scanRecord[18] & 0x00FF) * 256 + (scanRecord[19] & 0x00FF)) / 10f;
        // Big-endian 16-bit value in tenths of a degree: 0x01 0x2C is 300, giving 30.0; values
        // above 1000 are negative (two's complement), shifted down by 65536 before scaling.
        data.temperature = ((scanRecord[12] & 0x00FF) * 256 + (scanRecord[13] & 0x00FF));
        if (data.temperature > 1000) {
            data.temperature -= 65536.0f;
            data.temperature = (float) (data.temperature / 10.0);
        } else {
            data.temperature = (float) (((scanRecord[12] & 0x00FF) * 256 + (scanRecord[13] & 0x00FF)) / 10.0);
        }
        // Big-endian tenths of a percent when the top bit is clear: 0x02 0x58 is 600, giving 60.0;
        // with it set, a negative two's complement value: 0xFF 0x9C gives -10.0.
        data.humidity = ((scanRecord[14] & 0x00FF) * 256 + (scanRecord[15] & 0x00FF));
        if (data.humidity > 32767) {
            int humidity_high = ((scanRecord[14]) & 0x00FF) - 256;
            int humidity_low = (scanRecord[15]) & 0x00FF;
            data.humidity = (humidity_high * 256 + humidity_low) / 10f;
        } else {
            data.humidity /= 10f;
        }
        // humidityLow is true when humidity is below the temperature converted to Fahrenheit, e.g.
        // 20.0 gives 68.0.
        data.humidityLow = data.humidity < (float) (data.temperature * 1.8 + 32);
        data.name = device.getName();
        data.address = device.getAddress();
        return data;
    }

}
