/*
 * Robolectric tests of sensor scans and their uploads to the stub server. They cover full and
 * refused syncs, the low-battery and weak-Wi-Fi guards, mobile data, alarms, the tutorial's
 * first-run assessment and tour mode, the home screen's result screens and timeout, and push-token
 * registration. Most tests register the device and set its battery level and Wi-Fi signal, where
 * 10 and -101 are the values that trip the guards. The tests then drive sensors or screens and
 * read the stub's artifacts back by API key and sensor key.
 */
package com.pelrinix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelrinix.android.models.SensorConfiguration;
import com.pelrinix.android.prefs.SecurePreferences;
import com.pelrinix.android.services.RegistrationIntentService;
import com.pelrinix.android.ui.home.HomeActivity;
import com.pelrinix.android.ui.tutorial.TutorialActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AppTestSupport {
    /**
     * The nine sensor keys a full sync must upload; the first test expects an artifact on the stub
     * for each one.
     */
    private static final String[] SENSORS = {"root", "tamper", "netstat", "network", "processesRunning",
            "publicContentProviders", "ssl", "wifiAccessPoints", "wifiscan"};

    @Test
    public void syncUploadsEverySensorAndReportsSuccess() throws Exception {
        assertTrue(syncDevice().isSuccess());
        String apiKey = app().getKeyChain().getApiKey();
        for (String sensor : SENSORS) {
            assertNotNull(sensor, stub.artifact(apiKey, sensor));
        }
        // root succeeds while ssl reports failure, yet the sync above still counted as a success,
        // so one failing sensor uploads a failure artifact without failing the whole sync.
        assertEquals("ok", stub.artifact(apiKey, "root").get("status").getAsString());
        assertEquals("failure", stub.artifact(apiKey, "ssl").get("status").getAsString());
    }

    @Test
    public void refusedUploadsEndSyncAsFailure() {
        registerDevice();
        setUpDevice(80, -50);
        // Resetting the stub after registration makes it refuse the uploads that follow; the sync
        // must then end with a failed SyncEvent rather than never end.
        stub.reset();
        SyncEvents sync = new SyncEvents();

        app().runAllSensors();
        // A full run does not end until scan results are delivered, as the tutorial and refresh
        // tests below also show.
        deliverScanResults();

        // Only the first event is checked: it is the one that ends this sync session.
        waitFor(() -> !sync.events.isEmpty());
        assertFalse(sync.events.get(0).isSuccess());
    }

    @Test
    public void lowBatterySkipsTheScan() {
        registerDevice();
        setUpDevice(10, -50);

        // A single sensor run with the battery at 10: the toast text below and the missing root
        // artifact show the scan stopped before any upload.
        app().runSensor("root");

        waitFor(() -> "Scan aborted, battery too low!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(stub.artifact(app().getKeyChain().getApiKey(), "root"));
    }

    @Test
    public void lowBatteryWithNoTaskInFrontShowsNoToast() {
        registerDevice();
        setUpDevice(10, -50);
        // An empty task list means no activity is in front, the case where the low-battery toast
        // must be skipped.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // Exceptions thrown on any thread are collected rather than left to crash, so a failure in
        // a background thread shows up in the assertion below; the finally block restores the
        // previous handler for later tests.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> uncaught.add(throwable));
        try {
            app().runSensor("root");
            // The timestamp preference being set proves the low-battery branch ran even though no
            // toast appears; idleFor then gives any queued toast time to show.
            waitFor(() -> app().getSecurePreferences().getLong("PREF_BATTERY_TOO_LOW_TOAST_PREV_TIME", 0) != 0);
            idleFor(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(Collections.emptyList(), uncaught);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weakWifiSkipsTheUpload() {
        registerDevice();
        setUpDevice(80, -101);
        // An activity is reported as resumed before the scan, unlike in the test above, in which
        // no task is in front.
        MainApplication.activityResumed();

        app().runSensor("root");

        waitFor(() -> "Scan aborted, connection too weak!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(stub.artifact(app().getKeyChain().getApiKey(), "root"));
    }

    @Test
    public void mobileDataUploadsWithWifiDisconnected() {
        registerDevice();
        setUpDevice(80, -127);
        // With mobile data active, a Wi-Fi signal of -127 does not block the upload the way -101
        // on Wi-Fi does.
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE);

        app().runSensor("root");

        waitFor(() -> stub.artifact(app().getKeyChain().getApiKey(), "root") != null);
    }

    @Test
    public void alarmRunsAndUploadsItsSensor() throws Exception {
        registerDevice();
        setUpDevice(80, -50);
        // The interval is in seconds: 900 here becomes the 900000 ms alarm interval asserted below
        // (900 × 1000).
        SensorConfiguration root = new Gson().fromJson("{\"key\":\"root\",\"interval\":900}", SensorConfiguration.class);

        app().scheduleSensorAlarms(new ArrayList<>(Collections.singletonList(root)));

        assertTrue(app().hasSensorConfiguration());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(900000, alarm.interval);
        // Firing the alarm's PendingIntent runs only that alarm's sensor, so root uploads and
        // tamper stays absent.
        alarm.operation.send();
        String apiKey = app().getKeyChain().getApiKey();
        waitFor(() -> stub.artifact(apiKey, "root") != null);
        assertNull(stub.artifact(apiKey, "tamper"));
    }

    @Test
    public void tutorialFirstRunAssessesThenContinuesHome() {
        registerDevice();
        setUpDevice(80, -50);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        deliverScanResults();

        TextView status = (TextView) tutorial.findViewById(R.id.tutorial_assessment_text);
        waitFor(() -> status.getText().toString().equals(tutorial.getString(R.string.tutorial_assessment_complete)));
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_assessment_checkmark).getVisibility());
        // After the first-run assessment, five sensor alarms are scheduled and the sensor
        // configuration is kept, in contrast to the tour-mode test.
        assertEquals(5, alarms().getScheduledAlarms().size());

        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tutorial_view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        // The last of the four pages; the main looper is idled so the pager's page-change work
        // runs before the indicator is checked.
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, tutorial.findViewById(R.id.tutorial_page_indicator).getVisibility());
        tutorial.findViewById(R.id.continue_button).performClick();
        Intent next = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The firstRun extra tells HomeActivity it follows the tutorial; the same intent is reused
        // for both launches below.
        assertTrue(next.getBooleanExtra("firstRun", false));
        assertTrue(tutorial.isFinishing());

        // The scan ended before this launch, so any progress dialog must already be gone after a
        // second of idling.
        Robolectric.buildActivity(HomeActivity.class, next).setup();
        idleFor(1000);
        assertTrue("no lasting progress once the scan has ended",
                ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        // Continue while a scan still runs: the progress shows until that session's SyncEvent.
        app().runAllSensors();
        Robolectric.buildActivity(HomeActivity.class, next).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        deliverScanResults();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tourModeRunsNoSensor() {
        registerDevice();
        // With the "tour-mode" extra, the tutorial must neither store a sensor configuration nor
        // schedule alarms.
        Intent tour = new Intent(app(), TutorialActivity.class).putExtra("tour-mode", true);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, tour).setup().get();
        idleFor(500);

        assertFalse(app().hasSensorConfiguration());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        ((ViewPager) tutorial.findViewById(R.id.tutorial_view_pager)).setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        tutorial.findViewById(R.id.continue_button).performClick();
        // In tour mode, continue only finishes the tutorial: it starts no HomeActivity and uploads
        // nothing.
        assertNull(shadowOf(tutorial).getNextStartedActivity());
        assertTrue(tutorial.isFinishing());
        assertNull(stub.artifact(app().getKeyChain().getApiKey(), "root"));
    }

    @Test
    public void pullToRefreshEndsOnCompleteScreen() throws Exception {
        registerDevice();
        setUpDevice(80, -50);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        FragmentManager fragments = home.getSupportFragmentManager();

        pullToRefresh((SwipeRefreshLayout) home.findViewById(R.id.home_swipe_refresh));
        // The action bar stays hidden while the sync-in-progress fragment is shown and comes back
        // when the result screen is dismissed.
        assertFalse(home.getSupportActionBar().isShowing());
        assertNotNull(fragments.findFragmentByTag(HomeActivity.FRAGMENT_SYNC_IN_PROGRESS));
        deliverScanResults();

        waitFor(() -> fragments.findFragmentByTag(HomeActivity.FRAGMENT_SYNC_COMPLETED) != null);
        fragments.findFragmentByTag(HomeActivity.FRAGMENT_SYNC_COMPLETED).getView().findViewById(R.id.sync_complete_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragments.findFragmentByTag(HomeActivity.FRAGMENT_SYNC_COMPLETED));
        assertTrue(home.getSupportActionBar().isShowing());
    }

    @Test
    public void unfinishedSyncEndsOnFailedScreen() throws Exception {
        registerDevice();
        setUpDevice(80, -50);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        FragmentManager fragments = home.getSupportFragmentManager();

        pullToRefresh((SwipeRefreshLayout) home.findViewById(R.id.home_swipe_refresh));
        // No scan results are delivered, so idling the main looper for the whole SYNC_TIMEOUT_MS
        // is what ends the sync on the failed screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainApplication.SYNC_TIMEOUT_MS));

        assertNotNull(fragments.findFragmentByTag(HomeActivity.FRAGMENT_SYNC_FAILED));
        fragments.findFragmentByTag(HomeActivity.FRAGMENT_SYNC_FAILED).getView().findViewById(R.id.sync_failed_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragments.findFragmentByTag(HomeActivity.FRAGMENT_SYNC_FAILED));
        assertTrue(home.getSupportActionBar().isShowing());
    }

    @Test
    public void pushTokenReachesServerAndSetsFlag() {
        registerDevice();
        Robolectric.buildActivity(HomeActivity.class).create();
        // Creating HomeActivity for a registered device starts RegistrationIntentService; its
        // intent is taken from the shadow to run the service by hand.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        SecurePreferences prefs = app().getSecurePreferences();

        // handleIntent runs the service's work on the test thread instead of a service worker
        // thread.
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();

        waitFor(() -> prefs.getBoolean(RegistrationIntentService.SENT_TOKEN_TO_SERVER, false));
        // The token kept in secure preferences must equal the one the stub server recorded for
        // this device's API key.
        assertEquals(prefs.getString(RegistrationIntentService.GCM_TOKEN, null),
                stub.pushToken(app().getKeyChain().getApiKey()));
    }

    @Test
    public void refusedPushTokenClearsTheSentFlag() {
        registerDevice();
        app().getSecurePreferences().edit().putBoolean(RegistrationIntentService.SENT_TOKEN_TO_SERVER, true).apply();
        // Resetting after the flag is set makes the stub refuse the token, so the test shows that
        // a refusal clears a flag that was already true.
        stub.reset();

        Robolectric.buildIntentService(RegistrationIntentService.class).create().handleIntent();

        idleFor(2000);
        // A token is still obtained and stored; only the sent flag goes back to false.
        assertNotNull(app().getSecurePreferences().getString(RegistrationIntentService.GCM_TOKEN, null));
        assertFalse(app().getSecurePreferences().getBoolean(RegistrationIntentService.SENT_TOKEN_TO_SERVER, false));
    }
}
