/*
 * Records each local create, update and delete as a row in the sync logs store, for a later sync
 * step to read. Each public method first calls isSyncEnabled and writes nothing unless the
 * subscription status is "Active" and its end date is still ahead. Row data is turned into JSON
 * with Gson. A second JSON list of SyncMapping entries is built from the id fields named in
 * IdTableMap, and both strings pass through EncodingHelper.encode before SyncDao stores them.
 * Every helper opens and closes its own SyncDao or ApiaryDatabase connection for each call, so no
 * connection is held between calls.
 */
package com.soltavia.apiarybook.sync;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.sync.db.SyncDao;
import com.soltavia.apiarybook.sync.model.IdTableMap;
import com.soltavia.apiarybook.sync.model.SyncLog;
import com.soltavia.apiarybook.sync.model.SyncMapping;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.EncodingHelper;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SyncManager {

    private Context context;
    /**
     * Shared by all log writers and by isSyncEnabled. The setTimeZone calls made by the writers
     * change this instance, so the change stays in effect for its later uses in the same manager.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    /**
     * Supplies the subscription status and end date that isSyncEnabled checks.
     */
    private AppPreferences licensePrefs;

    public SyncManager(Context context) {
        super();
        this.context = context;
        this.licensePrefs = new AppPreferences(context);
    }

    /**
     * Loads every row of tableName into memory, closes the app database, then writes one CREATE
     * log per row. Unlike buildSyncData, the mappings built here always carry a null syncId and
     * never query the mappings table.
     */
    private void logTable(String tableName) {
        ApiaryDatabase database = new ApiaryDatabase(context);
        database.openDatabase();
        List<Map<String, String>> results = database.listTable(tableName);
        database.close();

        for (Map<String, String> row : results) {
            Gson gson = new Gson();
            String baseData = gson.toJson(row);

            // Map.get returns null when the row has no "_id" column, and that null is stored as
            // the log's row id.
            String rowId = row.get("_id");

            List<SyncMapping> mappings = new ArrayList<>();

            // Iterates a HashMap, so the order of mapping entries follows hash order, not the
            // order in which IdTableMap adds them.
            for (Map.Entry<String, String> rel : IdTableMap.ID_TABLE_MAP.entrySet()) {
                String idField = rel.getKey();
                String tableRef = rel.getValue();
                String idValue = row.get(idField);

                // Only id columns present in the row produce an entry. For example, a row with
                // apiaryid "3" yields TableName "apiaries", RowId "3". Gson skips null fields by
                // default, so the JSON is [{"TableName":"apiaries","RowId":"3"}].
                if (idValue != null) {
                    // We have a match!
                    SyncMapping mapping = new SyncMapping();
                    mapping.setTableName(tableRef);
                    mapping.setRowId(idValue);
                    mapping.setSyncId(null);
                    mappings.add(mapping);
                }
            }

            String syncData = gson.toJson(mappings);

            // The encoded forms, not the raw JSON, are what reach the rowdata and syncdata
            // columns.
            baseData = EncodingHelper.encode(baseData);
            syncData = EncodingHelper.encode(syncData);
            writeCreateLog(tableName, rowId, baseData, syncData);
        }
    }

    /**
     * Formats the current time in UTC as "yyyy-MM-dd'T'HH:mm:ss", with no zone suffix and whole
     * seconds, then inserts a CREATE log whose sync id is null.
     */
    private void writeCreateLog(String tableName, String rowId, String baseData, String syncData) {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String logDate = dateFormat.format(new Date());

        SyncLog log = new SyncLog();
        log.setLogDate(logDate);
        log.setOperation(SyncLog.CREATE_OP);
        log.setTableName(tableName);
        log.setRowId(rowId);
        log.setRowData(baseData);
        log.setSyncId(null);
        log.setSyncData(syncData);

        SyncDao dao = new SyncDao(context);
        dao.openDatabase();
        dao.insertLog(log);
        dao.close();
    }

    /**
     * Deletes only the logs table. Mappings and transactions stay.
     */
    private void clearLogs() {
        SyncDao dao = new SyncDao(context);
        dao.openDatabase();
        dao.deleteAllLogs();
        dao.close();
    }

    /**
     * Passes a null syncId, so findMapping filters on table and row id only. Returns null both
     * when no mapping exists and when the first match has no sync id yet.
     */
    private String findSyncId(String tableName, String rowId) {
        String syncId = null;
        SyncDao dao = new SyncDao(context);
        dao.openDatabase();
        SyncMapping mapping = dao.findMapping(tableName, rowId, null);
        dao.close();
        if(mapping != null) {
            syncId = mapping.getSyncId();
        }
        return syncId;
    }

    /**
     * Parses the row JSON back into an untyped map. For each IdTableMap field present, it looks up
     * the referenced row's remote id through findSyncId, which opens one SyncDao connection per
     * lookup. Entries with no known remote id keep SyncId null, and Gson then omits it.
     */
    private String buildSyncData(String baseData) {
        Gson gson = new Gson();
        // The cast needs a JSON object. A null rowSource serializes to "null", fromJson returns
        // null, and the get call below throws.
        Map baseValues = (Map) gson.fromJson(baseData, Object.class);
        List<SyncMapping> mappings = new ArrayList<>();

        for (Map.Entry<String, String> rel : IdTableMap.ID_TABLE_MAP.entrySet()) {
            String idField = rel.getKey();
            String tableRef = rel.getValue();

            Object idValue = baseValues.get(idField);
            if(idValue != null) {
                String syncId = findSyncId(tableRef, idValue.toString());
                SyncMapping mapping = new SyncMapping();
                mapping.setTableName(tableRef);
                mapping.setRowId(idValue.toString());
                mapping.setSyncId(syncId);
                mappings.add(mapping);
            }

        }

        return gson.toJson(mappings);
    }

    /**
     * Returns true only when the status equals "Active" exactly (case-sensitive; TextUtils.equals
     * accepts nulls), the end date is non-empty and parses with dateFormat, and the current time
     * is strictly before it. A value without the time part fails to parse. That failure, like any
     * other exception here, is logged under "CloudSync" and yields false.
     */
    private boolean isSyncEnabled() {
        boolean enabled = false;
        try {
            String subscriptionStatus = licensePrefs.getSubscriptionStatus();
            String subscriptionEndDate = licensePrefs.getSubscriptionEndDate();
            if(TextUtils.equals(subscriptionStatus, "Active") && !TextUtils.isEmpty(subscriptionEndDate)) {
                Date endDate = dateFormat.parse(subscriptionEndDate);
                Date currentDate = new Date();

                if(currentDate.before(endDate)) {
                    enabled = true;
                }
            }
        } catch (Exception e) {
            String errorStr = e.toString();
            Log.e("CloudSync", errorStr);
        }
        return enabled;
    }

    /**
     * Same as writeCreateLog except the operation is UPDATE and the log carries the row's remote
     * id from the mappings table, or null if the row was never mapped.
     */
    private void writeUpdateLog(String tableName, String rowId, String baseData, String syncData) {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String logDate = dateFormat.format(new Date());
        String syncId = findSyncId(tableName, rowId);

        SyncLog log = new SyncLog();
        log.setLogDate(logDate);
        log.setOperation(SyncLog.UPDATE_OP);
        log.setTableName(tableName);
        log.setRowId(rowId);
        log.setRowData(baseData);
        log.setSyncId(syncId);
        log.setSyncData(syncData);

        SyncDao dao = new SyncDao(context);
        dao.openDatabase();
        dao.insertLog(log);
        dao.close();
    }

    /**
     * rowId is taken as given and not read from rowSource, so callers must pass the id that
     * matches the serialized object.
     */
    public void logCreate(String tableName, String rowId, Object rowSource) {
        if(!isSyncEnabled()) {
            return;
        }
        Gson gson = new Gson();
        String baseData = gson.toJson(rowSource);
        String syncData = buildSyncData(baseData);

        baseData = EncodingHelper.encode(baseData);
        syncData = EncodingHelper.encode(syncData);
        writeCreateLog(tableName, rowId, baseData, syncData);
    }

    /**
     * A DELETE log stores no row data and no sync data, only the table, row id, time and any known
     * remote id. The lookup must run while the mapping still exists.
     */
    public void logDelete(String tableName, String rowId) {
        if(!isSyncEnabled()) {
            return;
        }
        String syncId = findSyncId(tableName, rowId);

        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String logDate = dateFormat.format(new Date());

        SyncLog log = new SyncLog();
        log.setLogDate(logDate);
        log.setOperation(SyncLog.DELETE_OP);
        log.setTableName(tableName);
        log.setRowId(rowId);
        log.setRowData(null);
        log.setSyncId(syncId);

        SyncDao dao = new SyncDao(context);
        dao.openDatabase();
        dao.insertLog(log);
        dao.close();
    }

    /**
     * Logs a delete for each row whose linkKey column equals linkValue, using each result's "_id".
     * It must run before those rows are removed from the app database, or the query returns
     * nothing to log.
     */
    public void logDeletes(String tableName, String linkKey, String linkValue) {
        if(!isSyncEnabled()) {
            return;
        }
        ApiaryDatabase database = new ApiaryDatabase(context);
        database.openDatabase();
        List<Map<String, String>> rows = database.findIdsWhere(tableName, linkKey, linkValue);
        database.close();

        for (Map<String, String> row : rows) {
            String rowIdValue = row.get("_id");
            logDelete(tableName, rowIdValue);
        }
    }

    /**
     * Rebuilds the whole log as a snapshot: one CREATE entry for each row of the listed tables,
     * inserted in the listed order.
     */
    public void logAllTables() {
        if(!isSyncEnabled()) {
            return;
        }
        // Clearing first makes the snapshot replace pending entries instead of being added after
        // them.
        clearLogs();

        logTable("apiaries");
        logTable("hives");
        logTable("hiveshistory");
        logTable("hivecomponents");
        logTable("hiveinspections");
        logTable("queens");
        logTable("queenshistory");
        logTable("hivequeens");
        logTable("beehives");
        logTable("pastoraltrips");
        logTable("treatments");
        logTable("veterinarychecks");
        logTable("harvests");
        logTable("todos");
        logTable("notes");
        logTable("files");
        logTable("feedings");
        logTable("inventory");
        logTable("labels");
        logTable("hiveweights");
        logTable("events");
        logTable("financials");
        logTable("forages");
        logTable("contacts");
        logTable("hivelabels");
        logTable("apiaryfiles");
        logTable("reports");
        logTable("varroamites");
        logTable("rearings");
        logTable("rearingevents");
    }

    /**
     * Same path as logCreate, ending in writeUpdateLog so the remote id is attached.
     */
    public void logUpdate(String tableName, String rowId, Object rowSource) {
        if(!isSyncEnabled()) {
            return;
        }
        Gson gson = new Gson();
        String baseData = gson.toJson(rowSource);
        String syncData = buildSyncData(baseData);

        baseData = EncodingHelper.encode(baseData);
        syncData = EncodingHelper.encode(syncData);
        writeUpdateLog(tableName, rowId, baseData, syncData);
    }

}
