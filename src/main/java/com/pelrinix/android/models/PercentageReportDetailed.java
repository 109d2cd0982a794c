/*
 * Model of a detailed report by category. Each array starts empty, so hasNoData reads the lengths
 * without null checks when a category is absent from the JSON.
 */
package com.pelrinix.android.models;

import com.google.gson.annotations.SerializedName;

/**
 * The report of one item over one range, by category: {"data-security": [...], "countries": [...],
 * "organizations": [...], "applications": [...]}, each an array of PercentageReportItem.
 */
public class PercentageReportDetailed {
    /**
     * The JSON name has a hyphen, which a Java field name cannot hold, so it is mapped here.
     */
    @SerializedName("data-security")
    public PercentageReportItem[] dataSecurity = new PercentageReportItem[0];
    public PercentageReportItem[] countries = new PercentageReportItem[0];
    public PercentageReportItem[] organizations = new PercentageReportItem[0];
    public PercentageReportItem[] applications = new PercentageReportItem[0];

    public boolean hasNoData() {
        return dataSecurity.length == 0 && countries.length == 0 && organizations.length == 0
                && applications.length == 0;
    }
}
