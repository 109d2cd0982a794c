/*
 * Carries the outcome of one upload and its session id, which MainApplication.onArtifactEvent
 * compares with the running session before counting it.
 */
package com.pelrinix.android.events;

/**
 * Posted when one artifact upload has ended, whether it succeeded or failed.
 */
public class ArtifactEvent {
    private String syncSessionId;
    private boolean success;

    public ArtifactEvent(String syncSessionId, boolean success) {
        this.syncSessionId = syncSessionId;
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getSyncSessionId() {
        return syncSessionId;
    }
}
