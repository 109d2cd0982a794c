/*
 * Drives the settings screens the way a user would. Preference rows are tapped through their
 * fragment, each started screen is opened from the intent its parent started, and results are read
 * from views, dialogs, snackbars, the clipboard, the stub server and the scheduled alarms. Screens
 * that ask the server first start their next screen only when the answer arrives, so next runs the
 * looper until an intent is queued before taking it. Most tests register the device first so
 * server calls carry an API key; the prompt dialog test needs none.
 */
package com.pelrinix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrinix.android.ui.dialog.CustomDialog;
import com.pelrinix.android.ui.dialog.PreferencePromptDialog;
import com.pelrinix.android.ui.settings.DebugActivity;
import com.pelrinix.android.ui.settings.SecurityGuideActivity;
import com.pelrinix.android.ui.settings.SettingsActivity;
import com.pelrinix.android.ui.settings.organizations.OrganizationDetailActivity;
import com.pelrinix.android.ui.settings.organizations.OrganizationEmailPromptActivity;
import com.pelrinix.android.ui.settings.organizations.OrganizationListActivity;
import com.pelrinix.android.ui.tutorial.TutorialActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {

    @Test
    public void settingsOpenLinksAndScreens() {
        registerDevice();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Pairs each preference key with the URL its view intent must carry.
        String[][] links = {{"PREF_ABOUT", settings.getString(R.string.prefs_link_about_us)},
                {"PREF_PRIVACY", settings.getString(R.string.prefs_link_your_privacy)},
                {"PREF_SUPPORT", settings.getString(R.string.prefs_link_support)}};
        for (String[] link : links) {
            Intent view = click(settings, R.id.settings_fragment, link[0]);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(link[1]), view.getData());
        }
        assertEquals(SecurityGuideActivity.class.getName(), click(settings, R.id.settings_fragment, "PREF_SECURITY_GUIDE").getComponent().getClassName());
        assertEquals(DebugActivity.class.getName(), click(settings, R.id.settings_fragment, "PREF_DEBUG").getComponent().getClassName());
        // The connections row asks the server first, so its intent is awaited with next instead of
        // being read from click.
        click(settings, R.id.settings_fragment, "PREF_CONNECTIONS");
        assertEquals(OrganizationEmailPromptActivity.class.getName(), next(settings).getComponent().getClassName());
        Intent tour = click(settings, R.id.settings_fragment, "PREF_TOUR");
        assertEquals(TutorialActivity.class.getName(), tour.getComponent().getClassName());
        assertTrue(tour.getBooleanExtra("tour-mode", false));
        // Choosing the tour also finishes the settings screen.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void connectionsAnsweringAfterSettingsClosedOpenNothing() {
        registerDevice();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        click(settings.get(), R.id.settings_fragment, "PREF_CONNECTIONS");

        // The screen is destroyed before the server's answer can be handled.
        settings.pause().stop().destroy();

        // One second of looper time lets the answer arrive. It must start nothing on the destroyed
        // screen.
        idleFor(1000);
        assertNull(shadowOf(settings.get()).getNextStartedActivity());
    }

    @Test
    public void securityGuideListsEntriesThatShowAndHide() {
        registerDevice();
        SecurityGuideActivity guide = Robolectric.buildActivity(SecurityGuideActivity.class).setup().get();
        ListView list = (ListView) guide.findViewById(R.id.security_guide_list_view);
        // Rows appear only after the list has been laid out with its data, hence the wait.
        waitFor(() -> list.getChildCount() > 0);

        // Seven entries in all, the first checked below.
        assertEquals(7, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        TextView content = (TextView) row.findViewById(R.id.guideline_content);
        assertEquals("Lock your device", ((TextView) row.findViewById(R.id.guideline_title)).getText().toString());
        assertTrue(content.getText().toString().startsWith("Set a PIN"));
        // Content starts hidden, and each click on the row toggles it: GONE, VISIBLE, GONE.
        assertEquals(View.GONE, content.getVisibility());
        list.performItemClick(row, 0, 0);
        assertEquals(View.VISIBLE, content.getVisibility());
        list.performItemClick(row, 0, 0);
        assertEquals(View.GONE, content.getVisibility());
    }

    @Test
    public void debugScreenShowsKeysRegistersUnregistersAndCopies() {
        registerDevice();
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) debug.getFragmentManager().findFragmentById(R.id.debug_fragment);
        String firstKey = app().getKeyChain().getApiKey();
        // Each debug row's summary shows the value it names, compared against the key chain and
        // the stub.
        assertEquals(firstKey, summary(fragment, "API_KEY"));
        assertEquals(stub.serverKey(), summary(fragment, "SERVER_KEY"));
        assertEquals(app().getKeyUtility().exportPrivateKeyToBase64EncodedString(app().getKeyChain().getDevicePrivateKey()),
                summary(fragment, "DEVICE_KEY"));
        // The version and server URL rows must only be non-empty.
        assertTrue(summary(fragment, "APP_VERSION").length() > 0 && summary(fragment, "SERVER_URL").length() > 0);

        // Tapping the API key row copies the key to the clipboard.
        click(debug, R.id.debug_fragment, "API_KEY");
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(firstKey, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Registering again gives a new key that the stub knows and the summary shows.
        click(debug, R.id.debug_fragment, "REGISTER_DEVICE");
        waitFor(() -> app().getKeyChain().isDeviceRegistered());
        String secondKey = app().getKeyChain().getApiKey();
        assertTrue(!secondKey.equals(firstKey) && stub.apiKeys().contains(secondKey));
        assertEquals(secondKey, summary(fragment, "API_KEY"));

        // Unregistering takes effect at once, with no wait, and clears the key summaries to null.
        click(debug, R.id.debug_fragment, "UNREGISTER_DEVICE");
        assertFalse(app().getKeyChain().isDeviceRegistered());
        assertNull(summary(fragment, "API_KEY"));
        assertNull(summary(fragment, "DEVICE_KEY"));
    }

    @Test
    public void organizationConnectsThenDisconnects() {
        registerDevice();
        String apiKey = app().getKeyChain().getApiKey();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.id.settings_fragment, "PREF_CONNECTIONS");
        // The prompt is opened from the intent the settings screen started.
        OrganizationEmailPromptActivity prompt = open(OrganizationEmailPromptActivity.class, next(settings));
        ((EditText) prompt.findViewById(R.id.organization_email_prompt_email_address)).setText("alice@example.com");
        prompt.findViewById(R.id.organization_email_prompt_submit).performClick();
        Intent create = next(prompt);
        assertEquals("create", create.getStringExtra("mode"));
        // Submitting an email that has an invitation leads to the detail screen in create mode and
        // closes the prompt.
        assertTrue(prompt.isFinishing());

        OrganizationDetailActivity detail = open(OrganizationDetailActivity.class, create);
        assertEquals("Acme Corporation", text(detail, R.id.organization_detail_employer));
        // Two permission rows. In create mode the disconnect button is hidden; in edit mode the
        // accept button is.
        assertEquals(2, ((ListView) detail.findViewById(R.id.organization_detail_permission_list)).getAdapter().getCount());
        assertEquals(View.GONE, detail.findViewById(R.id.organization_detail_disconnect_button).getVisibility());
        detail.findViewById(R.id.organization_detail_accept_button).performClick();
        // A CustomDialog signals that the connect answer has come back.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        assertEquals("acme", stub.organization(apiKey));
        // Seven alarms after connecting; after disconnecting there are five, two fewer.
        assertEquals(7, alarms().getScheduledAlarms().size());
        Dialog success = ShadowDialog.getLatestDialog();
        assertEquals("Successfully connected to Acme Corporation", text(success, R.id.dialog_content));
        success.findViewById(R.id.dialog_button).performClick();
        // Tapping the success dialog's button closes the detail screen.
        assertTrue(detail.isFinishing());

        // Once connected, the same row leads to the detail screen in edit mode.
        click(settings, R.id.settings_fragment, "PREF_CONNECTIONS");
        Intent edit = next(settings);
        assertEquals("edit", edit.getStringExtra("mode"));
        OrganizationDetailActivity editing = open(OrganizationDetailActivity.class, edit);
        assertEquals("Acme Corporation", text(editing, R.id.organization_detail_employer));
        assertEquals(View.GONE, editing.findViewById(R.id.organization_detail_accept_button).getVisibility());
        editing.findViewById(R.id.organization_detail_disconnect_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm dialog alone changes nothing on the stub; only its positive button
        // disconnects.
        assertEquals("acme", stub.organization(apiKey));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Excludes the earlier success dialog, which would otherwise satisfy the wait at once.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog && ShadowDialog.getLatestDialog() != success);
        assertNull(stub.organization(apiKey));
        assertEquals(5, alarms().getScheduledAlarms().size());
        assertEquals("Successfully disconnected from Acme Corporation", text(ShadowDialog.getLatestDialog(), R.id.dialog_content));
    }

    @Test
    public void emailPromptBranches() {
        registerDevice();
        OrganizationEmailPromptActivity prompt = Robolectric.buildActivity(OrganizationEmailPromptActivity.class).setup().get();
        EditText email = (EditText) prompt.findViewById(R.id.organization_email_prompt_email_address);
        View submit = prompt.findViewById(R.id.organization_email_prompt_submit);

        // An empty address gets a snackbar and never reaches the server.
        submit.performClick();
        waitFor(() -> prompt.getString(R.string.organization_employer_not_valid).equals(snackbar(prompt)));

        // An address with no invitation gets a not-found dialog, and the prompt stays open.
        email.setText("nobody@example.com");
        submit.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        assertEquals(prompt.getString(R.string.organization_employer_not_found_title), text(ShadowDialog.getLatestDialog(), R.id.dialog_title));
        assertEquals("No invitation was found for nobody@example.com.", text(ShadowDialog.getLatestDialog(), R.id.dialog_content));
        assertFalse(prompt.isFinishing());

        // This address matches two organizations, so a list screen opens instead of the detail
        // screen.
        email.setText("bob@example.com");
        submit.performClick();
        OrganizationListActivity list = open(OrganizationListActivity.class, next(prompt));
        ListView organizations = (ListView) list.findViewById(R.id.organization_list);
        waitFor(() -> organizations.getChildCount() == 2);
        assertEquals("Globex", ((TextView) organizations.getChildAt(1)).getText().toString());
        // Position 1 picks the second row, whose name the detail screen then shows.
        organizations.performItemClick(organizations.getChildAt(1), 1, 1);
        Intent create = shadowOf(list).getNextStartedActivity();
        assertEquals("create", create.getStringExtra("mode"));
        assertEquals("Globex", text(open(OrganizationDetailActivity.class, create), R.id.organization_detail_employer));
    }

    @Test
    public void refusedConnectShowsErrorAndStaysUnconnected() {
        registerDevice();
        // A hand-built create intent whose invitation the stub refuses, as the assertions show; it
        // requires no sensors.
        Intent create = new Intent(app(), OrganizationDetailActivity.class).putExtra("mode", "create")
                .putExtra("response", "{\"invitationId\":\"acme-mallory\",\"organization\":{\"name\":\"Acme Corporation\",\"requiredSensors\":[]}}");
        OrganizationDetailActivity detail = open(OrganizationDetailActivity.class, create);

        detail.findViewById(R.id.organization_detail_accept_button).performClick();

        // The refusal shows as a snackbar. No organization is stored, no alarms are scheduled, and
        // the screen stays open.
        waitFor(() -> "Organization connection error".equals(snackbar(detail)));
        assertNull(stub.organization(app().getKeyChain().getApiKey()));
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertFalse(detail.isFinishing());
    }

    @Test
    public void preferencePromptShowsSettingAndButtonsDismissOrCallListeners() {
        // The activity only hosts the dialogs, so no registration is needed.
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferencePromptDialog enable = prompt(activity);
        assertEquals("Turn on Wi-Fi?", text(enable, R.id.dialog_title));
        assertEquals("Scans need Wi-Fi.", text(enable, R.id.dialog_content));
        assertEquals("Yes, enable Wi-Fi", text(enable, R.id.dialog_enable));
        // Without listeners set, each button just dismisses the dialog.
        enable.findViewById(R.id.dialog_enable).performClick();
        assertFalse(enable.isShowing());
        PreferencePromptDialog disable = prompt(activity);
        disable.findViewById(R.id.dialog_disable).performClick();
        assertFalse(disable.isShowing());

        List<Integer> clicked = new ArrayList<>();
        PreferencePromptDialog withListeners = new PreferencePromptDialog(activity, "Wi-Fi");
        withListeners.setOnEnableListener(v -> clicked.add(v.getId()));
        withListeners.setOnDisableListener(v -> clicked.add(v.getId()));
        withListeners.show();
        withListeners.findViewById(R.id.dialog_enable).performClick();
        withListeners.findViewById(R.id.dialog_disable).performClick();
        // With listeners set, clicks reach them in order and the dialog stays showing.
        assertEquals(List.of(R.id.dialog_enable, R.id.dialog_disable), clicked);
        assertTrue(withListeners.isShowing());
    }

    private static PreferencePromptDialog prompt(Activity activity) {
        PreferencePromptDialog dialog = new PreferencePromptDialog(activity, "Wi-Fi");
        dialog.setTitle("Turn on Wi-Fi?");
        dialog.setContent("Scans need Wi-Fi.");
        dialog.show();
        return dialog;
    }

    /** A tap on the preference row, which calls the fragment's onPreferenceTreeClick. */
    private static Intent click(Activity activity, int fragmentId, String key) {
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(fragmentId);
        // Calls the fragment's click handler directly, then takes whatever intent it started, or
        // null.
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference(key));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String summary(PreferenceFragment fragment, String key) {
        CharSequence summary = fragment.findPreference(key).getSummary();
        // A missing summary stays null instead of becoming text; the unregister check needs this.
        return summary == null ? null : summary.toString();
    }

    /** The next screen the activity starts, once the server's answer has come. */
    private static Intent next(Activity activity) {
        // peek leaves the intent queued, so the get below returns that same intent and removes it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String snackbar(Activity activity) {
        // Looks up the design library's snackbar text; null when no snackbar is shown.
        TextView text = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
