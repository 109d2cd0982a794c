/*
 * Shows the device's risk score on the home screen as a coloured progress ring, an animated
 * number, a timestamp, a summary line and three per-domain scores. On creation the fragment
 * registers with the default EventBus, inflates and binds its layout, and draws any score the
 * HomeActivity already holds. It then asks the server for a fresh score and, when the application
 * has none, for the sensor configuration. Replies post progress events, store the score on the
 * activity and redraw. A swipe asks the activity to sync, and a successful SyncEvent fetches the
 * score again; cachedScore lets each redraw animate from the previous value.
 */
package com.pelrinix.android.ui.home;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;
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
import com.pelrinix.android.events.SyncEvent;
import com.pelrinix.android.models.RiskScore;
import com.pelrinix.android.models.SensorConfiguration;
import com.pelrinix.android.networking.Server;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivityFragment extends Fragment
{
    /**
     * Set in updateCachedView and read by the downloads and by updateRiskScore, which also store
     * the score on it, so updateCachedView must run before either.
     */
    private HomeActivity activity;
    /**
     * Last non-null root view; updateRiskScore passes it to the domain holders so they can find
     * their score views inside it.
     */
    private View cachedView;

    @Bind(R.id.home_swipe_refresh) SwipeRefreshLayout swipeRefresh;

    @Bind(R.id.circular_progress_bar) ProgressBar progressBar;
    @Bind(R.id.score_text_view) TextView scoreTextView;
    @Bind(R.id.score_date_text_view) TextView scoreDateTextView;
    @Bind(R.id.score_summary_text_view) TextView scoreSummaryTextView;

    /**
     * Milliseconds shared by the ring, the main number and the domain-number animations.
     */
    private final int riskScoreAnimationDuration = 1000;
    /**
     * Score drawn last time; null before the first draw, so the first animation starts at 0.
     */
    private RiskScore cachedScore;
    /**
     * Time of the last successful fetch by this instance; null until then, which leaves the date
     * text empty even when the activity already holds a score.
     */
    private Date riskScoreDate;

    public HomeActivityFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        // Paired with unregister in onDestroy, so onSyncEvent stays subscribed for the fragment's
        // whole life, including while its view is torn down.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // Must come first: it sets activity and the bound fields that updateRiskScore and the
        // download callbacks use.
        updateCachedView(rootView);
        updateRiskScore(cachedView);

        // Runs on every view creation, so rebuilding the view requests the score again.
        downloadDeviceScoreAndConfig();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // Sets activity and the progress bar height again for the view the framework hands over.
        updateCachedView(view);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh spinner is hidden at once instead of waiting for the sync to finish.
                activity.startSync();
                swipeRefresh.setRefreshing(false);
            }
        });

        // When the host has a support action bar, the title text is hidden and the logo is shown
        // in its place.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * If the view is null, the last cached view is kept. Fields are bound only while swipeRefresh
     * (the layout's root) is not the cached view, so calling this from both onCreateView and
     * onViewCreated binds once per view, and a view made again is bound in turn.
     */
    private void updateCachedView(View view) {
        if (view != null) {
            cachedView = view;
        } else {
            Log.d("kimdebug", "view is null in onViewCreated!");
        }

        if (swipeRefresh != cachedView) {
            ButterKnife.bind(this, cachedView);
        }

        activity = (HomeActivity)getActivity();

        // dynamically size progress bar based on screen width
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Reads the full display width in pixels; the ring's height is derived from it below.
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // A width above 250 px loses 100 px, so a 1080 px screen gives a height of 980. A 240 px
        // screen keeps 240.
        if (displayMetrics.widthPixels > 250) {
            progressBar.getLayoutParams().height = displayMetrics.widthPixels - 100;
        } else {
            progressBar.getLayoutParams().height = displayMetrics.widthPixels;
        }
    }

    @Subscribe
    public void onSyncEvent(SyncEvent event) {
        // A failed sync does nothing here, and a successful one refetches only the score, not the
        // configuration.
        if (event.isSuccess()) {
            MainApplication app = (MainApplication) getActivity().getApplication();
            Server server = app.getServer();

            downloadDeviceScore(server);
        }
    }

    /**
     * Posts ProgressUpdatingEvent first, then one ProgressCompleteEvent or ProgressFailureEvent
     * when Volley calls back. On success Gson maps the whole reply object onto RiskScore, which is
     * stored on the activity and stamped with the current time. The view is then redrawn and
     * ScoreEvent is posted for other subscribers.
     */
    private void downloadDeviceScore(Server server) {
        EventBus.getDefault().post(new ProgressUpdatingEvent());

        server.fetchDeviceScore(getContext(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                EventBus.getDefault().post(new ProgressCompleteEvent());

                // update score with new data
                RiskScore riskScore = new Gson().fromJson(jsonObject.toString(), RiskScore.class);
                // Kept on the activity rather than here, so a recreated view can draw it straight
                // away from updateRiskScore.
                activity.setRiskScore(riskScore);
                riskScoreDate = new Date();

                updateRiskScore(cachedView);
                EventBus.getDefault().post(new ScoreEvent());
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                EventBus.getDefault().post(new ProgressFailureEvent(getActivity(), "Failed to get risk score", error));
            }
        });
    }

    /**
     * The score is always requested; the configuration only when the application reports none.
     * Both may run at once, each with its own updating event and its own complete or failure
     * event.
     */
    public void downloadDeviceScoreAndConfig() {
        MainApplication app = (MainApplication) getActivity().getApplication();
        Server server = app.getServer();

        downloadDeviceScore(server);

        if (!app.hasSensorConfiguration()) {
            EventBus.getDefault().post(new ProgressUpdatingEvent());

            server.fetchConfiguration(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    EventBus.getDefault().post(new ProgressCompleteEvent());

                    try {
                        // Each entry of "sensors" becomes a SensorConfiguration, and the whole
                        // list goes to scheduleSensorAlarms; an empty array schedules with an
                        // empty list. A missing key or a non-object entry throws JSONException,
                        // which only prints the trace, so nothing is scheduled even though
                        // completion was already posted.
                        JSONArray sensorJSON = response.getJSONArray("sensors");
                        ArrayList<SensorConfiguration> sensors = new ArrayList<>();
                        for (int i = 0; i < sensorJSON.length(); i++) {
                            Gson gson = new Gson();
                            SensorConfiguration sensorConfiguration = gson.fromJson(sensorJSON.getJSONObject(i).toString(), SensorConfiguration.class);
                            sensors.add(sensorConfiguration);
                        }
                        app.scheduleSensorAlarms(sensors);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener(){
                @Override
                public void onErrorResponse(VolleyError error) {
                    EventBus.getDefault().post(new ProgressFailureEvent(getActivity(), "Failed to get sensor configuration", error));
                }
            });
        }
    }

    /**
     * Does nothing while the activity holds no score. Otherwise it recolours and animates the ring
     * and the number, fills the date and summary, and redraws the three domain scores.
     */
    private void updateRiskScore(View view) {
        RiskScore score = activity.getRiskScore();
        if (score != null) {
            int curScore = score.getScore();
            setProgressColorForScore(progressBar, curScore);

            // A previous score of 40 and a new one of 75 animate 40 to 75; the first draw animates
            // 0 to 75.
            int startValue = cachedScore == null ? 0 : cachedScore.getScore();

            ProgressBarAnimation anim = new ProgressBarAnimation(progressBar, startValue, curScore);
            progressBar.startAnimation(anim);

            animateTextView(startValue, curScore, scoreTextView);

            DateFormat sdf = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            if(riskScoreDate != null) {
                scoreDateTextView.setText(sdf.format(riskScoreDate));
            } else {
                scoreDateTextView.setText("");
            }

            String summaryText = "";
            // Bands are 70 and up good, 50 to 69 medium, 0 to 49 bad, and negative unknown. The
            // ring colours split at 25 and 70 instead, so 40 gives a yellow ring with the bad
            // summary.
            if (curScore >= 70) {
                summaryText = activity.getString(R.string.home_scan_description_good);
            } else if (curScore >= 50 && curScore < 70) {
                summaryText = activity.getString(R.string.home_scan_description_medium);
            } else if (curScore < 50 && curScore >= 0) {
                summaryText = activity.getString(R.string.home_scan_description_bad);
            } else {
                summaryText = activity.getString(R.string.home_scan_description_unknown);
            }
            scoreSummaryTextView.setText(summaryText);
            scoreSummaryTextView.setVisibility(View.VISIBLE);
            scoreDateTextView.setVisibility(View.VISIBLE);

            // Holders are built afresh on each redraw and not kept. Each one binds its text view
            // from view, wires a click handler and animates its domain score from 0.
            new NetworkViewHolder(score.getDomainScoreForName("network"), view);
            new SystemViewHolder(score.getDomainScoreForName("system"), view);
            new ConfigViewHolder(score.getDomainScoreForName("config"), view);

            // Updated only after drawing, so startValue above read the previous score.
            cachedScore = score;
        }
    }

    /**
     * Animates integers and writes each intermediate value as text; 0 to 80 counts up over
     * riskScoreAnimationDuration.
     */
    private void animateTextView(int initialValue, int finalValue, final TextView textview) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(initialValue, finalValue);
        valueAnimator.setDuration(riskScoreAnimationDuration);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                textview.setText(valueAnimator.getAnimatedValue().toString());
            }
        });
        valueAnimator.start();
    }

    /**
     * Used as a timer. The view it is started on is not transformed; each frame sets the bar's
     * progress by linear interpolation between from and to.
     */
    private class ProgressBarAnimation extends Animation {
        private ProgressBar progressBar;
        private float from;
        private float to;

        public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
            super();
            this.progressBar = progressBar;
            this.from = from;
            this.to = to;
            setDuration(riskScoreAnimationDuration);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // With from 40, to 75 and interpolatedTime 0.5 the value is 57.5, and the cast
            // truncates it to 57.
            float value = from + (to - from) * interpolatedTime;
            progressBar.setProgress((int) value);
        }
    }

    /**
     * Below 25 is red, 25 to 69 yellow and 70 and up green, so every int picks one drawable.
     */
    private void setProgressColorForScore(ProgressBar progressBar, int score) {
        if (score < 25) {
            progressBar.setProgressDrawable(ContextCompat.getDrawable(activity, R.drawable.circular_ring_red));
        }
        else if (score >= 25 && score < 70) {
            progressBar.setProgressDrawable(ContextCompat.getDrawable(activity, R.drawable.circular_ring_yellow));
        }
        else if (score >= 70) {
            progressBar.setProgressDrawable(ContextCompat.getDrawable(activity, R.drawable.circular_ring_green));
        }
    }

    /**
     * Uses the same bands as the ring colour, applied to a domain score's text.
     */
    private void setTextColorForScore(TextView textView, int score) {
        if (score < 25) {
            textView.setTextColor(ContextCompat.getColor(activity, R.color.ScorePoorRed));
        }
        else if (score >= 25 && score < 70) {
            textView.setTextColor(ContextCompat.getColor(activity, R.color.ScoreWeakYellow));
        }
        else if (score >= 70) {
            textView.setTextColor(ContextCompat.getColor(activity, R.color.ScoreGoodGreen));
        }
    }

    /**
     * Casts the score text's parent to View and makes it clickable, posting NavigateEvent with
     * type. The holders pass 2 for network, 0 for system and 1 for config.
     */
    public class ScoreViewHolder {
        private TextView scoreText;

        public ScoreViewHolder(TextView scoreText, final int type) {
            this.scoreText = scoreText;

            // tapping the score's container navigates to the matching domain
            ((View)this.scoreText.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new NavigateEvent(type));
                }
            });
        }

        /**
         * Recolours first, then always counts up from 0, unlike the main score.
         */
        public void setScore(int score) {
            setTextColorForScore(scoreText, score);
            animateTextView(0, score, scoreText);
        }
    }

    /**
     * Each domain holder binds one text view from the given root and hands it, with its navigation
     * type, to a ScoreViewHolder that shows the score.
     */
    public class NetworkViewHolder {
        @Bind(R.id.network_score_text) TextView networkScore;

        public NetworkViewHolder(int score, View view) {
            ButterKnife.bind(this, view);

            final ScoreViewHolder scoreViewHolder = new ScoreViewHolder(networkScore, 2);
            scoreViewHolder.setScore(score);
        }
    }

    public class SystemViewHolder {
        @Bind(R.id.system_score_text) TextView systemScore;

        public SystemViewHolder(int score, View view) {
            ButterKnife.bind(this, view);

            final ScoreViewHolder scoreViewHolder = new ScoreViewHolder(systemScore, 0);
            scoreViewHolder.setScore(score);
        }
    }

    public class ConfigViewHolder {
        @Bind(R.id.config_score_text) TextView configScore;

        public ConfigViewHolder(int score, View view) {
            ButterKnife.bind(this, view);

            final ScoreViewHolder scoreViewHolder = new ScoreViewHolder(configScore, 1);
            scoreViewHolder.setScore(score);
        }
    }
}
