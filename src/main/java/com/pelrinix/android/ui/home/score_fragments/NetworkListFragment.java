/*
 * Shows a fixed three-row list of network report statistics and turns row taps into navigation
 * events. onCreate registers with the default EventBus and onDestroy unregisters. Both ScoreEvent
 * posts and onResume call updateReportStats, which posts progress events, asks the application's
 * Server for report stats and, on success, parses them into reportStats and redraws the rows.
 * HomeScreenAdapter reads reportStats on every getView: while it is null the rows show placeholder
 * captions, and afterwards they show the numbers as colored HTML. onCreateView casts the host
 * activity to HomeActivity, so the fragment must be hosted by one.
 */
package com.pelrinix.android.ui.home.score_fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.pelrinix.android.MainApplication;
import com.pelrinix.android.R;
import com.pelrinix.android.events.NavigateEvent;
import com.pelrinix.android.events.ProgressCompleteEvent;
import com.pelrinix.android.events.ProgressFailureEvent;
import com.pelrinix.android.events.ProgressUpdatingEvent;
import com.pelrinix.android.events.ScoreEvent;
import com.pelrinix.android.events.SetTitleEvent;
import com.pelrinix.android.networking.Server;
import com.pelrinix.android.ui.home.HomeActivity;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import org.json.JSONObject;

public class NetworkListFragment extends Fragment {

        @Bind(R.id.reports_list_view)
        ListView listView;

        /**
         * Null until the first successful fetch. The adapter and updateReportStats both test it to
         * choose between placeholder text and the first-load progress message.
         */
        ReportStats reportStats;
        HomeActivity activity;

        public NetworkListFragment() {
            // Required empty public constructor
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            EventBus.getDefault().register(this);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_reports, container, false);
            // Binding must come before listView is used below, because binding is what assigns the
            // field.
            ButterKnife.bind(this, rootView);

            activity = (HomeActivity) getActivity();

            listView.setAdapter(new HomeScreenAdapter());
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                    // Position picks the data type passed on: row 0 sends 3, row 1 sends 1, row 2
                    // sends 2. Any other position would send an empty bundle with the same
                    // NavigateEvent target value 4.
                    Bundle bundle = new Bundle();
                    switch (position) {
                        case 0:
                            bundle.putInt("EXTRA_DATA_TYPE", 3);
                            break;
                        case 1:
                            bundle.putInt("EXTRA_DATA_TYPE", 1);
                            break;
                        case 2:
                            bundle.putInt("EXTRA_DATA_TYPE", 2);
                            break;
                    }

