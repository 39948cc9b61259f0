/*
 * Bundles a user's social profile links and website, each a plain string mapped to a capitalised
 * JSON key; every field has a matching getter and setter, and none are checked or normalised.
 */
package com.soltavia.apiarybook.user.model;

import com.google.gson.annotations.SerializedName;

public class SocialLinks {

    @SerializedName("Facebook")
    private String facebook;

    @SerializedName("Instagram")
    private String instagram;

    @SerializedName("Linkedin")
    private String linkedin;

    @SerializedName("Twitter")
    private String twitter;

    @SerializedName("Website")
    private String website;

    /**
     * Returns null for any link whose key was absent in the parsed JSON or that was never set.
     */
    public String getFacebook() {
        return facebook;
    }

    public String getInstagram() {
        return instagram;
    }

    public String getLinkedin() {
        return linkedin;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getWebsite() {
        return website;
    }

    public void setFacebook(String v) { this.facebook = v; }

    public void setInstagram(String v) { this.instagram = v; }

    public void setLinkedin(String v) { this.linkedin = v; }

    public void setTwitter(String v) { this.twitter = v; }

    public void setWebsite(String v) { this.website = v; }

}
