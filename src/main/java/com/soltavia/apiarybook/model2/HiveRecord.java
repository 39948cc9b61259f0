/*
 * Holds one hive's details as text fields that Gson maps to and from JSON by each @SerializedName
 * key, setting the fields directly so the accessors add no checks. The frame count, the strength
 * values and the flagged and starred markers are all Strings, so their parsing and meaning belong
 * to the caller. toString returns the hive number alone, which makes that the text shown wherever
 * a HiveRecord is converted to a string.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

public class HiveRecord {

    @SerializedName("id")
    private String id;
    @SerializedName("hiveno")
    private String hiveNo;
    @SerializedName("hivedate")
    private String hiveDate;
    @SerializedName("framesno")
    private String framesNo;
    @SerializedName("source")
    private String source;
    @SerializedName("hivetype")
    private String hiveType;
    @SerializedName("hivestate")
    private String hiveState;
    @SerializedName("beesource")
    private String beeSource;
    /**
     * beeStrength and beeStrengthType are set and read independently, so nothing here ensures one
     * is present when the other is.
     */
    @SerializedName("beestrength")
    private String beeStrength;
    @SerializedName("beestrengthtype")
    private String beeStrengthType;
    @SerializedName("description")
    private String description;
    @SerializedName("bottom")
    private String bottom;
    /**
     * flagged and starred are text, not booleans. A caller testing them must match the exact
     * stored string, since no normalisation happens here.
     */
    @SerializedName("flagged")
    private String flagged;
    @SerializedName("starred")
    private String starred;
    @SerializedName("code")
    private String code;
    @SerializedName("label")
    private String label;

    @SerializedName("apiaryid")
    private String apiaryId;

    /**
     * These one-line setters assign like the rest, with no validation.
     */
    public void setHiveDate(String hiveDate) { this.hiveDate = hiveDate; }

    public void setHiveNo(String hiveNo) { this.hiveNo = hiveNo; }

    public void setHiveState(String hiveState) { this.hiveState = hiveState; }

    public void setHiveType(String hiveType) { this.hiveType = hiveType; }

    public void setId(String id) { this.id = id; }

    public void setLabel(String label) { this.label = label; }

    public void setSource(String source) { this.source = source; }

    public void setStarred(String starred) { this.starred = starred; }

    public String getApiaryId() {
        return apiaryId;
    }

    public void setApiaryId(String apiaryId) {
        this.apiaryId = apiaryId;
    }

    public String getBeeSource() {
        return beeSource;
    }

    public void setBeeSource(String beeSource) {
        this.beeSource = beeSource;
    }

    public String getBeeStrength() {
        return beeStrength;
    }

    public void setBeeStrength(String beeStrength) {
        this.beeStrength = beeStrength;
    }

    public String getBeeStrengthType() {
        return beeStrengthType;
    }

    public void setBeeStrengthType(String beeStrengthType) {
        this.beeStrengthType = beeStrengthType;
    }

    public String getBottom() {
        return bottom;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public String getFlagged() {
        return flagged;
    }

    public void setFlagged(String flagged) {
        this.flagged = flagged;
    }

    public String getFramesNo() {
        return framesNo;
    }

    public void setFramesNo(String framesNo) {
        this.framesNo = framesNo;
    }

    public String getHiveDate() {
        return hiveDate;
    }

    public String getHiveNo() { return hiveNo; }

    public String getHiveState() {
        return hiveState;
    }

    public String getHiveType() {
        return hiveType;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getSource() {
        return source;
    }

    public String getStarred() {
        return starred;
    }

    /**
     * Returns hiveNo unchanged, so string conversion and list displays show only the hive number.
     * It returns null when hiveNo was never set, and two records with the same number print alike.
     */
    @Override
    public String toString() { return hiveNo; }

}
