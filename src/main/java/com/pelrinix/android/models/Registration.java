/*
 * Model of the register answer, filled from JSON and read through its two getters; it has no
 * setters.
 */
package com.pelrinix.android.models;

/**
 * The register answer: {"serverKey": "<Base64 server public key>", "apiKey": "..."}.
 */
public class Registration {
    private String serverKey;
    private String apiKey;

    public String getServerKey() {
        return serverKey;
    }

    public String getApiKey() {
        return apiKey;
    }
}
