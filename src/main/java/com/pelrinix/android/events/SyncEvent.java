/*
 * Carries a session's outcome; MainApplication posts at most one per session, true only when every
 * upload succeeded.
 */
package com.pelrinix.android.events;

/**
 * Posted when a sync session has ended.
 */
public class SyncEvent {
    private boolean success;

    public SyncEvent(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
