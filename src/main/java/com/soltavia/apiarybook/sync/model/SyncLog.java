/*
 * One pending local change, stored as a row of the logs table and serialized by Gson under the
 * SerializedName keys. The operation holds one of the three constants below. rowData and syncData
 * hold the encoded strings that SyncManager writes. syncId carries the remote id when a mapping
 * exists.
 */
package com.soltavia.apiarybook.sync.model;

import com.google.gson.annotations.SerializedName;

public class SyncLog {

    /**
     * These are the values written to the operation column and read back from it.
     */
    public static String CREATE_OP = "CREATE";
    public static String UPDATE_OP = "UPDATE";
    public static String DELETE_OP = "DELETE";

    /**
     * The logs table _id as read back. insertLog never writes it, because SQLite assigns it.
     */
    @SerializedName("LogId") private String logId;
    /**
     * UTC text in "yyyy-MM-dd'T'HH:mm:ss" form, as SyncManager formats it.
     */
    @SerializedName("LogDate") private String logDate;
    @SerializedName("TableName") private String tableName;
    @SerializedName("Operation") private String operation;
    @SerializedName("RowId") private String rowId;
    /**
     * Encoded row JSON, or null for DELETE entries.
     */
    @SerializedName("RowData") private String rowData;
    @SerializedName("SyncId") private String syncId;
    /**
     * Encoded JSON list of SyncMapping entries, or null for DELETE entries.
     */
    @SerializedName("SyncData") private String syncData;

    public String getLogId() {
        return logId;
    }

    public String getLogDate() {
        return logDate;
    }

    public String getOperation() {
        return operation;
    }

    public String getRowData() {
        return rowData;
    }

    public String getRowId() {
        return rowId;
    }

    public String getSyncData() {
        return syncData;
    }

    public String getSyncId() {
        return syncId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public void setLogDate(String logDate) {
        this.logDate = logDate;
    }
    public void setOperation(String operation) {
        this.operation = operation;
    }
    public void setRowData(String rowData) {
        this.rowData = rowData;
    }
    public void setRowId(String rowId) {
        this.rowId = rowId;
    }
    public void setSyncData(String syncData) {
        this.syncData = syncData;
    }
    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
