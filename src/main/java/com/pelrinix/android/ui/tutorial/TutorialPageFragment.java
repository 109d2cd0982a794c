/*
 * Shows one tutorial page chosen by its PAGE_NUMBER argument: page 0 uses the start layout, page
 * NUM_OF_PAGES - 1 the end layout, and every other number a shared page layout filled with an
 * image, title and message. ButterKnife.bind runs only for the end and shared layouts. The
 * continue button calls startHomeActivity, which opens HomeActivity unless in tour mode and then
 * finishes the host.
 */
package com.pelrinix.android.ui.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pelrinix.android.R;
import com.pelrinix.android.ui.home.HomeActivity;

public class TutorialPageFragment extends Fragment {
    public static final String PAGE_NUMBER = "PAGE_NUMBER";
    /**
     * The host and this page both treat NUM_OF_PAGES - 1 as the last page, the one with the end
     * layout.
     */
    public static final int NUM_OF_PAGES = 4;

    @Nullable
    @Bind(R.id.tutorial_page_image_view) ImageView imageView;
    @Nullable @Bind(R.id.tutorial_page_title_text_view) TextView titleTextView;
    @Nullable @Bind(R.id.tutorial_page_message_text_view) TextView messageTextView;

    /**
     * Defaults to 0, so a page created without arguments shows the start layout.
     */
    private int pageNumber = 0;
    private boolean tourMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            pageNumber = bundle.getInt(PAGE_NUMBER);
        }

        // Read on every view creation from the host, which must be a TutorialActivity.
        tourMode = ((TutorialActivity) getActivity()).isTourMode();

        if (pageNumber == 0) {
            rootView = inflater.inflate(R.layout.fragment_tutorial_start, container, false);
        } else if (pageNumber == NUM_OF_PAGES - 1) {
            rootView = inflater.inflate(R.layout.fragment_tutorial_end, container, false);
            ButterKnife.bind(this, rootView);
        } else {
            rootView = inflater.inflate(R.layout.fragment_tutorial_page, container, false);
            ButterKnife.bind(this, rootView);
            // With NUM_OF_PAGES 4 only numbers 1 and 2 reach this switch; each fills the image,
            // title and message, skipping any view the layout lacks.
            switch (pageNumber) {
                case 1:
                    if (imageView != null) {
                        imageView.setImageResource(R.mipmap.tutorial_score);
                    }
                    if (titleTextView != null) {
                        titleTextView.setText(getString(R.string.tutorial_security_score_title));
                    }
                    if (messageTextView != null) {
                        messageTextView.setText(getString(R.string.tutorial_security_score_message));
                    }
                    break;
                case 2:
                    if (imageView != null) {
                        imageView.setImageResource(R.mipmap.tutorial_recommendations);
                    }
                    if (titleTextView != null) {
                        titleTextView.setText(getString(R.string.tutorial_recommendations_title));
                    }
                    if (messageTextView != null) {
                        messageTextView.setText(getString(R.string.tutorial_recommendations_message));
                    }
                    break;
            }
        }
        return rootView;
    }

    @Nullable
    @OnClick(R.id.continue_button)
    public void startHomeActivity() {
        // In tour mode no activity is started and the host is just finished; otherwise
        // HomeActivity is started with "firstRun" set to true, and the host finishes in both
        // cases.
        if (!tourMode) {
            Intent startHomeActivityIntent = new Intent(getActivity(), HomeActivity.class);
            startHomeActivityIntent.putExtra("firstRun", true);
            startActivity(startHomeActivityIntent);
        }
        getActivity().finish();
    }
}
