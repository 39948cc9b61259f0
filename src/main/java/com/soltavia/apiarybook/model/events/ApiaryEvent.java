/*
 * Holds one event record as Gson deserializes it from JSON with capitalized keys (ID, Name,
 * StartDate and so on). Every field, including the dates and the IsNow flag, is kept as a raw
 * String and is exposed read-only through getters.
 */
package com.soltavia.apiarybook.model.events;

import com.google.gson.annotations.SerializedName;

public class ApiaryEvent {
    @SerializedName("ID")
    private String id;

    @SerializedName("Name")
    private String name;

    @SerializedName("Description")
    private String description;

    @SerializedName("Location")
    private String location;

    @SerializedName("Country")
    private String country;

    @SerializedName("StartDate")
    private String startDate;

    @SerializedName("EndDate")
    private String endDate;

    /**
     * IsNow stays a String, so callers compare its text rather than reading a boolean.
     */
    @SerializedName("IsNow")
    private String isNow;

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

    public String getIsNow() {
        return isNow;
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
}
