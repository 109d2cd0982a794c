/*
 * Looks up the fragment's list and tab views by id in the source, casts each to its field's type
 * and stores it; unbind sets both fields back to null.
 */
package com.pelrinix.android.ui.home.score_fragments;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ExpandableListView;

import butterknife.ButterKnife;

import com.pelrinix.android.R;

public class NetworkListDetailFragment$$ViewBinder<T extends com.pelrinix.android.ui.home.score_fragments.NetworkListDetailFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.home_percentage_report_list, "field 'listView'");
    // The description string names the field in the error ButterKnife raises when the view is
    // missing or of another type.
    target.listView = (ExpandableListView) finder.castView(view, R.id.home_percentage_report_list, "field 'listView'");
    view = finder.findRequiredView(source, R.id.home_percentage_report_tab_layout, "field 'tabView'");
    target.tabView = (TabLayout) finder.castView(view, R.id.home_percentage_report_tab_layout, "field 'tabView'");
  }

  @Override
  public void unbind(T target) {
    target.listView = null;
    target.tabView = null;
  }
}
