/*
 * Model read from the configuration; scheduleSensorAlarms multiplies interval by 1000 for the
 * alarm period.
 */
package com.pelrinix.android.models;

/**
 * One element of the configuration's "sensors" array: {"key": "netstat", "interval": 3600}. The
 * key is a sensor identifier and the interval is in seconds.
 */
public class SensorConfiguration {
    public String key;
    public long interval;
}
