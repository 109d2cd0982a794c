package com.pelrinix.android.ui.home.score_fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelrinix.android.MainApplication;
import com.pelrinix.android.R;
import com.pelrinix.android.events.NavigateEvent;
import com.pelrinix.android.events.ProgressCompleteEvent;
import com.pelrinix.android.events.ProgressFailureEvent;
import com.pelrinix.android.events.ProgressUpdatingEvent;
import com.pelrinix.android.events.SetTitleEvent;
import com.pelrinix.android.models.PercentageReport;
import com.pelrinix.android.models.PercentageReportDetailed;
import com.pelrinix.android.models.PercentageReportItem;
import com.pelrinix.android.networking.Server;
import com.pelrinix.android.ui.home.HomeActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Fragment for presenting a percentage report, or a detailed report for a single report item. The fragment uses {@link EventBus} to
 * tell the Activity to update the title, show progress and notify the Activity of updating and failure events.
 */

public class NetworkListDetailFragment extends Fragment {
    private final String TAG = "PercentageReportFrag";

    /**
     * Report type from EXTRA_DATA_TYPE, as titled in getTitle: 1 organizations, 2 countries, 3
     * network connections, 4 applications.
     */
    private int mode;
    private PercentageReportItem reportItem;
    /**
     * These flags mark which detailed ranges have been requested: requestedMonth for range 30 and
     * requestedDay for every other range, as dataFetchRequired reads them.
     */
    private boolean isDetailed, requestedDay, requestedMonth;
    /**
     * 1 for today and 30 for this month. setCurrentAdapter only shows data for the range held
     * here.
     */
    private int selectedDateRange;
    private Server server;
    private HomeActivity activity;

    @Bind(R.id.home_percentage_report_list) ExpandableListView listView;
    @Bind(R.id.home_percentage_report_tab_layout) TabLayout tabView;

    /**
     * currentAdapter is whichever of dayAdapter or monthAdapter is attached to the list. The child
     * click handler reads items from it.
     */
    private ExpandableListAdapter dayAdapter, monthAdapter, currentAdapter;

    /**
     * Initializes the view, populates the {@link ExpandableListView} with report data either from the API or the cache and sets up the
     * {@link TabLayout}
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_home_percentage_report, container, false);
        ButterKnife.bind(this, rootView);
        // The fragment must be hosted by HomeActivity, because the report caches are read from and
        // written to it.
        activity = (HomeActivity) getActivity();

        MainApplication mainApplication = (MainApplication) getActivity().getApplication();
        server = mainApplication.getServer();

        // Initialize empty adapters in case server or cached data can't be retrieved.
        monthAdapter = new ExpandableListAdapter(new HashMap<String, ArrayList<PercentageReportItem>>());
        dayAdapter = new ExpandableListAdapter(new HashMap<String, ArrayList<PercentageReportItem>>());

        Bundle bundle = getArguments();
        // Arguments are required. Without a Bundle, this call throws NullPointerException.
        mode = bundle.getInt("EXTRA_DATA_TYPE", 0);
        reportItem = (PercentageReportItem) bundle.get("EXTRA_REPORT_QUERY_STRING");
        // A non-null item switches the fragment into detailed mode. The child click handler below
        // supplies one when a row is tapped.
        isDetailed = (reportItem != null);

        requestedDay = requestedMonth = false;

        // Order matters. setupTabs sets selectedDateRange to 1 before getInitialData passes it on,
        // and setupList needs isDetailed set above.
        setupTabs();
        setupList();
        getInitialData();

        return rootView;
    }

    /**
     * Post the title to the {@link EventBus} which tells the {@link HomeActivity} to update the title
     */
    @Override
    public void onResume() {
        super.onResume();
        // The title is posted on every resume so that it is restored when this fragment comes back
        // from the back stack.
        EventBus.getDefault().post(new SetTitleEvent(getTitle()));
    }

