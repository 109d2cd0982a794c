/*
 * Inflates the sync-failed layout. Its button commits the removal of this fragment, then casts the
 * host activity to SyncFailedListener and calls syncFailed.
 */
package com.pelrinix.android.ui.home.sync_progress;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrinix.android.R;

/**
 * Overlay shown after a failed sync. Its button removes it and tells the activity.
 */
public class SyncFailedFragment extends Fragment {

    public interface SyncFailedListener {
        void syncFailed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sync_failed, container, false);
        rootView.findViewById(R.id.sync_failed_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit only queues the removal, so syncFailed runs while this fragment is still
                // attached, and getActivity is still non-null.
                getFragmentManager().beginTransaction().remove(SyncFailedFragment.this).commit();
                ((SyncFailedListener) getActivity()).syncFailed();
            }
        });
        return rootView;
    }
}
