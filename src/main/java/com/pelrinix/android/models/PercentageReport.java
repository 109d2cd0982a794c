/*
 * hasNoData treats a missing array like an empty one and is true only when both ranges lack rows.
 */
package com.pelrinix.android.models;

/**
 * A report over both ranges: {"day": [PercentageReportItem...], "month": [PercentageReportItem...]}.
 */
public class PercentageReport {
    public PercentageReportItem[] day;
    public PercentageReportItem[] month;

    public boolean hasNoData() {
        return (day == null || day.length == 0) && (month == null || month.length == 0);
    }
}
