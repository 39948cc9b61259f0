/*
 * Gson holder for one version string, read from the JSON key Version.
 */
package com.soltavia.apiarybook.api.response;

import com.google.gson.annotations.SerializedName;

public class VersionInfo {
    @SerializedName("Version")
    private String version;

    public String getVersion() {
        return version;
    }
}
