/*
 * Attaches startApp to the welcome screen's start button when the fragment is bound. No fields are
 * stored, so unbind has nothing to clear.
 */
package com.pelrinix.android.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pelrinix.android.R;

public class WelcomeActivityFragment$$ViewBinder<T extends WelcomeActivityFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.welcome_start_button, "method 'startApp'");
    // The debouncing listener ignores repeat taps that arrive in quick succession, so one tap runs
    // startApp once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.startApp();
      }
    });
  }

  @Override public void unbind(T target) {
  }
}
