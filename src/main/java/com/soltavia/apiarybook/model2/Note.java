/*
 * Holds a dated note with a title and description, tied to an apiary and a hive by id, as String
 * fields that Gson maps to JSON through each @SerializedName key. ExtendedNote builds on it, so a
 * field added, renamed or re-keyed here also changes that subclass's JSON.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

public class Note {
    @SerializedName("id")
    private String id;
    @SerializedName("notedate")
    private String noteDate;
    @SerializedName("apiaryid")
    private String apiaryId;
    /**
     * hiveid is stored independently of apiaryid; nothing here checks that they belong together.
     */
    @SerializedName("hiveid")
    private String hiveId;
    @SerializedName("title")
    private String title;
    @SerializedName("description")
    private String description;

    public String getApiaryId() {
        return apiaryId;
    }

    public String getDescription() {
        return description;
    }

    public String getHiveId() {
        return hiveId;
    }

    public String getId() {
        return id;
    }

    public String getNoteDate() {
        return noteDate;
    }

    public String getTitle() {
        return title;
    }

    public void setApiaryId(String apiaryId) {
        this.apiaryId = apiaryId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHiveId(String hiveId) {
        this.hiveId = hiveId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNoteDate(String noteDate) {
        this.noteDate = noteDate;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
