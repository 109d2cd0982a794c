/*
 * Serializable model of one report row, with a comparator for sorting rows.
 */
package com.pelrinix.android.models;

import java.io.Serializable;
import java.util.Comparator;

/**
 * One report row: {"id": "...", "name": "...", "percent": 42.5}. The name may be missing, and the
 * percent is out of 100.
 */
public class PercentageReportItem implements Serializable {
    public String id;
    public String name;
    public float percent;

    public PercentageReportItem(float percent, String id) {
        this.percent = percent;
        this.id = id;
    }

    /**
     * Orders items by percent, highest first.
     */
    public Comparator<PercentageReportItem> getComparator() {
        return new Comparator<PercentageReportItem>() {
            @Override
            public int compare(PercentageReportItem lhs, PercentageReportItem rhs) {
                // The arguments are swapped to sort in descending order, so 80 comes before 42.5;
                // Float.compare also orders NaN and equal values consistently.
                return Float.compare(rhs.percent, lhs.percent);
            }
        };
    }
}
