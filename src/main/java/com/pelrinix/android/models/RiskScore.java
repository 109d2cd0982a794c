/*
 * Model of the overall score and the per-domain scores.
 */
package com.pelrinix.android.models;

import java.util.Map;

/**
 * The device score: {"score": 72, "domains": {"network": 60, "system": 80, "config": 75}}, each
 * out of 100.
 */
public class RiskScore {
    private int score;
    private Map<String, Integer> domains;

    public int getScore() {
        return score;
    }

    public int getDomainScoreForName(String name) {
        // Unboxes the map value, so a domain name missing from the map throws NullPointerException
        // rather than returning 0.
        return domains.get(name);
    }
}
