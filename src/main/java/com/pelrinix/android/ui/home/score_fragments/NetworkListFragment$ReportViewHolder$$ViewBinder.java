/*
 * Fills a row holder's cellTitle and cellImage fields from the row view passed as source, looking
 * each one up by id and casting it to the field's type. Unbind sets both to null so the holder
 * stops referencing that row's views.
 */
package com.pelrinix.android.ui.home.score_fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pelrinix.android.R;

public class NetworkListFragment$ReportViewHolder$$ViewBinder<T extends com.pelrinix.android.ui.home.score_fragments.NetworkListFragment.ReportViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.home_cell_title, "field 'cellTitle'");
    target.cellTitle = finder.castView(view, R.id.home_cell_title, "field 'cellTitle'");
    view = finder.findRequiredView(source, R.id.home_cell_image, "field 'cellImage'");
    target.cellImage = finder.castView(view, R.id.home_cell_image, "field 'cellImage'");
  }

  @Override public void unbind(T target) {
    target.cellTitle = null;
    target.cellImage = null;
  }
}
