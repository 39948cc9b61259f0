/*
 * Holds the profile visibility setting, welcome flag and custom URL under capitalised JSON keys,
 * with a getter and setter for each.
 */
package com.soltavia.apiarybook.user.model;

import com.google.gson.annotations.SerializedName;

public class ProfileState {

    @SerializedName("PublicProfile")
    private String publicProfile;

    /**
     * A missing Welcomed key leaves this false.
     */
    @SerializedName("Welcomed")
    private boolean welcomed;

    @SerializedName("CustomUrl")
    private String customUrl;

    public String getCustomUrl() {
        return customUrl;
    }

    public String getPublicProfile() {
        return publicProfile;
    }

    public boolean getWelcomed() {
        return welcomed;
    }

    public void setPublicProfile(String v) { this.publicProfile = v; }

    public void setWelcomed(boolean v) { this.welcomed = v; }

    public void setCustomUrl(String v) { this.customUrl = v; }

}
