/*
 * Assigns SecurityGuideActivity's listView from the security guide list view in the source,
 * failing with the field description if it is absent, and sets it to null on unbind.
 */
package com.pelrinix.android.ui.settings;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.pelrinix.android.R;

public class SecurityGuideActivity$$ViewBinder<T extends com.pelrinix.android.ui.settings.SecurityGuideActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.security_guide_list_view, "field 'listView'");
    target.listView = finder.castView(view, R.id.security_guide_list_view, "field 'listView'");
  }

  @Override public void unbind(T target) {
    target.listView = null;
  }
}
