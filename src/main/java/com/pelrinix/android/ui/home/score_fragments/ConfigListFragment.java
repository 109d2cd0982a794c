/*
 * Reuses ListFragment's sorted test list and, on each resume, posts a SetTitleEvent so the screen
 * title reads Configuration.
 */
package com.pelrinix.android.ui.home.score_fragments;

import com.pelrinix.android.events.SetTitleEvent;

import de.greenrobot.event.EventBus;

public class ConfigListFragment extends ListFragment {
    public String title = "Configuration";
    public ConfigListFragment() {   }


    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().post(new SetTitleEvent(this.title));
    }

}
