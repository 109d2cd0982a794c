/*
 * Shows the installed apps as one expanded group: a header with the app count and an explanatory
 * text, then one row per app name. When the view is created the adapter is attached, its group
 * expanded, and the apps are fetched through the Server held by MainApplication. The JSON reply is
 * parsed with Gson into cachedAppsInstalled and the adapter is told to redraw. The adapter reads
 * that field directly, so the group is empty until a reply arrives. Progress, completion, failure
 * and the screen title go out as EventBus events.
 */
package com.pelrinix.android.ui.home.score_fragments;

import android.os.Bundle;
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.pelrinix.android.MainApplication;
import com.pelrinix.android.R;
import com.pelrinix.android.events.ProgressCompleteEvent;
import com.pelrinix.android.events.ProgressFailureEvent;
import com.pelrinix.android.events.ProgressUpdatingEvent;
import com.pelrinix.android.events.SetTitleEvent;
import com.pelrinix.android.models.AppsInstalled;
import com.pelrinix.android.networking.Server;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class AppsListFragment extends Fragment {
    @Bind(R.id.apps_list) ExpandableListView listView;
    private ExpandableListAdapter adapter = new ExpandableListAdapter();
    /**
     * Null until the first successful fetch; the adapter treats null as zero apps, and
     * getAppsInstalled uses it to choose which progress event to post. It belongs to the fragment
     * instance, so it outlives a rebuilt view.
     */
    private AppsInstalled cachedAppsInstalled;
    public String title = "Applications";

    public AppsListFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_app_list, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // The adapter is attached before fetching so that the reply's notifyDataSetChanged has a
        // list to update.
        setCurrentAdapter();

        getAppsInstalled();

        // Returning true consumes group clicks, so the single group that setCurrentAdapter
        // expanded cannot be collapsed by tapping its header.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted on every resume, so the title is set again when the user comes back to this
        // fragment.
        EventBus.getDefault().post(new SetTitleEvent(this.title));
    }


    private void getAppsInstalled() {
        MainApplication mainApplication = (MainApplication) getActivity().getApplication();
        Server server = mainApplication.getServer();

        // A first load posts a progress event carrying the home_updating text; a refresh with data
        // already cached posts one with no text.
        if (cachedAppsInstalled == null) {
            EventBus.getDefault().post(new ProgressUpdatingEvent(getString(R.string.home_updating)));
        }
        else {
            EventBus.getDefault().post(new ProgressUpdatingEvent());
        }


        server.fetchAppsInstalled(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                EventBus.getDefault().post(new ProgressCompleteEvent());
                // The cached report is replaced by the parsed reply, then the notify makes
                // getChildrenCount and the header count read the new list.
                cachedAppsInstalled = (new Gson()).fromJson(jsonObject.toString(),
                        AppsInstalled.class);
                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A failure leaves any earlier cachedAppsInstalled in place, so the list keeps
                // showing the last good data.
                EventBus.getDefault().post(new ProgressFailureEvent(getActivity(),
                        "Failed to get applications report", volleyError));
            }
        });
    }

    private void setCurrentAdapter() {
        listView.setAdapter(adapter);
        // getGroupCount is fixed at 1, so this expands the single header group; the rows inside it
        // appear once cachedAppsInstalled is set.
        for (int i = 0; i < adapter.getGroupCount(); i++)
            listView.expandGroup(i);
    }

    /**************************** Nested classes and their support methods **************************/

    public class ExpandableListAdapter extends BaseExpandableListAdapter {
        /**
         * Upper-cases only the first character, e.g. "maps" becomes "Maps"; the rest keeps its
         * case.
         */
        private String capitalizeFirstLetter(String s) {
            return s.substring(0, 1).toUpperCase() + s.substring(1);
        }

        @Override
        public int getGroupCount() {
            return 1;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The child count follows the cached app list, or is 0 before any reply, which lets
            // the header render while loading.
            return cachedAppsInstalled != null ? cachedAppsInstalled.apps.size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return 1;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return cachedAppsInstalled != null ? cachedAppsInstalled.apps.get(childPosition) : null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            HeaderHolder holder;
            // A new header view gets a HeaderHolder stored as its tag; a recycled view hands it
            // back from the tag.
            if (convertView == null) {
                convertView =
                        LayoutInflater.from(getActivity()).inflate(R.layout.report_list_header,
                                parent, false);
                holder = new HeaderHolder(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (HeaderHolder) convertView.getTag();
            }

            int numberOfApps = (cachedAppsInstalled != null)
                    ? cachedAppsInstalled.apps.size()
                    : 0;

            holder.headerImage.setImageResource(R.mipmap.global_device);
            // Singular only for exactly one app: 1 gives "1 app installed on your device", while 0
            // or 3 give "apps". The number is wrapped in a font tag by buildColouredString, and
            // Html.fromHtml turns that into styled text.
            String androidTerm = ((numberOfApps == 1)
                    ? " app"
                    : " apps");
            holder.headerText.setText(
                    Html.fromHtml(holder.buildColouredString(numberOfApps) +
                            androidTerm + " installed on your device"));
            holder.setDetailText("Many free apps, including lots of popular games, depend on built-in ad libraries to generate revenue. These apps typically integrate bundled ads from one or more mobile ad networks.");

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {

            ItemHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.view_percentage_report_item, parent, false);
                holder = new ItemHolder(convertView);
                convertView.setTag(holder);
                // The image is hidden only when the row is first inflated; recycled rows come back
                // still hidden because nothing here shows it again.
                holder.image.setVisibility(View.GONE);
            }
            else {
                holder = (ItemHolder) convertView.getTag();
            }

            AppsInstalled.App app = (AppsInstalled.App) getChild(groupPosition, childPosition);
            String capitalisedName = capitalizeFirstLetter(app.name);

            holder.name.setText(capitalisedName);
            // Percent is hidden on every bind, leaving the capitalised name as the row's only
            // content.
            holder.percent.setVisibility(View.GONE);

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

    }

    /**
     * Holds the header's three widgets, bound once per inflated header and reused through the view
     * tag.
     */
    public class HeaderHolder {
        @Bind(R.id.header_text) TextView headerText;
        @Bind(R.id.header_image) ImageView headerImage;
        @Bind(R.id.detail_text) TextView detailText;


        public HeaderHolder(View v) {
            ButterKnife.bind(this, v);
        }

        private void setDetailText(String s) {
            detailText.setText(s);
            detailText.setVisibility(View.VISIBLE);
        }

        /**
         * Wraps the number in an HTML font tag with a fixed colour, e.g. 3 becomes <font
         * color='#0096FF'>3</font>, for getGroupView to pass through Html.fromHtml.
         */
        private String buildColouredString(int i) {
            return "<font color='"
                    + "#0096FF"
                    + "'>" + Integer.toString(i) + "</font>";
        }
    }

    /**
     * Holds a child row's widgets; getChildView hides image and percent and writes only name.
     */
    public class ItemHolder {
        @Bind(R.id.percentage_report_item_image) ImageView image;
        @Bind(R.id.percentage_report_item_name) TextView name;
        @Bind(R.id.percentage_report_item_percent) TextView percent;


        public ItemHolder(View v) {
            ButterKnife.bind(this, v);
        }
    }


}
