/*
 * Wraps the user's short biography text under the ShortBio JSON key, with one getter and setter.
 */
package com.soltavia.apiarybook.user.model;

import com.google.gson.annotations.SerializedName;

public class UserBio {

    @SerializedName("ShortBio")
    private String shortBio;

    public String getShortBio() {
        return shortBio;
    }

    public void setShortBio(String v) { this.shortBio = v; }

}
