package com.pelrinix.android.events;

/**
 * Posted when a task that posted a ProgressUpdatingEvent has finished.
 */
public class ProgressCompleteEvent {
}
