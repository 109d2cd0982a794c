/*
 * Generated ButterKnife binder for a vulnerability row holder: bind finds the title, description
 * and score views by id, requiring each one, and casts them into cveTitle, description and
 * cvssScore, which setViewHolder later fills. Unbind nulls the three fields, and the quoted
 * strings name fields only for error messages.
 */
package com.pelrinix.android.ui.home;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pelrinix.android.R;

public class VulnerabilitiesFragment$ListItemViewHolder$$ViewBinder<T extends VulnerabilitiesFragment.ListItemViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.item_title, "field 'cveTitle'");
    target.cveTitle = finder.castView(view, R.id.item_title, "field 'cveTitle'");
    view = finder.findRequiredView(source, R.id.item_description, "field 'description'");
    target.description = finder.castView(view, R.id.item_description, "field 'description'");
    view = finder.findRequiredView(source, R.id.item_score, "field 'cvssScore'");
    target.cvssScore = finder.castView(view, R.id.item_score, "field 'cvssScore'");
  }

  @Override public void unbind(T target) {
    target.cveTitle = null;
    target.description = null;
    target.cvssScore = null;
  }
}
