/*
 * Gson model of a news article, read from lowercase JSON keys: id, title, summary, details, counts
 * of likes, views and comments, and a creation date. Every field except views has a getter.
 */
package com.soltavia.apiarybook.model;

import com.google.gson.annotations.SerializedName;

public class Article {

    @SerializedName("id")
    private String id;
    @SerializedName("title")
    private String title;
    @SerializedName("summary")
    private String summary;
    @SerializedName("details")
    private String details;
    /**
     * Primitive ints become 0 when their key is missing, while the String fields stay null.
     */
    @SerializedName("likes")
    private int likes;
    @SerializedName("views")
    private int views;
    @SerializedName("comments")
    private int comments;
    /**
     * The date is kept as the raw JSON string; nothing here parses it.
     */
    @SerializedName("createdate")
    private String createDate;

    public int getComments() {
        return comments;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getDetails() {
        return details;
    }

    public String getId() {
        return id;
    }

    public int getLikes() {
        return likes;
    }

    public String getSummary() {
        return summary;
    }

    public String getTitle() {
        return title;
    }

}
