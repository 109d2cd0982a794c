/*
 * Reads the "response" extra as a JSON array of invitations and lists each one's organization
 * name. A tap passes the matching invitation to OrganizationDetailActivity in "create" mode and
 * closes this list. Names and invitations share one index, so a list position is also an array
 * index.
 */
package com.pelrinix.android.ui.settings.organizations;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelrinix.android.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the organizations of several invitations. The picked invitation opens in the detail
 * screen in "create" mode.
 */
public class OrganizationListActivity extends AppCompatActivity {

	private JSONArray invitations;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_organization_list);

		ArrayList<String> organizationNames = new ArrayList<>();
		try {
			// If the extra is not a valid array, invitations stays null and the list is empty. If
			// a later element lacks organization.name, the names read before it are kept and the
			// loop stops there.
			invitations = new JSONArray(getIntent().getStringExtra("response"));
			for (int i = 0; i < invitations.length(); i++) {
				organizationNames.add(invitations.getJSONObject(i).getJSONObject("organization").getString("name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ListView organizationList = (ListView) findViewById(R.id.organization_list);
		organizationList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, organizationNames));
		organizationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					Intent detailIntent = new Intent(OrganizationListActivity.this, OrganizationDetailActivity.class);
					// The position maps straight to the array because names were added in array
					// order. Only the chosen invitation is serialized and passed on.
					detailIntent.putExtra("response", invitations.getJSONObject(position).toString());
					detailIntent.putExtra("mode", "create");
					startActivity(detailIntent);
					// Finishing here means back from the detail screen does not return to this
					// list.
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
