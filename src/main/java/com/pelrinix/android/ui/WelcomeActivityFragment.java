/*
 * Shows the welcome screen and, when the user starts the app, registers the device with the server
 * before moving on to the tutorial. startApp clears the keychain, makes a fresh elliptic-curve key
 * pair for the device and sends its public key. The server public key and API key from the reply
 * are stored in the same keychain. Success opens the tutorial and closes this activity, while
 * failure offers a dialog whose retry runs the whole sequence again.
 */
package com.pelrinix.android.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.pelrinix.android.MainApplication;
import com.pelrinix.android.R;
import com.pelrinix.android.encryption.KeyChain;
import com.pelrinix.android.encryption.KeyUtility;
import com.pelrinix.android.models.Registration;
import com.pelrinix.android.networking.Server;
import com.pelrinix.android.ui.tutorial.TutorialActivity;

import java.security.KeyPair;
import java.security.PublicKey;

import org.json.JSONObject;

public class WelcomeActivityFragment extends Fragment {
    private static final String LOGTAG = WelcomeActivityFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_welcome, container, false);
        ButterKnife.bind(this, rootView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Makes the links in the disclaimer text clickable
        TextView disclaimerText = (TextView)view.findViewById(R.id.welcome_disclaimer_text);
        // Without a link movement method, links in the text render but do not respond to taps.
        disclaimerText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * When the "start app" button is clicked we register user device and fetch the server public key
     * to setup our keychain. Then start the tutorial activity.
     */
    @OnClick(R.id.welcome_start_button)
    public void startApp() {
        // The application must be a MainApplication; it supplies the shared key utility, keychain
        // and server used below.
        MainApplication application = (MainApplication) getActivity().getApplication();

        final KeyUtility keyUtility = application.getKeyUtility();
        final KeyChain keyChain = application.getKeyChain();

        Log.d(LOGTAG, "Device is not yet registered.");
        // Runs before the new pair is stored, so the clear cannot remove it. Storing the pair
        // first lets the request read the public key back from the keychain.
        keyChain.clearAllKeys();
        KeyPair deviceKeyPair = keyUtility.createECKeyPair();
        keyChain.setDevicePrivateKey(deviceKeyPair.getPrivate());
        keyChain.setDevicePublicKey(deviceKeyPair.getPublic());

        Server server = application.getServer();
        // The request completes later, and its outcome arrives through one of the two listeners
        // below.
        server.registerDevice(keyChain.getDevicePublicKey(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Gson gson = new Gson();
                // The JSON reply is turned back into text and mapped by Gson onto Registration,
                // which supplies the server key and the API key.
                Registration registration = gson.fromJson(response.toString(), Registration.class);

                String base64EncodedServerPublicKey = registration.getServerKey();
                // The server key arrives base64-encoded and is turned into an EC public key before
                // it is stored.
                PublicKey serverPublicKey = keyUtility.createECPublicKey(base64EncodedServerPublicKey);
                keyChain.setServerPublicKey(serverPublicKey);
                keyChain.setApiKey(registration.getApiKey());

                Log.d(LOGTAG, "Device registration succeeded.");

                // The keys above stay stored. The tutorial opens only while this screen is still
                // attached: a user who has left it leaves no activity to start it from.
                if (isAdded()) {
                    startTutorialActivity();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                Log.e(LOGTAG, "Device registration failed with error: " + error.getMessage());

                // Once the user has left this screen there is no activity to show the dialog on.
                if (!isAdded()) {
                    return;
                }

                new AlertDialog.Builder(getActivity())
                    .setTitle("Registration Error")
                    .setMessage("Registration failed with error: " + error.getLocalizedMessage())
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Retry calls startApp again, so a new device key pair is made and
                            // registration is sent once more.
                            startApp();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancel closes the host activity instead of retrying.
                            getActivity().finish();
                        }
                    })
                    .show();
            }
        });
    }

    /**
     * Finishing after starting the tutorial removes the welcome screen from the back stack, so
     * pressing back in the tutorial does not return here.
     */
    private void startTutorialActivity() {
        Intent startTutorialActivityIntent = new Intent(getActivity(), TutorialActivity.class);
        startActivity(startTutorialActivityIntent);
        getActivity().finish();
    }
}
