/*
 * Adds a notes String to Feeding; it has no @SerializedName, so Gson maps it under the key notes
 * by default.
 */
package com.soltavia.apiarybook.model2;

public class FeedingDetail extends Feeding {
    private String notes;

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
