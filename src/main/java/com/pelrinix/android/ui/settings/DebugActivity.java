/*
 * Shows support details as preference summaries and lets the user unregister, re-register or copy
 * a value. DebugActivity sets its layout and title and reports resume and pause to
 * MainApplication. The nested SettingsFragment takes the key utility, key chain and server from
 * the application and fills the summaries through readValues. It calls readValues again after
 * every change to the key chain so the screen matches what is stored. Registration replaces the
 * local keys first, then asks the server, and stores the server key and API key only when the
 * server answers.
 */
package com.pelrinix.android.ui.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.pelrinix.android.MainApplication;
import com.pelrinix.android.R;
import com.pelrinix.android.encryption.KeyChain;
import com.pelrinix.android.encryption.KeyUtility;
import com.pelrinix.android.models.Registration;
import com.pelrinix.android.networking.Server;

import java.security.KeyPair;
import java.security.PublicKey;

import org.json.JSONObject;

public class DebugActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        setTitle(R.string.support_info_title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The static resume call here is paired with activityPaused in onPause, bracketing the
        // time this activity is in front.
        MainApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainApplication.activityPaused();
    }

    public static class SettingsFragment extends PreferenceFragment {
        private KeyChain keyChain;
        private KeyUtility keyUtility;
        private Server server;

        /**
         * The host activity's content root, used only as the anchor for Snackbar messages.
         */
        private View container;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Load the debug preferences from an XML resource
            addPreferencesFromResource(R.xml.debug);

            // These three fields must be set before readValues, which reads keyChain and
            // keyUtility.
            MainApplication application = (MainApplication) getActivity().getApplication();
            keyUtility = application.getKeyUtility();
            keyChain = application.getKeyChain();
            server = application.getServer();

            readValues();

            // Looked up after the preferences load; readValues does not need it, but every click
            // branch does.
            container = ButterKnife.findById(getActivity(), android.R.id.content);
        }

        //Detect click in the preferences menu
        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
            //If the preference has the key "UNREGISTER_DEVICE", then unregister the device
            if (preference.getKey().equals("UNREGISTER_DEVICE")) {
                // Keys are cleared before readValues so the summaries show the emptied key chain.
                keyChain.clearAllKeys();
                readValues();
                Snackbar.make(container, "Device is unregistered.", Snackbar.LENGTH_LONG).show();
            }
            //Else if the preference has the key "REGISTER_DEVICE", then register the device
            else if (preference.getKey().equals("REGISTER_DEVICE")) {
                // The old keys are dropped first, so if registration fails the chain holds only
                // the new device pair and has no server key or API key.
                keyChain.clearAllKeys();
                // Generate a new device key pair.
                KeyPair keyPair = keyUtility.createECKeyPair();
                // Both halves are stored before the request, and the public key sent is read back
                // from the chain rather than taken from keyPair.
                keyChain.setDevicePrivateKey(keyPair.getPrivate());
                keyChain.setDevicePublicKey(keyPair.getPublic());

                server.registerDevice(keyChain.getDevicePublicKey(), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Gson gson = new Gson();
                        Registration registration = gson.fromJson(jsonObject.toString(), Registration.class);

                        // The server key arrives base64 encoded and is turned into an EC public
                        // key before it is stored.
                        String base64EncodedServerKey = registration.getServerKey();
                        PublicKey serverKey = keyUtility.createECPublicKey(base64EncodedServerKey);

                        keyChain.setServerPublicKey(serverKey);
                        keyChain.setApiKey(registration.getApiKey());

                        readValues();
                        Snackbar.make(container, "Device is registered.", Snackbar.LENGTH_LONG).show();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Summaries are refreshed even on failure, because the key chain was
                        // already changed before the request.
                        readValues();
                        Snackbar.make(container, "Device registration failed.", Snackbar.LENGTH_LONG).show();
                    }
                });
            }
            //Otherwise just copy the preference to the clipboard
            else {
                // The clip label is the title and the text is the summary, so the copied value is
                // whatever readValues last put there.
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(preference.getTitle(), preference.getSummary());
                clipboard.setPrimaryClip(clip);

                Snackbar.make(container, "Copied " + preference.getTitle() + " to clipboard", Snackbar.LENGTH_LONG).show();
                // The summary may hold keys, so only the title is logged
                Log.d("DEBUG: " + preference.getTitle(), "copied to clipboard");
                // Only this branch defers to the superclass and returns its result. The register
                // and unregister branches return true to mark the click as handled.
                return super.onPreferenceTreeClick(preferenceScreen, preference);
            }
            return true;
        }


        /**
         * Fills each preference summary by key. Every key read here must be declared in the debug
         * preferences XML, because each lookup result is used directly.
         */
        private void readValues() {
            //App version
            Preference version = findPreference("APP_VERSION");
            // The version summary is a fixed string, not read from the package.
            version.setSummary("ExampleApp 1.0 (31)");

            //Api's
            Preference apiKey = findPreference("API_KEY");
            apiKey.setSummary(keyChain.getApiKey());

            // Device private key
            Preference devicePrivateKeyPreference = findPreference("DEVICE_KEY");
            // Keys are shown as base64 text that KeyUtility produces from whatever the key chain
            // currently holds.
            String devicePrivateKeyString = keyUtility.exportPrivateKeyToBase64EncodedString(keyChain.getDevicePrivateKey());
            devicePrivateKeyPreference.setSummary(devicePrivateKeyString);

            // Server public key
            Preference serverPublicKeyPreference = findPreference("SERVER_KEY");
            String serverPublicKeyString = keyUtility.exportPublicKeyToBase64EncodedString(keyChain.getServerPublicKey());
            serverPublicKeyPreference.setSummary(serverPublicKeyString);

            //Server URL
            Preference serverURL = findPreference("SERVER_URL");
            // The server URL summary is a fixed string, not read from the server object.
            serverURL.setSummary("https://protect-api.example/");
        }
    }
}
