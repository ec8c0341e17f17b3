package com.dallarex.sensor;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class ReadingParser {

    /**
     * 传感器数据类
     */
    public static class SensorData implements Parcelable, Cloneable, Comparable {

        public float temperature;
        public float humidity;
        public boolean humidityLow;
        public int rssi;
        public int flags;
        public String deviceName;
        public String deviceAddress;
        public int mode;

        public SensorData() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; changing one side without
         * the other shifts every later field.
         */
        protected SensorData(Parcel in) {
            deviceName = in.readString();
            deviceAddress = in.readString();
            temperature = in.readFloat();
            humidity = in.readFloat();
            humidityLow = in.readByte() != 0;
            rssi = in.readInt();
            flags = in.readInt();
            mode = in.readInt();
        }

        public static final Creator<SensorData> CREATOR = new Creator<SensorData>() {
            @Override
            public SensorData createFromParcel(Parcel in) {
                return new SensorData(in);
            }

            @Override
            public SensorData[] newArray(int size) {
                return new SensorData[size];
            }
        };

        public int compareRssi(SensorData sr) {
            // A stronger signal sorts first: rssi -40 against -70 returns -1.
            return (this.rssi < sr.rssi ? 1 : (this.rssi == sr.rssi ? 0 : -1));
        }

        @Override
        public Object clone() {
            // super.clone cannot fail here because the class implements Cloneable, so null is not
            // returned in practice.
            SensorData sd = null;
            try {
                sd = (SensorData) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return sd;
        }

        @Override
        public int compareTo(Object another) {
            // Throws ClassCastException when compared with anything but a SensorData.
            return compareRssi((SensorData) another);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(deviceName);
            dest.writeString(deviceAddress);
            dest.writeFloat(temperature);
            dest.writeFloat(humidity);
            dest.writeByte((byte) (humidityLow ? 1 : 0));
            dest.writeInt(rssi);
            dest.writeInt(this.flags);
            dest.writeInt(this.mode);
        }
    }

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
        // Bytes up to index 16 are read below, so shorter or null records yield null.
        if (scanRecord == null || scanRecord.length < 17) {
            return null;
        }
        SensorData data = (SensorData) template.clone();
        // Raw bytes are signed, so values 0x80 and above become negative ints.
        data.mode = scanRecord[11];
        data.rssi = rssi;
        data.flags = scanRecord[16];
        // Big-endian 16-bit value in tenths of a degree: 0x01 0x2C is 300, giving 30.0; values
        // above 1000 are shifted down by 65535 before scaling.
        data.temperature = ((scanRecord[12] & 0x00FF) * 256 + (scanRecord[13] & 0x00FF));
        if (data.temperature > 1000) {
            data.temperature -= 65535.0f;
            data.temperature = (float) (data.temperature / 10.0);
        } else {
            data.temperature = (float) (((scanRecord[12] & 0x00FF) * 256 + (scanRecord[13] & 0x00FF)) / 10.0);
        }
        // Big-endian tenths of a percent when the top bit is clear: 0x02 0x58 is 600, giving 60.0.
        data.humidity = ((scanRecord[14] & 0x00FF) * 256 + (scanRecord[15] & 0x00FF));
        if (data.humidity > 32767) {
            int humidity_high = ((scanRecord[14]) & 0x00FF) - 256;
            int humidity_low = ((scanRecord[15]) & 0x00FF) - 256;
            data.humidity = (humidity_high * 256 + humidity_low) / 10;
        } else {
            data.humidity /= 10f;
        }
        // humidityLow is true when humidity is below the temperature converted to Fahrenheit, e.g.
        // 20.0 gives 68.0.
        float temper = (float) (data.temperature * 1.8 + 32);
        data.humidityLow = data.humidity < temper;
        data.deviceName = device.getName();
        data.deviceAddress = device.getAddress();
        return data;
    }

}
