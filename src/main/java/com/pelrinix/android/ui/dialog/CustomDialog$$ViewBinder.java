/*
 * Fills the four view fields of a CustomDialog from its inflated layout by resource id, and clears
 * them again on unbind. ButterKnife.bind(this) in the dialog's onCreate reaches bind here. A
 * required lookup fails if its id is absent from the layout, and the quoted field name identifies
 * which one.
 */
package com.pelrinix.android.ui.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pelrinix.android.R;

public class CustomDialog$$ViewBinder<T extends CustomDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The error label passed to each lookup and cast names the target field, so a missing view or
    // a wrong view type points straight at that field.
    view = finder.findRequiredView(source, R.id.dialog_button, "field 'confirmButton'");
    target.confirmButton = finder.castView(view, R.id.dialog_button, "field 'confirmButton'");
    view = finder.findRequiredView(source, R.id.dialog_title, "field 'titleText'");
    target.titleText = finder.castView(view, R.id.dialog_title, "field 'titleText'");
    view = finder.findRequiredView(source, R.id.dialog_content, "field 'contentText'");
    target.contentText = finder.castView(view, R.id.dialog_content, "field 'contentText'");
    view = finder.findRequiredView(source, R.id.dialog_icon, "field 'imageView'");
    target.imageView = finder.castView(view, R.id.dialog_icon, "field 'imageView'");
  }

  /**
   * After this the dialog no longer references its views.
   */
  @Override public void unbind(final T target) {
    target.confirmButton = null;
    target.titleText = null;
    target.contentText = null;
    target.imageView = null;
  }
}
