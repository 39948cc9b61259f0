/*
 * Extends Queen with note, source and origin strings that carry no @SerializedName, so Gson maps
 * them under their field names by default.
 */
package com.soltavia.apiarybook.model2;

public class QueenDetail extends Queen {
    private String queenNote;
    private String queenSource;
    /**
     * queenOrigin is separate from the inherited origin; Gson throws if two fields in one
     * hierarchy map to the same key, and here the keys differ.
     */
    private String queenOrigin;

    public String getQueenSource() {
        return queenSource;
    }

    public String getQueenOrigin() {
        return queenOrigin;
    }

    public String getQueenNote() {
        return queenNote;
    }

    public void setQueenSource(String queenSource) {
        this.queenSource = queenSource;
    }

    public void setQueenOrigin(String queenOrigin) {
        this.queenOrigin = queenOrigin;
    }

    public void setQueenNote(String queenNote) {
        this.queenNote = queenNote;
    }
}
