/*
 * Holds one queen record: name, date, breed, origin, state, status, color, year, description,
 * flagged and starred markers and the apiary id. Each is a String that Gson maps to and from JSON
 * through the key in its @SerializedName, and QueenDetail extends this class, so these keys apply
 * to its instances too. Accessors read and replace fields without checks.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

public class Queen {
    @SerializedName("id")
    private String id;
    @SerializedName("queendate")
    private String queenDate;
    @SerializedName("name")
    private String name;
    @SerializedName("breed")
    private String breed;
    @SerializedName("origin")
    private String origin;
    @SerializedName("state")
    private String state;
    @SerializedName("description")
    private String description;
    /**
     * year and color are separate text fields; setting one never updates the other.
     */
    @SerializedName("year")
    private String year;
    @SerializedName("color")
    private String color;
    @SerializedName("status")
    private String status;
    /**
     * flagged and starred are Strings, so an absent JSON key leaves them null rather than false,
     * and callers test their text.
     */
    @SerializedName("flagged")
    private String flagged;
    @SerializedName("starred")
    private String starred;
    @SerializedName("apiaryid")
    private String apiaryId;

    public String getApiaryId() {
        return apiaryId;
    }

    public String getBreed() {
        return breed;
    }

    public String getColor() {
        return color;
    }

    public String getDescription() {
        return description;
    }

    public String getFlagged() {
        return flagged;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOrigin() {
        return origin;
    }

    public String getQueenDate() {
        return queenDate;
    }

    public String getStarred() {
        return starred;
    }

    public String getState() {
        return state;
    }

    public String getStatus() {
        return status;
    }

    public String getYear() {
        return year;
    }

    public void setApiaryId(String apiaryId) {
        this.apiaryId = apiaryId;
    }

    public void setBreed(String breed) {
        this.breed = breed;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFlagged(String flagged) {
        this.flagged = flagged;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setQueenDate(String queenDate) {
        this.queenDate = queenDate;
    }

    public void setStarred(String starred) {
        this.starred = starred;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setYear(String year) {
        this.year = year;
    }

    /**
     * Returns the name field, so turning a Queen or QueenDetail into text shows only the name, or
     * null if none was set.
     */
    @Override
    public String toString() {
        return name;
    }
}
