/*
 * Carries an optional progress message; the no-argument constructor sets an empty message rather
 * than null.
 */
package com.pelrinix.android.events;

/**
 * Posted when a task starts. A non-empty message is shown in the progress dialog.
 */
public class ProgressUpdatingEvent {
    private String message;

    public ProgressUpdatingEvent() {
        this("");
    }

    public ProgressUpdatingEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
