/*
 * Sends a compressed artifact through Volley and decrypts the JSON reply, using encrypted protobuf
 * envelopes once the device is registered and plain JSON otherwise. getHeaders, getBody and
 * parseNetworkResponse each re-read KeyChain.isDeviceRegistered, so each follows the registration
 * state at the moment Volley calls it. Outgoing bytes are wrapped by KeyUtility.encryptData, and
 * replies are decoded with KeyUtility's Wire instance, then decrypted and parsed.
 */
package com.pelrinix.android.networking;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelrinix.android.encryption.KeyChain;
import com.pelrinix.android.encryption.KeyUtility;
import com.pelrinix.android.models.SecureMessages;
import com.squareup.wire.Wire;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ArtifactJsonObjectRequest extends JsonObjectRequest {

    /**
     * Encrypts the artifact, decrypts replies and supplies the Wire parser used to read envelopes.
     */
    private KeyUtility keyUtility;
    /**
     * Decides between the encrypted and plain paths, and supplies the API key header and the key
     * material for encryption and decryption.
     */
    private KeyChain keyChain;
    /**
     * May be null, in which case getBody uses the superclass body even for a registered device.
     */
    private byte[] compressedArtifact;
    /**
     * Used only to label log lines.
     */
    private String url;

    public ArtifactJsonObjectRequest(KeyUtility keyUtility,
                                     KeyChain keyChain,
                                     int method,
                                     String url,
                                     byte[] compressedArtifact,
                                     Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {
        /*
          form a request to upload the compressed artifact using volley lib
         */
        super(method, url, listener, errorListener);

        this.keyUtility = keyUtility;
        this.keyChain = keyChain;
        this.url = url;
        this.compressedArtifact = compressedArtifact;
    }

    @Override
    public
    Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<String, String>();
        // Superclass headers are copied first, so the entries put below replace any with the same
        // key.
        headers.putAll(super.getHeaders());
        //specific ua
        headers.put("user-agent", "vp-Android/2.0.0");
        // A registered device exchanges octet-stream bodies and sends its API key; otherwise JSON
        // is declared for both directions and no key is sent.
        if (keyChain.isDeviceRegistered()) {
            headers.put("Accept", "application/octet-stream");
            headers.put("content-type", "application/octet-stream");
            headers.put("protect-api-key", keyChain.getApiKey());

        } else {
            headers.put("Accept", "application/json");
            headers.put("content-type", "application/json");
        }
        return headers;
    }

    @Override
    public
    byte[] getBody(){
        byte[] body;
        if (keyChain.isDeviceRegistered() && compressedArtifact != null) {
            // The whole artifact goes into one SecureMessages envelope, and the envelope's
            // protobuf bytes become the request body.
            SecureMessages secureMessages = keyUtility.encryptData(compressedArtifact, keyChain);
            body = secureMessages.toByteArray();
        } else {
            body = super.getBody();
        }
        return body;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // An error with its cause if decoding or JSON parsing fails.
        Response<JSONObject> parsedResponse;
        // A device that is not registered asked for plain JSON (see getHeaders).
        if (!keyChain.isDeviceRegistered()) {
            return super.parseNetworkResponse(response);
        }
        Wire wire = keyUtility.getWire();
        try {
            // Every reply of a registered device is treated as an encrypted envelope, whatever its
            // content-type, and only the first message is decrypted.
            SecureMessages secureMessages = wire.parseFrom(response.data, SecureMessages.class);
            SecureMessages.SecureMessage secureMessage = secureMessages.secureMessage.get(0);
            String message = keyUtility.decryptData(secureMessage, keyChain);
            try {
                JSONObject jsonObject = new JSONObject(message);
                parsedResponse = Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
            } catch (JSONException e) {
                e.printStackTrace();
                // A decrypted payload that is not a JSON object becomes an error that carries the
                // JSONException.
                parsedResponse = Response.error(new VolleyError(e));
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The body that could not be decoded is logged as text in the platform default
            // charset.
            String json = new String(response.data);
            Log.e(Server.LOGTAG, json);
            parsedResponse = Response.error(new VolleyError(e));
        }
        return parsedResponse;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        Log.d(Server.LOGTAG, String.format("Response for %s: %s", url, response.toString()));
        super.deliverResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        // An error response is first read as an encrypted envelope, so that the log and the
        // listener get readable text.
        if (error.networkResponse != null) {
            Wire wire = keyUtility.getWire();
            try {
                SecureMessages secureMessages = wire.parseFrom(error.networkResponse.data, SecureMessages.class);
                SecureMessages.SecureMessage secureMessage = secureMessages.secureMessage.get(0);
                String message = keyUtility.decryptData(secureMessage, keyChain);
                Log.e(Server.LOGTAG, String.format("Response for %s: %s", url, message));
                // The listener gets a new VolleyError whose message is the decrypted text, and the
                // original status code and response are not carried over.
                super.deliverError(new VolleyError(message));
                return;
            } catch (IOException | IndexOutOfBoundsException e) {
                e.printStackTrace();
                String data = new String(error.networkResponse.data);
                Log.e(Server.LOGTAG, String.format("Response for %s: %s", url, data));
            }
        } else {
            Log.e(Server.LOGTAG, String.format("Response for %s: %s", url, error.getMessage()));
        }
        // Reached when there is no response, or its body could not be parsed or holds no message.
        // The original error is passed on unchanged.
        super.deliverError(error);
    }

}
