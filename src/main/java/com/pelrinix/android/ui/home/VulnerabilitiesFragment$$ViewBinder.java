/*
 * Generated ButterKnife binder that fills VulnerabilitiesFragment's listView and tabView from the
 * inflated layout by id, failing through findRequiredView when a view is missing, and clears both
 * in unbind. The quoted field names only label the error messages.
 */
package com.pelrinix.android.ui.home;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ExpandableListView;

import butterknife.ButterKnife;

import com.pelrinix.android.R;

public class VulnerabilitiesFragment$$ViewBinder<T extends VulnerabilitiesFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.vulns_list, "field 'listView'");
    target.listView = finder.castView(view, R.id.vulns_list, "field 'listView'");
    view = finder.findRequiredView(source, R.id.vulns_tab_layout, "field 'tabView'");
    target.tabView = finder.castView(view, R.id.vulns_tab_layout, "field 'tabView'");
  }

  @Override public void unbind(T target) {
    target.listView = null;
    target.tabView = null;
  }
}
