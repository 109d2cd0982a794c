package com.pelrinix.android.events;

/**
 * Posted when one artifact upload has ended, whether it succeeded or failed.
 */
public class ArtifactEvent {
    private String syncSessionId;

    public ArtifactEvent(String syncSessionId) {
        this.syncSessionId = syncSessionId;
    }

    public String getSyncSessionId() {
        return syncSessionId;
    }
}
