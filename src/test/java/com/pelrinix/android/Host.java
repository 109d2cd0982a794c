/*
 * Plays the device's side for Robolectric tests. It fakes battery, Wi-Fi, connectivity and task
 * state through shadows, sends the broadcasts and gestures Android would deliver, and runs the
 * main looper until a condition holds. Tests call setUpDevice first, then act on screens, then
 * call waitFor or idleFor so that queued main-thread work and answers from background threads get
 * to run. All methods are static and share only the application from app() and its system
 * services, so state set here lasts for the test's application.
 */
package com.pelrinix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import com.pelrinix.android.ui.home.HomeActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's part, which Android plays on a device: the device state it gives the app, and the
 * main looper that delivers answers, run until something happens.
 */
public abstract class Host {

    public static MainApplication app() {
        // Every other method reaches the device through this application's system services and
        // shadows.
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, for at most thirty seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time. Each pass idles the looper and then sleeps 10 ms so
        // threads off the main looper can post their answers, which gives roughly 3000 passes at
        // most.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // Checks once more after the loop, so a condition that became true on the last pass still
        // passes and one that is still false fails with this message.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Runs the main looper for the given time, for answers that change nothing one can see. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The looper keeps running while time passes, because this is built on waitFor. Since
        // waitFor stops at thirty seconds, idleFor(40000) fails its assertion instead of waiting
        // forty.
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    /**
     * The host's part: the device state Android would give (the sticky battery broadcast, the
     * Wi-Fi connection and one saved open network, the app's task in front).
     */
    public static void setUpDevice(int batteryPercent, int rssi) {
        // With scale 100 the level equals the given percent, so 80 reads as 80/100. The broadcast
        // is sticky, so a receiver registered later still gets it.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, batteryPercent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        WifiManager wifiManager = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // The connection's signal strength is the given rssi, for example -50.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setRssi(rssi);
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        setActiveNetwork(ConnectivityManager.TYPE_WIFI);
        WifiConfiguration network = new WifiConfiguration();
        // The SSID is quoted, as WifiConfiguration expects for a text name, and KeyMgmt.NONE makes
        // the saved network open.
        network.SSID = "\"cafe\"";
        network.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifiManager.addNetwork(network);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The app's home activity sits on top of the only running task, so the app sees itself in
        // front.
        task.topActivity = new ComponentName(app(), HomeActivity.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    /** The host's part: the connected network of the given type is the active one. */
    public static void setActiveNetwork(int type) {
        // The network is both connected and available, with subtype 0.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The host's part: once the scan sensor has asked for a Wi-Fi scan, its results arrive. */
    public static void deliverScanResults() {
        Intent results = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // A plain broadcast reaches only receivers already registered, so this waits until
        // something listens for the results action before sending. The scan list is empty.
        waitFor(() -> shadowOf(app()).hasReceiverForIntent(results));
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        app().sendBroadcast(results);
    }

    /**
     * The user's pull on the home screen, ending as the gesture does: SwipeRefreshLayout calls its
     * refresh listener.
     */
    public static void pullToRefresh(SwipeRefreshLayout swipeRefresh) throws Exception {
        // Reads the support library's private listener field by reflection, and throws
        // NoSuchFieldException if that field is absent. Idling afterwards runs whatever onRefresh
        // posted.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefresh)).onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ShadowAlarmManager alarms() {
        // The shadow lists the alarms the app has scheduled, for tests to count.
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    public static String text(Activity activity, int id) {
        // Fails with a cast or null error if the id is absent or is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
