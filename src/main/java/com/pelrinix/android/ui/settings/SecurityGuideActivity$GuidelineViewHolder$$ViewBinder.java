/*
 * Looks up a guideline row's title and content text views by id in the source view, casts them and
 * stores them on the holder. Unbind clears both fields so the holder drops that row's views.
 */
package com.pelrinix.android.ui.settings;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pelrinix.android.R;

public class SecurityGuideActivity$GuidelineViewHolder$$ViewBinder<T extends com.pelrinix.android.ui.settings.SecurityGuideActivity.GuidelineViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.guideline_title, "field 'title'");
    target.title = finder.castView(view, R.id.guideline_title, "field 'title'");
    view = finder.findRequiredView(source, R.id.guideline_content, "field 'content'");
    target.content = finder.castView(view, R.id.guideline_content, "field 'content'");
  }

  @Override public void unbind(T target) {
    target.title = null;
    target.content = null;
  }
}
