/*
 * Gson envelope for a server reply: an error flag, an error message and a data object parsed as
 * VersionInfo.
 */
package com.soltavia.apiarybook.api.response;

import com.google.gson.annotations.SerializedName;

public class ApiResponse {

    /**
     * A boxed Boolean, so it stays null when the key is absent rather than defaulting to false.
     */
    @SerializedName("error")
    private Boolean error;
    @SerializedName("error_msg")
    private String errorMsg;

    @SerializedName("data")
    private VersionInfo data;

    public VersionInfo getData() {
        return data;
    }

    public Boolean getError() {
        return error;
    }
}
