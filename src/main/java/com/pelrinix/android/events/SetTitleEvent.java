/*
 * Value holder with a public, mutable title field read by the receiver.
 */
package com.pelrinix.android.events;

/**
 * Asks HomeActivity to set the action bar title. An empty title means the home screen.
 */
public class SetTitleEvent {
    public String title;

    public SetTitleEvent(String title) {
        this.title = title;
    }
}
