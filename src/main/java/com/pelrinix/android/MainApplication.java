/*
 * Builds the app's shared objects once in onCreate and hands them out through getters. A sync
 * takes three steps: runAllSensors queues one job per sensor under a new session id, onSensorEvent
 * turns each sensor's artifact into an upload job tagged with that id, and onArtifactEvent counts
 * the uploads down. syncSessionId and pendingUploads are the shared session state. Clearing
 * syncSessionId keeps a session to one SyncEvent, whether the last upload or the time limit comes
 * first. Separately, scheduleSensorAlarms makes each sensor run again on its own interval through
 * SensorAlarmReceiver.
 */
package com.pelrinix.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.Params;
import com.pelrinix.android.encryption.KeyChain;
import com.pelrinix.android.encryption.KeyUtility;
import com.pelrinix.android.events.ArtifactEvent;
import com.pelrinix.android.events.SensorEvent;
import com.pelrinix.android.events.SyncEvent;
import com.pelrinix.android.models.SensorConfiguration;
import com.pelrinix.android.networking.Server;
import com.pelrinix.android.prefs.SecurePreferences;
import com.pelrinix.android.sensors.NetstatSensor;
import com.pelrinix.android.sensors.NetworkInfoSensor;
import com.pelrinix.android.sensors.ProcessesRunningSensor;
import com.pelrinix.android.sensors.PublicContentProviderSensor;
import com.pelrinix.android.sensors.RootSensor;
import com.pelrinix.android.sensors.SSLSensor;
import com.pelrinix.android.sensors.SensorAlarmReceiver;
import com.pelrinix.android.sensors.TamperSensor;
import com.pelrinix.android.sensors.WiFiAccessPointsSensor;
import com.pelrinix.android.sensors.WiFiScanSensor;
import com.pelrinix.android.sensors.jobs.ArtifactJob;
import com.pelrinix.android.sensors.jobs.SensorJob;
import com.pelrinix.android.ui.dialog.GlobalProgressDialog;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Holds the app's shared objects and runs the sensors. A sync session runs every sensor as a job;
 * each sensor's artifact is uploaded by an ArtifactJob tagged with the session id, and the session
 * ends with a SyncEvent: a success once every upload has succeeded, a failure as soon as one fails
 * or when they have not all ended within SYNC_TIMEOUT_MS.
 */
public class MainApplication extends Application {
    /**
     * Two minutes: the delay after which runAllSensors fails a session that has not yet ended.
     */
    public static final long SYNC_TIMEOUT_MS = 120000;
    /**
     * Every sensor and upload job gets this one priority, so none is run ahead of another by
     * priority.
     */
    private static final int JOB_PRIORITY = 1;

    /**
     * Static, so it is one flag for the whole process, holding whatever the last activityResumed
     * or activityPaused call set.
     */
    private static boolean activityVisible;

    static {
        // KeyUtility asks for the "SC" provider by name.
        Security.addProvider(new BouncyCastleProvider());
    }

    private SecurePreferences securePreferences;
    private KeyUtility keyUtility;
    private KeyChain keyChain;
    private Server server;
    private JobManager jobManager;
    private GlobalProgressDialog globalProgressDialog;
    private Handler handler;
    /**
     * Null until scheduleSensorAlarms first runs; it also names the alarms to cancel when a new
     * configuration replaces it.
     */
    private ArrayList<SensorConfiguration> sensorConfigurations;
    /**
     * Id of the running sync session, null when none runs; clearing it ends the session for both
     * the upload count and the time limit.
     */
    private String syncSessionId;
    private int pendingUploads;

    @Override
    public void onCreate() {
        super.onCreate();
        securePreferences = new SecurePreferences(this);
        keyUtility = new KeyUtility();
        keyChain = new KeyChain(securePreferences, keyUtility);
        server = new Server(this);
        jobManager = new JobManager(this);
        // On the main looper, so the session time limit posted in runAllSensors runs on the main
        // thread.
        handler = new Handler(Looper.getMainLooper());
        globalProgressDialog = new GlobalProgressDialog(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // An activity may post progress from onCreate, before it is resumed.
                globalProgressDialog.setContext(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Progress and error dialogs need the activity in front.
                globalProgressDialog.setContext(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) { }

            @Override
            public void onActivityPaused(Activity activity) { }

            @Override
            public void onActivityStopped(Activity activity) { }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

            @Override
            public void onActivityDestroyed(Activity activity) { }
        });
        // Registered after every field is set, since onSensorEvent and onArtifactEvent use the job
        // manager and the session state.
        EventBus.getDefault().register(this);
    }

    public SecurePreferences getSecurePreferences() {
        return securePreferences;
    }

    public KeyUtility getKeyUtility() {
        return keyUtility;
    }

    public KeyChain getKeyChain() {
        return keyChain;
    }

