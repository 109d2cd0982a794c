/*
 * Runs the home screen of a registered device and sends an unregistered one to the welcome screen.
 * Each resume and each ScoreEvent fetches the security tests, sorts them into the system and
 * configuration lists, and then starts the global and device vulnerability requests, whose answers
 * feed the stat and vulnerabilities screens. NavigateEvents push list screens over the home
 * container with a back stack entry, and back pops them or asks to exit. Progress is reported by
 * posting EventBus events around each request. Report caches are kept in memory for the screens,
 * and the latest risk score is saved in secure preferences so a saved one can be shown before the
 * server answers.
 */
package com.pelrinix.android.ui.home;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelrinix.android.MainApplication;
import com.pelrinix.android.R;
import com.pelrinix.android.events.NavigateEvent;
import com.pelrinix.android.events.ProgressCompleteEvent;
import com.pelrinix.android.events.ProgressFailureEvent;
import com.pelrinix.android.events.ProgressUpdatingEvent;
import com.pelrinix.android.events.ScoreEvent;
import com.pelrinix.android.events.SetTitleEvent;
import com.pelrinix.android.events.SyncEvent;
import com.pelrinix.android.models.DetailedTests;
import com.pelrinix.android.models.PercentageReport;
import com.pelrinix.android.models.PercentageReportItem;
import com.pelrinix.android.models.RiskScore;
import com.pelrinix.android.models.SecurityTestDeserializer;
import com.pelrinix.android.models.SecurityTests;
import com.pelrinix.android.models.VulnerabilityReport;
import com.pelrinix.android.networking.Server;
import com.pelrinix.android.services.RegistrationIntentService;
import com.pelrinix.android.ui.StatFragment;
import com.pelrinix.android.ui.WelcomeActivity;
import com.pelrinix.android.ui.home.score_fragments.AppsListFragment;
import com.pelrinix.android.ui.home.score_fragments.ConfigListFragment;
import com.pelrinix.android.ui.home.score_fragments.NetworkListDetailFragment;
import com.pelrinix.android.ui.home.score_fragments.NetworkListFragment;
import com.pelrinix.android.ui.home.score_fragments.SystemListFragment;
import com.pelrinix.android.ui.home.sync_progress.SyncCompleteFragment;
import com.pelrinix.android.ui.home.sync_progress.SyncFailedFragment;
import com.pelrinix.android.ui.home.sync_progress.SyncInProgressFragment;
import com.pelrinix.android.ui.settings.SettingsActivity;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Both listener callbacks show the action bar again, which startSync hid, and resume the current
 * screen by hand so it reloads after a sync.
 */
public class HomeActivity extends AppCompatActivity implements SyncCompleteFragment.SyncCompleteListener, SyncFailedFragment.SyncFailedListener {
    /**
     * Tags for the sync overlay fragments; only the in-progress tag is used here, by startSync.
     */
    public static final String FRAGMENT_SYNC_IN_PROGRESS = "SYNC_IN_PROGRESS";
    public static final String FRAGMENT_SYNC_COMPLETED = "SYNC_COMPLETED";
    public static final String FRAGMENT_SYNC_FAILED = "SYNC_FAILED";
    /**
     * Serves both as the secure preferences key for the saved score and as the log tag in
     * getRiskScore.
     */
    public static final String CACHED_SCORE = "CACHED_SCORE";

    // Fragments
    private HomeActivityFragment homeFragment = new HomeActivityFragment();
    /**
     * Made once per activity and reused by onNavigationEvent, so each list keeps its tests between
     * visits; only the network detail screen is created anew on each visit.
     */
    private SystemListFragment systemListFragment = new SystemListFragment();
    private ConfigListFragment configListFragment = new ConfigListFragment();
    private NetworkListFragment networkListFragment = new NetworkListFragment();
    private AppsListFragment appsListFragment = new AppsListFragment();
    private StatFragment statFragment = new StatFragment();
    private VulnerabilitiesFragment vulnerabilitiesFragment = new VulnerabilitiesFragment();
    /**
     * Tracks the screen on top of the home container; onNavigationEvent compares it by identity to
     * avoid pushing the same screen twice.
     */
    private Fragment currentFragment = homeFragment;

    private FragmentManager fragmentManager;
    private ActionBar actionBar;
    /**
     * Set only by setRiskScore; while null, getRiskScore falls back to the score read from
     * preferences in onCreate.
     */
    private RiskScore riskScore;
    private RiskScore cachedScore;

