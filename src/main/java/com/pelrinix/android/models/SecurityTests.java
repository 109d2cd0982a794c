/*
 * Holder for the named tests; the LinkedHashMap keeps them in the order the deserializer inserted
 * them.
 */
package com.pelrinix.android.models;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The security tests object, read by SecurityTestDeserializer: each key is a test name ("os",
 * "passcode", ...) and each value a DetailedTests.
 */
public class SecurityTests {
    public Map<String, DetailedTests> tests = new LinkedHashMap<>();
}
