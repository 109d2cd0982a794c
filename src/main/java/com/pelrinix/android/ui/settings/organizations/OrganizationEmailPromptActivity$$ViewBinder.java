/*
 * Binds OrganizationEmailPromptActivity's email field and policy-link text by id and wires the
 * submit button to submitEmailAddress. unbind clears the two fields.
 */
package com.pelrinix.android.ui.settings.organizations;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pelrinix.android.R;

public class OrganizationEmailPromptActivity$$ViewBinder<T extends OrganizationEmailPromptActivity>
    implements ButterKnife.ViewBinder<T> {

  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.organization_email_prompt_email_address, "field 'emailTextField'");
    target.emailTextField = finder.castView(view, R.id.organization_email_prompt_email_address, "field 'emailTextField'");
    view = finder.findRequiredView(source, R.id.organization_email_prompt_policy_link, "field 'privacyDeepLinkText'");
    target.privacyDeepLinkText = finder.castView(view, R.id.organization_email_prompt_policy_link, "field 'privacyDeepLinkText'");
    // The submit button is not stored in a field. Only its click is wired, through a debouncing
    // listener that drops rapid repeat taps.
    view = finder.findRequiredView(source, R.id.organization_email_prompt_submit, "method 'submitEmailAddress'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submitEmailAddress();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Clears the two field references. The submit listener stays on the view.
    target.emailTextField = null;
    target.privacyDeepLinkText = null;
  }
}
