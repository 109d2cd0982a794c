package com.pelrinix.android.events;

/**
 * Posted after a new risk score has been fetched and shown.
 */
public class ScoreEvent {
}
