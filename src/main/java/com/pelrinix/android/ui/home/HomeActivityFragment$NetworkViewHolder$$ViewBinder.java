/*
 * Binds NetworkViewHolder's networkScore from the view with id network_score_text, failing with
 * the quoted field name if it is absent or of another type, and nulls the field again on unbind.
 */
package com.pelrinix.android.ui.home;

import android.view.View;

import butterknife.ButterKnife;

import com.pelrinix.android.R;

public class HomeActivityFragment$NetworkViewHolder$$ViewBinder<T extends HomeActivityFragment.NetworkViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.network_score_text, "field 'networkScore'");
    target.networkScore = finder.castView(view, R.id.network_score_text, "field 'networkScore'");
  }

  @Override
  public void unbind(T target) {
    target.networkScore = null;
  }
}
