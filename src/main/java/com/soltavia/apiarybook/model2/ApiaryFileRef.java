/*
 * Pairs an apiary id with a file id under a record id of its own; Gson maps the three String
 * fields to the keys id, apiaryid and fileid, and the accessors read and replace them without
 * checks.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

public class ApiaryFileRef {
    @SerializedName("id")
    private String id;
    @SerializedName("apiaryid")
    private String apiaryId;
    @SerializedName("fileid")
    private String fileId;

    public String getApiaryId() {
        return apiaryId;
    }

    public String getFileId() {
        return fileId;
    }

    public String getId() {
        return id;
    }

    public void setApiaryId(String apiaryId) {
        this.apiaryId = apiaryId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setId(String id) {
        this.id = id;
    }
}
