/*
 * Model of one required sensor, filled from JSON and read through its getters.
 */
package com.pelrinix.android.models;

/**
 * A sensor an organization requires: {"name": "...", "description": "..."}.
 */
public class SensorRequirement {
    private String name;
    private String description;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
