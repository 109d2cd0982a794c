/*
 * Starts a full sensor run as soon as it is created and listens on the default EventBus for the
 * SyncEvent that ends it. It then swaps itself for the complete or failed overlay in the
 * activity's content view. It stays registered from onCreate until onDestroy, so an event can
 * arrive at any point in between.
 */
package com.pelrinix.android.ui.home.sync_progress;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrinix.android.MainApplication;
import com.pelrinix.android.R;
import com.pelrinix.android.events.SyncEvent;
import com.pelrinix.android.ui.home.HomeActivity;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

/**
 * Overlay shown while a sync runs. It starts the sync and, when the SyncEvent arrives, replaces
 * itself with the complete or the failed overlay.
 */
public class SyncInProgressFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration comes before runAllSensors, so a SyncEvent posted while the run is being
        // started is not missed.
        EventBus.getDefault().register(this);
        ((MainApplication) getActivity().getApplication()).runAllSensors();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sync_in_progress, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the bus would keep delivering to a
        // destroyed fragment.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onSyncEvent(SyncEvent e) {
        // Each branch uses commitAllowingStateLoss because the event can arrive after the activity
        // saved its state, where a plain commit would throw. The tags are what HomeActivity and
        // the tests use to find the overlay afterwards.
        if (e.isSuccess()) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SyncCompleteFragment(), HomeActivity.FRAGMENT_SYNC_COMPLETED)
                    .commitAllowingStateLoss();
        } else {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SyncFailedFragment(), HomeActivity.FRAGMENT_SYNC_FAILED)
                    .commitAllowingStateLoss();
        }
    }
}
