/*
 * Unit tests for SensorDataParser.parse on adverts built by TestHost: negative two's-complement
 * readings, the humidityLow comparison and the length check.
 */
package com.dallarex.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import com.dallarex.TestHost;
import com.dallarex.sensor.model.SensorData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SensorDataParserTest {
    private final BluetoothDevice device = TestHost.sensor("00:00:00:00:00:01", "One");

    @Test
    public void negativeValuesAreTwosComplementTenths() {
        // 0xFF9C is -100 tenths for both temperature (raw above 1000) and humidity (above 32767)
        SensorData data = SensorDataParser.parse(device, TestHost.advert(0xFF9C, 0xFF9C, 0, 50, 0), -60);
        // For temperature, 65436 minus 65536 is -100 tenths. Humidity takes the other branch: the
        // high byte 0xFF minus 256 is -1, and -1 × 256 + 156 is -100.
        assertEquals(-10.0f, data.temperature, 0.001f);
        assertEquals(-10.0f, data.humidity, 0.001f);
    }

    @Test
    public void humidityLowComparesWithTheTemperatureInFahrenheit() {
        // 25.0 °C is 77.0 °F
        assertTrue(SensorDataParser.parse(device, TestHost.advert(250, 600, 0, 50, 0), -60).humidityLow);
        // 60.0 is below 77.0, so the line above expects true; 80.0 is not below it, so this line
        // expects false.
        assertFalse(SensorDataParser.parse(device, TestHost.advert(250, 800, 0, 50, 0), -60).humidityLow);
    }

    @Test
    public void aRecordShorterThanTwentyBytesGivesNull() {
        // At 19 bytes the record is one short of the 20 the parser needs to read up to index 19.
        assertNull(SensorDataParser.parse(device, Arrays.copyOf(TestHost.advert(250, 600, 0, 50, 0), 19), -60));
    }
}
