/*
 * Wires a tutorial page's views: the image, title and message views and the continue button are
 * all looked up as optional, so a layout without one leaves that field null. A button that is
 * present gets a click listener that calls the target's startHomeActivity. unbind clears the three
 * view fields only, not the listener.
 */
package com.pelrinix.android.ui.tutorial;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pelrinix.android.R;

public class TutorialPageFragment$$ViewBinder<T extends TutorialPageFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.tutorial_page_image_view, null);
    target.imageView = finder.castView(view, R.id.tutorial_page_image_view, "field 'imageView'");
    view = finder.findOptionalView(source, R.id.tutorial_page_title_text_view, null);
    target.titleTextView = finder.castView(view, R.id.tutorial_page_title_text_view, "field 'titleTextView'");
    view = finder.findOptionalView(source, R.id.tutorial_page_message_text_view, null);
    target.messageTextView = finder.castView(view, R.id.tutorial_page_message_text_view, "field 'messageTextView'");
    view = finder.findOptionalView(source, R.id.continue_button, null);
    // With no continue button in the layout, no click listener is attached.
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.startHomeActivity();
        }
      });
    }
  }

  @Override public void unbind(T target) {
    target.imageView = null;
    target.titleTextView = null;
    target.messageTextView = null;
  }
}
