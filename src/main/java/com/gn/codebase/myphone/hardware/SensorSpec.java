/*
 * Lists the fixed properties of every sensor. getItems asks the SensorManager for all sensors and
 * appends six rows per sensor, and the header row carries the sensor's name as the section title.
 * The class inherits the periodic refresh, so once started it rebuilds the same list on every
 * tick.
 */
package com.gn.codebase.myphone.hardware;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;

import com.gn.codebase.myphone.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The sensor list: one section per sensor, titled with its name.
 */
public class SensorSpec extends InfoProvider {

    public SensorSpec(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    public ArrayList<HashMap<String, String>> getItems(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        ArrayList<HashMap<String, String>> items = new ArrayList<>();
        for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            // 0: name, 1: vendor, 2: type, 3: power, 4: resolution, 5: max range
            String[] names = new String[] {
                    "header",
                    context.getString(R.string.vendor),
                    context.getString(R.string.sensor_type),
                    context.getString(R.string.sensor_power),
                    context.getString(R.string.resolution),
                    context.getString(R.string.sensor_max_range)
            };
            // Same order as names, because addRows pairs them by index. The type is the readable
            // string type from API 20 when the sensor has one, and otherwise the numeric type
            // constant as text.
            String[] values = new String[] {
                    sensor.getName(),
                    sensor.getVendor(),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && sensor.getStringType() != null
                            ? sensor.getStringType() : String.valueOf(sensor.getType()),
                    sensor.getPower() + " mA",
                    String.valueOf(sensor.getResolution()),
                    String.valueOf(sensor.getMaximumRange())
            };
            addRows(items, names, values);
        }
        return items;
    }
}
