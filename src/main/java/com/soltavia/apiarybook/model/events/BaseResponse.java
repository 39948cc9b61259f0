/*
 * Common error fields that Gson fills for API responses; EventsResponse extends it.
 */
package com.soltavia.apiarybook.model.events;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {

    @SerializedName("error")
    private Boolean error;

    @SerializedName("error_msg")
    private String errorMsg;

    public Boolean getError() {
        return error;
    }
}
