/*
 * Inflates the sync-complete layout and wires its button. A click commits a transaction removing
 * this fragment and then calls syncComplete on the host activity. The activity must implement
 * SyncCompleteListener, or the cast throws ClassCastException.
 */
package com.pelrinix.android.ui.home.sync_progress;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrinix.android.R;

/**
 * Overlay shown after a successful sync. Its button removes it and tells the activity.
 */
public class SyncCompleteFragment extends Fragment {

    public interface SyncCompleteListener {
        void syncComplete();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sync_complete, container, false);
        rootView.findViewById(R.id.sync_complete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The removal is only committed, not executed, so it takes effect on a later
                // main-looper pass, after syncComplete has already returned.
                getFragmentManager().beginTransaction().remove(SyncCompleteFragment.this).commit();
                ((SyncCompleteListener) getActivity()).syncComplete();
            }
        });
        return rootView;
    }
}
