/*
 * Fills an ItemHolder's image, name and percent fields from the three percentage_report_item views
 * under the given source and sets them back to null on unbind. Every lookup is required, so a row
 * layout lacking any of these ids fails at bind time, naming the field in the message, rather than
 * leaving a null field.
 */
package com.pelrinix.android.ui.home.score_fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pelrinix.android.R;

public class AppsListFragment$ItemHolder$$ViewBinder<T extends com.pelrinix.android.ui.home.score_fragments.AppsListFragment.ItemHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.percentage_report_item_image, "field 'image'");
    target.image = finder.castView(view, R.id.percentage_report_item_image, "field 'image'");
    view = finder.findRequiredView(source, R.id.percentage_report_item_name, "field 'name'");
    target.name = finder.castView(view, R.id.percentage_report_item_name, "field 'name'");
    view = finder.findRequiredView(source, R.id.percentage_report_item_percent, "field 'percent'");
    target.percent = finder.castView(view, R.id.percentage_report_item_percent, "field 'percent'");
  }

  @Override public void unbind(T target) {
    target.image = null;
    target.name = null;
    target.percent = null;
  }
}
