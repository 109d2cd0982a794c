/*
 * Gson deserializer that turns each member of the tests object into a DetailedTests, keyed by the
 * member's name.
 */
package com.pelrinix.android.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Reads {"os": {DetailedTests}, "passcode": {DetailedTests}, ...} into SecurityTests.tests, keyed
 * by test name.
 */
public class SecurityTestDeserializer implements JsonDeserializer<SecurityTests> {
    @Override
    public SecurityTests deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        SecurityTests securityTests = new SecurityTests();
        // Members are taken in JSON order, and SecurityTests keeps that order because its map is a
        // LinkedHashMap; a value that is not a JSON object makes getAsJsonObject throw.
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            DetailedTests test = context.deserialize(entry.getValue(), DetailedTests.class);
            securityTests.tests.put(entry.getKey(), test);
        }
        return securityTests;
    }
}
