/*
 * Holds one forage site as text fields that Gson maps to and from JSON by each @SerializedName
 * key, setting the fields directly so the accessors add no checks. A season is described by start
 * and end month pairs, and position by location, distance and a latitude/longitude pair. All of
 * them stay strings, so any date or geometric work needs the caller to parse them first. A key
 * absent from the JSON leaves its field null.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

public class ForageSite {

    @SerializedName("id")
    private String id;
    /**
     * The season is two month/part pairs of free text. Nothing here checks that the start precedes
     * the end or that a part is set together with its month.
     */
    @SerializedName("startmonth")
    private String startMonth;
    @SerializedName("startmonthpart")
    private String startMonthPart;
    @SerializedName("endmonth")
    private String endMonth;
    @SerializedName("endmonthpart")
    private String endMonthPart;
    @SerializedName("name")
    private String name;
    /**
     * The JSON key "scientific" differs from the Java name scientificName. Renaming the field is
     * harmless for JSON, but changing the key stops stored data from filling it.
     */
    @SerializedName("scientific")
    private String scientificName;
    @SerializedName("type")
    private String type;
    @SerializedName("source")
    private String source;
    @SerializedName("description")
    private String description;

    @SerializedName("apiaryid")
    private String apiaryId;
    @SerializedName("location")
    private String location;
    /**
     * distance, latitude and longitude are strings. Coordinates must be parsed before any numeric
     * use, and no code here computes distance from them.
     */
    @SerializedName("distance")
    private String distance;
    @SerializedName("latitude")
    private String latitude;
    @SerializedName("longitude")
    private String longitude;

    /**
     * These setters come before the rest but behave like every other one: plain assignment with no
     * checks.
     */
    public void setSource(String source) {
        this.source = source;
    }

    public void setStartMonth(String startMonth) {
        this.startMonth = startMonth;
    }

    public void setStartMonthPart(String startMonthPart) {
        this.startMonthPart = startMonthPart;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getApiaryId() {
        return apiaryId;
    }

    public void setApiaryId(String apiaryId) {
        this.apiaryId = apiaryId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getEndMonth() {
        return endMonth;
    }

    public void setEndMonth(String endMonth) {
        this.endMonth = endMonth;
    }

    public String getEndMonthPart() {
        return endMonthPart;
    }

    public void setEndMonthPart(String endMonthPart) {
        this.endMonthPart = endMonthPart;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScientificName() {
        return scientificName;
    }

    public void setScientificName(String scientificName) {
        this.scientificName = scientificName;
    }

    public String getSource() {
        return source;
    }

    public String getStartMonth() {
        return startMonth;
    }

    public String getStartMonthPart() {
        return startMonthPart;
    }

    public String getType() {
        return type;
    }
    
}
