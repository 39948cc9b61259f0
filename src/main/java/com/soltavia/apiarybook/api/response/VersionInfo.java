package com.soltavia.apiarybook.api.response;

import d.c.c.w.c_2;

/**
 * Holds only the version string carried in ApiResponse's data field.
 */
public class VersionInfo {
    @c_2("Version")
    private String version;

    public String getVersion() {
        return version;
    }
}
