/*
 * Posts a SetTitleEvent carrying the public title field, "System" unless changed, every time the
 * fragment resumes.
 */
package com.pelrinix.android.ui.home.score_fragments;

import com.pelrinix.android.events.SetTitleEvent;

import de.greenrobot.event.EventBus;

public class SystemListFragment extends ListFragment {
    public String title = "System";

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().post(new SetTitleEvent(title));
    }
}
