/*
 * Model of one organization; guest has no setter, so it is set only when the object is read from
 * JSON.
 */
package com.pelrinix.android.models;

/**
 * One connected organization: {"name": "...", "guest": false, "requiredSensors": [...]}. Only the
 * guest flag is read through this class.
 */
public class Organization {
    private boolean guest;

    public boolean isGuestOrganization() {
        return guest;
    }
}
