/*
 * Binds the stat screen's eight views for StatFragment: bind looks up each one by id in the given
 * source, casts it to the field's widget type and stores it on the fragment, and unbind clears the
 * same fields. The quoted field names are passed along only to describe a lookup or cast that
 * fails.
 */
package com.pelrinix.android.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pelrinix.android.R;

public class StatFragment$$ViewBinder<T extends StatFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each required lookup fails instead of returning null when its id is absent, so once bind
   * returns every field is set. The order of the lookups does not change the result.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fragment_stat_what_label, "field 'whatLabel'");
    target.whatLabel = (TextView) finder.castView(view, R.id.fragment_stat_what_label, "field 'whatLabel'");
    view = finder.findRequiredView(source, R.id.fragment_stat_why_label, "field 'whyLabel'");
    target.whyLabel = (TextView) finder.castView(view, R.id.fragment_stat_why_label, "field 'whyLabel'");
    view = finder.findRequiredView(source, R.id.fragment_stat_how_label, "field 'howLabel'");
    target.howLabel = (TextView) finder.castView(view, R.id.fragment_stat_how_label, "field 'howLabel'");
    view = finder.findRequiredView(source, R.id.fragment_stat_how_label_title, "field 'howLabelTitle'");
    target.howLabelTitle = (TextView) finder.castView(view, R.id.fragment_stat_how_label_title, "field 'howLabelTitle'");
    view = finder.findRequiredView(source, R.id.fragment_stat_left_content, "field 'leftContent'");
    target.leftContent = (LinearLayout) finder.castView(view, R.id.fragment_stat_left_content, "field 'leftContent'");
    view = finder.findRequiredView(source, R.id.fragment_stat_right_content, "field 'rightContent'");
    target.rightContent = (LinearLayout) finder.castView(view, R.id.fragment_stat_right_content, "field 'rightContent'");
    view = finder.findRequiredView(source, R.id.fragment_stat_left_title, "field 'leftTitle'");
    target.leftTitle = (TextView) finder.castView(view, R.id.fragment_stat_left_title, "field 'leftTitle'");
    view = finder.findRequiredView(source, R.id.fragment_stat_right_title, "field 'rightTitle'");
    target.rightTitle = (TextView) finder.castView(view, R.id.fragment_stat_right_title, "field 'rightTitle'");
  }

  /**
   * Drops all eight references so the fragment no longer holds views from the hierarchy it was
   * bound to. bind must run again before these fields are used.
   */
  @Override public void unbind(T target) {
    target.whatLabel = null;
    target.whyLabel = null;
    target.howLabel = null;
    target.howLabelTitle = null;
    target.leftContent = null;
    target.rightContent = null;
    target.leftTitle = null;
    target.rightTitle = null;
  }
}
