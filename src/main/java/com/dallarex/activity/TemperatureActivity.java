/*
 * Shows one sensor reading passed in the intent extra "bean": power, humidity and alert value as
 * text, plus a temperature that a radio group switches between Fahrenheit and Celsius. initViews
 * computes the Fahrenheit value once, and onCheckedChanged reuses it.
 */
package com.dallarex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dallarex.sensor.model.SensorData;
import com.dallarex.beacon.temp.R;

import java.text.DecimalFormat;

public class TemperatureActivity extends Activity implements RadioGroup.OnCheckedChangeListener {
    /**
     * One decimal place; for example 97.88 is shown as 97.9.
     */
    DecimalFormat formatter = new DecimalFormat("0.0");
    protected TextView title;
    private TextView temperatureView;
    private RadioGroup radioGroup;
    /**
     * Stays 0 when no sensor data was passed, so the Fahrenheit option then shows 0.0°F.
     */
    private float fahrenheit;
    private SensorData sensorData;

    private void setupListeners() {
        radioGroup.setOnCheckedChangeListener(this);
    }

    @SuppressLint("SetTextI18n")
    private void initViews() {
        temperatureView = findViewById(R.id.txt_temp);
        radioGroup = findViewById(R.id.radio_group);
        title = findViewById(R.id.txt_title);
        TextView txtPower = findViewById(R.id.txt_power);
        TextView txtAlarm = findViewById(R.id.txt_alarm);
        title.setText(getString(R.string.app_name));
        if (null != sensorData) {
            txtPower.setText("Power: " + sensorData.power + "%" + "\n" + "Humidity: " + sensorData.humidity + "%");
            // Celsius to Fahrenheit: 25 becomes 25 * 1.8 + 32 = 77.0°F.
            fahrenheit = (float) (sensorData.temperature * 1.8 + 32);
            temperatureView.setText(formatter.format(fahrenheit) + "\u00b0F");
            txtAlarm.setText("Alert Value:" + sensorData.alertValue + "\u00b0F");
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // radio1 selects Fahrenheit; any other button shows the unformatted Celsius value.
        if (i == R.id.radio1) {
            temperatureView.setText(formatter.format(fahrenheit) + "\u00b0F");
        } else {
            if (null != sensorData) {
                temperatureView.setText(sensorData.temperature + "\u2103");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temperature);
        // Read before initViews, which fills the views from it.
        sensorData = getIntent().getParcelableExtra("bean");
        initViews();
        setupListeners();
    }
}