    public Server getServer() {
        return server;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public boolean hasSensorConfiguration() {
        return sensorConfigurations != null;
    }

    /**
     * Keeps the configuration and sets one repeating alarm per configured sensor, replacing the
     * alarms of the previous configuration.
     */
    public void scheduleSensorAlarms(ArrayList<SensorConfiguration> configurations) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (sensorConfigurations != null) {
            for (SensorConfiguration configuration : sensorConfigurations) {
                // Cancelling needs a PendingIntent equal to the one that set the alarm, which
                // sensorAlarmIntent rebuilds from the key alone.
                alarmManager.cancel(sensorAlarmIntent(configuration.key));
            }
        }
        sensorConfigurations = configurations;
        for (SensorConfiguration configuration : configurations) {
            // Seconds to milliseconds: an interval of 3600 gives 3,600,000 ms, so the first alarm
            // comes about an hour from now and then about hourly, the timing being inexact.
            long intervalMillis = configuration.interval * 1000L;
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + intervalMillis, intervalMillis,
                    sensorAlarmIntent(configuration.key));
        }
    }

    private PendingIntent sensorAlarmIntent(String sensorKey) {
        Intent intent = new Intent(this, SensorAlarmReceiver.class)
                .putExtra(SensorAlarmReceiver.EXTRA_SENSOR, sensorKey);
        // The key's hash is the request code, which keeps each sensor's alarm apart, since intents
        // that differ only in extras make equal PendingIntents.
        return PendingIntent.getBroadcast(this, sensorKey.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Starts a sync session: every sensor runs with the session id as its job id.
     */
    public void runAllSensors() {
        final String sessionId = UUID.randomUUID().toString();
        // Starting a session while another runs replaces its id, so the older session's remaining
        // uploads are ignored and it posts no SyncEvent.
        List<SensorJob> sensors = createSensors(sessionId);
        syncSessionId = sessionId;
        // Nine with the list createSensors builds; onArtifactEvent counts it down.
        pendingUploads = sensors.size();
        for (SensorJob sensor : sensors) {
            jobManager.addJob(sensor);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only this same session, still running, is failed; one already ended or replaced
                // is left alone, so no second SyncEvent is posted.
                if (sessionId.equals(syncSessionId)) {
                    syncSessionId = null;
                    EventBus.getDefault().post(new SyncEvent(false));
                }
            }
        }, SYNC_TIMEOUT_MS);
    }

    /** Whether a sync session is running, its SyncEvent still to come. */
    public boolean isSyncRunning() {
        return syncSessionId != null;
    }

    /**
     * Runs the one sensor whose identifier is sensorKey, outside any sync session.
     */
    public void runSensor(String sensorKey) {
        // A fresh random id, so this sensor's upload does not match syncSessionId and leaves a
        // running session's count alone; an unknown key queues nothing.
        for (SensorJob sensor : createSensors(UUID.randomUUID().toString())) {
            if (sensor.getIdentifier().equals(sensorKey)) {
                jobManager.addJob(sensor);
            }
        }
    }

    private List<SensorJob> createSensors(String jobId) {
        // One job of each sensor type, all with jobId; runAllSensors counts uploads by the size of
        // this list and runSensor finds its sensor in it.
        return Arrays.<SensorJob>asList(
                new RootSensor(new Params(JOB_PRIORITY), jobId),
                new TamperSensor(new Params(JOB_PRIORITY), jobId),
                new NetstatSensor(new Params(JOB_PRIORITY), jobId),
                new NetworkInfoSensor(new Params(JOB_PRIORITY), jobId),
                new ProcessesRunningSensor(new Params(JOB_PRIORITY), jobId),
                new PublicContentProviderSensor(new Params(JOB_PRIORITY), jobId),
                new SSLSensor(new Params(JOB_PRIORITY), jobId),
                new WiFiAccessPointsSensor(new Params(JOB_PRIORITY), jobId),
                new WiFiScanSensor(new Params(JOB_PRIORITY), jobId));
    }

    @Subscribe
    public void onSensorEvent(SensorEvent event) {
        SensorJob sensor = event.getSensorJob();
        // Tagged with the sensor's job id, which for a sync session is the session id.
        jobManager.addJob(new ArtifactJob(new Params(JOB_PRIORITY).addTags(sensor.getJobId()),
                sensor, event.getArtifact()));
    }

    /**
     * Upload results arrive on the main thread, like the session's time limit.
     */
    @Subscribe
    public void onArtifactEvent(ArtifactEvent event) {
        // A failure ends the session at once and skips the decrement. A success counts down, so
        // with nine sensors the ninth success takes the count from 1 to 0 and ends the session
        // with success. Events of another session, or with none running, fail the first test and
        // change nothing.
        if (event.getSyncSessionId().equals(syncSessionId) && (!event.isSuccess() || --pendingUploads == 0)) {
            syncSessionId = null;
            EventBus.getDefault().post(new SyncEvent(event.isSuccess()));
        }
    }
}
