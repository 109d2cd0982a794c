/*
 * Looks up the enable and disable buttons and the title and content text of a
 * PreferencePromptDialog by resource id and stores them in its fields; unbind sets all four back
 * to null. It runs when the dialog calls ButterKnife.bind(this) in onCreate. A view missing from
 * the inflated layout makes the required lookup fail, with the quoted field name in the error.
 */
package com.pelrinix.android.ui.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pelrinix.android.R;

public class PreferencePromptDialog$$ViewBinder<T extends PreferencePromptDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Both buttons are required, so a layout lacking either id fails at bind time instead of later
    // in onCreate.
    view = finder.findRequiredView(source, R.id.dialog_enable, "field 'enableButton'");
    target.enableButton = finder.castView(view, R.id.dialog_enable, "field 'enableButton'");
    view = finder.findRequiredView(source, R.id.dialog_disable, "field 'disableButton'");
    target.disableButton = finder.castView(view, R.id.dialog_disable, "field 'disableButton'");
    view = finder.findRequiredView(source, R.id.dialog_title, "field 'titleText'");
    target.titleText = finder.castView(view, R.id.dialog_title, "field 'titleText'");
    view = finder.findRequiredView(source, R.id.dialog_content, "field 'contentText'");
    target.contentText = finder.castView(view, R.id.dialog_content, "field 'contentText'");
  }

  /**
   * Releases the view references held by the dialog.
   */
  @Override public void unbind(final T target) {
    target.enableButton = null;
    target.disableButton = null;
    target.titleText = null;
    target.contentText = null;
  }
}
