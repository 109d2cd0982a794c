/*
 * Fills an item row holder's image, name and percent fields from the row view passed as source,
 * with one id lookup and cast per field, and nulls all three on unbind. The fragment's adapter
 * creates a holder only when it inflates a new row, so binding runs once per new row view and not
 * when a row is recycled.
 */
package com.pelrinix.android.ui.home.score_fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pelrinix.android.R;

public class NetworkListDetailFragment$ExpandableListAdapter$ItemHolder$$ViewBinder<T extends com.pelrinix.android.ui.home.score_fragments.NetworkListDetailFragment.ExpandableListAdapter.ItemHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.percentage_report_item_image, "field 'image'");
    target.image = (ImageView) finder.castView(view, R.id.percentage_report_item_image, "field 'image'");
    view = finder.findRequiredView(source, R.id.percentage_report_item_name, "field 'name'");
    target.name = (TextView) finder.castView(view, R.id.percentage_report_item_name, "field 'name'");
    view = finder.findRequiredView(source, R.id.percentage_report_item_percent, "field 'percent'");
    target.percent = (TextView) finder.castView(view, R.id.percentage_report_item_percent, "field 'percent'");
  }

  @Override
  public void unbind(T target) {
    // Clearing the fields drops the holder's references to the row's views.
    target.image = null;
    target.name = null;
    target.percent = null;
  }
}
