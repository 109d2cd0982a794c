/*
 * Binds the fragment's listView field to the apps_list view found under the given source, failing
 * with the quoted field name if that view is absent, and clears the field on unbind.
 */
package com.pelrinix.android.ui.home.score_fragments;

import android.view.View;
import android.widget.ExpandableListView;

import butterknife.ButterKnife;

import com.pelrinix.android.R;

public class AppsListFragment$$ViewBinder<T extends com.pelrinix.android.ui.home.score_fragments.AppsListFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.apps_list, "field 'listView'");
    target.listView = finder.castView(view, R.id.apps_list, "field 'listView'");
  }

  @Override public void unbind(T target) {
    target.listView = null;
  }
}
