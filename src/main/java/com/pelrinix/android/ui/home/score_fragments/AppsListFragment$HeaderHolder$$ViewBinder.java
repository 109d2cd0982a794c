/*
 * Fills a HeaderHolder's three view fields from the views with ids header_text, header_image and
 * detail_text under the given source, and nulls them on unbind. findRequiredView fails when an id
 * is absent, and the quoted field name is what that failure reports; castView then converts each
 * found View to the field's declared type.
 */
package com.pelrinix.android.ui.home.score_fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pelrinix.android.R;

public class AppsListFragment$HeaderHolder$$ViewBinder<T extends com.pelrinix.android.ui.home.score_fragments.AppsListFragment.HeaderHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.header_text, "field 'headerText'");
    target.headerText = finder.castView(view, R.id.header_text, "field 'headerText'");
    view = finder.findRequiredView(source, R.id.header_image, "field 'headerImage'");
    target.headerImage = finder.castView(view, R.id.header_image, "field 'headerImage'");
    view = finder.findRequiredView(source, R.id.detail_text, "field 'detailText'");
    target.detailText = finder.castView(view, R.id.detail_text, "field 'detailText'");
  }

  @Override public void unbind(T target) {
    target.headerText = null;
    target.headerImage = null;
    target.detailText = null;
  }
}
