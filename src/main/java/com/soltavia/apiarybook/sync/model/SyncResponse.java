package com.soltavia.apiarybook.sync.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson target for a server sync reply: the last sync date, remote log entries and a transaction
 * string. It exposes getters only.
 */
public class SyncResponse {

    @SerializedName("LastSyncDate") private String lastSyncDate;
    @SerializedName("SyncLogs") private List<RemoteSyncLog> syncLogs;
    @SerializedName("Transaction") private String transaction;

    public String getLastSyncDate() {
        return lastSyncDate;
    }

    public List<RemoteSyncLog> getSyncLogs() {
        return syncLogs;
    }

    public String getTransaction() {
        return transaction;
    }

}
