/*
 * Base for a sensor scan run by the job queue, where subclasses supply an identifier, schema
 * number, description and runSensor. onRun first checks the battery. It calls runSensor when the
 * device is charging, full or above 10 percent, passing a callback that wraps the returned data in
 * an "ok" artifact. An exception thrown from runSensor becomes a "failure" artifact carrying the
 * exception message instead. Either artifact is posted on the default EventBus as a SensorEvent
 * with this job attached. A low battery skips the scan and may show a toast, at most one every
 * five minutes, timed through a value stored in secure preferences.
 */
package com.pelrinix.android.sensors.jobs;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.util.Log;
import android.widget.Toast;

import com.pelrinix.android.MainApplication;
import com.pelrinix.android.events.SensorEvent;
import com.pelrinix.android.prefs.SecurePreferences;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SensorJob extends Job {
    private static final String LOGTAG = SensorJob.class.getSimpleName();

    /**
     * Used here only in log lines, and exposed through getJobId, which ArtifactJob reads for its
     * own logs.
     */
    private String jobId;

    protected SensorJob(final Params params, final String jobId) {
        super(params);
        this.jobId = jobId;
    }

    public abstract String getIdentifier();

    public abstract Integer getResultSchema();

    public abstract String getSensorDescription();

    /**
     * A scan yields a success artifact only if onFinished is called, and returning without calling
     * it posts nothing. Exceptions become error artifacts only if they are thrown before runSensor
     * returns.
     */
    public abstract void runSensor(final SensorCallback callback) throws Exception;


    @Override
    public void onAdded() {
        Log.d(LOGTAG, getIdentifier() + ": Scan job added (" + jobId + ")");
    }

    @Override
    protected void onCancel() {
        Log.d(LOGTAG, getIdentifier() + ": Scan job cancelled (" + jobId + ")");
    }

    @Override
    public void onRun() throws Throwable {
        if (shouldRunSensor()) {
            Log.d(LOGTAG, getIdentifier() + ": Scan job starting (" + jobId + ")");
            try {
                // The try covers the whole runSensor call, so if onFinished runs during that call
                // and throws, the exception is also turned into a failure artifact.
                runSensor(new SensorCallback() {
                    public void onFinished(Map<String, Object> data){
                        Map<String, Object> artifact = produceArtifact(data);
                        Log.d(LOGTAG, getIdentifier() + ": Success artifact produced = " + artifact);
                        EventBus.getDefault().post(new SensorEvent(SensorJob.this, artifact));
                    }
                });
            } catch (Exception e) {
                Map<String, Object> artifact = produceErrorArtifact(e);
                Log.e(LOGTAG, getIdentifier() + ": Error artifact produced = " + artifact);
                EventBus.getDefault().post(new SensorEvent(SensorJob.this, artifact));
            }

        } else {
            Log.d(LOGTAG, getIdentifier() + ": Scan job did not start.");
        }
    }

    /**
     * Both artifact kinds share five keys: recordedAt is epoch milliseconds when the artifact is
     * built, not when the scan began. On success, data is the sensor's own map.
     */
    private Map<String, Object> produceArtifact(final Map<String, Object> data) {
        final Map<String, Object> artifact = new HashMap<>();
        artifact.put("status", "ok");
        artifact.put("recordedAt", new Date().getTime());
        artifact.put("schema", getResultSchema());
        artifact.put("key", getIdentifier());
        artifact.put("data", data);
        return artifact;
    }

    private Map<String, Object> produceErrorArtifact(final Throwable error) {
        final Map<String, Object> artifact = new HashMap<>();
        artifact.put("status", "failure");
        artifact.put("recordedAt", new Date().getTime());
        artifact.put("schema", getResultSchema());
        artifact.put("key", getIdentifier());
        // For failures, data is a string rather than a map, and it is null when the exception has
        // no message, so consumers must handle both shapes.
        artifact.put("data", error.getLocalizedMessage());
        return artifact;
    }

    public String getJobId() {
        return jobId;
    }

    private boolean shouldRunSensor() {
        Context context = getApplicationContext();
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // Intent without subscribing, so nothing needs unregistering.
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        // Are we charging / charged?
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Charging or full skips the level check entirely, so a device at 5 percent on a charger
        // still scans.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;

        if (!isCharging) {
            // Get battery level
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Level over scale as a float gives a fraction. For example, level 9 of scale 100
            // gives 0.09, which stops the scan, while 11 gives 0.11 and lets it run.
            float batteryPercent = level / (float) scale;
            // If battery level is at or below 10 percent, return false
            if (batteryPercent <= 0.10f) {
                final SecurePreferences prefs = ((MainApplication) getApplicationContext()).getSecurePreferences();
                long currentTime = System.currentTimeMillis();
                long timePreviousToast = prefs.getLong("PREF_BATTERY_TOO_LOW_TOAST_PREV_TIME", 0);
                if (currentTime - timePreviousToast > 300000) {
                    // Show a toast only if there was no previous toast within 5 min.
                    new ToastTask().execute((Void[]) null);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("PREF_BATTERY_TOO_LOW_TOAST_PREV_TIME", currentTime);
                    // commit() writes synchronously on this job thread before the method logs and
                    // returns.
                    editor.commit();
                }
                Log.d(LOGTAG, getIdentifier() + ": Not scanning, battery too low.");
                return false;
            }
        }
        return true;
    }

    /**
     * Same pattern as the toast task in ArtifactJob, with the foreground test in doInBackground
     * and the toast in onPostExecute. Here the test uses the running task list instead of
     * MainApplication.isActivityVisible().
     */
    private class ToastTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private boolean isInForeground;

        private ToastTask() { this.isInForeground = true; }

        @Override
        protected Void doInBackground(Void... param) {
            this.context = getApplicationContext();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // The app counts as foreground when the top task's package matches this app's package,
            // ignoring case; with no task listed, it is not in front.
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
            isInForeground = !tasks.isEmpty() && tasks.get(0).topActivity.getPackageName().equalsIgnoreCase(context.getPackageName());
            return null;
        }

        @Override
        protected void onPostExecute(final Void param) {
            if (isInForeground) {
                Toast.makeText(getApplicationContext(), "Scan aborted, battery too low!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * onRun implements this. runSensor hands its collected data to onFinished, and that data
     * becomes the data field of the success artifact.
     */
    public interface SensorCallback {
        public void onFinished(final Map<String, Object> data);
    }
}
