/*
 * Generated ButterKnife binder for the list header holder: bind looks up the header text and image
 * views by id in the header layout, requiring each to exist, and casts them into the holder's
 * fields; unbind sets both back to null.
 */
package com.pelrinix.android.ui.home;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pelrinix.android.R;

public class VulnerabilitiesFragment$HeaderHolder$$ViewBinder<T extends VulnerabilitiesFragment.HeaderHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.header_text, "field 'headerText'");
    target.headerText = finder.castView(view, R.id.header_text, "field 'headerText'");
    view = finder.findRequiredView(source, R.id.header_image, "field 'headerImage'");
    target.headerImage = finder.castView(view, R.id.header_image, "field 'headerImage'");
  }

  @Override public void unbind(T target) {
    target.headerText = null;
    target.headerImage = null;
  }
}
