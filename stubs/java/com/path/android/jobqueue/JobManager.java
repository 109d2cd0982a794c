/*
 * Stand-in for the priority job queue's JobManager (only 1.1.2 of that library is served, and it
 * lacks members the app calls): one worker thread runs the added jobs in the order they came.
 */
package com.path.android.jobqueue;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JobManager {
    private static final String LOGTAG = JobManager.class.getSimpleName();

    private final Context applicationContext;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public JobManager(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public void addJob(final Job job) {
        job.setApplicationContext(applicationContext);
        job.onAdded();
        // One thread runs the jobs in arrival order and reruns them without limit, whereas the
        // library orders jobs by priority and caps their retries.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                boolean again = true;
                while (again) {
                    try {
                        job.onRun();
                        again = false;
                    } catch (Throwable throwable) {
                        Log.e(LOGTAG, "Job failed", throwable);
                        again = job.shouldReRunOnThrowable(throwable);
                        if (!again) {
                            job.onCancel();
                        }
                    }
                }
            }
        });
    }
}
