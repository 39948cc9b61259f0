/*
 * Holds the error flag and message from a JSON reply, and exposes only the flag.
 */
package com.soltavia.apiarybook.api.response2;

import com.google.gson.annotations.SerializedName;

public class ApiResponse {

    @SerializedName("error")
    private Boolean error;

    @SerializedName("error_msg")
    private String errorMsg;

    public Boolean getError() {
        return error;
    }
}
