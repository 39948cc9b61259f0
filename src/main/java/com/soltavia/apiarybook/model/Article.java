package com.soltavia.apiarybook.model;

import d.c.c.w.c_2;

public class Article {

    @c_2("id")
    private String id;
    @c_2("title")
    private String title;
    @c_2("summary")
    private String summary;
    @c_2("details")
    private String details;
    /**
     * Counts are primitive ints, so they read as 0 if never assigned, while unassigned String
     * fields read as null.
     */
    @c_2("likes")
    private int likes;
    @c_2("views")
    private int views;
    @c_2("comments")
    private int comments;
    @c_2("createdate")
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
