/*
 * Holds one inspection report: its date, category, affected hives, location with latitude and
 * longitude, and description, each a String that Gson maps through the key in its @SerializedName.
 * Accessors only read and replace the fields.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

public class Inspection {
    @SerializedName("id")
    private String id;
    @SerializedName("reportdate")
    private String reportDate;
    @SerializedName("category")
    private String category;
    /**
     * hives is one string rather than a list, so several hives, if recorded, share a single text
     * value that callers must split or parse themselves.
     */
    @SerializedName("hives")
    private String hives;
    /**
     * Latitude and longitude are text beside the free-form location; nothing here keeps them
     * consistent.
     */
    @SerializedName("latitude")
    private String latitude;
    @SerializedName("longitude")
    private String longitude;
    @SerializedName("location")
    private String location;
    @SerializedName("description")
    private String description;

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public String getHives() {
        return hives;
    }

    public String getId() {
        return id;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLocation() {
        return location;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getReportDate() {
        return reportDate;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHives(String hives) {
        this.hives = hives;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setReportDate(String reportDate) {
        this.reportDate = reportDate;
    }
}