    /**
     * Returns the title of the current data type
     * @return A string containing the title of the current data type
     */
    private String getTitle(){
        String title;
        // A detailed view is titled by its item, falling back to the id when the item has no name.
        if (isDetailed) {
            if(reportItem.name != null) {
                title = reportItem.name;
            } else {
                title = reportItem.id;
            }
        } else {
            switch (mode) {
                case 3:
                    title = "Network Connections";
                    break;
                case 1:
                    title = "Organizations";
                    break;
                case 2:
                    title = "Countries";
                    break;
                case 4:
                    title = "Applications";
                    break;
                default:
                    title = "Report";
            }
        }

        // Capitalize first letter.
        return title.substring(0, 1).toUpperCase() + title.substring(1);
    }

    /**
     * Configures the {@link TabLayout} which is used for displaying access to data for today and this month
     */
    private void setupTabs(){
        // Each tag carries a range code: 1 for today and 2 for this month. onTabSelected maps 2 to
        // the 30-day range.
        tabView.addTab(tabView.newTab().setText("Today").setTag(1));
        tabView.addTab(tabView.newTab().setText("This Month").setTag(2));
        tabView.setSelectedTabIndicatorColor(Color.WHITE);
        tabView.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int range = (int)tab.getTag();
                if(range == 1) {
                    // Day was selected
                    selectedDateRange = 1;
                } else {
                    // Month was selected
                    selectedDateRange = 30;
                }
                // A list report loads both ranges in one request, so only a detailed report
                // fetches on a tab switch, and only the first time each range is chosen.
                if(isDetailed && dataFetchRequired(selectedDateRange)) {
                    getPercentageDetailedReport(selectedDateRange);
                } else {setCurrentAdapter(selectedDateRange);}
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
        tabView.setTabGravity(TabLayout.GRAVITY_FILL);
        tabView.setTabMode(TabLayout.MODE_FIXED);
        // Start on the Today range, matching the first tab. getInitialData reads this value.
        selectedDateRange = 1;
    }

