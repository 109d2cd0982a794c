/*
 * Shows the device's vulnerability reports in a one-group expandable list, split by CVSS score
 * into High, Medium and Low tabs. updateVulnerabilityReport refills the three severity lists and
 * points vulnerabilityReports at the one for the selected tab; the tab listener and onResume
 * repoint it too, and each then tells the adapter to redraw. The adapter reads
 * vulnerabilityReports for its rows and currentTab for its header wording, so both should name the
 * same severity. The views exist only after onCreateView has bound them and added the tabs, and
 * onResume relies on both.
 */
package com.pelrinix.android.ui.home;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.pelrinix.android.R;
import com.pelrinix.android.events.SetTitleEvent;
import com.pelrinix.android.models.VulnerabilityReport;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class VulnerabilitiesFragment extends Fragment {

    @Bind(R.id.vulns_list) ExpandableListView listView;
    @Bind(R.id.vulns_tab_layout) TabLayout tabView;
    /**
     * Built anew on every onResume, so it is null until the first resume.
     */
    private ExpandableListAdapter adapter;
    /**
     * Severity buckets are kept for the fragment's life and only cleared, so vulnerabilityReports
     * can keep pointing at one across updates and still see the new contents.
     */
    private ArrayList<VulnerabilityReport> highVulnerabilityReports = new ArrayList<>();
    private ArrayList<VulnerabilityReport> mediumVulnerabilityReports = new ArrayList<>();
    private ArrayList<VulnerabilityReport> lowVulnerabilityReports = new ArrayList<>();
    /**
     * The bucket the adapter shows; while it is null the adapter reports no rows.
     */
    private ArrayList<VulnerabilityReport> vulnerabilityReports;
    /**
     * Tag of the selected tab (1 High, 2 Medium, 3 Low), read by the header to choose its severity
     * word; updateVulnerabilityReport does not change it.
     */
    private int currentTab = 1;

    /**
     * Android recreates fragments through a public no-argument constructor, so this must stay.
     */
    public VulnerabilitiesFragment(){}

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().post(new SetTitleEvent("Vulnerabilities"));

        // Setup listAdapter
        adapter = new ExpandableListAdapter();
        // The adapter holds no copy of the data; it reads the fragment's fields each time it
        // draws.
        listView.setAdapter(adapter);

        // Expand all groups
        for(int i=0; i < adapter.getGroupCount(); i++)
            listView.expandGroup(i);

        // The data follows the selected tab: High on a new view, or the tab the user left selected
        // when this screen resumes again. Then alert new data is available.
        currentTab = (int) tabView.getTabAt(tabView.getSelectedTabPosition()).getTag();
        // Tags come from setupTabs, and any tag other than 2 or 3 falls back to High. A selection
        // made while setupTabs adds tabs happens before its listener is attached, so it is picked
        // up here instead.
        vulnerabilityReports = currentTab == 2 ? mediumVulnerabilityReports
                : currentTab == 3 ? lowVulnerabilityReports : highVulnerabilityReports;
        adapter.notifyDataSetChanged();

    }

    /***
     * On Create View
     * Inflates and binds the view elements.
     * Sets up the tabs programmatically.
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View v = inflater.inflate(R.layout.fragment_vuln_list, container, false);
        // Fills listView and tabView through the generated binder; setupTabs below needs tabView,
        // so this must come first.
        ButterKnife.bind(this, v);

        setupTabs();

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Returning true marks the click as handled, so ExpandableListView never collapses the
        // single group that onResume expanded.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true; // We want the listener to consume the click so we return true.
            }
        });
    }

    /** ****************** TAB LAYOUT CONFIGURATION ***************************** **/

    /***
     * Initialises the vulnerability tabs programmatically.
     */

    private void setupTabs() {
        // Tags, not positions, tell the listener and onResume which severity a tab stands for.
        tabView.addTab(tabView.newTab().setText("High").setTag(Integer.valueOf(1)));
        tabView.addTab(tabView.newTab().setText("Medium").setTag(Integer.valueOf(2)));
        tabView.addTab(tabView.newTab().setText("Low").setTag(Integer.valueOf(3)));
        tabView.setSelectedTabIndicatorColor(Color.WHITE);
        // Attached only after the three tabs exist, so adding them does not run this.
        tabView.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A tag outside 1 to 3 leaves vulnerabilityReports unchanged but is still stored
                // in currentTab.
                int tag = (int) tab.getTag();

                // Based on the tab clicked, toggle which set of data to display
                switch (tag) {
                    case 1:
                        vulnerabilityReports = highVulnerabilityReports;
                        break;
                    case 2:
                        vulnerabilityReports = mediumVulnerabilityReports;
                        break;
                    case 3:
                        vulnerabilityReports = lowVulnerabilityReports;
                        break;
                }

                // Save the current tab
                currentTab = tag;

                // Alert the adapter that the data has changed
                adapter.notifyDataSetChanged();
            }

            // Nothing to do here: the newly selected tab's callback already swaps the data.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // FILL together with FIXED mode spreads the three tabs evenly across the full width.
        tabView.setTabGravity(TabLayout.GRAVITY_FILL);
        tabView.setTabMode(TabLayout.MODE_FIXED);
    }

    /** ***************** DATA SORTING ***************************** **/

    /*** Sorts the vulnerabilities into low, medium and high by CVSS score.
     */

    public void updateVulnerabilityReport(ArrayList<VulnerabilityReport> vulnReport) {
        // Cleared in place rather than replaced, so a bucket the adapter already shows gets the
        // new entries after the notify below.
        lowVulnerabilityReports.clear();
        mediumVulnerabilityReports.clear();
        highVulnerabilityReports.clear();
        for (VulnerabilityReport vuln : vulnReport) {
            // Each bound belongs to the lower bucket: 3.9 goes Low, 3.95 and 6.9 go Medium, 7.0
            // goes High.
            if(vuln.cvss <= 3.9)
                lowVulnerabilityReports.add(vuln);
            else if (vuln.cvss <= 6.9)
                mediumVulnerabilityReports.add(vuln);
            else
                highVulnerabilityReports.add(vuln);
        }

        // Update the report used by the adapter for the currently selected tab
        if (tabView != null) {
            // Picks by tab position rather than tag (0 High, 1 Medium, 2 Low), which matches
            // because setupTabs adds the tabs in that order; position -1, when no tab is selected,
            // keeps the current bucket.
            switch (tabView.getSelectedTabPosition()) {
                case 0:
                    vulnerabilityReports = highVulnerabilityReports;
                    break;
                case 1:
                    vulnerabilityReports = mediumVulnerabilityReports;
                    break;
                case 2:
                    vulnerabilityReports = lowVulnerabilityReports;
            }
        } else {
            // Set everything to the high severity vuls on init
            vulnerabilityReports = highVulnerabilityReports;
        }

        // Alert the adapter of data change
        if(listView != null)
            adapter.notifyDataSetChanged();
    }

    /** ****************** LIST ADAPTER CODE ************************* **/

    /**
     * The entire list is a single expandable section.
     **/

    public class ExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * One group holds every report of the current bucket, and the group's view is the summary
         * header.
         */
        public int getGroupCount() {
            return 1;
        }

        public int getChildrenCount(int groupPosition) {
            // Zero rows while no bucket has been chosen, so getChild is not reached with a null
            // list.
            return (vulnerabilityReports != null) ? vulnerabilityReports.size() : 0;
        }

        public Object getGroup(int groupPosition) {
            return 1; // Just return a dummy state
        }

        public Object getChild(int groupPosition, int childPosition) {
            if (vulnerabilityReports != null)
                return vulnerabilityReports.get(childPosition);
            return null;
        }

        public long getGroupId(int groupPosition) {
            // Ids are only positions, hence hasStableIds is false: switching tabs puts different
            // reports at the same positions.
            return groupPosition;
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public boolean hasStableIds() {
            return false;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows are for display only and cannot be selected.
            return false;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            HeaderHolder viewHolder;
            // Holder reuse: the holder is stored as the view's tag when inflated and read back
            // when the list hands in a recycled view.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.report_list_header, parent, false);
                viewHolder = new HeaderHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (HeaderHolder) convertView.getTag();
            }

            // Configure the view based on data for the selected tab.
            int vulnCount = 0;
            if (vulnerabilityReports != null) {
                vulnCount = vulnerabilityReports.size();
            }

            // Set the vulnerability alert icon
            viewHolder.headerImage.setImageResource(R.mipmap.global_warning);

            // Stays empty if currentTab is not 1, 2 or 3. For three High reports the text becomes
            // "<font color='#0096FF'>3</font> high severity vulnerabilities on your device", which
            // Html.fromHtml renders with the count coloured.
            String vulnPriority = "";
            switch (currentTab) {
                case 1:
                    vulnPriority = " high severity";
                    break;
                case 2:
                    vulnPriority = " medium severity";
                    break;
                case 3:
                    vulnPriority = " low severity";
                    break;
            }

            // Plural only above one: a count of 3 gives "vulnerabilities", while 0 and 1 give
            // "vulnerability".
            String suffix = (vulnerabilityReports.size() > 1) ? " vulnerabilities on your device" : " vulnerability on your device";

            // Set the alert text
            viewHolder.headerText.setText(Html.fromHtml(viewHolder.buildColouredString(vulnCount) + vulnPriority + suffix));
            return convertView;
        }

        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ListItemViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.vulnerability_list_item, parent, false);
                viewHolder = new ListItemViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ListItemViewHolder) convertView.getTag();
            }

            // The cast holds because every child is taken from a VulnerabilityReport list.
            VulnerabilityReport vuln = (VulnerabilityReport) getChild(groupPosition, childPosition);
            viewHolder.setViewHolder(vuln);
            return convertView;
        }
    }

    /** ****************** VIEW HOLDERS ****************************** **/

    public class HeaderHolder {
        /**
         * Filled by the generated header binder when the holder is constructed.
         */
        @Bind(R.id.header_text) TextView headerText;
        @Bind(R.id.header_image) ImageView headerImage;

        public HeaderHolder(View v) {
            ButterKnife.bind(this, v);
        }

        private String buildColouredString(int vulnerabilityCount) {
            // Wraps the count in a font tag so getGroupView's Html.fromHtml colours it; 3 becomes
            // <font color='#0096FF'>3</font>.
            String coloredCount = "<font color='#0096FF'>" + Integer.toString(vulnerabilityCount) + "</font>";
            return coloredCount;
        }
    }

    public class ListItemViewHolder {
        @Bind(R.id.item_title) TextView cveTitle;
        @Bind(R.id.item_description) TextView description;
        @Bind(R.id.item_score) TextView cvssScore;

        public ListItemViewHolder(View v) {
            ButterKnife.bind(this, v);
        }

        /**
         * Called on each getChildView, so a recycled row is overwritten in full; the score goes
         * through Double.toString, so 7.5 shows as "7.5" and 10 as "10.0".
         */
        public void setViewHolder(VulnerabilityReport vuln) {
            cveTitle.setText(vuln.cve);
            description.setText(vuln.description);
            cvssScore.setText(Double.toString(vuln.cvss));
        }
    }
}
