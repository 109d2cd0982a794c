/*
 * Stand-in for Google Play services' InstanceID (push service registration), which cannot be had
 * here. It hands out one random token per application install and keeps it in the app's private
 * preferences, so that the same install always gets the same token.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final String PREFS = "stub_instance_id";

    private final SharedPreferences preferences;

    private InstanceID(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("No sender id");
        }
        String name = authorizedEntity + ":" + scope;
        String token = preferences.getString(name, null);
        if (token == null) {
            // The token is a random UUID kept in local preferences, whereas the real getToken gets
            // it from the push service over the network.
            token = UUID.randomUUID().toString();
            preferences.edit().putString(name, token).commit();
        }
        return token;
    }
}
