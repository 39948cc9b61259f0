/*
 * Gson data object for a mentorship entry, read from and sent to the mentorship endpoints; each
 * field maps to the lowercase JSON key in its annotation. Name and user id have no setters, so
 * here they come only from JSON.
 */
package com.soltavia.apiarybook.mentorship;

import com.google.gson.annotations.SerializedName;

public class Mentorship {
    @SerializedName("id")
    private String id;
    @SerializedName("userid")
    private String userId;
    @SerializedName("name")
    private String name;
    @SerializedName("topics")
    private String topics;
    @SerializedName("about")
    private String about;

    public String getAbout() {
        return about;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTopics() {
        return topics;
    }

    public String getUserId() {
        return userId;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTopics(String topics) {
        this.topics = topics;
    }
}
