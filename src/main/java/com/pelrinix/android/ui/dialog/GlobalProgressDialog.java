/*
 * Shows one shared, indeterminate progress spinner while tasks announced on the default EventBus
 * are running. Each updating event adds one to a counter. Each complete or failure event takes one
 * away, and the spinner is dismissed once the count is zero or below. A non-empty message replaces
 * the current spinner with a new one. Detailed failures open a separate alert that leaves the
 * counter alone.
 */
package com.pelrinix.android.ui.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.pelrinix.android.events.ProgressCompleteEvent;
import com.pelrinix.android.events.ProgressFailureDetailsEvent;
import com.pelrinix.android.events.ProgressFailureEvent;
import com.pelrinix.android.events.ProgressUpdatingEvent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

public class GlobalProgressDialog {
    private static final String TAG = "GlobalProgress";
    /**
     * Dialogs are built on whatever context is current when an event arrives; setContext changes
     * it only for dialogs created afterwards.
     */
    private Context context;

    /**
     * The most recently shown spinner; earlier ones are dismissed before being replaced.
     */
    private ProgressDialog progressDialog;
    /**
     * Guarded by this object: the boxed count is replaced on every change, so it cannot be the lock.
     */
    private Integer progressCount = 0;

    public GlobalProgressDialog(Context context) {
        // Registering here means events are delivered as soon as the object exists.
        EventBus.getDefault().register(this);
        this.context = context;
    }

    public void setContext(Activity activity) {
        context = activity;
    }

    private void addProgressEventCount() {
        synchronized (this) {
            progressCount++;
            Log.d(TAG, "progress = " + progressCount);
        }
    }

    private void removeProgressEventCount() {
        synchronized (this) {
            progressCount--;
            Log.d(TAG, "progress = " + progressCount);
        }
    }

    private boolean isFinished() {
        synchronized (this) {
            // Using <= rather than == keeps surplus end events finishing cleanly: count 1 followed
            // by two complete events gives -1, which still counts as finished.
            return progressCount <= 0;
        }
    }

    @Subscribe
    public void onProgressUpdatingEvent(ProgressUpdatingEvent updatingEvent) {
        addProgressEventCount();
        // An empty message only counts the task; the current spinner, if any, stays as it is.
        if (!updatingEvent.getMessage().isEmpty()) {
            if (progressDialog != null) {
                // Dismissing first keeps a single spinner on screen when several tasks post
                // messages.
                progressDialog.dismiss();
            }

            Log.d(TAG, "Showing progress with messsage: " + updatingEvent.getMessage());
            progressDialog = ProgressDialog.show(context, null, updatingEvent.getMessage(), true);
        }
    }

    @Subscribe
    public void onProgressCompleteEvent(ProgressCompleteEvent completeEvent) {
        removeProgressEventCount();

        // Dismiss the dialog if we're the last task in the queue
        if (isFinished() && progressDialog != null) {
            Log.d(TAG, "finished with count = " + progressCount);
            progressDialog.dismiss();
        }
    }

    @Subscribe
    public void onProgressFailureEvent(ProgressFailureEvent failureEvent) {
        // Failure ends the task just as completion does, so the spinner can close before the error
        // is reported.
        removeProgressEventCount();

        if (isFinished() && progressDialog != null) {
            Log.d(TAG, "finished with count = " + progressCount);
            progressDialog.dismiss();
        }

        // Runs whatever the remaining count, so every failure is reported.
        failureEvent.logAndDisplayError();
    }

    @Subscribe
    public void onProgressFailureDetailsEvent(ProgressFailureDetailsEvent failureEvent) {
        // The OK button only dismisses the alert.
        new AlertDialog.Builder(context).setTitle(failureEvent.errorTitle)
                                        .setMessage(failureEvent.errorDetails)
                                        .setPositiveButton(android.R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                    }
                                                })
                                        .show();
    }
}
