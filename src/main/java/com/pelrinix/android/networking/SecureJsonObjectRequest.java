/*
 * Fetches a JSON object through Volley, encrypting the posted JSON parameters and decrypting
 * protobuf replies once the device is registered. Outgoing headers and body switch on
 * KeyChain.isDeviceRegistered. Replies switch on whether an API key is present, then on a 204
 * status, then on a JSON content-type. Results and errors are logged against the stored url before
 * they are delivered, and a null result is not delivered.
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

public class SecureJsonObjectRequest extends JsonObjectRequest {
    /**
     * Creates a new request.
     *
     * @param method       the HTTP method to use
     * @param url          URL to fetch the JSON at
     * @param params       A {@link JSONObject} to post with the request. Null is allowed and
     *                     indicates no parameters will be posted along with request.
     * @param listener     Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors.
     */

    private KeyUtility keyUtility;
    /**
     * Provides the registration state, the API key and the key material used by KeyUtility.
     */
    private KeyChain keyChain;
    /**
     * Used only to label log lines.
     */
    private String url;

    public SecureJsonObjectRequest(KeyUtility keyUtility,
                                   KeyChain keyChain,
                                   int method,
                                   String url, JSONObject params,
                                   Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {

        // The params JSON becomes the superclass body, which getBody then encrypts for a
        // registered device.
        super(method, url, params, listener, errorListener);
        this.keyUtility = keyUtility;
        this.keyChain = keyChain;
        this.url = url;
    }

    @Override
    public
    Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<String, String>();
        // Copied first, so the headers put below replace superclass entries with the same key.
        headers.putAll(super.getHeaders());
        //specific ua
        headers.put("user-agent", "vp-Android/2.0.0");
        // A registered device sends and accepts octet-stream with its API key; otherwise JSON is
        // declared and no key is sent.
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
        // The serialized params become one encrypted SecureMessages envelope; a null superclass
        // body is returned unchanged.
        if (keyChain.isDeviceRegistered() && super.getBody() != null) {
            SecureMessages secureMessages = keyUtility.encryptData(super.getBody(), keyChain);
            body = secureMessages.toByteArray();
        } else {
            body = super.getBody();
        }
        return body;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> parsedResponse;
        // Gated on an API key being present rather than on registration; a null response goes to
        // the superclass.
        if (keyChain.getApiKey() != null && response != null) {
            // 204: no content
            if (response.statusCode == 204) {
                // Checked before the content-type, so every 204 fails here, and the VolleyError
                // wraps the NetworkResponse so the error listener can read its status.
                parsedResponse = Response.error(new VolleyError(response));
            } else if (response.headers.containsKey("content-type") && response.headers.get("content-type").contains("json")) {
                parsedResponse = super.parseNetworkResponse(response);
            } else {
                Wire wire = keyUtility.getWire();
                try {
                    SecureMessages secureMessages = wire.parseFrom(response.data, SecureMessages.class);
                    // Only the first message in the envelope is decrypted, and the result must
                    // parse as a JSON object.
                    SecureMessages.SecureMessage secureMessage = secureMessages.secureMessage.get(0);
                    String message = keyUtility.decryptData(secureMessage, keyChain);
                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        parsedResponse = Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Decrypted text that is not a JSON object becomes an error that carries
                        // the JSONException.
                        parsedResponse = Response.error(new VolleyError(e));
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    String json = new String(response.data);
                    Log.e(Server.LOGTAG, json);
                    // The raw body is logged, and the error listener gets the cause.
                    parsedResponse = Response.error(new VolleyError(e));
                }
            }
        } else {
            parsedResponse = super.parseNetworkResponse(response);
        }
        return parsedResponse;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // A null object is neither logged nor passed to the listener.
        if (response != null) {
            Log.d(Server.LOGTAG, String.format("Response for %s: %s", url, response.toString()));
            super.deliverResponse(response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        //log the response body if there is one
        if (error.networkResponse != null) {
                // The error body is logged as raw text in the platform default charset and is not
                // decrypted.
                String data = new String(error.networkResponse.data);
                Log.e(Server.LOGTAG, String.format("Response for %s: %s", url, data));
        } else {
            Log.e(Server.LOGTAG, String.format("Response for %s: %s", url, error.getMessage()));
        }
        super.deliverError(error);
    }
}