    /**
     * Keyed by mode and filled by cacheReportForMode; lost when the activity is destroyed.
     */
    private LinkedHashMap<Integer, PercentageReport> cachedReports = new LinkedHashMap<>();
    /**
     * Keyed by category; the month map holds period 30 and the day map every other period.
     */
    private LinkedHashMap<String, LinkedHashMap<String, ArrayList<PercentageReportItem>>> cachedDayReports = new LinkedHashMap<>();
    private LinkedHashMap<String, LinkedHashMap<String, ArrayList<PercentageReportItem>>> cachedMonthReports = new LinkedHashMap<>();

    /**
     * True only while the first-run scan progress opened in onCreate is still waiting for its
     * SyncEvent.
     */
    private boolean firstRun = false;

    /**
     * Static, so it is shared by every instance and outlives the activity; each successful fetch
     * replaces it.
     */
    public static SecurityTests securityTests;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An unregistered device goes to the welcome screen, and this activity finishes before
        // setting a layout or registering on the event bus.
        if (!((MainApplication) getApplication()).getKeyChain().isDeviceRegistered()) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
            return;
        }
        startService(new Intent(this, RegistrationIntentService.class));
        setContentView(R.layout.activity_home);
        EventBus.getDefault().register(this);

        fragmentManager = getSupportFragmentManager();
        actionBar = getSupportActionBar();
        // Gives the stat screen a back reference to this activity.
        statFragment.activity = this;

        Intent intent = getIntent();

        // A launcher intent that reaches an activity which is not the task root means the task
        // already has activities underneath; finishing returns the user to them instead of
        // stacking a second home screen.
        if (!isTaskRoot()
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(intent.getAction())) {
            finish();
        } else {
            // The first-run progress covers the first scan only while it still runs, and stays
            // open until that session's SyncEvent completes it in onSyncEvent.
            firstRun = intent.getBooleanExtra("firstRun", false)
                    && ((MainApplication) getApplication()).isSyncRunning();
            if (firstRun) {
                EventBus.getDefault().post(new ProgressUpdatingEvent(getString(R.string.home_scanning_device)));
            }

            MainApplication app = (MainApplication) this.getApplication();
            // An empty string means no score was ever saved, and cachedScore then stays null.
            String scoreJson = app.getSecurePreferences().getString(CACHED_SCORE, "");
            if (!scoreJson.isEmpty()) {
                cachedScore = new Gson().fromJson(scoreJson, RiskScore.class);
            }

            // The home screen is placed with replace and no back stack entry, so it is the base
            // that onBackPressed falls back to.
            fragmentManager.beginTransaction().replace(R.id.home_fragment, currentFragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause.
        MainApplication.activityResumed();
        MainApplication app = (MainApplication) this.getApplication();
        final Server server = app.getServer();

        // Runs on every resume, so coming back from settings or another app refetches the tests.
        getSecurityTests(server);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainApplication.activityPaused();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with register in onCreate. A copy sent to the welcome screen returned before
        // registering, and for it EventBus only logs a warning.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent showSettingsActivityIntent = new Intent(this, SettingsActivity.class);
            startActivity(showSettingsActivityIntent);
            return true;
        }

        // Any item other than settings is treated as back, which covers the up arrow enabled by
        // onNavigationEvent and onSetTitleEvent.
        onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the base context so its font settings apply to views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // Pops, then takes the fragment now on top of the home container. Screens are pushed
            // with add(), not replace(), so the one underneath gets no lifecycle call when it is
            // uncovered, and it is resumed here by hand.
            fragmentManager.popBackStackImmediate();
            currentFragment = fragmentManager.findFragmentById(R.id.home_fragment);
            currentFragment.onResume();
        }
        else {
            // With nothing to pop, exit needs confirmation; the negative button does nothing
            // beyond closing the dialog.
            new AlertDialog.Builder(this)
                    .setTitle("Exit DeviceGuard")
                    .setMessage("Are you sure you want to exit DeviceGuard?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }

        // Runs after either branch: with one pushed screen, the pop drops the count from 1 to 0,
        // so the home screen becomes current and the empty title turns the action bar back to logo
        // mode.
        if (fragmentManager.getBackStackEntryCount() <= 0) {
            currentFragment = homeFragment;
            EventBus.getDefault().post(new SetTitleEvent(""));
        }
    }

    @Override
    public void syncComplete() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
        currentFragment.onResume();
    }

    @Override
    public void syncFailed() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
        currentFragment.onResume();
    }

    private void getSecurityTests(final Server server) {
        // Each request posts an updating event first and later exactly one complete or failure
        // event.
        EventBus.getDefault().post(new ProgressUpdatingEvent());

        server.fetchSecurityTests(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                EventBus.getDefault().post(new ProgressCompleteEvent());

                GsonBuilder gsonBuilder = new GsonBuilder();
                // SecurityTests is parsed through the custom deserializer; the vulnerability
                // reports below use a plain Gson.
                gsonBuilder.registerTypeAdapter(SecurityTests.class, new SecurityTestDeserializer());
                Gson gson = gsonBuilder.create();

                securityTests = gson.fromJson(response.toString(), SecurityTests.class);

                // Both lists are emptied first so a repeated fetch replaces the tests instead of
                // appending duplicates.
                systemListFragment.tests.clear();
                configListFragment.tests.clear();
                // Each test gets its JSON key as its name and is sorted by the key in lower case;
                // for example a key of OS lands in the system list, and each add refreshes that
                // list's adapter.
                for (String key : securityTests.tests.keySet()) {
                    DetailedTests test = securityTests.tests.get(key);
                    test.name = key;
                    switch (key.toLowerCase()) {
                        case "os":
                            systemListFragment.tests.add(test);
                            systemListFragment.updateListAdapter();
                            break;
                        case "passcode":
                        case "jailbreakorroot":
                        case "adbddebuggable":
                        case "networksecurity":
                        case "unknownsources":
                            configListFragment.tests.add(test);
                            configListFragment.updateListAdapter();
                            break;
                        // Data security tests are not shown in either list, and unknown keys only
                        // print a stack trace without stopping the loop.
                        case "datasecurity":
                            break;
                        default:
                            new Exception("Unknown test: " + key).printStackTrace();
                            break;
                    }
                }

                // Both vulnerability requests start only after the test lists are rebuilt, because
                // the device vulnerability handler searches systemListFragment.tests for an
                // existing vulnerabilities entry; the two requests run without waiting for each
                // other.
                getGlobalVulnerabilities(server);
                getDeviceVulnerabilities(server);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                EventBus.getDefault().post(new ProgressFailureEvent(HomeActivity.this, "Failed to get security tests", error));
            }
        });
    }

    private void getDeviceVulnerabilities(final Server server) {
        EventBus.getDefault().post(new ProgressUpdatingEvent());

        server.fetchVulnerabilities(new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                EventBus.getDefault().post(new ProgressCompleteEvent());

                ArrayList<VulnerabilityReport> vrs = new ArrayList<>();
                Gson gson = new Gson();

                try {
                    // Each array element is parsed on its own; a JSONException from a non-object
                    // element skips the rest of this handler, including the fragment update.
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject obj = response.getJSONObject(i);
                        VulnerabilityReport vr = gson.fromJson(obj.toString(), VulnerabilityReport.class);

                        vrs.add(vr);
                    }

                    vulnerabilitiesFragment.updateVulnerabilityReport(vrs);

                    // An entry labelled Vulnerabilities, in any case, is rebuilt in place;
                    // otherwise a new vulnerability test is appended to the system list.
                    boolean foundVulnTest = false;
                    for (DetailedTests test : systemListFragment.tests) {
                        if (test.label.equalsIgnoreCase("Vulnerabilities")) {
                            foundVulnTest = true;
                            test.buildVulnerabilityTest(vrs);
                            break;
                        }
                    }

                    if (!foundVulnTest) {
                        DetailedTests test = new DetailedTests().buildVulnerabilityTest(vrs);
                        systemListFragment.tests.add(test);
                        systemListFragment.updateListAdapter();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                EventBus.getDefault().post(new ProgressFailureEvent(HomeActivity.this, "Failed to get device vulnerabilities", error));
            }
        });
    }

    private void getGlobalVulnerabilities(Server server) {
        EventBus.getDefault().post(new ProgressUpdatingEvent());

        server.fetchGlobalVulnerabilities(new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                EventBus.getDefault().post(new ProgressCompleteEvent());
                // A null answer keeps the previously cached array on the stat screen.
                if (response != null) {
                    statFragment.cachedGlobalVulnerabilities = response;
                    statFragment.updateScoreCards();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                EventBus.getDefault().post(new ProgressFailureEvent(HomeActivity.this, "Failed to get global vulnerabilities", error));
            }
        });
    }

    /**
     * Removing before putting moves the mode to the end of the insertion order; a plain put on an
     * existing key would keep its old position.
     */
    public void cacheReportForMode(int mode, PercentageReport cached) {
        cachedReports.remove(mode);
        cachedReports.put(mode, cached);
    }

    public PercentageReport getCachedReportForMode(int mode) {
        // Returns null when nothing is cached for the mode.
        return cachedReports.containsKey(mode) ? cachedReports.get(mode) : null;
    }

    public void cacheDetailedReportForMode(String category, int period, LinkedHashMap<String, ArrayList<PercentageReportItem>> cached) {
        // Only a period of exactly 30 uses the month map; for example 7 or 1 both go to the day
        // map.
        if (period == 30) {
            cachedMonthReports.remove(category);
            cachedMonthReports.put(category, cached);
        } else {
            cachedDayReports.remove(category);
            cachedDayReports.put(category, cached);
        }
    }

    public LinkedHashMap<String, ArrayList<PercentageReportItem>> getCachedDetailedReportForMode(String category, int period) {
        if (period == 30) {
            return cachedMonthReports.containsKey(category) ? cachedMonthReports.get(category) : null;
        } else {
            return cachedDayReports.containsKey(category) ? cachedDayReports.get(category) : null;
        }
    }

    public RiskScore getRiskScore() {
        // Logs which of the two scores is being returned.
        Log.d(CACHED_SCORE, riskScore == null ? "Using cached score" : "Using server score");
        return riskScore != null ? riskScore : cachedScore;
    }

    /**
     * Stores the score in memory and saves it as JSON under CACHED_SCORE; apply writes in the
     * background, and the next onCreate reads it back as the cached score.
     */
    public void setRiskScore(RiskScore riskScore) {
        this.riskScore = riskScore;
        MainApplication app = (MainApplication) this.getApplication();
        String scoreJson = new Gson().toJson(riskScore);
        app.getSecurePreferences().edit().putString(CACHED_SCORE, scoreJson).apply();
    }

    /**
     * The in-progress screen slides in over android.R.id.content, covering the whole window, and
     * gets no back stack entry; the action bar stays hidden until syncComplete or syncFailed.
     */
    public void startSync() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_up, R.anim.slide_down)
                .add(android.R.id.content, new SyncInProgressFragment(), FRAGMENT_SYNC_IN_PROGRESS)
                .commit();
    }

    @Subscribe
    public void onNavigationEvent(NavigateEvent e) {
        Fragment fragment;
        Bundle bundle = e.getBundle();

        // Destinations 0 to 3 and 6 reuse the field fragments, 4 builds a new detail screen with
        // the event's bundle, and 5 hands the bundle to the stat screen; any other number logs a
        // stack trace and shows an empty fragment.
        switch(e.getDestination()) {
            case 0:
                fragment = systemListFragment;
                break;
            case 1:
                fragment = configListFragment;
                break;
            case 2:
                fragment = networkListFragment;
                break;
            case 3:
                fragment = appsListFragment;
                break;
            case 4:
                fragment = new NetworkListDetailFragment();
                fragment.setArguments(bundle);
                break;
            case 5:
                fragment = statFragment;
                fragment.setArguments(bundle);
                break;
            case 6:
                fragment = vulnerabilitiesFragment;
                break;
            default:
                new Exception(String.format("Unknown navigation event: %d", e.getDestination())).printStackTrace();
                fragment = new Fragment();
                break;
        }

        // Screens are added over the current one under a back stack entry named by their class, so
        // back can pop them; the up arrow is enabled for every pushed screen.
        if (currentFragment != fragment) {
            fragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_left, R.anim.slide_in_from_right, R.anim.slide_out_to_right)
                    .add(R.id.home_fragment, fragment)
                    .addToBackStack(fragment.getClass().getName())
                    .commit();
            currentFragment = fragment;
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Subscribe
    public void onSetTitleEvent(SetTitleEvent e) {
        // An empty title means the home screen, showing the logo with no title or up arrow; any
        // other title is shown with the up arrow.
        boolean hasTitle = !e.title.isEmpty();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(hasTitle);
            actionBar.setDisplayUseLogoEnabled(!hasTitle);
            actionBar.setDisplayShowTitleEnabled(hasTitle);
            actionBar.setTitle(e.title);
        }
    }

    @Subscribe
    public void onScoreUpdated(ScoreEvent e) {
        final MainApplication app = (MainApplication) this.getApplication();
        final Server server = app.getServer();

        // Takes the same refetch path as onResume, so a new score rebuilds the test lists and
        // vulnerabilities.
        getSecurityTests(server);
    }

    @Subscribe
    public void onSyncEvent(SyncEvent e) {
        // Only the SyncEvent of the scan running at a first run completes the progress started in
        // onCreate. Later ones change nothing.
        if (firstRun) {
            // Cleared before posting, so only the first SyncEvent after a first run completes the
            // progress.
            firstRun = false;
            Log.d("globalprogress", "completing first sync");
            EventBus.getDefault().post(new ProgressCompleteEvent());
        }

    }
}
