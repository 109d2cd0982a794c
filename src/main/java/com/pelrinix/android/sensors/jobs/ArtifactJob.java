/*
 * Queues one sensor result for upload. The constructor turns the result map into JSON bytes. When
 * the job queue runs the job, onRun checks connectivity and Wi-Fi strength, then hands the bytes
 * to the application's Server. The outcome arrives through Volley listeners, each posting an
 * ArtifactEvent on the default EventBus keyed by the job's first tag. The SensorJob reference is
 * used only for its identifier and job id in log lines. A blocked upload may raise a toast,
 * limited through a last-toast time kept in secure preferences so repeated failures within five
 * minutes stay silent.
 */
package com.pelrinix.android.sensors.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelrinix.android.MainApplication;
import com.pelrinix.android.events.ArtifactEvent;
import com.pelrinix.android.networking.Server;
import com.pelrinix.android.prefs.SecurePreferences;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.Map;

import org.json.JSONObject;

public class ArtifactJob extends Job {
    private static final String LOGTAG = ArtifactJob.class.getSimpleName();

    /**
     * Serialized once in the constructor; onRun sends these same bytes on every run.
     */
    private byte[] serializedArtifact;
    private SensorJob sensorJob;


    public ArtifactJob(final Params params, final SensorJob sensorJob, final Map<String, Object> artifact) {
        super(params);
        this.sensorJob = sensorJob;
        // JSONObject built from the map writes nested maps and lists as JSON, and getBytes() then
        // encodes the string with the platform default charset.
        JSONObject artifactJSON = new JSONObject(artifact);
        this.serializedArtifact = artifactJSON.toString().getBytes();
    }

    @Override
    public void onAdded() {
        Log.d(LOGTAG, this.sensorJob.getIdentifier() + ": Upload job added (" + this.sensorJob.getJobId() + ")");
    }

    @Override
    protected void onCancel() {
        Log.d(LOGTAG, this.sensorJob.getIdentifier() + ": Upload job cancelled (" + this.sensorJob.getJobId() + ")");
    }

    @Override
    public void onRun() throws Throwable {
        // When the checks fail, onRun returns without posting any ArtifactEvent, so a listener
        // waiting on the session hears nothing for this artifact.
        if (shouldUploadArtifact()) {
            Log.d(LOGTAG, this.sensorJob.getIdentifier() + ": Upload job starting (" + this.sensorJob.getJobId() + ")");
            // Upload artifact
            final MainApplication application = (MainApplication) getApplicationContext();
            final Server server = application.getServer();
            // The result comes back through one of the two listeners below rather than as a return
            // value of uploadArtifact.
            server.uploadArtifact(serializedArtifact, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {
                    Log.d(Server.LOGTAG, sensorJob.getIdentifier() + ": Artifact upload succeeded.");
                    // Success and failure both post an ArtifactEvent with the same session id, so
                    // a listener sees every upload end, and whether it succeeded.
                    final String syncSessionId = getTags().iterator().next();
                    EventBus.getDefault().post(new ArtifactEvent(syncSessionId, true));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    Log.e(Server.LOGTAG, sensorJob.getIdentifier() +
                            ": Artifact upload failed on sensor: " + sensorJob.getIdentifier());
                    // The job's first tag is taken as the sync session id, so the job must be
                    // created with at least one tag, since next() on an empty iterator throws.
                    final String syncSessionId = getTags().iterator().next();
                    EventBus.getDefault().post(new ArtifactEvent(syncSessionId, false));
                }
            });
        } else {
            Log.d(LOGTAG, this.sensorJob.getIdentifier() + ": Upload job did not start.");
        }
    }

    /**
     * The checks do not stop at the first failure, so several reasons can each be logged before
     * the shared toast step. For example, a connected Wi-Fi network at -105 dBm passes the first
     * check but fails the signal check, and the method returns false.
     */
    private boolean shouldUploadArtifact() {
        boolean shouldUpload = true;

        Context context = getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            Log.d(LOGTAG, this.sensorJob.getIdentifier() + ": Not uploading, couldn't get network information");
            shouldUpload = false;
        } else if (!networkInfo.isConnected()) {
            Log.d(LOGTAG, this.sensorJob.getIdentifier() + ": Not uploading, device is probably not connected to the internet.");
            shouldUpload = false;
        }

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // On Wi-Fi, a signal below -100 dBm blocks the upload even when the network reports itself
        // connected. Another network (mobile data) has no Wi-Fi signal to weigh.
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                && wifiManager.getConnectionInfo().getRssi() < -100) {
            Log.d(LOGTAG, this.sensorJob.getIdentifier() + ": Not uploading, WiFi signal is probably insufficient.");
            shouldUpload = false;
        }

        // Show toast for signal too weak
        if (!shouldUpload) {
            final SecurePreferences prefs = ((MainApplication) getApplicationContext()).getSecurePreferences();
            long currentTime = System.currentTimeMillis();
            long timePreviousToast = prefs.getLong("PREF_SIGNAL_TOO_POOR_TOAST_PREV_TIME", 0);
            // With no stored time, the default 0 makes the difference the whole epoch time, so the
            // first blocked upload always starts a toast task. For example, a toast at t=0 ms
            // holds off further ones until t passes 300000 ms.
            if (currentTime - timePreviousToast > 300000) {
                // Show a toast only if there was no previous toast within 5 min.
                new ToastTask().execute((Void[]) null);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("PREF_SIGNAL_TOO_POOR_TOAST_PREV_TIME", currentTime);
                editor.apply();
            }
        }

        return shouldUpload;
    }

    /**
     * Reads app visibility in doInBackground and shows the toast in onPostExecute, which AsyncTask
     * runs on the main thread, so the toast is not shown from the queue's worker thread.
     * isInForeground starts true, but doInBackground always sets it before onPostExecute reads it.
     */
    private class ToastTask extends AsyncTask<Void, Void, Void> {
        private boolean isInForeground = true;

        private ToastTask() { }

        @Override
        protected Void doInBackground(final Void... param) {
            isInForeground = MainApplication.isActivityVisible();
            return null;
        }

        @Override
        protected void onPostExecute(final Void param) {
            if (isInForeground) {
                Toast.makeText(getApplicationContext(), "Scan aborted, connection too weak!", Toast.LENGTH_LONG).show();
            }
        }
    }
}
