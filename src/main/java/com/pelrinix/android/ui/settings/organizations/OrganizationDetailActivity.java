/*
 * Shows one organization's name and required sensors, parsed from a JSON string passed in the
 * intent, and lets the user either connect or disconnect. The "mode" extra chooses the shape:
 * "create" expects an invitation wrapping an "organization" and carrying an "invitationId", and
 * any other value expects the organization object itself. Connecting sends the invitation id, and
 * disconnecting first asks for confirmation. Both paths then go through getConfiguration, which
 * fetches the sensor configuration, schedules sensor alarms and shows a dialog that closes the
 * screen with RESULT_OK. Network failures are posted as ProgressFailureEvent on the default
 * EventBus.
 */
package com.pelrinix.android.ui.settings.organizations;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.pelrinix.android.MainApplication;
import com.pelrinix.android.R;
import com.pelrinix.android.events.ProgressFailureEvent;
import com.pelrinix.android.models.SensorConfiguration;
import com.pelrinix.android.models.SensorRequirement;
import com.pelrinix.android.networking.Server;
import com.pelrinix.android.ui.dialog.CustomDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrganizationDetailActivity extends AppCompatActivity {

	private enum Mode {
		CREATING, EDITING
	}

	/**
	 * Package-private rather than private, so the generated binder in the same package can assign
	 * them.
	 */
	@Bind(R.id.organization_detail_employer) TextView employerText;
	@Bind(R.id.organization_detail_permission_list) ListView permissionList;
	@Bind(R.id.organization_detail_accept_button) Button connectButton;
	@Bind(R.id.organization_detail_disconnect_button) Button disconnectButton;

	private String organizationName;
	/**
	 * Set only in create mode and otherwise null. It is read only by the connect action, whose
	 * button is hidden in edit mode.
	 */
	private String invitationId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_organization_detail);
		ButterKnife.bind(this);

		Mode currentMode;

		// The "mode" extra must be present, or equals is called on null. The email prompt passes
		// "create" and settings passes "edit".
		if (getIntent().getStringExtra("mode").equals("create")) {
			currentMode = Mode.CREATING;
			// Each mode hides the other mode's button, so only one action is offered.
			disconnectButton.setVisibility(View.GONE);
		} else {
			currentMode = Mode.EDITING;
			connectButton.setVisibility(View.GONE);
		}

		try {
			// Create mode expects {"invitationId", "organization": {"name", "requiredSensors"}}.
			// Edit mode expects {"name", "requiredSensors"} at the top level.
			JSONObject responseObject = new JSONObject(getIntent().getStringExtra("response"));

			JSONArray requiredSensorsObjectArray;
			if (currentMode == Mode.CREATING) {
				JSONObject organizationObject = responseObject.getJSONObject("organization");
				organizationName = organizationObject.getString("name");
				invitationId = responseObject.getString("invitationId");
				requiredSensorsObjectArray = organizationObject.getJSONArray("requiredSensors");
			} else {
				organizationName = responseObject.getString("name");
				requiredSensorsObjectArray = responseObject.getJSONArray("requiredSensors");
			}

			// Each array element is mapped by Gson to a SensorRequirement, and their order is the
			// row order in the list.
			ArrayList<SensorRequirement> requiredSensorList = new ArrayList<>(requiredSensorsObjectArray.length());
			for (int i = 0; i < requiredSensorsObjectArray.length(); i++) {
				JSONObject requiredSensorObject = requiredSensorsObjectArray.getJSONObject(i);
				requiredSensorList.add(new Gson().fromJson(requiredSensorObject.toString(), SensorRequirement.class));
			}


			// Reached only if all parsing succeeded. A JSONException goes only to the stack trace
			// and leaves the name and the list unset.
			employerText.setText(organizationName);

			// Application context is enough here because the adapter only inflates rows and reads
			// strings.
			permissionList.setAdapter(new PermissionListAdapter(getApplicationContext(), R.layout.item_sensor_permission, requiredSensorList));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@OnClick(R.id.organization_detail_accept_button)
	public void acceptPermissionsAndConnect() {
		MainApplication mainApplication = (MainApplication) getApplication();
		Server server = mainApplication.getServer();

		server.connectWithOrganizationInvitation(
				invitationId,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Only a successful connect moves on to refreshing the configuration, with
						// the connected wording.
						getConfiguration(true);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// The failure goes out as an event with this activity and a message, and
						// the screen stays open.
						EventBus.getDefault().post(new ProgressFailureEvent(OrganizationDetailActivity.this, "Organization connection error", error));
					}
				}
		);
	}

	@OnClick(R.id.organization_detail_disconnect_button)
	public void confirmDisconnect() {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.organization_disconnect_dialog_title))
				.setMessage(getString(R.string.organization_disconnect_dialog_message))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						disconnectFromEmployer();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					// The negative button does nothing besides the dialog's own dismissal, so
					// nothing is sent.
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}

	public void disconnectFromEmployer() {
		MainApplication mainApplication = (MainApplication) getApplication();
		Server server = mainApplication.getServer();

		// Takes no invitation id. Success runs the same configuration refresh as connecting, and
		// its success dialog tells of the disconnection.
		server.disconnectFromOrganization(
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						getConfiguration(false);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new ProgressFailureEvent(OrganizationDetailActivity.this, "Organization disconnection error", error));
					}
				}
		);
	}


	/**
	 * Shared completion step for both connect and disconnect. It rebuilds the sensor
	 * configuration, schedules alarms, and then confirms the connection or, when connected is
	 * false, the disconnection.
	 */
	private void getConfiguration(final boolean connected) {
		final MainApplication mainApplication = (MainApplication) getApplication();
		Server server = mainApplication.getServer();

		server.fetchConfiguration(
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// If "sensors" is missing, the JSONException leaves this list empty and an
						// empty list is still scheduled. If the third element is not an object,
						// the first two are kept and scheduled.
						ArrayList<SensorConfiguration> sensorConfigurations = new ArrayList<SensorConfiguration>();
						try {
							JSONArray sensorConfigArray = response.getJSONArray("sensors");
							for (int i = 0; i < sensorConfigArray.length(); i++) {
								JSONObject sensorConfigurationObject = sensorConfigArray.getJSONObject(i);
								sensorConfigurations.add(new Gson().fromJson(sensorConfigurationObject.toString(), SensorConfiguration.class));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Runs before the dialog and whether or not parsing fully succeeded.
						mainApplication.scheduleSensorAlarms(sensorConfigurations);

						final CustomDialog customDialog = new CustomDialog(OrganizationDetailActivity.this, true);
						customDialog.setTitle(connected ? "Connnected" : "Disconnected");
						customDialog.setContent((connected ? "Successfully connected to " : "Successfully disconnected from ") + organizationName);
						customDialog.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The result is set and the screen closed only when the user taps
								// the dialog, not when the request finishes.
								setResult(Activity.RESULT_OK);
								finish();
							}
						});
						customDialog.show();
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new ProgressFailureEvent(OrganizationDetailActivity.this, "Organization configuration error", error));
					}
				}
		);
	}


	/**
	 * Inner, non-static class that renders one row per SensorRequirement, showing its name and
	 * description.
	 */
	private class PermissionListAdapter extends ArrayAdapter<SensorRequirement> {

		private final Context context;
		private final ArrayList<SensorRequirement> requiredSensors;
		private final int resource;

		public PermissionListAdapter(Context context, int resource, ArrayList<SensorRequirement> requirements) {
			super(context, resource, requirements);
			this.context = context;
			this.requiredSensors = requirements;
			this.resource = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the ListView offers one. It inflates with the parent for
			// layout params but without attaching, because the ListView adds the row itself.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(resource, parent, false);
			}

			// Looks up both text views on every call, so any row layout used here must contain
			// these two ids.
			TextView itemName = (TextView) convertView.findViewById(R.id.item_permission_name);
			TextView itemDescription = (TextView) convertView.findViewById(R.id.item_permission_description);

			itemName.setText(requiredSensors.get(position).getName());
			itemDescription.setText(requiredSensors.get(position).getDescription());

			return convertView;
		}
	}
}
