/*
 * Pairs a finished sensor job with its artifact; MainApplication.onSensorEvent uses the job's id
 * to tag the upload and passes the artifact map on as given.
 */
package com.pelrinix.android.events;

import com.pelrinix.android.sensors.jobs.SensorJob;

import java.util.Map;

/**
 * Posted when a sensor job has produced its artifact.
 */
public class SensorEvent {
    private SensorJob sensorJob;
    private Map<String, Object> artifact;

    public SensorEvent(SensorJob sensorJob, Map<String, Object> artifact) {
        this.sensorJob = sensorJob;
        this.artifact = artifact;
    }

    public SensorJob getSensorJob() {
        return sensorJob;
    }

    public Map<String, Object> getArtifact() {
        return artifact;
    }
}
