/*
 * Holds one trip: start and end dates, name, location, country, description and the apiary id.
 * Gson maps each String field through the key in its @SerializedName, and accessors only read and
 * replace fields.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

public class Trip {
    @SerializedName("id")
    private String id;
    /**
     * startDate and endDate are free text; the class neither parses them nor checks that the end
     * comes after the start.
     */
    @SerializedName("startdate")
    private String startDate;
    @SerializedName("enddate")
    private String endDate;
    @SerializedName("name")
    private String name;
    /**
     * location and country are separate text fields, with no coordinates kept beside them.
     */
    @SerializedName("location")
    private String location;
    @SerializedName("country")
    private String country;
    @SerializedName("description")
    private String description;
    /**
     * apiaryid links the trip to one apiary by its id string; no Apiary object is held or looked
     * up.
     */
    @SerializedName("apiaryid")
    private String apiaryId;

    public String getApiaryId() {
        return apiaryId;
    }

    public String getCountry() {
        return country;
    }

    public String getDescription() {
        return description;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getId() {
        return id;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setApiaryId(String apiaryId) {
        this.apiaryId = apiaryId;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }
}
