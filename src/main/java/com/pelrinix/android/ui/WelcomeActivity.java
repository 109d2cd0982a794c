/*
 * Shows the welcome layout and reports each resume and pause to MainApplication through its static
 * activityResumed and activityPaused calls. Each call sits right after the matching super call, so
 * every resume is followed by exactly one pause report.
 */
package com.pelrinix.android.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pelrinix.android.MainApplication;
import com.pelrinix.android.R;

/**
 * Hosts WelcomeActivityFragment, which registers the device and then opens the tutorial.
 */
public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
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
}
