/*
 * Value holder for a navigation request; the one-argument constructor leaves the bundle null, so a
 * receiver must handle a missing bundle.
 */
package com.pelrinix.android.events;

import android.os.Bundle;

/**
 * Asks HomeActivity to show the screen numbered destination, with optional arguments.
 */
public class NavigateEvent {
    private int destination;
    private Bundle bundle;

    public NavigateEvent(int destination) {
        this(destination, null);
    }

    public NavigateEvent(int destination, Bundle bundle) {
        this.destination = destination;
        this.bundle = bundle;
    }

    public int getDestination() {
        return destination;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
