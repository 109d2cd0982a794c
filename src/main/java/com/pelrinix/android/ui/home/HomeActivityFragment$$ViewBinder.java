/*
 * Connects HomeActivityFragment's five view fields to views in an inflated layout through
 * ButterKnife's ViewBinder contract. bind looks up each id in the source and casts the view into
 * the matching target field. unbind nulls the same five fields, so the target keeps no view
 * references after release.
 */
package com.pelrinix.android.ui.home;

import android.view.View;

import butterknife.ButterKnife;

import com.pelrinix.android.R;

public class HomeActivityFragment$$ViewBinder<T extends HomeActivityFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup and cast carries the same quoted field description, so a missing view or one of
    // the wrong type fails with an error naming the field it was meant for.
    view = finder.findRequiredView(source, R.id.home_swipe_refresh, "field 'swipeRefresh'");
    target.swipeRefresh = finder.castView(view, R.id.home_swipe_refresh, "field 'swipeRefresh'");
    view = finder.findRequiredView(source, R.id.circular_progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.circular_progress_bar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.score_text_view, "field 'scoreTextView'");
    target.scoreTextView = finder.castView(view, R.id.score_text_view, "field 'scoreTextView'");
    view = finder.findRequiredView(source, R.id.score_date_text_view, "field 'scoreDateTextView'");
    target.scoreDateTextView = finder.castView(view, R.id.score_date_text_view, "field 'scoreDateTextView'");
    view = finder.findRequiredView(source, R.id.score_summary_text_view, "field 'scoreSummaryTextView'");
    target.scoreSummaryTextView = finder.castView(view, R.id.score_summary_text_view, "field 'scoreSummaryTextView'");
  }

  @Override
  public void unbind(T target) {
    // Clears exactly the fields bind filled, so a later bind starts without stale references.
    target.swipeRefresh = null;
    target.progressBar = null;
    target.scoreTextView = null;
    target.scoreDateTextView = null;
    target.scoreSummaryTextView = null;
  }
}
