/*
 * Shows the settings list and sends each tapped preference to another screen, a browser link, or a
 * server lookup of the user's connected organizations. The activity sets its layout and title, and
 * reports each resume and pause to MainApplication. The nested fragment loads the preferences from
 * XML, keeps the host's content view for snackbars, and picks an action by preference key. For
 * connections it fetches the organizations from Server and reads the last one in the array. A
 * guest organization opens the email prompt, and any other opens the detail screen in edit mode
 * with that organization's JSON.
 */
package com.pelrinix.android.ui.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.pelrinix.android.MainApplication;
import com.pelrinix.android.R;
import com.pelrinix.android.models.Organization;
import com.pelrinix.android.networking.Server;
import com.pelrinix.android.ui.settings.organizations.OrganizationDetailActivity;
import com.pelrinix.android.ui.settings.organizations.OrganizationEmailPromptActivity;
import com.pelrinix.android.ui.tutorial.TutorialActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setTitle(R.string.settings_title);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with activityPaused in onPause, so each resume reported to MainApplication is
		// matched by a pause.
		MainApplication.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MainApplication.activityPaused();
	}

	/**
	 * Static nested, so the framework can create the fragment again without an instance of the
	 * outer activity.
	 */
	public static class SettingsFragment extends PreferenceFragment {

		/**
		 * Root content view of the host activity, used as the anchor for snackbars in the network
		 * callbacks below.
		 */
		View container;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);

			container = ButterKnife.findById(getActivity(), android.R.id.content);
		}

		@Override
		public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
			// Stays false for unmatched keys and for PREF_TOUR and PREF_CONNECTIONS, so those
			// cases also reach the superclass handler. A string switch throws NullPointerException
			// on a null key, so every clickable preference must have a key.
			boolean handled = false;

			switch (preference.getKey()) {
				case "PREF_DEBUG":
					Intent showDebugActivityIntent = new Intent(getActivity(), DebugActivity.class);
					startActivity(showDebugActivityIntent);
					handled = true;
					break;
				case "PREF_ABOUT":
					// The URL comes from a string resource and opens in whatever app handles
					// ACTION_VIEW for it.
					Intent openAboutIntent = new Intent(Intent.ACTION_VIEW);
					openAboutIntent.setData(Uri.parse(getString(R.string.prefs_link_about_us)));
					startActivity(openAboutIntent);
					handled = true;
					break;
				case "PREF_SECURITY_GUIDE":
					Intent openSecurityGuideIntent = new Intent(getActivity(), SecurityGuideActivity.class);
					startActivity(openSecurityGuideIntent);
					// Called right after startActivity so the slide animations replace the default
					// transition.
					getActivity().overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_left);
					handled = true;
					break;
				case "PREF_PRIVACY":
					Intent openPrivacyIntent = new Intent(Intent.ACTION_VIEW);
					openPrivacyIntent.setData(Uri.parse(getString(R.string.prefs_link_your_privacy)));
					startActivity(openPrivacyIntent);
					handled = true;
					break;
				case "PREF_TOUR":
					Intent openTourIntent = new Intent(getActivity(), TutorialActivity.class);
					// Opens the tutorial in tour mode and finishes settings, so leaving the tour
					// does not come back here.
					openTourIntent.putExtra("tour-mode", true);
					startActivity(openTourIntent);
					getActivity().finish();
					break;
				case "PREF_SUPPORT":
					Intent openSupportIntent = new Intent(Intent.ACTION_VIEW);
					openSupportIntent.setData(Uri.parse(getString(R.string.prefs_link_support)));
					startActivity(openSupportIntent);
					handled = true;
					break;
				case "PREF_CONNECTIONS":
					MainApplication mainApplication = (MainApplication) getActivity().getApplication();
					Server server = mainApplication.getServer();

					// The request is asynchronous: this case returns at once with handled still
					// false, and the screen opens later from a callback.
					server.fetchConnectedOrganizations(
							new Response.Listener<JSONArray>() {
								@Override
								public void onResponse(JSONArray response) {
									// Settings closed before the answer came: there is no activity to
									// open the next screen from.
									if (!isAdded()) {
										return;
									}
									try {
										// Uses only the last element: for an array of three
										// organizations it reads index 2. An empty array asks for
										// index -1, which throws JSONException and ends in the
										// snackbar below.
										JSONObject organizationObject = response.getJSONObject(response.length() - 1);
										Organization organization = new Gson().fromJson(organizationObject.toString(), Organization.class);

										// A guest organization sends the user to enter an email
										// and find an organization. Any other opens the detail
										// screen for that organization.
										if (organization.isGuestOrganization()) {
											Intent emailOrganizationIntent = new Intent(getActivity(), OrganizationEmailPromptActivity.class);
											startActivity(emailOrganizationIntent);
										} else {
											Intent organizationDetailIntent = new Intent(getActivity(), OrganizationDetailActivity.class);
											// The detail screen gets, in "edit" mode, the same
											// organization that was checked above.
											organizationDetailIntent.putExtra("response", organizationObject.toString());
											// The detail screen treats any mode other than
											// "create" as editing, and then expects the
											// organization object itself with "name" and
											// "requiredSensors".
											organizationDetailIntent.putExtra("mode", "edit");
											startActivity(organizationDetailIntent);
										}
									} catch (JSONException e) {
										e.printStackTrace();
										Snackbar.make(container, "Connections error: " + e.getMessage(), Snackbar.LENGTH_LONG).show();
									}
								}
							},
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									// Reports the Volley failure message on the same content-view
									// anchor.
									Snackbar.make(container, "Fetch Organizations error: " + error.getMessage(), Snackbar.LENGTH_LONG).show();
								}
							}
					);
					break;
			}

			// Defers to the superclass only for keys not handled above, including the two cases
			// that never set handled.
			if (!handled) {
				handled = super.onPreferenceTreeClick(preferenceScreen, preference);
			}
			return handled;
		}
	}
}
