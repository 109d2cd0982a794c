/*
 * Stand-in for the priority job queue's Job (only 1.1.2 of that library is served, and it lacks
 * getApplicationContext, getTags and a non-abstract shouldReRunOnThrowable): a unit of work that
 * JobManager runs on its worker thread.
 */
package com.path.android.jobqueue;

import android.content.Context;

import java.util.Set;

public abstract class Job {
    private final Params params;
    private Context applicationContext;

    protected Job(Params params) {
        this.params = params;
    }

    public abstract void onAdded();

    public abstract void onRun() throws Throwable;

    protected abstract void onCancel();

    /**
     * Whether a job whose onRun threw is run again; by default it is cancelled.
     */
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public Set<String> getTags() {
        return params.getTags();
    }

    void setApplicationContext(Context context) {
        applicationContext = context;
    }
}
