/*
 * Lists security test results held in the public tests list. onResume sorts that list by label and
 * attaches a ListAdapter. Each row is rendered by turning a DetailedTests into an NSListItem, made
 * of an icon, a title and coloured score text, which a ListItemViewHolder then shows. Tapping a
 * row posts a NavigateEvent. updateListAdapter lets any thread ask for a redraw after tests
 * changes; the redraw runs on the main looper and does nothing until both the adapter and the view
 * exist.
 */
package com.pelrinix.android.ui.home.score_fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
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

import com.pelrinix.android.R;
import com.pelrinix.android.events.NavigateEvent;
import com.pelrinix.android.models.DetailedTests;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public abstract class ListFragment extends Fragment {
    /**
     * Bound in onCreateView before the click listener is attached; it is null before that, which
     * updateListAdapter checks for.
     */
    @Bind(R.id.list_view) ListView listView;
    /**
     * Created on the first resume and reused on later resumes.
     */
    private ListAdapter adapter;
    public ArrayList<DetailedTests> tests = new ArrayList<>();
    /**
     * Bundle key under which a tapped test is passed in the NavigateEvent arguments.
     */
    public static final String TEST = "TEST";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list, container, false);
        ButterKnife.bind(this, v);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes tests directly, which matches the rows because ListAdapter
                // reads the same list in the same sorted order.
                DetailedTests test = tests.get(position);
                // A test named vulnerabilities, in any case, posts NavigateEvent(6) with no
                // arguments; every other test posts NavigateEvent(5) with the test stored as a
                // Serializable under TEST.
                if (test.name.equalsIgnoreCase("vulnerabilities")) {
                    EventBus.getDefault().post(new NavigateEvent(6));
                } else {
                    Bundle args = new Bundle();
                    args.putSerializable(TEST, test);
                    EventBus.getDefault().post(new NavigateEvent(5,
                            args));
                }
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Sorting happens only here, case-insensitively by label, e.g. "OS" before "passcode";
        // updateListAdapter redraws in the list's current order without sorting.
        Collections.sort(tests, new Comparator<DetailedTests>() {
            @Override
            public int compare(DetailedTests lhs, DetailedTests rhs) {
                return lhs.label.compareToIgnoreCase(rhs.label);
            }
        });
        if (adapter == null) {
            adapter = new ListAdapter();
        }
        // Set on every resume so that a recreated ListView gets the existing adapter.
        listView.setAdapter(adapter);

    }

    public void updateListAdapter() {
        // Posting to the main looper lets this be called from a background thread; the null checks
        // cover calls made before onCreateView or the first onResume.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (adapter != null && listView != null) {
                    adapter.notifyDataSetChanged();
                    listView.setAdapter(adapter);
                }
            }
        };
        mainHandler.post(myRunnable);
    }



    /**************************** Nested classes and their support methods **************************/

    public class NSListItem {
        public int resId;
        public String title;
        public SpannableString score;



        public NSListItem(DetailedTests test) {
            this.title = test.label;
            this.score = colourScoreText(test);
            // This default icon stays when the switch below finds no match for test.name.
            this.resId = R.mipmap.continue_button;
            switch (test.name) {
                case "last-checkin":
                    this.resId = R.mipmap.test_last_sync;break;
                case  "jailbreakOrRoot":
                    this.resId = R.mipmap.test_jailbreak;break;
                case "passcode":
                    this.resId = R.mipmap.test_passcode;break;
                case "Network Connections":
                    this.resId= R.mipmap.test_data_security; break;
                case "os":
                    this.resId= R.mipmap.test_os; break;
                case "networkSecurity":
                    this.resId= R.mipmap.test_wifi; break;
                case "unknownSources":
                    this.resId= R.mipmap.unknown_sources; break;
                case "adbdDebuggable":
                    this.resId= R.mipmap.debuggable; break;
                case "vulnerabilities":
                    this.resId= R.mipmap.global_warning; break;
                // An unknown name only prints a stack trace, and the row still renders with the
                // default icon.
                default:
                    new Exception("Unknown security test in SecurityTestsFragment->setIcon with name "
                            + test.name).printStackTrace();
                    break;

            }


        }

        private SpannableString colourScoreText(DetailedTests tests) {
            // The prefix length is taken before upper-casing and ends both spans. For example,
            // grade "Good" and description "Passcode set" give "GOOD: Passcode set" with the first
            // 6 characters styled.
            String strong = tests.grade + ": ";
            //make some colours to use as spans
            int g = Color.parseColor("#7ECF54");
            int o = Color.parseColor("#FF941A");
            int r = Color.parseColor("#FF3A1A");
            SpannableString ss = new SpannableString(strong.toUpperCase() + tests.description);

            // The semibold typeface is loaded from assets for each item built, and getView builds
            // a new NSListItem on each call.
            CalligraphyTypefaceSpan bold = new CalligraphyTypefaceSpan(TypefaceUtils.load(
                    getActivity().getAssets(),"fonts/Lato-Semibold.ttf"));
            ss.setSpan(bold, 0, strong.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ForegroundColorSpan colour = null;
            // The grade is matched case-insensitively; an unrecognised grade prints a stack trace
            // and falls back to black instead of failing.
            switch (tests.grade.toLowerCase()) {
                case "excellent":
                case "good":
                    colour = new ForegroundColorSpan(g);
                    break;
                case "na":
                case "fair":
                    colour = new ForegroundColorSpan(o);
                    break;
                case "weak":
                case "poor":
                    colour = new ForegroundColorSpan(r);
                    break;
                default:
                    new Exception("Unknown test grade!").printStackTrace();
                    colour = new ForegroundColorSpan(Color.BLACK);
                    break;
            }

            ss.setSpan(colour, 0, strong.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return ss;
        }

    }
    public class ListItemViewHolder {
        @Bind(R.id.item_icon) ImageView itemImage;
        @Bind(R.id.item_title) TextView itemTitle;
        @Bind(R.id.item_score) TextView itemScore;


        public ListItemViewHolder(View v) {
            ButterKnife.bind(this, v);
        }


        /**
         * Copies an NSListItem's icon, title and styled score into the bound views; the
         * SpannableString carries its spans into the TextView.
         */
        public void setViewHolder(NSListItem listItem) {
            itemImage.setImageResource(listItem.resId);
            itemTitle.setText(listItem.title);
            itemScore.setText(listItem.score);
        }
    }


    public class ListAdapter extends BaseAdapter {



        @Override
        public int getCount() {
            return tests.size();
        }

        @Override
        public Object getItem(int position) {
            return tests.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItemViewHolder viewHolder;
            // New rows get a ListItemViewHolder stored as the view tag and recycled rows reuse it,
            // so the ButterKnife lookups run once per row view.
            if (convertView == null) {
                convertView = getLayoutInflater(null).inflate(R.layout.list_list_item, parent, false);
                viewHolder = new ListItemViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ListItemViewHolder) convertView.getTag();
            }
            DetailedTests listTest = (DetailedTests) getItem(position);
            // The display item is rebuilt from the test on each bind, so a changed test shows its
            // new values on the next redraw.
            ListFragment.NSListItem lt = new NSListItem(listTest);
            viewHolder.setViewHolder(lt);

            return convertView;
        }
    }


}
