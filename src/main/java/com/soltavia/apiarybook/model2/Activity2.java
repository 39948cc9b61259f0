/*
 * Holds one activity record as text fields that Gson maps to and from JSON through the lower-case
 * keys in each @SerializedName, such as startdate and apiaryid. Every getter returns its stored
 * field and every setter replaces it without checks, so any value, null included, passes through
 * unchanged.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

public class Activity2 {
    @SerializedName("id")
    private String id;
    /**
     * startdate and startday are separate keys; each is stored as given, and setting one never
     * updates the other.
     */
    @SerializedName("startdate")
    private String startDate;
    @SerializedName("name")
    private String name;
    @SerializedName("type")
    private String type;
    @SerializedName("startday")
    private String startDay;
    @SerializedName("notes")
    private String notes;
    /**
     * completed is kept as a String, so callers compare its text rather than a boolean; the class
     * never parses it.
     */
    @SerializedName("completed")
    private String completed;
    @SerializedName("apiaryid")
    private String apiaryId;

    public String getApiaryId() {
        return apiaryId;
    }

    public String getCompleted() {
        return completed;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNotes() {
        return notes;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getStartDay() {
        return startDay;
    }

    public String getType() {
        return type;
    }

    public void setApiaryId(String apiaryId) {
        this.apiaryId = apiaryId;
    }

    public void setCompleted(String completed) {
        this.completed = completed;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setStartDay(String startDay) {
        this.startDay = startDay;
    }

    public void setType(String type) {
        this.type = type;
    }
}
