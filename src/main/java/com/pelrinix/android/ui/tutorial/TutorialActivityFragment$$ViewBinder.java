/*
 * Wires the tutorial host fragment's views from its inflated layout: bind looks up each of five
 * views by id and assigns it, cast to the field's type, to the matching field of the target, and
 * unbind sets those same five fields back to null.
 */
package com.pelrinix.android.ui.tutorial;

import android.view.View;

import butterknife.ButterKnife;

import com.pelrinix.android.R;

public class TutorialActivityFragment$$ViewBinder<T extends TutorialActivityFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // All five lookups use findRequiredView, so a layout missing any of these ids fails during
    // binding instead of leaving a field null.
    view = finder.findRequiredView(source, R.id.tutorial_view_pager, "field 'viewPager'");
    target.viewPager = finder.castView(view, R.id.tutorial_view_pager, "field 'viewPager'");
    view = finder.findRequiredView(source, R.id.tutorial_page_indicator, "field 'pageIndicator'");
    target.pageIndicator = finder.castView(view, R.id.tutorial_page_indicator, "field 'pageIndicator'");
    view = finder.findRequiredView(source, R.id.tutorial_assessment_progress, "field 'assessmentProgress'");
    target.assessmentProgress = finder.castView(view, R.id.tutorial_assessment_progress, "field 'assessmentProgress'");
    view = finder.findRequiredView(source, R.id.tutorial_assessment_text, "field 'assessmentText'");
    target.assessmentText = finder.castView(view, R.id.tutorial_assessment_text, "field 'assessmentText'");
    view = finder.findRequiredView(source, R.id.tutorial_assessment_checkmark, "field 'assessmentCheckmark'");
    target.assessmentCheckmark = finder.castView(view, R.id.tutorial_assessment_checkmark, "field 'assessmentCheckmark'");
  }

  /**
   * Clears only references; the views themselves are not touched.
   */
  @Override public void unbind(T target) {
    target.viewPager = null;
    target.pageIndicator = null;
    target.assessmentProgress = null;
    target.assessmentText = null;
    target.assessmentCheckmark = null;
  }
}