                    EventBus.getDefault().post(new NavigateEvent(4, bundle));
                }
            });

            return rootView;
        }

        /**
         * Runs through the EventBus only while registered, from onCreate until onDestroy, and each
         * score change triggers a fresh stats request.
         */
        @Subscribe
        public void onScoreUpdated(ScoreEvent scoreEvent) {
            updateReportStats();
            Log.d("scoreEvent", "caught on ReportsActivityFragment");
        }

        @Override
        public void onResume() {
            super.onResume();
            // Stats are requested again on every resume, and the "Network" title goes out to
            // whatever listens for SetTitleEvent.
            updateReportStats();
            EventBus.getDefault().post(new SetTitleEvent("Network"));
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            EventBus.getDefault().unregister(this);
        }

        /**
         * Wraps one row's title and image views. getView binds a new holder on every call, so the
         * holder keeps no state between calls.
         */
        public class ReportViewHolder {
            @Bind(R.id.home_cell_title)
            TextView cellTitle;

            @Bind(R.id.home_cell_image)
            ImageView cellImage;

            public ReportViewHolder(View view) {
                ButterKnife.bind(this, view);
            }

            public void setTitle(Spanned title) {
                cellTitle.setText(title);
            }

            public void setImage(int resourceId) {
                cellImage.setImageResource(resourceId);
            }
        }

        /**
         * The progress event that carries a message goes out only while nothing has loaded yet;
         * later refreshes post the no-argument form. The request then ends in either a completion
         * event and a redraw, or a failure event.
         */
        private void updateReportStats() {
            MainApplication app = (MainApplication) getActivity().getApplication();
            Server server = app.getServer();

            if (reportStats == null) {
                EventBus.getDefault().post(new ProgressUpdatingEvent(getString(R.string.home_updating)));
            } else {
                EventBus.getDefault().post(new ProgressUpdatingEvent());
            }

            server.fetchReportStats(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    EventBus.getDefault().post(new ProgressCompleteEvent());
                    Gson gson = new Gson();
                    // Gson fills the ReportStats fields by name from the JSON object, and any
                    // field missing from the response keeps its default of 0.
                    reportStats = gson.fromJson(response.toString(), ReportStats.class);
                    // invalidateViews makes the list call getView again for the visible rows,
                    // which then read the new reportStats instead of the placeholders.
                    listView.invalidateViews();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // getActivity() is read when the error arrives, not when the request was
                    // started.
                    EventBus.getDefault().post(new ProgressFailureEvent(getActivity(), "Error updating report stats", error));
                }
            });
        }

        /**
         * Gson target for the stats response. percentUnencrypted is treated as a fraction that
         * scoreToColoredString turns into a whole percent, and toString gives only the test count.
         */
        public class ReportStats {
            public int numberOfTests;
            public int numberOfOrganizations;
            public int numberOfCountries;
            public double percentUnencrypted;

            @Override
            public String toString() {
                return Integer.toString(numberOfTests);
            }
        }

        /**
         * Holds a fixed three rows whose content depends only on position. getItem returns null,
         * so callers must work from the position, as the click listener does.
         */
        private class HomeScreenAdapter extends BaseAdapter {
            private LayoutInflater layoutInflater;

            public HomeScreenAdapter() {
                // The inflater is taken from the activity when onCreateView builds the adapter, so
                // the fragment must be attached at that moment.
                layoutInflater = (LayoutInflater) NetworkListFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getViewTypeCount() {
                // getItemViewType returns the position, so a recycled convertView only returns to
                // the same position. The count of 5 must exceed every type returned, which here is
                // 0 to 2.
                return 5;
            }

            @Override
            public int getItemViewType(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, final ViewGroup parent) {
                // A recycled row is reused when one is passed in, but the holder is rebound on
                // every call because none is stored on the view.
                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.view_home_cell, parent, false);
                }

                ReportViewHolder viewHolder = new ReportViewHolder(convertView);
                String title;
                int image;
                switch (getItemViewType(position)) {
                    case 0:
                        if (reportStats == null) {
                            title = "Network Connections";
                        } else {
                            // Example: percentUnencrypted 0.257 becomes 25.7, is truncated to 25,
                            // and gives "25%" in bold color followed by the sentence text.
                            title = scoreToColoredString(reportStats.percentUnencrypted, "%") + " of your network connections were unprotected";
                        }
                        image = R.mipmap.dashboard_datasec;
                        break;
                    case 1:
                        if (reportStats == null) {
                            title = "Organizations your data was sent to";
                        } else {
                            String ending = " organization";
                            // Exactly 1 gives "organization"; 0, or 2 and more, gives
                            // "organizations".
                            if (reportStats.numberOfOrganizations != 1) {
                                ending += "s";
                            }
                            title = "Your device communicated with " + scoreToColoredString(reportStats.numberOfOrganizations) + ending;
                        }
                        image = R.mipmap.dashboard_organizations;
                        break;
                    case 2:
                        if (reportStats == null) {
                            title = "Countries your data was sent to";
                        } else {
                            String ending = " country";
                            if (reportStats.numberOfCountries != 1) {
                                // Countries follow the same rule, but the whole word is swapped
                                // because the plural is not formed by just adding "s".
                                ending = " countries";
                            }
                            title = "Your device communicated with servers in " + scoreToColoredString(reportStats.numberOfCountries) + ending;
                        }
                        image = R.mipmap.dashboard_countries;
                        break;
                    // Reached only by positions above 2; with getCount at 3, the list asks for
                    // none.
                    default:
                        title = "Security tests";
                        image = R.mipmap.dashboard_security;
                        break;
                }

                // Html.fromHtml turns the bold and font tags into styled spans, and plain
                // placeholder titles pass through as ordinary text.
                viewHolder.setTitle(Html.fromHtml(title));
                viewHolder.setImage(image);
                return convertView;
            }
        }

        /**
         * Wraps the integer in bold HTML with a fixed font color, ready for Html.fromHtml in
         * getView.
         */
        private String scoreToColoredString(int score) {
            return "<b><font color='#0096FF'>" + score + "</font></b>";
        }

        /**
         * Scales the fraction to a percent, and the int cast truncates toward zero: 0.999 gives
         * "99" and -0.005 gives "0". The symbol is appended directly after the number.
         */
        private String scoreToColoredString(double score, String symbol) {
            score *= 100;
            return "<b><font color='#0096FF'>" + (int) score + symbol + "</font></b>";
    }


}
