/*
 * Turns a failed task into a log line and a Snackbar. The VolleyError constructor reduces the
 * error to a message, and logAndDisplayError is what reports it.
 */
package com.pelrinix.android.events;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;

import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

/**
 * Posted when a task that posted a ProgressUpdatingEvent has failed.
 */
public class ProgressFailureEvent {
    private static final String TAG = "ProgressFailure";

    private Activity activity;
    private String title;
    private String message;

    public ProgressFailureEvent(Activity activity, String title, VolleyError error) {
        // With an HTTP response the status code goes in front, as "HTTP 404: " followed by the
        // error's text; an error with no response gives its text alone.
        this(activity, title, error.networkResponse == null ? error.toString()
                : "HTTP " + error.networkResponse.statusCode + ": " + error);
    }

    public ProgressFailureEvent(Activity activity, String title, String message) {
        this.activity = activity;
        this.title = title;
        this.message = message;
    }

    /**
     * Logs the error and shows the title in a Snackbar of the activity, whose Details action posts
     * a ProgressFailureDetailsEvent. Without an activity the error is only logged.
     */
    public void logAndDisplayError() {
        Log.e(TAG, title + ": " + message);
        if (activity == null) {
            return;
        }

        Snackbar.make(activity.findViewById(android.R.id.content), title, Snackbar.LENGTH_LONG)
                .setAction("Details", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Title and message are captured from this event, so the details shown
                        // match the Snackbar that was tapped.
                        EventBus.getDefault().post(new ProgressFailureDetailsEvent(title, message));
                    }
                })
                .show();
    }
}
