/*
 * Shows the tutorial layout, reports resume and pause to MainApplication, and tells its fragment
 * whether it was started in tour mode.
 */
package com.pelrinix.android.ui.tutorial;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pelrinix.android.MainApplication;
import com.pelrinix.android.R;

/**
 * Hosts TutorialActivityFragment. Started with the "tour-mode" extra from settings, the tutorial
 * runs no scan.
 */
public class TutorialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainApplication.activityPaused();
    }

    /**
     * Reads the extra on every call; an intent without "tour-mode" gives false.
     */
    public boolean isTourMode() {
        return getIntent().getBooleanExtra("tour-mode", false);
    }
}
