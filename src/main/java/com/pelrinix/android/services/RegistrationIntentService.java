/*
 * Gets a push messaging token from InstanceID for the configured sender id, stores it in secure
 * preferences and registers it with the app's server. SENT_TOKEN_TO_SERVER records the outcome. It
 * becomes true only when the server's success listener runs, and false when getting the token
 * throws IOException or the server reports an error. The token is saved before the server call, so
 * a stored token can exist while the sent flag is false.
 */
package com.pelrinix.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.pelrinix.android.MainApplication;
import com.pelrinix.android.R;
import com.pelrinix.android.networking.Server;
import com.pelrinix.android.prefs.SecurePreferences;

import java.io.IOException;

import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Keys under which the token and the delivery flag are stored in secure preferences.
     */
    public static final String GCM_TOKEN = "gcmToken";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MainApplication application = (MainApplication) getApplication();
        SecurePreferences prefs = application.getSecurePreferences();

        // register to GCM and obtain an ID.
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String senderId = getResources().getString(R.string.gcm_defaultSenderId);
            String token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            Log.d(TAG, "GCM Registration Token received");
            // store token in shared preferences
            prefs.edit().putString(GCM_TOKEN, token).apply();
            // send the registration ID to the server
            sendRegistrationToServer(token);
        } catch (IOException e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            // Only IOException is handled here: the stored token keeps whatever value it had
            // before, while the flag is cleared.
            prefs.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
        }
    }

    private void sendRegistrationToServer(final String token) {
        final MainApplication application = (MainApplication) getApplication();
        final Server server = application.getServer();
        // Each listener fetches SecurePreferences from the application itself, because only the
        // token is passed in from onHandleIntent.
        server.registerPushNotificationToken(token, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject jsonObject) {
                SecurePreferences prefs = ((MainApplication) getApplication()).getSecurePreferences();
                // The response body is ignored, and any success response marks the token as
                // delivered.
                prefs.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError volleyError) {
                // The newly stored token was not delivered, whatever an earlier send achieved.
                SecurePreferences prefs = ((MainApplication) getApplication()).getSecurePreferences();
                prefs.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                Log.d(TAG, "Failed to register push notification token");
                volleyError.printStackTrace();
            }
        });
    }
}
