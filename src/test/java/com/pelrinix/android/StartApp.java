/*
 * Walks the app's start path and prints each resulting screen instead of asserting. launch follows
 * the launch intent and then every activity started in turn, and print walks the visible view
 * tree, writing out non-empty texts. The registered-device path sets up device state, registers
 * from the welcome screen, launches again, pulls to refresh, delivers scan results, and waits
 * until the sync-in-progress fragment is gone.
 */
package com.pelrinix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrinix.android.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host would (see the README): the launcher opens the launcher activity,
 * every activity it starts is opened in turn, and the texts of the screen shown are printed. The
 * system property pelrinix.server points the app at a running stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends Host {

    /** A new device: the launcher leads to the welcome screen. */
    @Test
    public void start() throws Exception {
        print(launch());
    }

    /**
     * A registered device: the welcome screen's Start registers it, the launcher then opens home,
     * and a pull to refresh scans the device and ends on the sync complete screen.
     */
    @Test
    public void registeredDevice() throws Exception {
        // Battery at 80 percent and Wi-Fi signal at -50.
        setUpDevice(80, -50);
        launch().findViewById(R.id.welcome_start_button).performClick();
        waitFor(() -> app().getKeyChain().isDeviceRegistered());
        // Drops the intents started during registration, so the next launch does not follow them.
        shadowOf(app()).clearNextStartedActivities();

        Activity home = launch();
        print(home);
        pullToRefresh((SwipeRefreshLayout) home.findViewById(R.id.home_swipe_refresh));
        // Scan results must come after the pull, because deliverScanResults waits for the receiver
        // the refresh registers.
        deliverScanResults();
        // Home is done syncing once its sync-in-progress fragment has been removed.
        waitFor(() -> ((HomeActivity) home).getSupportFragmentManager()
                .findFragmentByTag(HomeActivity.FRAGMENT_SYNC_IN_PROGRESS) == null);
        print(home);
    }

    static Activity launch() throws Exception {
        return open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** Opens the activity of the intent, then each activity that one starts, as Android would. */
    static Activity open(Intent intent) throws Exception {
        // asSubclass throws if the intent's component is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Recurses until an activity starts nothing; activities that keep starting each other
        // would never end.
        return next == null ? activity : open(next);
    }

    static void print(Activity screen) {
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
    }

    static void printTexts(View view) {
        // Hidden or gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views with empty text print nothing, but their children are still visited.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
