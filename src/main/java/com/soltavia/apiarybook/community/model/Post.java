package com.soltavia.apiarybook.community.model;

import com.google.gson.annotations.SerializedName;

/**
 * A community post. A new post carries only its text; posts read back from the server also carry
 * their title, description, date (yyyy-MM-dd) and the author as participantId.
 */
public class Post {

    @SerializedName("id")
    private String id;
    @SerializedName("text")
    private String text;
    @SerializedName("title")
    private String title;
    @SerializedName("description")
    private String description;
    @SerializedName("date")
    private String date;
    @SerializedName("participantId")
    private String participantId;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }

    public String getParticipantId() {
        return participantId;
    }

    public void setText(String text) {
        this.text = text;
    }
}
