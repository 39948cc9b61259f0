/*
 * Holds one task within a rearing: event date, name, notes, a completed marker, the id of the
 * rearing it belongs to and the apiary id. Gson maps each String field through the key in its
 * @SerializedName, and accessors only read and replace fields.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

public class RearingTask {
    @SerializedName("id")
    private String id;
    @SerializedName("eventdate")
    private String eventDate;
    @SerializedName("name")
    private String name;
    @SerializedName("notes")
    private String notes;
    /**
     * completed is text, not a boolean, so a missing key leaves it null and callers compare its
     * string value.
     */
    @SerializedName("completed")
    private String completed;
    /**
     * rearingid links the task to its rearing by id; nothing here checks the link.
     */
    @SerializedName("rearingid")
    private String rearingId;
    @SerializedName("apiaryid")
    private String apiaryId;

    public String getApiaryId() {
        return apiaryId;
    }

    public String getCompleted() {
        return completed;
    }

    public String getEventDate() {
        return eventDate;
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

    public String getRearingId() {
        return rearingId;
    }

    public void setApiaryId(String apiaryId) {
        this.apiaryId = apiaryId;
    }

    public void setCompleted(String completed) {
        this.completed = completed;
    }

    public void setEventDate(String eventDate) {
        this.eventDate = eventDate;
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

    public void setRearingId(String rearingId) {
        this.rearingId = rearingId;
    }
}
