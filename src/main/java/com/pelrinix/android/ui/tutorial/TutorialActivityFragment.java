/*
 * Hosts the tutorial by building NUM_OF_PAGES page fragments and showing them in a ViewPager with
 * a circle indicator. Outside tour mode it also fetches the sensor configuration from the server
 * and schedules the sensors while the user pages through. onCreate registers on the default
 * EventBus and reads tour mode from the hosting TutorialActivity before onCreateView uses it, and
 * onDestroy unregisters. A successful SyncEvent swaps the assessment spinner for a completion text
 * and checkmark. TutorialAdapter serves the shared pages list, so that list is filled before the
 * adapter is set.
 */
package com.pelrinix.android.ui.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.pelrinix.android.MainApplication;
import com.pelrinix.android.R;
import com.pelrinix.android.events.ProgressCompleteEvent;
import com.pelrinix.android.events.ProgressFailureEvent;
import com.pelrinix.android.events.ProgressUpdatingEvent;
import com.pelrinix.android.events.SyncEvent;
import com.pelrinix.android.models.SensorConfiguration;
import com.pelrinix.android.networking.Server;
import com.viewpagerindicator.CirclePageIndicator;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TutorialActivityFragment extends Fragment {
    @Bind(R.id.tutorial_view_pager) ViewPager viewPager;
    @Bind(R.id.tutorial_page_indicator) CirclePageIndicator pageIndicator;
    @Bind(R.id.tutorial_assessment_progress) ProgressBar assessmentProgress;
    @Bind(R.id.tutorial_assessment_text) TextView assessmentText;
    @Bind(R.id.tutorial_assessment_checkmark) ImageView assessmentCheckmark;

    /**
     * Read by TutorialAdapter by index; filled in onCreateView.
     */
    private ArrayList<Fragment> pages = new ArrayList<Fragment>();
    private boolean tourMode = false;

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        // Registration lasts from here until the matching unregister in onDestroy.
        EventBus.getDefault().register(this);
        // Casting means this fragment only works inside a TutorialActivity.
        tourMode = ((TutorialActivity) getActivity()).isTourMode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);
        ButterKnife.bind(this, rootView);

        // Creates one page per index from 0 to NUM_OF_PAGES - 1. The index is passed through the
        // arguments so each page can choose its own layout. A view made again starts from none.
        pages.clear();
        for (int i = 0; i < TutorialPageFragment.NUM_OF_PAGES; i++) {
            TutorialPageFragment page = new TutorialPageFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(TutorialPageFragment.PAGE_NUMBER, i);
            page.setArguments(bundle);
            pages.add(page);
        }
        // The spinner has no known end; onSyncEvent hides it once a sync succeeds.
        assessmentProgress.setIndeterminate(true);
        // The pages are children of this fragment, so they follow its lifecycle.
        viewPager.setAdapter(new TutorialAdapter(getChildFragmentManager()));
        pageIndicator.setViewPager(viewPager);
        // The indicator passes the pager's page changes on to this listener, and only page
        // selection is handled.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Example with NUM_OF_PAGES 4: selecting position 3 hides the indicator, and going
                // back to position 2 makes it visible again.
                if (position == TutorialPageFragment.NUM_OF_PAGES - 1) {
                    pageIndicator.setVisibility(View.GONE);
                } else if (pageIndicator.getVisibility() != View.VISIBLE) {
                    pageIndicator.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Schedule sensors
        if (!tourMode)
            startSensors();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onSyncEvent(SyncEvent event) {
        // A failed sync leaves the spinner and text unchanged.
        if (event.isSuccess()) {
            assessmentText.setText(getString(R.string.tutorial_assessment_complete));
            assessmentProgress.setVisibility(View.GONE);
            assessmentCheckmark.setVisibility(View.VISIBLE);
        }
    }

    private void startSensors() {
        final MainApplication mainApplication = (MainApplication) getActivity().getApplication();
        Server server = mainApplication.getServer();
        // Subscribers see this start event, then either ProgressCompleteEvent from the response
        // path or ProgressFailureEvent from the error path.
        EventBus.getDefault().post(new ProgressUpdatingEvent());
        server.fetchConfiguration(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    EventBus.getDefault().post(new ProgressCompleteEvent());

                    // Parse sensor configuration
                    JSONArray sensors = response.getJSONArray("sensors");
                    ArrayList<SensorConfiguration> sensorConfigurations = new ArrayList<SensorConfiguration>();
                    for (int i = 0; i < sensors.length(); i++) {
                        SensorConfiguration sensorConfiguration =
                                new Gson().fromJson(sensors.getJSONObject(i).toString(), SensorConfiguration.class);
                        sensorConfigurations.add(sensorConfiguration);
                    }
                    // Alarms are scheduled from the parsed list first, then every sensor is run
                    // once.
                    mainApplication.scheduleSensorAlarms(sensorConfigurations);
                    mainApplication.runAllSensors();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                EventBus.getDefault().post(new ProgressFailureEvent(getActivity(), "Failed to get sensor configuration", error));
            }
        });
    }

    /**
     * Hands out the prebuilt fragments from pages instead of creating new ones, so its count
     * equals pages.size(), which is NUM_OF_PAGES after onCreateView.
     */
    private class TutorialAdapter extends FragmentPagerAdapter {
        public TutorialAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }
}
