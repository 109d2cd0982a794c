/*
 * Binds ConfigViewHolder's configScore from the view with id config_score_text, failing with the
 * quoted field name if it is absent or of another type, and nulls the field again on unbind.
 */
package com.pelrinix.android.ui.home;

import android.view.View;

import butterknife.ButterKnife;

import com.pelrinix.android.R;

public class HomeActivityFragment$ConfigViewHolder$$ViewBinder<T extends HomeActivityFragment.ConfigViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.config_score_text, "field 'configScore'");
    target.configScore = finder.castView(view, R.id.config_score_text, "field 'configScore'");
  }

  @Override
  public void unbind(T target) {
    target.configScore = null;
  }
}
