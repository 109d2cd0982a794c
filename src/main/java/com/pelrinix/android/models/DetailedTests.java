/*
 * Model of one security test read from JSON, which can also fill itself in as a vulnerabilities
 * entry built from a list of reports.
 */
package com.pelrinix.android.models;

import java.io.Serializable;
import java.util.List;

/**
 * One security test: {"label": "...", "grade": "good", "description": "...", "score": 85.0}.
 * The grade is one of excellent, good, na, fair, weak or poor. The name is the test's key in the
 * security tests object and is set by the caller.
 */
public class DetailedTests implements Serializable {
    public String name;
    public String label;
    public String grade;
    public String description;
    public double score;

    /**
     * Makes this the device-vulnerabilities entry, graded by the highest CVSS score among the
     * vulnerabilities, with the same bands as the vulnerabilities screen.
     */
    public DetailedTests buildVulnerabilityTest(List<VulnerabilityReport> vulnerabilities) {
        double maxCvss = 0;
        for (VulnerabilityReport vulnerability : vulnerabilities) {
            maxCvss = Math.max(maxCvss, vulnerability.cvss);
        }

        name = "vulnerabilities";
        label = "Vulnerabilities";
        // The score falls by ten per CVSS point: a highest CVSS of 7.5 gives 25, and with no
        // vulnerabilities the maximum stays 0 and the score is 100.
        score = 100 - maxCvss * 10;
        // An empty list is good, otherwise up to 3.9 is fair, up to 6.9 weak and above that poor;
        // a list whose entries all have CVSS 0 is fair, not good.
        if (vulnerabilities.isEmpty()) {
            grade = "good";
        } else if (maxCvss <= 3.9) {
            grade = "fair";
        } else if (maxCvss <= 6.9) {
            grade = "weak";
        } else {
            grade = "poor";
        }
        // Singular only for exactly one: "1 vulnerability on your device" but "0 vulnerabilities
        // on your device".
        description = vulnerabilities.size() + (vulnerabilities.size() == 1 ? " vulnerability" : " vulnerabilities")
                + " on your device";
        return this;
    }
}
