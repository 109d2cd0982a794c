/*
 * Each alarm carries one sensor key in its extra, and onReceive hands it to
 * MainApplication.runSensor, so the sensor runs outside any sync session.
 */
package com.pelrinix.android.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrinix.android.MainApplication;

/**
 * Receives the alarm that MainApplication.scheduleSensorAlarms set for one sensor, and runs it.
 */
public class SensorAlarmReceiver extends BroadcastReceiver {
    public static final String EXTRA_SENSOR = "sensor";

    @Override
    public void onReceive(Context context, Intent intent) {
        ((MainApplication) context.getApplicationContext()).runSensor(intent.getStringExtra(EXTRA_SENSOR));
    }
}
