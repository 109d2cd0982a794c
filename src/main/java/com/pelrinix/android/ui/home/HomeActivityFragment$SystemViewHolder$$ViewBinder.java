/*
 * Binds SystemViewHolder's systemScore from the view with id system_score_text, failing with the
 * quoted field name if it is absent or of another type, and nulls the field again on unbind.
 */
package com.pelrinix.android.ui.home;

import android.view.View;

import butterknife.ButterKnife;

import com.pelrinix.android.R;

public class HomeActivityFragment$SystemViewHolder$$ViewBinder<T extends HomeActivityFragment.SystemViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.system_score_text, "field 'systemScore'");
    target.systemScore = finder.castView(view, R.id.system_score_text, "field 'systemScore'");
  }

  @Override
  public void unbind(T target) {
    target.systemScore = null;
  }
}
