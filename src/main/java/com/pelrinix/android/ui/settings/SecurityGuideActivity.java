/*
 * Downloads a list of security guidelines and shows each one as a row whose content text the user
 * can show or hide by tapping. onCreate binds the views, wires the tap toggle and the up arrow,
 * posts a progress event and asks the Server for the guide. The response handler parses the
 * "guide" array into guideLines and only then creates and sets the adapter, so the adapter never
 * runs with guideLines null. Back and every menu item close the screen with a slide animation, and
 * resume and pause are reported to MainApplication.
 */
package com.pelrinix.android.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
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
import com.pelrinix.android.networking.Server;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityGuideActivity extends AppCompatActivity {

    /**
     * Reads guideLines directly, so it is valid only after the response handler has filled that
     * list.
     */
    public class SecurityGuideListAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return guideLines.size();
        }

        @Override
        public Object getItem(int i) {
            return guideLines.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates a new row on every call and ignores the recycled view, so each row's
            // content starts with whatever visibility the layout gives it.
            LayoutInflater inflater = (LayoutInflater) SecurityGuideActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View guidelineView = inflater.inflate(R.layout.item_security_guideline, viewGroup, false);
            GuidelineViewHolder viewHolder = new GuidelineViewHolder(guidelineView);

            SecurityGuideFactor guide = guideLines.get(i);
            viewHolder.setTitle(guide.title);
            viewHolder.setContent(guide.content);

            return guidelineView;
        }
    }

    public class GuidelineViewHolder {
        @Bind(R.id.guideline_title)
        TextView title;

        @Bind(R.id.guideline_content)
        TextView content;

        public GuidelineViewHolder(View view) {
            ButterKnife.bind(this, view);
        }

        public void setTitle(String title) {
            // Both texts go through Html.fromHtml, so guide strings from the server may carry
            // markup.
            this.title.setText(Html.fromHtml(title));
        }

        public void setContent(String content) {
            this.content.setText(Html.fromHtml(content));
        }
    }

    private ArrayList<SecurityGuideFactor> guideLines;

    @Bind(R.id.security_guide_list_view)
    ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.activity_security_guide);
        // Binding must come before listView is touched below, because binding is what assigns the
        // field.
        ButterKnife.bind(this);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // Binds a holder to the tapped row to reach its content view and flips it between
                // GONE and VISIBLE. A row rebuilt by getView does not keep this state.
                GuidelineViewHolder viewHolder = new GuidelineViewHolder(view);
                if (viewHolder.content.getVisibility() == View.GONE) {
                    viewHolder.content.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.content.setVisibility(View.GONE);
                }
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        MainApplication app = (MainApplication) getApplication();
        Server server = app.getServer();

        // Progress starts here and ends with either ProgressCompleteEvent or ProgressFailureEvent
        // from the callbacks below.
        EventBus.getDefault().post(new ProgressUpdatingEvent());
        server.fetchSecurityGuide(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                EventBus.getDefault().post(new ProgressCompleteEvent());

                Gson gson = new Gson();
                // A new list replaces any earlier one. On a JSONException, the guidelines parsed
                // before the error are kept, and the adapter is still set with them.
                guideLines = new ArrayList<>();
                try {
                    JSONArray dataArray = jsonObject.getJSONArray("guide");
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject guidelineObj = dataArray.getJSONObject(i);
                        // Each element is turned back into a string so Gson can fill title and
                        // content by name.
                        SecurityGuideFactor guideline = gson.fromJson(guidelineObj.toString(), SecurityGuideFactor.class);
                        guideLines.add(guideline);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                SecurityGuideListAdapter listAdapter = new SecurityGuideListAdapter();
                listView.setAdapter(listAdapter);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                EventBus.getDefault().post(new ProgressFailureEvent(SecurityGuideActivity.this, "Failed to download security guidelines", volleyError));
            }
        });

    }

    /**
     * Gson target for one guide entry; both fields are passed to Html.fromHtml in the view holder.
     */
    public class SecurityGuideFactor {
        public String title;
        public String content;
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the slide animation applies to the closing activity.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the up arrow included, acts as back and is reported as handled.
        onBackPressed();
        return true;
    }
}
