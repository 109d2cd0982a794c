/*
 * Shows the detail screen for one security test, placing the device's own result beside the share
 * of devices affected worldwide, with explanatory text for that test. updateScoreCards combines
 * the cached global vulnerability JSON with the device results in HomeActivity.securityTests into
 * StatCard entries. onCreateView then picks the card whose name matches the test passed in the
 * arguments, so updateScoreCards must run with data cached before the view is created for a card
 * to show. The activity field must be set before either method runs, since both read strings
 * through it. Progress and title changes go out as EventBus events.
 */
package com.pelrinix.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.pelrinix.android.R;
import com.pelrinix.android.events.ProgressCompleteEvent;
import com.pelrinix.android.events.ProgressFailureEvent;
import com.pelrinix.android.events.ProgressUpdatingEvent;
import com.pelrinix.android.events.SetTitleEvent;
import com.pelrinix.android.models.DetailedTests;
import com.pelrinix.android.ui.home.HomeActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatFragment extends Fragment {
    /**
     * Only updateScoreCards fills this list and nothing clears it, so repeated calls append
     * further cards. The search in onCreateView keeps the last match.
     */
    private ArrayList<StatCard> statCards;
    /**
     * Raw array of global entries, each holding a key and a value object with title, description
     * and affected. It is set from outside and read by updateScoreCards.
     */
    public JSONArray cachedGlobalVulnerabilities;
    /**
     * Source of string resources for setDetailsForTitle and updateScoreCards. Nothing here assigns
     * it, so the caller must set it before those methods run.
     */
    public Activity activity;

    // Fragment Views
    @Bind(R.id.fragment_stat_left_content) LinearLayout leftContent;
    @Bind(R.id.fragment_stat_right_content) LinearLayout rightContent;
    @Bind(R.id.fragment_stat_what_label) TextView whatLabel;
    @Bind(R.id.fragment_stat_why_label) TextView whyLabel;
    @Bind(R.id.fragment_stat_how_label) TextView howLabel;
    @Bind(R.id.fragment_stat_how_label_title) TextView howLabelTitle;
    @Bind(R.id.fragment_stat_left_title) TextView leftTitle;
    @Bind(R.id.fragment_stat_right_title) TextView rightTitle;


    public StatFragment() {
        statCards = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stat, container, false);
        ButterKnife.bind(this, rootView);

        // The fragment must be created with arguments. A missing or null TEST entry leaves the
        // layout as inflated.
        final DetailedTests selectedTest = (DetailedTests) getArguments().getSerializable("TEST");
        StatCard testCard = null;
        if (selectedTest != null) {
            // There is no break, so when several cards share the name the last one wins. With no
            // match nothing below runs and the layout keeps its defaults.
            for (StatCard card : statCards) {
                if (card.name.equals(selectedTest.name)) {
                    testCard = card;
                }
            }

            if (testCard != null) {
                leftTitle.setText(testCard.leftTitle);
                rightTitle.setText(testCard.rightTitle);

                // Cleared first so that views from an earlier pass are not stacked under the new
                // ones.
                leftContent.removeAllViews();
                rightContent.removeAllViews();

                ImageView imageView = new ImageView(getActivity());
                // leftScore is the device score floored in updateScoreCards, so only a full 100
                // shows the pass icon. A score of 99.9 floors to 99 and shows the warning icon.
                if (testCard.leftScore == 100) {
                    imageView.setImageResource(R.mipmap.global_pass);
                } else {
                    imageView.setImageResource(R.mipmap.global_warning);
                }

                // Inflating with rightContent as root attaches the percent view to it and returns
                // rightContent, so the lookup below searches inside it.
                View riskPercentView = inflater.inflate(R.layout.view_risk_percent, rightContent);
                TextView riskPercentTextView = (TextView)riskPercentView.findViewById(R.id.risk_percent);
                // %s%% renders a right score of 42 as 42%.
                riskPercentTextView.setText(String.format("%s%%", testCard.rightScore));

                leftContent.addView(imageView);

                // Details are chosen by the test name, while the label is what reaches the title
                // bar through SetTitleEvent.
                setDetailsForTitle(selectedTest.name);

                EventBus.getDefault().post(new SetTitleEvent(selectedTest.label));
            }
        }

        return rootView;
    }

    /**
     * Fills the what, why and how texts from string resources chosen by the test name; these names
     * match the test keys used in updateScoreCards. An unknown name only prints a stack trace and
     * leaves the four labels unchanged.
     */
    private void setDetailsForTitle(String title) {
        switch (title) {
            case "os":
                whatLabel.setText(activity.getString(R.string.os_what));
                whyLabel.setText(activity.getString(R.string.os_why));
                howLabelTitle.setText(activity.getString(R.string.os_how_title));
                howLabel.setText(activity.getString(R.string.os_how));
                break;
            case "jailbreakOrRoot":
                whatLabel.setText(activity.getString(R.string.root_what));
                whyLabel.setText(activity.getString(R.string.root_why));
                howLabelTitle.setText(activity.getString(R.string.root_how_title));
                howLabel.setText(activity.getString(R.string.root_how));
                break;
            case "networkSecurity":
                whatLabel.setText(activity.getString(R.string.wifi_what));
                whyLabel.setText(activity.getString(R.string.wifi_why));
                howLabelTitle.setText(activity.getString(R.string.wifi_how_title));
                howLabel.setText(activity.getString(R.string.wifi_how));
                break;
            case "passcode":
                whatLabel.setText(activity.getString(R.string.passcode_what));
                whyLabel.setText(activity.getString(R.string.passcode_why));
                howLabelTitle.setText(activity.getString(R.string.passcode_how_title));
                howLabel.setText(activity.getString(R.string.passcode_how));
                break;
            case "adbdDebuggable":
                whatLabel.setText(activity.getString(R.string.adb_what));
                whyLabel.setText(activity.getString(R.string.adb_why));
                howLabelTitle.setText(activity.getString(R.string.adb_how_title));
                howLabel.setText(activity.getString(R.string.adb_how));
                break;
            case "unknownSources":
                whatLabel.setText(activity.getString(R.string.unknown_sources_what));
                whyLabel.setText(activity.getString(R.string.unknown_sources_why));
                howLabelTitle.setText(activity.getString(R.string.unknown_sources_how_title));
                howLabel.setText(activity.getString(R.string.unknown_sources_how));
                break;
            default:
                Exception exp = new Exception("Unknown test with name: " + title);
                exp.printStackTrace();
        }
    }

    /**
     * Turns the value's affected string, a fraction, into a rounded whole percent: 0.375 becomes
     * 37.5, which rounds to 38. If the affected entry is missing, the JSON exception is printed
     * and the method returns -1.
     */
    private int getAffectedPercent(JSONObject value) {
        double affected = -1;

        try {
            affected = Double.parseDouble(value.getString("affected"));
            affected *= 100;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return (int)Math.round(affected);
    }

    /**
     * Builds a StatCard for each global entry whose key maps to a test the device has results for,
     * and brackets the work with progress events. With nothing cached it returns without posting
     * any event.
     */
    public void updateScoreCards() {
        if (cachedGlobalVulnerabilities != null) {
            EventBus.getDefault().post(new ProgressUpdatingEvent());

            try {
                // A JSON error in any entry stops the whole loop and posts a failure instead of
                // completion. Cards already added stay in the list.
                for (int i = 0; i < cachedGlobalVulnerabilities.length(); i++) {
                    JSONObject json = cachedGlobalVulnerabilities.getJSONObject(i);

                    JSONObject value = json.getJSONObject("value");
                    String badge = value.getString("title");
                    String description = value.getString("description");
                    // Global figure shown on the right side of the card.
                    int percent = getAffectedPercent(value);
                    String key = json.getString("key");

                    // Entries are skipped while the device results in HomeActivity are not yet
                    // loaded, but completion is still posted.
                    if (HomeActivity.securityTests != null && HomeActivity.securityTests.tests != null) {
                        String testKey = "";
                        int globalPercentStringId = -1;

                        // Maps each lower-cased server key to the test key used in
                        // HomeActivity.securityTests and to the title for the global percentage;
                        // for example, insecure-wifi maps to networkSecurity. An unrecognized key
                        // prints a stack trace that lists the known test keys.
                        switch (key.toLowerCase()) {
                            case "last-checkin":
                                break;
                            case "data-security":
                                testKey = "dataSecurity";
                                globalPercentStringId = R.string.global_item_data_security_percent_global_title;
                                break;
                            case "insecure-wifi":
                                testKey = "networkSecurity";
                                globalPercentStringId = R.string.global_item_wifi_percent_global_title;
                                break;
                            case "os-version":
                                testKey = "os";
                                globalPercentStringId = R.string.global_item_os_percent_global_title;
                                break;
                            case "lock-state":
                                testKey = "passcode";
                                globalPercentStringId = R.string.global_item_passcode_percent_global_title;
                                break;
                            case "rooted":
                                testKey = "jailbreakOrRoot";
                                globalPercentStringId = R.string.global_item_root_percent_global_title;
                                break;
                            case "adbd-debuggable":
                                testKey = "adbdDebuggable";
                                globalPercentStringId = R.string.global_item_adb_percent_global_title;
                                break;
                            case "unknown-sources":
                                testKey = "unknownSources";
                                globalPercentStringId = R.string.global_item_unknown_sources_percent_global_title;
                                break;
                            default:
                                Exception exp = new Exception("Unknown stat card with key: " + key + ". Available keys: " + HomeActivity.securityTests.tests.keySet().toString());
                                exp.printStackTrace();
                        }

                        // A card is built only when the device has a result for the mapped test
                        // key.
                        if (HomeActivity.securityTests.tests.containsKey(testKey)) {
                            DetailedTests test = HomeActivity.securityTests.tests.get(testKey);

                            // Floored, so a score of 87.6 becomes 87. The left side gets the
                            // device's test description and score, and the right side gets the
                            // global title and percent.
                            int testPercent = (int)Math.floor(test.score);
                            statCards.add(new StatCard(testKey, badge, description, test.description, testPercent, activity.getString(globalPercentStringId), percent));
                        }
                    }
                }

                EventBus.getDefault().post(new ProgressCompleteEvent());
            } catch (JSONException e) {
                e.printStackTrace();
                EventBus.getDefault().post(new ProgressFailureEvent(getActivity(), "Error parsing global activity data", e.getMessage()));
            }
        }
    }

    /**
     * Pairs one test's device result (left) with the global figures for it (right). name holds the
     * test key that onCreateView matches against the selected test's name.
     */
    public class StatCard {
        public String name;
        public String title;
        public String description;
        public String leftTitle;
        public int leftScore;
        public String rightTitle;
        public int rightScore;

        public StatCard(String name, String title, String description, String leftTitle, int leftScore, String rightTitle, int rightScore) {
            this.name = name;
            this.title = title;
            this.description = description;
            this.leftTitle = leftTitle;
            this.leftScore = leftScore;
            this.rightTitle = rightTitle;
            this.rightScore = rightScore;
        }
    }
}