    /**
     * Configures the {@link ExpandableListView} which is used for displaying data to the user.
     */
    private void setupList(){
        // Stop group from collapsing if you touch the header.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        /**
         * If the current adapter data is not detailed, clicking on it should cause the fragment to navigate 1 fragment deeper. If you are on a detailed
         * report, clicking on an item in it does nothing.
         */
        if(!isDetailed) {
            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // The item is read from currentAdapter, so it comes from the tab being shown.
                    PercentageReportItem item = (PercentageReportItem)currentAdapter.getChild(groupPosition, childPosition);
                    Bundle bundle = new Bundle();
                    // The item is passed under the same keys onCreateView reads, so the next
                    // fragment opens in detailed mode with the same data type.
                    bundle.putInt("EXTRA_DATA_TYPE", mode);
                    bundle.putSerializable("EXTRA_REPORT_QUERY_STRING", item);
                    EventBus.getDefault().post(new NavigateEvent(4, bundle));
                    return true;
                }
            });
        }
    }

    /**
     * Sets the data populated in the {@link ExpandableListView} in the body of the layout which can either be monthly or daily data. Expands all
     * {@link ExpandableListView} headers.
     * @param mode 1 for daily data and 30 for monthly data.
     */
    private void setCurrentAdapter(int mode){
        // Results for a range that is no longer selected are not shown, so a late response for the
        // other tab does not replace the visible list. Its adapter is still stored for when that
        // tab is chosen.
        if(selectedDateRange == mode) {
            switch (mode) {
                case 30:
                    currentAdapter = monthAdapter;
                    break;
                default:
                    currentAdapter = dayAdapter;
            }
            listView.setAdapter(currentAdapter);
            // Every group is expanded because headers cannot be expanded or collapsed by touch
            // (see setupList).
            for (int i = 0; i < currentAdapter.getGroupCount(); i++) {
                listView.expandGroup(i);
            }
        }
    }

    /**
     * Loads initial data
     */
    private void getInitialData(){
        if(isDetailed) {
            getPercentageDetailedReport(selectedDateRange);
        } else {
            getPercentageReport();
        }

    }

    /**
     * Returns true if a data fetch is necessary according to {@link #requestedDay} and {@link #requestedMonth}
     * @param dataType The date range for data fetch. 1 for daily data and 30 for monthly data.
     * @return True if a data fetch is necessary.
     */
    private boolean dataFetchRequired(int dataType) {
        // Returns false once a range has been requested, whether or not that request succeeded.
        // The flags are never cleared.
        boolean fetch = true;
        switch (dataType) {
            case 30:
                if (requestedMonth) fetch = false;
                break;
            default:
                if (requestedDay) fetch = false;
        }
        return fetch;
    }

    /**
     * Retrieves data from the server and inserts it into the appropriate {@link
     * ExpandableListAdapter}. Only called from detailed fragments. Populates the {@link ExpandableListView} with preexisting data from the cache
     * while waiting for new data from the server.  {@link NetworkListDetailFragment} must use {@link EventBus} to notify the {@link HomeActivity} to
     * display updating/error dialogs.
     * @param dataType The date range for data fetch. 1 for daily data and 30 for monthly data.
     */
    private void getPercentageDetailedReport(final int dataType){
        // The flag is set before the request is sent, so switching tabs again while it is pending
        // does not start a second fetch.
        switch (dataType) {
            case 30:
                requestedMonth = true;
                break;
            default:
                requestedDay = true;
        }

        String detail = reportItem.id;
        Log.i(TAG, "getPercentageDetailedReport starting for " + dataType);
        LinkedHashMap<String, ArrayList<PercentageReportItem>> cachedData = activity.getCachedDetailedReportForMode(detail, dataType);
        // With no cache, the updating message is shown. With a cache, the list is filled at once
        // and the progress event is posted without text.
        if (cachedData == null) {
            EventBus.getDefault().post(new ProgressUpdatingEvent(getString(R.string.home_updating)));
        } else {
            EventBus.getDefault().post(new ProgressUpdatingEvent());
            switch (dataType) {
                case 30:
                    monthAdapter = new ExpandableListAdapter(cachedData);
                    break;
                default:
                    dayAdapter = new ExpandableListAdapter(cachedData);
            }
            setCurrentAdapter(dataType);
        }

        // The request runs even when cached data was shown, and a successful result replaces both
        // the list and the cache.
        server.fetchPercentageReportDetailed(mode, detail, String.valueOf(dataType), new Response.Listener<PercentageReportDetailed>() {
            @Override
            public void onResponse(PercentageReportDetailed response) {
                EventBus.getDefault().post(new ProgressCompleteEvent());
                Log.i(TAG, "getPercentageDetailedReport success for " + dataType);
                // When there is no data, the list keeps whatever it showed before and the cache is
                // left unchanged.
                if (response.hasNoData()) {
                    // A screen the user has already left has no activity to show the message on.
                    if (isAdded()) {
                        Snackbar.make(getActivity().findViewById(android.R.id.content),
                                "Report Unavailable, please check again later", Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    // A LinkedHashMap keeps insertion order, so groups appear as connections,
                    // countries, organizations, then applications.
                    LinkedHashMap<String, ArrayList<PercentageReportItem>> newData = new LinkedHashMap<>();
                    // A category is skipped when it is the report's own type (3, 2 or 1) or has no
                    // entries. Applications are never skipped by mode.
                    if(mode != 3 && response.dataSecurity.length > 0) {
                        putCategoryData(newData, "Network Connections", response.dataSecurity);
                    }
                    if(mode != 2 && response.countries.length > 0 ) {
                        putCategoryData(newData, "Countries", response.countries);
                    }
                    if(mode != 1 && response.organizations.length > 0) {
                        putCategoryData(newData, "Organizations", response.organizations);
                    }
                    if(response.applications.length > 0) {
                        putCategoryData(newData, "Applications", response.applications);
                    }

                    switch (dataType) {
                        case 30:
                            monthAdapter = new ExpandableListAdapter(newData);
                            break;
                        default:
                            dayAdapter = new ExpandableListAdapter(newData);
                    }
                    setCurrentAdapter(dataType);
                    // The cache is keyed by item id and range, matching the lookup at the top of
                    // this method.
                    activity.cacheDetailedReportForMode(detail, dataType, newData);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                EventBus.getDefault().post(new ProgressFailureEvent(getActivity(), "Failed to get detailed report", error));
            }
        });
    }

    /**
     * Retrieves data from the server and inserts it into the appropriate {@link ExpandableListAdapter}. Only called from non-detailed fragments.
     * Populates the {@link ExpandableListView} with preexisting data from the cache while waiting for new data from the server.
     * {@link NetworkListDetailFragment} must use {@link EventBus} to notify the {@link HomeActivity} to display updating/error dialogs.
     */
    private void getPercentageReport() {
        Log.i(TAG, "getPercentageReport starting");
        String title;
        // A list report caches both ranges in one object, keyed by mode.
        PercentageReport cachedReport = activity.getCachedReportForMode(mode);
        if (cachedReport == null) {
            EventBus.getDefault().post(new ProgressUpdatingEvent(getString(R.string.home_updating)));
        } else {
            EventBus.getDefault().post(new ProgressUpdatingEvent());
            title = getTitle();
            monthAdapter = new ExpandableListAdapter(createAdapterData(title, cachedReport.month));
            dayAdapter = new ExpandableListAdapter(createAdapterData(title, cachedReport.day));
            // If This Month was showing, selecting Today fires the tab listener and resets
            // selectedDateRange to 1, so setCurrentAdapter(1) below is not ignored.
            TabLayout.Tab tab = tabView.getTabAt(0);
            if(tab != null) {
                tab.select();
            }
            setCurrentAdapter(1);
        }

        // Both ranges arrive in one response, so both are marked as requested.
        requestedMonth = true;
        requestedDay = true;

        server.fetchPercentageReport(mode, new Response.Listener<PercentageReport>() {
            @Override
            public void onResponse(PercentageReport response) {
                EventBus.getDefault().post(new ProgressCompleteEvent());
                if(response.hasNoData()) {
                    // As in the detailed report, a screen already left shows no message.
                    if (isAdded()) {
                        Snackbar.make(getActivity().findViewById(android.R.id.content), "Report Unavailable, please check again later", Snackbar
                                .LENGTH_LONG).show();
                    }
                } else {
                    Log.i(TAG, "getPercentageReport success");
                    String title = getTitle();
                    monthAdapter = new ExpandableListAdapter(createAdapterData(title, response.month));
                    dayAdapter = new ExpandableListAdapter(createAdapterData(title, response.day));
                    TabLayout.Tab tab = tabView.getTabAt(0);
                    if(tab != null) {
                        tab.select();
                    }
                    setCurrentAdapter(1);
                    activity.cacheReportForMode(mode, response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                EventBus.getDefault().post(new ProgressFailureEvent(getActivity(), "Failed to get report", error));
            }
        });
    }

    /**
     * Returns a hashmap containing the sorted data from either a {@link PercentageReport} or {@link PercentageReportDetailed}
     * @param cat The category of data, eg. "Countries"
     * @param items The data from either a {@link PercentageReport} or {@link PercentageReportDetailed}
     * @return A hashmap containing the sorted data from either a {@link PercentageReport} or {@link PercentageReportDetailed}
     */
    private HashMap<String, ArrayList<PercentageReportItem>> createAdapterData(String cat, PercentageReportItem[] items){
        // Only one category is stored, so the group order of a plain HashMap does not matter here.
        HashMap<String, ArrayList<PercentageReportItem>> data = new HashMap<>();
        putCategoryData(data, cat, items);
        return data;
    }

    /**
     * Sorts the data from either a {@link PercentageReport} or {@link PercentageReportDetailed} and inserts into a hashmap.
     * @param data The hashmap into which the data is inserted.
     * @param cat The category of data, eg. "Countries"
     * @param items The data from either a {@link PercentageReport} or {@link PercentageReportDetailed}
     */
    private void putCategoryData(HashMap<String, ArrayList<PercentageReportItem>> data, String cat, PercentageReportItem[] items){
        ArrayList<PercentageReportItem> reportListEntries;
        // A null array adds no group, so the category is absent rather than shown empty.
        if(items != null) {
            // The items are copied into a new list, so sorting leaves the response array in its
            // original order.
            reportListEntries = new ArrayList<>(Arrays.asList(items));
            // The temporary item exists only to supply the comparator.
            Collections.sort(reportListEntries, new PercentageReportItem(0,"").getComparator());
            data.put(cat, reportListEntries);
        }
    }

    /**
     * Controls the adapter for the {@link NetworkListDetailFragment#listView} expandable list
     */

    public class ExpandableListAdapter extends BaseExpandableListAdapter {
        /**
         * Group positions index into this list, which fixes the map's key order at construction.
         */
        private ArrayList<String> groups;
        private HashMap<String, ArrayList<PercentageReportItem>> listData;

        private String capitalizeFirstLetter(String input) {

            return input.substring(0, 1).toUpperCase() + input.substring(1);
        }

        public ExpandableListAdapter(HashMap<String, ArrayList<PercentageReportItem>> data) {
            listData = data;
            // Key order follows the map: insertion order for a LinkedHashMap, unspecified for a
            // HashMap.
            groups = new ArrayList<>(data.keySet());
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return listData.get(groups.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // IDs are plain positions, which is why hasStableIds returns false.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ItemHolder viewHolder;

            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_percentage_report_item, parent, false);
                viewHolder = new ItemHolder(convertView);
                convertView.setTag(viewHolder);

                // The image is hidden only when a row is first inflated. Recycled rows keep that
                // state, which holds because isDetailed does not change after onCreateView.
                if (isDetailed) {
                    viewHolder.image.setVisibility(View.GONE);
                }

            } else {
                viewHolder = (ItemHolder) convertView.getTag();
            }

            PercentageReportItem item = (PercentageReportItem) getChild(groupPosition, childPosition);

            // Falls back to the id when the item has no name, as getTitle does.
            viewHolder.name.setText(capitalizeFirstLetter(item.name == null ? item.id : item.name));
            // The value is rounded to a whole percent, so 42.5 shows as "43%". "%%" prints a
            // literal percent sign.
            viewHolder.percent.setText(String.format("%d%%", Math.round(item.percent)));
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            String cat = groups.get(groupPosition);
            return listData.get(cat).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            HeaderHolder viewHolder;
            String buttonText;
            String category;

            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.report_list_header, parent, false);
                viewHolder = new HeaderHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (HeaderHolder) convertView.getTag();
            }
            // The header count is the number of rows in the group. For example, 3 rows reads "in 3
            // countries", and 1 row uses the singular.
            int number = listData.get(groups.get(groupPosition)).size();
            category = (String) getGroup(groupPosition);
            String pluralS;

            // Keys must match the category names used in getTitle and getPercentageDetailedReport.
            // Any other key leaves the header's views unchanged.
            switch (category) {
                case "Network Connections":
                    viewHolder.headerImage.setImageResource(R.mipmap.dashboard_datasec);
                    buttonText = "of your network connections were unprotected";
                    // This header shows the percentage of the "unencrypted" item rather than a
                    // count of rows.
                    viewHolder.headerText.setText(Html.fromHtml(viewHolder.buildColouredString(viewHolder.getInsecureDataPercent(listData.get(groups
                            .get(groupPosition)))) + " " + buttonText), TextView.BufferType.SPANNABLE);
                    viewHolder.setDetailText("We can detect encrypted or non-encrypted traffic based on port usage. While this is not a " +
                            "guarantee, this is a fairly accurate measurement.");
                    break;
                case "Countries":
                    viewHolder.headerImage.setImageResource(R.mipmap.dashboard_countries);
                    if (number == 1) {
                        pluralS = " country";
                    } else {
                        pluralS = " countries";
                    }
                    buttonText = "Your device communicated with servers in ";
                    viewHolder.headerText.setText(Html.fromHtml(buttonText + viewHolder.buildColouredString(number) + pluralS),
                            TextView.BufferType.SPANNABLE);
                    viewHolder.setDetailText("PelriNix Protect tracks network connections to and from your device. Based on their IP " +
                            "addresses, we have determined your device connects to servers in these countries.");
                    break;
                case "Organizations":
                    viewHolder.headerImage.setImageResource(R.mipmap.dashboard_organizations);
                    if (number == 1) {
                        pluralS = " organization";
                    } else {
                        pluralS = " organizations";
                    }
                    buttonText = "Your device communicated with ";
                    viewHolder.headerText.setText(Html.fromHtml(buttonText + viewHolder.buildColouredString(number) + pluralS),
                            TextView.BufferType.SPANNABLE);
                    viewHolder.setDetailText("PelriNix Protect tracks network connections to and from your device. Based on their IP " +
                            "addresses, we have determined your device connects to these organizations.");
                    break;
                case "Applications":
                    viewHolder.headerImage.setImageResource(R.mipmap.global_device);
                    if (number == 1) {
                        pluralS = " application";
                    } else {
                        pluralS = " applications";
                    }
                    buttonText = "Your data was sent through ";
                    viewHolder.headerText.setText(Html.fromHtml(buttonText + viewHolder.buildColouredString(number) + pluralS),
                            TextView.BufferType.SPANNABLE);
                    // This header has no detail text; one recycled from another category hides its own.
                    viewHolder.detailText.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children are selectable only in list mode, matching the click listener that
            // setupList installs.
            return !isDetailed;
        }

        /** Used by {@link ButterKnife} to simplify view modification
         *
         */
        public class ItemHolder {
            @Bind(R.id.percentage_report_item_image) ImageView image;
            @Bind(R.id.percentage_report_item_name) TextView name;
            @Bind(R.id.percentage_report_item_percent) TextView percent;

            public ItemHolder(View convertView) {
                ButterKnife.bind(this, convertView);
            }
        }
    }

    /** Used by {@link ButterKnife} to simplify view modification
     *
     */
    public class HeaderHolder {
        @Bind(R.id.header_text) TextView headerText;
        @Bind(R.id.header_image) ImageView headerImage;
        @Bind(R.id.detail_text) TextView detailText;

        public HeaderHolder(View convertView) {
            ButterKnife.bind(this, convertView);
        }

        private void setDetailText(String detail){
            detailText.setText(detail);
            detailText.setVisibility(View.VISIBLE);
        }

        private String buildColouredString(int num) {
            // Returns HTML for Html.fromHtml, where the font tag applies the colour.
            return "<font color='#0096FF'>" + Integer.toString(num) + "</font>";
        }

        private String buildColouredString(String num) {
            // The text is inserted as given, for example a value such as "38%" from
            // getInsecureDataPercent.
            return "<font color='#0096FF'>" + num + "</font>";
        }

        private String getInsecureDataPercent(ArrayList<PercentageReportItem> items) {
            String result = "0%";
            for(int i = 0; i < items.size(); i ++) {
                // Finds the item whose id is "unencrypted", ignoring case. If none exists the
                // result stays "0%", and 37.6 becomes "38%".
                if (items.get(i).id.equalsIgnoreCase("unencrypted")) {
                    int percent = Math.round(items.get(i).percent);
                    result = Integer.toString(percent) + "%";
                    break;
                }
            }
            return result;
        }

    }



}
