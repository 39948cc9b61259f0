/*
 * Links a local row, identified by table name and row id, to its remote sync id. It serves both as
 * a mappings-table row and as an entry in a log's syncData JSON.
 */
package com.soltavia.apiarybook.sync.model;

import com.google.gson.annotations.SerializedName;

public class SyncMapping {

    /**
     * The fields without SerializedName serialize under their Java names. SyncManager leaves them
     * null, so Gson omits them from syncData.
     */
    private String mappingId;
    @SerializedName("TableName") private String tableName;
    @SerializedName("RowId") private String rowId;
    @SerializedName("SyncId") private String syncId;
    private String syncDate;
    private String userId;

    public String getId() {
        return mappingId;
    }

    public String getRowId() {
        return rowId;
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

    public void setId(String id) {
        this.mappingId = id;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public void setSyncDate(String syncDate) {
        this.syncDate = syncDate;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
