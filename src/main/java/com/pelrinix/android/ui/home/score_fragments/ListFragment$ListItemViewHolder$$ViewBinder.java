/*
 * Binds a ListItemViewHolder's itemImage, itemTitle and itemScore fields to the views item_icon,
 * item_title and item_score under the given source, so setViewHolder can write to them, and nulls
 * all three on unbind. Each view is required; a missing id makes bind fail and report the quoted
 * field name.
 */
package com.pelrinix.android.ui.home.score_fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pelrinix.android.R;

public class ListFragment$ListItemViewHolder$$ViewBinder<T extends com.pelrinix.android.ui.home.score_fragments.ListFragment.ListItemViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.item_icon, "field 'itemImage'");
    target.itemImage = finder.castView(view, R.id.item_icon, "field 'itemImage'");
    view = finder.findRequiredView(source, R.id.item_title, "field 'itemTitle'");
    target.itemTitle = finder.castView(view, R.id.item_title, "field 'itemTitle'");
    view = finder.findRequiredView(source, R.id.item_score, "field 'itemScore'");
    target.itemScore = finder.castView(view, R.id.item_score, "field 'itemScore'");
  }

  @Override public void unbind(T target) {
    target.itemImage = null;
    target.itemTitle = null;
    target.itemScore = null;
  }
}
