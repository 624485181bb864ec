/*
 * Shows live sensor readings. start registers this listener for every sensor before starting the
 * refresh, and onSensorChanged stores each sensor's latest values as text in readings. getItems,
 * run by the refresh, lists all sensors with whatever text is stored, and stop unregisters so no
 * events arrive while stopped.
 */
package com.gn.codebase.myphone.hardware;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.gn.codebase.myphone.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Live sensor readings: one row per sensor with its latest values, empty until the sensor reports.
 * The sensors are listened to only between start and stop.
 */
public class SensorInfo extends InfoProvider implements SensorEventListener {

    private final SensorManager sensorManager;
    /**
     * Kept across stop and start, so after resume the old values show until each sensor reports
     * again.
     */
    private final HashMap<Sensor, String> readings = new HashMap<>();

    public SensorInfo(Context context, Handler handler) {
        super(context, handler);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void start() {
        for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            // With no handler given, events arrive on the main looper's thread.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        super.start();
    }

    @Override
    public void stop() {
        sensorManager.unregisterListener(this);
        super.stop();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        String text = "";
        for (float value : event.values) {
            // Values are separated by two spaces and formatted with two decimals in the default
            // locale: values {1.0, 2.5, 9.81} give "1.00  2.50  9.81".
            text += (text.isEmpty() ? "" : "  ") + String.format("%.2f", value);
        }
        readings.put(event.sensor, text);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public ArrayList<HashMap<String, String>> getItems(Context context) {
        ArrayList<HashMap<String, String>> items = new ArrayList<>();
        addRows(items, new String[] {"header"}, new String[] {context.getString(R.string.sensor_values_header)});
        for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            // A sensor that has not reported yet has no entry and shows an empty value.
            String reading = readings.get(sensor);
            addRows(items, new String[] {sensor.getName()}, new String[] {reading != null ? reading : ""});
        }
        return items;
    }
}
