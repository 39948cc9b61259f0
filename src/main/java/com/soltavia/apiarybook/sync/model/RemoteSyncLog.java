/*
 * Gson target for one log entry inside a server SyncResponse. Its JSON keys "SyncID" and "UserID"
 * differ in case from the "SyncId" that SyncLog uses. Fields are filled only by Gson reflection
 * and read through the getters.
 */
package com.soltavia.apiarybook.sync.model;

import com.google.gson.annotations.SerializedName;

public class RemoteSyncLog {

    @SerializedName("Operation") private String operation;
    @SerializedName("SyncData") private String syncData;
    @SerializedName("SyncDate") private String syncDate;
    @SerializedName("SyncID") private String syncId;
    @SerializedName("TableName") private String tableName;
    @SerializedName("UserID") private String userId;

    @SerializedName("RowData") private String rowData;

    public String getOperation() {
        return operation;
    }

    public String getSyncData() {
        return syncData;
    }

    public String getSyncDate() {
        return syncDate;
    }

    public String getSyncId() {
        return syncId;
    }

    public String getTableName() {
        return tableName;
    }

    public String getUserId() {
        return userId;
    }

}
