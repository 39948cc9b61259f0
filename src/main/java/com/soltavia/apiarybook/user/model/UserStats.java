package com.soltavia.apiarybook.user.model;

import com.google.gson.annotations.SerializedName;

/**
 * Activity counts returned for the user. Absent keys leave ints at 0 and mentorship at false, and
 * CloudNotificationsActivity treats 0 as nothing to report.
 */
public class UserStats {

    @SerializedName("bestpractices")
    private int bestPractices;

    @SerializedName("mentors")
    private int mentors;

    @SerializedName("messages")
    private int messages;

    @SerializedName("posts")
    private int posts;

    @SerializedName("mentorship")
    private boolean mentorship;

    public int getBestPractices() {
        return this.bestPractices;
    }

    public int getMentors() {
        return this.mentors;
    }

    public int getMessages() {
        return this.messages;
    }

    public int getPosts() {
        return this.posts;
    }

    public boolean getMentorship() {
        return this.mentorship;
    }
}
