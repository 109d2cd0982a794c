/*
 * Binds OrganizationDetailActivity's four views to its fields by resource id and wires the accept
 * and disconnect buttons to its acceptPermissionsAndConnect and confirmDisconnect methods. bind
 * runs when the activity calls ButterKnife.bind, and unbind clears the fields.
 */
package com.pelrinix.android.ui.settings.organizations;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pelrinix.android.R;

public class OrganizationDetailActivity$$ViewBinder<T extends OrganizationDetailActivity>
    implements ButterKnife.ViewBinder<T> {

  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error that names the quoted field if the layout has no view
    // with this id, so the activity layout must contain all four ids.
    view = finder.findRequiredView(source, R.id.organization_detail_employer, "field 'employerText'");
    target.employerText = finder.castView(view, R.id.organization_detail_employer, "field 'employerText'");
    view = finder.findRequiredView(source, R.id.organization_detail_permission_list, "field 'permissionList'");
    target.permissionList = finder.castView(view, R.id.organization_detail_permission_list, "field 'permissionList'");
    view = finder.findRequiredView(source, R.id.organization_detail_accept_button, "field 'connectButton' and method 'acceptPermissionsAndConnect'");
    target.connectButton = finder.castView(view, R.id.organization_detail_accept_button, "field 'connectButton'");
    // The debouncing listener drops extra taps in quick succession, so one burst of taps sends one
    // connect request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.acceptPermissionsAndConnect();
      }
    });
    view = finder.findRequiredView(source, R.id.organization_detail_disconnect_button, "field 'disconnectButton' and method 'confirmDisconnect'");
    target.disconnectButton = finder.castView(view, R.id.organization_detail_disconnect_button, "field 'disconnectButton'");
    // A tap opens the confirmation dialog first. It does not disconnect directly.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.confirmDisconnect();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Clears only the field references. The click listeners stay set on the views.
    target.employerText = null;
    target.permissionList = null;
    target.connectButton = null;
    target.disconnectButton = null;
  }
}
