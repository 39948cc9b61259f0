/*
 * Gson maps a token endpoint's JSON reply onto these fields; UserWorker reads the access token,
 * the expiry string and the refresh token and stores them in preferences.
 */
package com.soltavia.apiarybook.user.model;

import com.google.gson.annotations.SerializedName;

public class AuthToken {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("token_type")
    private String tokenType;

    @SerializedName("expires_in")
    private int expiresIn;

    @SerializedName("refresh_token")
    private String refreshToken;

    @SerializedName("userName")
    private String userName;

    @SerializedName(".issued")
    private String issued;

    /**
     * Expiry kept as the raw string from the reply, apart from the numeric expires_in; the worker
     * saves this string form.
     */
    @SerializedName(".expires")
    private String expires;

    /**
     * @return the accessToken
     */
    public String getAccessToken() {
        return this.accessToken;
    }

    /**
     * @return the .expires
     */
    public String getExpires() {
        return this.expires;
    }

    /**
     * @return the refreshToken
     */
    public String getRefreshToken() {
        return refreshToken;
    }

}
