/*
 * Asks for an email address and looks up organization invitations for it, either from the submit
 * button or from the keyboard's send action. The count of invitations returned decides the next
 * step. None shows a not-found dialog, one opens the detail screen in create mode with that
 * invitation, and more opens a list screen with the whole array. In the last two cases this prompt
 * is finished, so Back does not return to it.
 */
package com.pelrinix.android.ui.settings.organizations;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelrinix.android.MainApplication;
import com.pelrinix.android.R;
import com.pelrinix.android.events.ProgressFailureEvent;
import com.pelrinix.android.networking.Server;
import com.pelrinix.android.ui.dialog.CustomDialog;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;

public class OrganizationEmailPromptActivity extends AppCompatActivity {

	@Bind(R.id.organization_email_prompt_policy_link) TextView privacyDeepLinkText;
	@Bind(R.id.organization_email_prompt_email_address) EditText emailTextField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_organization_email_prompt);
		ButterKnife.bind(this);

		// LinkMovementMethod makes links inside the policy text respond to taps.
		privacyDeepLinkText.setMovementMethod(LinkMovementMethod.getInstance());
		emailTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the send action submits. Any other action returns false and keeps the
				// keyboard's default behaviour.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					submitEmailAddress();
					handled = true;
				}
				return handled;
			}
		});
	}

	@OnClick(R.id.organization_email_prompt_submit)
	public void submitEmailAddress() {
		final String emailAddress = emailTextField.getText().toString();

		// Only emptiness is checked, so " " is sent as an address. An empty field shows the
		// not-valid snackbar instead.
		if (emailAddress.length() > 0) {
			MainApplication mainApplication = (MainApplication) getApplication();
			Server server = mainApplication.getServer();

			server.fetchOrganizationInvitationsForEmail(
					emailAddress,
					new Response.Listener<JSONArray>() {
						@Override
						public void onResponse(JSONArray response) {
							if (response.length() == 0) {
								// The address is filled into the resource's format string, for the
								// user to check what was typed.
								String alertMessage = String.format(getString(R.string.organization_employer_not_found_details), emailAddress);

								CustomDialog dialog = new CustomDialog(OrganizationEmailPromptActivity.this, false);
								dialog.setTitle(getString(R.string.organization_employer_not_found_title));
								dialog.setContent(alertMessage);
								dialog.show();
							} else if (response.length() == 1) {
								try {
									Intent detailIntent = new Intent(OrganizationEmailPromptActivity.this, OrganizationDetailActivity.class);
									// Passes the single invitation object, which carries the
									// "organization" and "invitationId" that create mode reads.
									detailIntent.putExtra("response", response.getJSONObject(0).toString());
									detailIntent.putExtra("mode", "create");
									startActivity(detailIntent);
									finish();
								} catch (JSONException e) {
									e.printStackTrace();
									// This form of the event carries the parse message as a
									// string, where the network failure below carries the
									// VolleyError.
									EventBus.getDefault().post(new ProgressFailureEvent(OrganizationEmailPromptActivity.this, "Error fetching organization", e.getMessage()));
								}
							} else {
								Intent listIntent = new Intent(OrganizationEmailPromptActivity.this, OrganizationListActivity.class);
								// The whole array goes through as a string for the list screen to
								// parse.
								listIntent.putExtra("response", response.toString());
								startActivity(listIntent);
								finish();
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							EventBus.getDefault().post(new ProgressFailureEvent(OrganizationEmailPromptActivity.this, "Error fetching organization", error));
						}
					}
			);
		} else {
			Snackbar.make(findViewById(android.R.id.content), getString(R.string.organization_employer_not_valid), Snackbar.LENGTH_LONG).show();
		}
	}
}
