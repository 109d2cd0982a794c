/*
 * Robolectric tests of the home screen against the stub server. Most sync a device, open
 * HomeActivity and wait until its domain scores take clicks. They then navigate by tapping scores,
 * list rows and back, and check titles, lists and dialogs against what the server returns when
 * asked directly through Answer callbacks. Private helpers share the steps: openHome waits for
 * readiness, tapScore and back move through the fragment back stack and drain the main looper, and
 * rows, children and text read views as their adapters build them. Tests that call stub.reset
 * check what home shows from its cache or as a failure once the server refuses the device.
 */
package com.pelrinix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.design.widget.TabLayout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelrinix.android.events.NavigateEvent;
import com.pelrinix.android.models.DetailedTests;
import com.pelrinix.android.models.VulnerabilityReport;
import com.pelrinix.android.ui.home.HomeActivity;
import com.pelrinix.android.ui.home.VulnerabilitiesFragment;
import com.pelrinix.android.ui.settings.SettingsActivity;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestSupport {

    /**
     * Home once it shows a score (its domain scores take taps from then on) and has had the time
     * to fetch the tests again after it.
     */
    private static HomeActivity openHome() {
        return openHome(Robolectric.buildActivity(HomeActivity.class).setup());
    }

    private static HomeActivity openHome(ActivityController<HomeActivity> controller) {
        HomeActivity home = controller.get();
        // The score's parent gets its click listener only once a score is shown, so polling it
        // avoids tapping a dead view.
        waitFor(() -> ((View) home.findViewById(R.id.system_score_text).getParent()).hasOnClickListeners());
        idleFor(1000);
        return home;
    }

    @Test
    public void homeShowsScoreAndShowsItAgainBeforeServerAnswers() throws Exception {
        syncDevice();
        Answer<JSONObject> expected = new Answer<>();
        // The test fetches the score itself through the app's server client, so the expected
        // values are whatever the stub answers.
        app().getServer().fetchDeviceScore(app(), expected, expected);
        JSONObject score = expected.await().value;

        HomeActivity home = openHome();
        // Waits rather than asserts, because the first text can be a cached value that the fetch
        // replaces.
        waitFor(() -> text(home, R.id.score_text_view).equals(score.optString("score")));
        waitFor(() -> text(home, R.id.config_score_text).equals(score.optJSONObject("domains").optString("config")));
        assertEquals(score.getJSONObject("domains").getString("system"), text(home, R.id.system_score_text));
        assertEquals(score.getJSONObject("domains").getString("network"), text(home, R.id.network_score_text));
        assertFalse(text(home, R.id.score_date_text_view).isEmpty());
        assertFalse(text(home, R.id.score_summary_text_view).isEmpty());
        // The cached score is stored as compact JSON, so the check looks for "score": followed
        // directly by the number, with no space.
        assertTrue(app().getSecurePreferences().getString(HomeActivity.CACHED_SCORE, "").contains("\"score\":" + score.getInt("score")));

        // The home fragment's view made again, as on a return from a back stack, shows it too.
        FragmentManager fragments = home.getSupportFragmentManager();
        // Detaching and attaching the same fragment destroys and rebuilds its view, so the score
        // must be restored onto a new view.
        Fragment homeFragment = fragments.findFragmentById(R.id.home_fragment);
        fragments.beginTransaction().detach(homeFragment).attach(homeFragment).commit();
        fragments.executePendingTransactions();
        waitFor(() -> text(home, R.id.score_text_view).equals(score.optString("score")));

        // After the reset the server no longer serves this device, so the next home can only show
        // the score from its cache.
        stub.reset();
        HomeActivity next = openHome();
        waitFor(() -> text(next, R.id.score_text_view).equals(score.optString("score")));
    }

    @Test
    public void scoreColourAndSummaryFollowTheirBands() {
        registerDevice();
        // With the server refusing, home cannot replace the score written below, so each pass
        // shows exactly that band.
        stub.reset();
        // Each row holds a score, the expected ring drawable and the expected summary. The rows 24
        // and 25 pin the edge between the first two ring drawables. Row 25 also shows the ring
        // band and the summary band differ: the ring changes at 25 while the summary stays on the
        // bad text. A score of -1 gives the unknown summary.
        int[][] bands = {{-1, R.drawable.circular_ring_red, R.string.home_scan_description_unknown},
                {24, R.drawable.circular_ring_red, R.string.home_scan_description_bad},
                {25, R.drawable.circular_ring_yellow, R.string.home_scan_description_bad},
                {50, R.drawable.circular_ring_yellow, R.string.home_scan_description_medium},
                {70, R.drawable.circular_ring_green, R.string.home_scan_description_good}};
        for (int[] band : bands) {
            app().getSecurePreferences().edit().putString(HomeActivity.CACHED_SCORE,
                    "{\"score\":" + band[0] + ",\"domains\":{\"network\":1,\"system\":2,\"config\":3}}").apply();
            HomeActivity home = openHome();
            ProgressBar ring = (ProgressBar) home.findViewById(R.id.circular_progress_bar);
            assertEquals("ring of " + band[0], band[1], shadowOf(ring.getProgressDrawable()).getCreatedFromResId());
            assertEquals(home.getString(band[2]), text(home, R.id.score_summary_text_view));
        }
    }

    /** The rows of the list on top, as its adapter shows them. */
    private static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Building each row with getView and no convert view works even though the list was
            // never laid out.
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void tapScore(HomeActivity home, int scoreId) {
        ((View) home.findViewById(scoreId).getParent()).performClick();
        // Draining the looper runs the fragment transaction the click queued, so the new screen
        // exists on return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView testList(HomeActivity home) {
        return (ListView) home.findViewById(R.id.list_view);
    }

    @Test
    public void systemAndConfigListsShowGradedTestsSortedByLabel() throws Exception {
        syncDevice();
        HomeActivity home = openHome();
        // The lists read this static field, so tapping before it is set would show an empty list.
        waitFor(() -> HomeActivity.securityTests != null);

        tapScore(home, R.id.config_score_text);
        assertEquals("Configuration", home.getSupportActionBar().getTitle());
        List<View> config = rows(testList(home));
        assertEquals(5, config.size());
        List<String> labels = new ArrayList<>();
        for (View row : config) {
            labels.add(text(row, R.id.item_title));
            Spanned score = (Spanned) ((TextView) row.findViewById(R.id.item_score)).getText();
            // The grade is the text before the first colon, lowercased; for example "Good: …"
            // gives "good", which keys GRADE_COLOURS.
            String grade = score.toString().substring(0, score.toString().indexOf(':')).toLowerCase();
            ForegroundColorSpan[] colours = score.getSpans(0, 1, ForegroundColorSpan.class);
            // Of the colour spans covering the first character, the last one returned must carry
            // the grade's colour.
            assertEquals(grade, GRADE_COLOURS.get(grade).intValue(), colours[colours.length - 1].getForegroundColor());
            assertFalse(grade, Arrays.asList(score.getSpans(0, score.length(), Object.class)).contains(null));
        }
        List<String> sorted = new ArrayList<>(labels);
        // A case-insensitive sort, so, for example, "app" sorts before "Bluetooth"; an ordinary
        // sort would put the capital first.
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, labels);

        back(home);
        tapScore(home, R.id.system_score_text);
        // The system list is filled asynchronously, so the test waits for its two rows before
        // reading the second.
        waitFor(() -> testList(home).getAdapter().getCount() == 2);
        assertEquals("System", home.getSupportActionBar().getTitle());
        assertTrue(text(rows(testList(home)).get(1), R.id.item_title).equals("Vulnerabilities"));
    }

    /**
     * The grades come in pairs that share a colour: excellent and good, na and fair, weak and
     * poor.
     */
    private static final Map<String, Integer> GRADE_COLOURS = Map.of("excellent", 0xFF7ECF54, "good", 0xFF7ECF54,
            "na", 0xFFFF941A, "fair", 0xFFFF941A, "weak", 0xFFFF3A1A, "poor", 0xFFFF3A1A);

    @Test
    public void statCardShowsDeviceResultBesideGlobalShare() throws Exception {
        syncDevice();
        HomeActivity home = openHome();
        waitFor(() -> HomeActivity.securityTests != null);
        Answer<JSONArray> global = new Answer<>();
        app().getServer().fetchGlobalVulnerabilities(global, global);
        global.await();
        tapScore(home, R.id.config_score_text);
        ListView list = testList(home);
        int root = -1;
        // Finds the row by test name rather than position, since the list is sorted by label. If
        // no row matched, root would stay -1.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((DetailedTests) list.getAdapter().getItem(i)).name.equals("jailbreakOrRoot")) {
                root = i;
            }
        }

        // A null view is accepted here; the click listener only needs the position.
        list.performItemClick(null, root, root);
        shadowOf(Looper.getMainLooper()).idle();

        DetailedTests test = HomeActivity.securityTests.tests.get("jailbreakOrRoot");
        assertEquals(test.label, home.getSupportActionBar().getTitle());
        assertEquals(test.description, text(home, R.id.fragment_stat_left_title));
        assertEquals(home.getString(R.string.global_item_root_percent_global_title), text(home, R.id.fragment_stat_right_title));
        String affected = "";
        for (int i = 0; i < global.value.length(); i++) {
            if (global.value.getJSONObject(i).getString("key").equals("rooted")) {
                affected = global.value.getJSONObject(i).getJSONObject("value").getString("affected");
            }
        }
        // The share is a fraction; for example "0.123" becomes 12.3, rounds to 12, and is shown as
        // "12%".
        assertEquals(Math.round(Double.parseDouble(affected) * 100) + "%", text(home, R.id.risk_percent));
        assertEquals(home.getString(R.string.root_what), text(home, R.id.fragment_stat_what_label));
        assertEquals(home.getString(R.string.root_how), text(home, R.id.fragment_stat_how_label));
    }

    @Test
    public void vulnerabilitiesAreSplitIntoHighMediumLowTabs() throws Exception {
        syncDevice();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = openHome(controller);
        tapScore(home, R.id.system_score_text);
        waitFor(() -> testList(home).getAdapter().getCount() == 2);
        testList(home).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Vulnerabilities", home.getSupportActionBar().getTitle());
        TabLayout tabs = (TabLayout) home.findViewById(R.id.vulns_tab_layout);
        ExpandableListView list = (ExpandableListView) home.findViewById(R.id.vulns_list);
        // The stub holds one vulnerability per band, and the tabs run high, medium, low.
        String[] expected = {"CVE-STUB-0001", "CVE-STUB-0002", "CVE-STUB-0003"};
        for (int tab = 0; tab < 3; tab++) {
            tabs.getTabAt(tab).select();
            ExpandableListAdapter adapter = list.getExpandableListAdapter();
            assertEquals(tabs.getTabAt(tab).getText().toString(), 1, adapter.getChildrenCount(0));
            View row = adapter.getChildView(0, 0, true, null, list);
            assertEquals(expected[tab], text(row, R.id.item_title));
        }

        // Leaving home and coming back keeps the Low tab, and the header and list follow it.
        controller.pause().resume();
        // This runs after the pause and resume, which leave the last selected tab (Low) in place,
        // and gives home time to rebuild its header and list.
        idleFor(1000);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals("1 low severity vulnerability on your device", text(adapter.getGroupView(0, true, null, list), R.id.header_text));
        assertEquals("CVE-STUB-0003", text(adapter.getChildView(0, 0, true, null, list), R.id.item_title));
    }

    @Test
    public void vulnerabilityTabsFollowCvssBands() throws Exception {
        syncDevice();
        HomeActivity home = openHome();
        // The cast to VulnerabilitiesFragment below relies on navigation 6 opening the
        // vulnerabilities screen.
        EventBus.getDefault().post(new NavigateEvent(6));
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<VulnerabilityReport> reports = new ArrayList<>();
        for (String cvss : new String[] {"3.9", "4.0", "6.9", "7.0"}) {
            // Each report's cve is its own cvss text, so the lists show which band each score fell
            // into.
            reports.add(new Gson().fromJson("{\"cve\":\"" + cvss + "\",\"cvss\":" + cvss + "}", VulnerabilityReport.class));
        }

        ((VulnerabilitiesFragment) top(home)).updateVulnerabilityReport(reports);

        TabLayout tabs = (TabLayout) home.findViewById(R.id.vulns_tab_layout);
        ExpandableListView list = (ExpandableListView) home.findViewById(R.id.vulns_list);
        // 7.0 is high, 4.0 and 6.9 are medium, and 3.9 is low, so each band includes its lower
        // edge.
        String[][] expected = {{"7.0"}, {"4.0", "6.9"}, {"3.9"}};
        for (int tab = 0; tab < 3; tab++) {
            tabs.getTabAt(tab).select();
            assertEquals(expected[tab].length, list.getExpandableListAdapter().getChildrenCount(0));
            for (int i = 0; i < expected[tab].length; i++) {
                assertEquals(expected[tab][i], ((VulnerabilityReport) list.getExpandableListAdapter().getChild(0, i)).cve);
            }
        }
    }

    /** Back, and the time that the screen's exit animation takes. */
    private static void back(HomeActivity home) {
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Fragment top(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.home_fragment);
    }

    private static ListView reportRows(HomeActivity home) {
        tapScore(home, R.id.network_score_text);
        ListView rows = (ListView) top(home).getView().findViewById(R.id.reports_list_view);
        // Row 1 starts with "Your device" only once the stats have arrived, so this wait ensures
        // the rows hold server data.
        waitFor(() -> text(rows.getAdapter().getView(1, null, rows), R.id.home_cell_title).startsWith("Your device"));
        return rows;
    }

    @Test
    public void networkScreenShowsReportStats() throws Exception {
        syncDevice();
        HomeActivity home = openHome();
        Answer<JSONObject> stats = new Answer<>();
        app().getServer().fetchReportStats(stats, stats);
        JSONObject expected = stats.await().value;

        List<View> rows = rows(reportRows(home));

        assertEquals("Network", home.getSupportActionBar().getTitle());
        // The int cast truncates; for example 0.347 becomes 34.7 and then 34, not 35.
        assertEquals((int) (expected.getDouble("percentUnencrypted") * 100) + "% of your network connections were unprotected",
                text(rows.get(0), R.id.home_cell_title));
        // The prefixes "organization" and "countr" match both the singular and the plural wording.
        assertTrue(text(rows.get(1), R.id.home_cell_title).startsWith(
                "Your device communicated with " + expected.getInt("numberOfOrganizations") + " organization"));
        assertTrue(text(rows.get(2), R.id.home_cell_title).startsWith(
                "Your device communicated with servers in " + expected.getInt("numberOfCountries") + " countr"));
    }

    private static ExpandableListView openReport(HomeActivity home, int row) {
        reportRows(home).performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        return (ExpandableListView) top(home).getView().findViewById(R.id.home_percentage_report_list);
    }

    private static List<String> children(ExpandableListView list, int group) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(group); i++) {
            names.add(text(list.getExpandableListAdapter().getChildView(group, i, false, null, list), R.id.percentage_report_item_name));
        }
        return names;
    }

    @Test
    public void organizationReportHasTodayAndMonthAndOpensDetail() throws Exception {
        syncDevice();
        HomeActivity home = openHome();

        ExpandableListView list = openReport(home, 1);
        waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals("Organizations", home.getSupportActionBar().getTitle());
        assertTrue(children(list, 0).contains("This device"));
        TabLayout tabs = (TabLayout) top(home).getView().findViewById(R.id.home_percentage_report_tab_layout);
        assertEquals("This Month", tabs.getTabAt(1).getText());
        tabs.getTabAt(1).select();
        assertTrue(children(list, 0).contains("This device"));

        // A flat position counts group 0's header as 0, so child i of the expanded group sits at 1
        // + i.
        list.performItemClick(null, 1 + children(list, 0).indexOf("This device"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView detail = (ExpandableListView) top(home).getView().findViewById(R.id.home_percentage_report_list);
        waitFor(() -> detail.getExpandableListAdapter() != null && detail.getExpandableListAdapter().getGroupCount() > 0);
        assertEquals("This device", home.getSupportActionBar().getTitle());
        List<String> groups = new ArrayList<>();
        for (int i = 0; i < detail.getExpandableListAdapter().getGroupCount(); i++) {
            groups.add((String) detail.getExpandableListAdapter().getGroup(i));
        }
        assertEquals(List.of("Network Connections", "Countries", "Applications"), groups);
    }

    @Test
    public void secondVisitIsServedFromCacheWhenServerRefuses() throws Exception {
        syncDevice();
        HomeActivity home = openHome();
        // The first visit fills the cache. The two backs leave the report and then the network
        // screen, so openReport starts again from home.
        ExpandableListView first = openReport(home, 2);
        waitFor(() -> first.getExpandableListAdapter() != null && first.getExpandableListAdapter().getGroupCount() == 1);
        back(home);
        back(home);
        stub.reset();

        ExpandableListView second = openReport(home, 2);

        // Only the first child is checked; it must come from the cached answer because the server
        // now refuses.
        assertEquals(List.of("Local"), children(second, 0).subList(0, 1));
    }

    @Test
    public void reportWithNoDataAnsweringAfterHomeClosedIsDropped() throws Exception {
        registerDevice();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = openHome(controller);
        // The report of a device that never synced has no data; it opens at once and home is
        // closed before the report answers.
        reportRows(home).performItemClick(null, 1, 1);
        // Running the pending transaction attaches the report before home is torn down. The test
        // asserts nothing: it passes if the late answer, delivered during idleFor, throws nothing.
        home.getSupportFragmentManager().executePendingTransactions();

        controller.pause().stop().destroy();

        idleFor(1000);
    }

    @Test
    public void applicationsListShowsInstalledApps() throws Exception {
        syncDevice();
        HomeActivity home = openHome();
        Answer<JSONObject> apps = new Answer<>();
        app().getServer().fetchAppsInstalled(apps, apps);
        JSONArray expected = apps.await().value.getJSONArray("apps");

        EventBus.getDefault().post(new NavigateEvent(3));
        shadowOf(Looper.getMainLooper()).idle();

        ExpandableListView list = (ExpandableListView) home.findViewById(R.id.apps_list);
        // Waits until the list length equals the server's app count, which also covers the list
        // being filled at all.
        waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) == expected.length());
        assertTrue(expected.length() > 0);
        String name = expected.getJSONObject(0).getString("name");
        // Home capitalises the first letter; for example "maps" is shown as "Maps".
        assertEquals(name.substring(0, 1).toUpperCase() + name.substring(1), children(list, 0).get(0));
        assertEquals("Applications", home.getSupportActionBar().getTitle());
    }

    @Test
    public void progressShowsWhileUpdatingAndFailureOffersDetails() throws Exception {
        syncDevice();
        HomeActivity home = openHome();
        reportRows(home);
        // The progress dialog is shown while the stats load; once the latest dialog is hidden, the
        // loop picks the last ProgressDialog shown.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        ProgressDialog progress = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                progress = (ProgressDialog) dialog;
            }
        }
        assertEquals(home.getString(R.string.home_updating), shadowOf(progress).getMessage().toString());

        // With the server refusing, opening applications fails, and the snackbar's action opens a
        // dialog whose message contains the 401 status.
        stub.reset();
        EventBus.getDefault().post(new NavigateEvent(3));
        View content = home.findViewById(android.R.id.content);
        waitFor(() -> content.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals("Failed to get applications report", text(content, android.support.design.R.id.snackbar_text));
        content.findViewById(android.support.design.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) details.findViewById(android.R.id.message)).getText().toString().contains("401"));
    }

    @Test
    public void backPopsScreensAndAsksBeforeExit() throws Exception {
        syncDevice();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = openHome(controller);
        waitFor(() -> HomeActivity.securityTests != null);
        // A pull to refresh first: its overlay leaves removed fragments behind in the manager.
        FragmentManager fragments = home.getSupportFragmentManager();
        // The completed overlay is dismissed through its own button, so the back stack tests below
        // run with leftover removed fragments in the manager.
        pullToRefresh((SwipeRefreshLayout) home.findViewById(R.id.home_swipe_refresh));
        deliverScanResults();
        waitFor(() -> fragments.findFragmentByTag(HomeActivity.FRAGMENT_SYNC_COMPLETED) != null);
        fragments.findFragmentByTag(HomeActivity.FRAGMENT_SYNC_COMPLETED).getView().findViewById(R.id.sync_complete_button).performClick();
        idleFor(1000);
        tapScore(home, R.id.config_score_text);
        String label = ((DetailedTests) testList(home).getAdapter().getItem(0)).label;
        testList(home).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(label, home.getSupportActionBar().getTitle());

        back(home);
        assertEquals("Configuration", home.getSupportActionBar().getTitle());
        testList(home).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Reopening the same test after a back must push one entry again, not stack a duplicate:
        // the list entry plus the test entry make two.
        assertEquals("the same test opens again", 2, fragments.getBackStackEntryCount());
        assertEquals(label, home.getSupportActionBar().getTitle());
        back(home);
        back(home);
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
        // At the root, the up arrow is off and back asks before exiting.
        assertFalse((home.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        home.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms the exit; home must then be finishing.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());

        shadowOf(home).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();
        // Destroying home must unregister it from the bus, or later events would reach a dead
        // activity.
        assertFalse("home still on the event bus", EventBus.getDefault().isRegistered(home));
    }
}
