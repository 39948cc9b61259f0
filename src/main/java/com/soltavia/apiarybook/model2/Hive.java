/*
 * Holds one hive record with its queen date, color, status, state and description, plus five id
 * strings: id, hivequeenid, queenid, hiveid and apiaryid. Gson fills the annotated String fields
 * from the lower-case keys in each @SerializedName. Getters and setters only read and replace
 * fields.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

public class Hive {
    @SerializedName("id")
    private String id;
    @SerializedName("queendate")
    private String queenDate;
    @SerializedName("color")
    private String color;
    @SerializedName("status")
    private String status;
    @SerializedName("state")
    private String state;
    @SerializedName("description")
    private String description;
    /**
     * hiveQueenId and queenId are separate keys, each kept as given; this class never compares or
     * syncs them.
     */
    @SerializedName("hivequeenid")
    private String hiveQueenId;
    @SerializedName("queenid")
    private String queenId;
    @SerializedName("hiveid")
    private String hiveId;
    @SerializedName("apiaryid")
    private String apiaryId;

    private String hiveNumber;
    private String hiveNotes;

    public String getApiaryId() {
        return apiaryId;
    }

    public String getColor() {
        return color;
    }

    public String getDescription() {
        return description;
    }

    public String getHiveId() {
        return hiveId;
    }

    public String getHiveNotes() {
        return hiveNotes;
    }

    public String getHiveQueenId() {
        return hiveQueenId;
    }

    public String getId() {
        return id;
    }

    public String getQueenDate() {
        return queenDate;
    }

    public String getQueenId() {
        return queenId;
    }

    public String getHiveNumber() {
        return hiveNumber;
    }

    public String getState() {
        return state;
    }

    public String getStatus() {
        return status;
    }

    public void setApiaryId(String apiaryId) {
        this.apiaryId = apiaryId;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHiveId(String hiveId) {
        this.hiveId = hiveId;
    }

    public void setHiveQueenId(String hiveQueenId) {
        this.hiveQueenId = hiveQueenId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setQueenDate(String queenDate) {
        this.queenDate = queenDate;
    }

    public void setQueenId(String queenId) {
        this.queenId = queenId;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
