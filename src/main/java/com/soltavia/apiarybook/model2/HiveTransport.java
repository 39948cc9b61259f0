/*
 * Holds one hive move: a departure date, county and coordinates, a destination date, county and
 * coordinates, a harvest type, a scope, a hiveno value, notes and the apiary id. Each is a String
 * that Gson maps to and from JSON through the key in its @SerializedName. Getters and setters only
 * read and replace fields.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

public class HiveTransport {
    @SerializedName("id")
    private String id;
    /**
     * The four departure fields and the four destination fields mirror each other; dates and
     * coordinates are text, and nothing checks that the destination date follows the departure
     * date or that both points are set together.
     */
    @SerializedName("departuredate")
    private String departureDate;
    @SerializedName("departurecounty")
    private String departureCounty;
    @SerializedName("departurelatitude")
    private String departureLatitude;
    @SerializedName("departurelongitude")
    private String departureLongitude;
    @SerializedName("destinationdate")
    private String destinationDate;
    @SerializedName("destinationcounty")
    private String destinationCounty;
    @SerializedName("destinationlatitude")
    private String destinationLatitude;
    @SerializedName("destinationlongitude")
    private String destinationLongitude;
    /**
     * harvestType and scope are free text; the class imposes no set of allowed values.
     */
    @SerializedName("harvesttype")
    private String harvestType;
    @SerializedName("scope")
    private String scope;
    /**
     * hiveNo is text as well, so any numeric use of it needs parsing by the caller.
     */
    @SerializedName("hiveno")
    private String hiveNo;
    @SerializedName("notes")
    private String notes;
    /**
     * apiaryid is a plain id string; the departure and destination counties are stored on their
     * own and not derived from it.
     */
    @SerializedName("apiaryid")
    private String apiaryId;

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getApiaryId() {
        return apiaryId;
    }

    public String getDepartureCounty() {
        return departureCounty;
    }

    public String getDepartureDate() {
        return departureDate;
    }

    public String getDepartureLatitude() {
        return departureLatitude;
    }

    public String getDepartureLongitude() {
        return departureLongitude;
    }

    public String getDestinationCounty() {
        return destinationCounty;
    }

    public String getDestinationDate() {
        return destinationDate;
    }

    public String getDestinationLatitude() {
        return destinationLatitude;
    }

    public String getDestinationLongitude() {
        return destinationLongitude;
    }

    public String getHarvestType() {
        return harvestType;
    }

    public String getHiveNo() {
        return hiveNo;
    }

    public String getId() {
        return id;
    }

    public String getNotes() {
        return notes;
    }

    public String getScope() {
        return scope;
    }

    public void setApiaryId(String apiaryId) {
        this.apiaryId = apiaryId;
    }

    public void setDepartureCounty(String departureCounty) {
        this.departureCounty = departureCounty;
    }

    public void setDepartureDate(String departureDate) {
        this.departureDate = departureDate;
    }

    public void setDepartureLatitude(String departureLatitude) {
        this.departureLatitude = departureLatitude;
    }

    public void setDepartureLongitude(String departureLongitude) {
        this.departureLongitude = departureLongitude;
    }

    public void setDestinationCounty(String destinationCounty) {
        this.destinationCounty = destinationCounty;
    }

    public void setDestinationDate(String destinationDate) {
        this.destinationDate = destinationDate;
    }

    public void setDestinationLatitude(String destinationLatitude) {
        this.destinationLatitude = destinationLatitude;
    }

    public void setDestinationLongitude(String destinationLongitude) {
        this.destinationLongitude = destinationLongitude;
    }

    public void setHarvestType(String harvestType) {
        this.harvestType = harvestType;
    }

    public void setHiveNo(String hiveNo) {
        this.hiveNo = hiveNo;
    }

    public void setId(String id) {
        this.id = id;
    }
}
