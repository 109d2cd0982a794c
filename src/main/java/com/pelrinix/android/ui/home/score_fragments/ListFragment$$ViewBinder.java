/*
 * Assigns ListFragment.listView from the list_view view under the given source, failing with the
 * field name if that view is absent, and resets the field to null on unbind.
 */
package com.pelrinix.android.ui.home.score_fragments;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.pelrinix.android.R;

public class ListFragment$$ViewBinder<T extends com.pelrinix.android.ui.home.score_fragments.ListFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_view, "field 'listView'");
    target.listView = finder.castView(view, R.id.list_view, "field 'listView'");
  }

  @Override public void unbind(T target) {
    target.listView = null;
  }
}
