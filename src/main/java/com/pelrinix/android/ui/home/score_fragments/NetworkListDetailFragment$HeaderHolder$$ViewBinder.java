/*
 * Connects a group header holder to its header text, image and detail text views, found by id in
 * the header view and cast to each field's type, and unbind clears them. The adapter's
 * getGroupView then fills these views and hides detailText for the applications header.
 */
package com.pelrinix.android.ui.home.score_fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pelrinix.android.R;

public class NetworkListDetailFragment$HeaderHolder$$ViewBinder<T extends com.pelrinix.android.ui.home.score_fragments.NetworkListDetailFragment.HeaderHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.header_text, "field 'headerText'");
    target.headerText = (TextView) finder.castView(view, R.id.header_text, "field 'headerText'");
    view = finder.findRequiredView(source, R.id.header_image, "field 'headerImage'");
    target.headerImage = (ImageView) finder.castView(view, R.id.header_image, "field 'headerImage'");
    // Every header layout must contain a detail_text view, even when the header never shows it, or
    // this lookup fails.
    view = finder.findRequiredView(source, R.id.detail_text, "field 'detailText'");
    target.detailText = (TextView) finder.castView(view, R.id.detail_text, "field 'detailText'");
  }

  @Override
  public void unbind(T target) {
    target.headerText = null;
    target.headerImage = null;
    target.detailText = null;
  }
}
