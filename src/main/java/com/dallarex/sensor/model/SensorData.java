/*
 * Holds one decoded sensor reading, which can be passed between Android components as a Parcelable
 * and sorted by signal strength. The parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so a new field must be added at the same position in both.
 */
package com.dallarex.sensor.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 传感器数据类
 */
public class SensorData implements Parcelable, Cloneable, Comparable {

    public float temperature;
    public float humidity;
    public boolean humidityLow;
    public int rssi;
    public int flags;
    public String name;
    public String address;
    public int mode;
    public int power;
    public float alertValue;
    public boolean alarm;

    public SensorData() {
    }

    /**
     * Booleans come back from a single byte, where any nonzero value means true.
     */
    protected SensorData(Parcel in) {
        name = in.readString();
        address = in.readString();
        temperature = in.readFloat();
        humidity = in.readFloat();
        humidityLow = in.readByte() != 0;
        rssi = in.readInt();
        flags = in.readInt();
        mode = in.readInt();
        power = in.readInt();
        alertValue = in.readFloat();
        alarm = in.readByte() != 0;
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

    /**
     * Orders the strongest signal first: this at -80 against another at -60 gives 1, so this sorts
     * after it.
     */
    public int compareRssi(SensorData sr) {
        return (this.rssi < sr.rssi ? 1 : (this.rssi == sr.rssi ? 0 : -1));
    }

    @Override
    public Object clone() {
        SensorData sd = null;
        try {
            // The class implements Cloneable, so this makes a shallow field-by-field copy.
            sd = (SensorData) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return sd;
    }

    @Override
    public int compareTo(Object another) {
        // Casts without a check, so comparing with anything other than a SensorData throws
        // ClassCastException.
        return compareRssi((SensorData) another);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        dest.writeFloat(temperature);
        dest.writeFloat(humidity);
        dest.writeByte((byte) (humidityLow ? 1 : 0));
        dest.writeInt(rssi);
        // The flags parameter shadows the field, so this.flags is needed to write the field.
        dest.writeInt(this.flags);
        dest.writeInt(this.mode);
        dest.writeInt(power);
        dest.writeFloat(alertValue);
        dest.writeByte((byte) (alarm ? 1 : 0));
    }
}
