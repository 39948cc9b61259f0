/*
 * Gson holder for one ad entry, filled from the capitalised JSON keys named in each
 * SerializedName; only the id, logo and web values can be read back.
 */
package com.soltavia.apiarybook.ads.model;

import com.google.gson.annotations.SerializedName;

public class AdItem {

    /**
     * Gson matches these names exactly, so a lowercase key in the JSON would leave the field null.
     */
    @SerializedName("ID")
    private String id;
    @SerializedName("Name")
    private String name;
    @SerializedName("StartDate")
    private String startDate;
    @SerializedName("EndDate")
    private String endDate;
    @SerializedName("Text")
    private String text;
    @SerializedName("Logo")
    private String logo;
    @SerializedName("Cta")
    private String cta;
    @SerializedName("Web")
    private String web;

    public String getId() {
        return id;
    }

    public String getLogo() {
        return logo;
    }

    public String getWeb() {
        return web;
    }
}
