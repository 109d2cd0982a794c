/*
 * Carries a failure's title and full message, posted from the Details action of
 * ProgressFailureEvent's Snackbar.
 */
package com.pelrinix.android.events;

/**
 * Asks for the details of a failure to be shown.
 */
public class ProgressFailureDetailsEvent {
    public String errorTitle;
    public String errorDetails;

    public ProgressFailureDetailsEvent(String errorTitle, String errorDetails) {
        this.errorTitle = errorTitle;
        this.errorDetails = errorDetails;
    }
}
