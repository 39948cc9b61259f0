package com.soltavia.apiarybook.api.response;

import d.c.c.w.c_2;

public class ApiResponse {

    @c_2("error")
    private Boolean error;
    @c_2("error_msg")
    private String errorMsg;

    @c_2("data")
    private VersionInfo data;

    public VersionInfo getData() {
        return data;
    }

    /**
     * This is a boxed Boolean and may be null; unboxing it into a boolean would throw.
     */
    public Boolean getError() {
        return error;
    }
}
