/*
 * Gson model of a comment; its text and creation date can also be set after parsing.
 */
package com.soltavia.apiarybook.model;

import com.google.gson.annotations.SerializedName;

public class Comment {

    /**
     * The id is read from JSON but has no accessor in this class.
     */
    @SerializedName("id")
    private String id;
    @SerializedName("text")
    private String text;
    @SerializedName("createdate")
    private String createDate;

    public String getCreateDate() {
        return createDate;
    }

    public String getText() {
        return text;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setText(String text) {
        this.text = text;
    }
}
