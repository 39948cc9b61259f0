/*
 * Reads and writes the three tables of the sync database: logs, mappings and transactions.
 * openDatabase must be called before any other method because it sets the database handle, and
 * close should follow; SyncManager wraps each operation this way. Reads rely on the column arrays,
 * whose order must match the positional indexes in the three read helpers. Lookups in findMapping,
 * deleteLogs, deleteMapping and the update methods compare with LIKE, which in SQLite ignores
 * ASCII case and treats '%' and '_' in an argument as wildcards.
 */
package com.soltavia.apiarybook.sync.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.soltavia.apiarybook.sync.model.SyncLog;
import com.soltavia.apiarybook.sync.model.SyncMapping;
import com.soltavia.apiarybook.sync.model.SyncTransaction;

import java.util.ArrayList;
import java.util.List;

public class SyncDao {

    /**
     * Index contract for readSyncLog: 0 is _id and 7 is syncdata. Reordering this array requires
     * changing that method.
     */
    private String[] logColumns = {
            "_id",
            "logdate",
            "tablename",
            "operation",
            "rowid",
            "rowdata",
            "syncid",
            "syncdata"
    };

    /**
     * Index contract for readSyncMapping, positions 0 to 5.
     */
    private String[] mappingColumns = {
            "_id",
            "tablename",
            "rowid",
            "syncid",
            "syncdate",
            "userid"
    };

    /**
     * Index contract for readSyncTransaction, positions 0 to 4.
     */
    private String[] transactionColumns = {
            "_id",
            "transdate",
            "code",
            "status",
            "type"
    };

    /**
     * Null until openDatabase runs, so any query or insert before it throws NullPointerException.
     */
    private SQLiteDatabase database;
    private SyncDatabaseHelper dbHelper;

    public SyncDao(Context context) {
        dbHelper = new SyncDatabaseHelper(context);
    }

    /**
     * The cursor must already sit on a row built from logColumns. Every column is read as text, so
     * the integer _id comes back as its decimal string.
     */
    private SyncLog readSyncLog(Cursor cursor) {
        SyncLog log = new SyncLog();
        log.setLogId(cursor.getString(0));
        log.setLogDate(cursor.getString(1));
        log.setTableName(cursor.getString(2));
        log.setOperation(cursor.getString(3));
        log.setRowId(cursor.getString(4));
        log.setRowData(cursor.getString(5));
        log.setSyncId(cursor.getString(6));
        log.setSyncData(cursor.getString(7));
        return log;
    }

    private SyncMapping readSyncMapping(Cursor cursor) {
        SyncMapping mapping = new SyncMapping();
        mapping.setId(cursor.getString(0));
        mapping.setTableName(cursor.getString(1));
        mapping.setRowId(cursor.getString(2));
        mapping.setSyncId(cursor.getString(3));
        mapping.setSyncDate(cursor.getString(4));
        mapping.setUserId(cursor.getString(5));
        return mapping;
    }

    private SyncTransaction readSyncTransaction(Cursor cursor) {
        SyncTransaction transaction = new SyncTransaction();
        transaction.setId(cursor.getString(0));
        transaction.setTransactionDate(cursor.getString(1));
        transaction.setCode(cursor.getString(2));
        transaction.setStatus(cursor.getString(3));
        transaction.setType(cursor.getString(4));
        return transaction;
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * Closes the helper and its open database. The handle field remains set but can no longer be
     * used until openDatabase runs again.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Inserts the row, then queries it back by the new _id so the returned log includes the id
     * SQLite assigned. If the insert fails, insert returns -1, the query finds no row, and reading
     * the cursor throws.
     */
    public SyncLog insertLog(SyncLog log) {
        ContentValues values = new ContentValues();
        values.put("logdate", log.getLogDate());
        values.put("tablename", log.getTableName());
        values.put("operation", log.getOperation());
        values.put("rowid", log.getRowId());
        values.put("rowdata", log.getRowData());
        values.put("syncid", log.getSyncId());
        values.put("syncdata", log.getSyncData());
        long insertId = database.insert("logs", null, values);

        // insertId is a long, so concatenating it into the selection needs no quoting.
        Cursor cursor = database.query(
                "logs",
                logColumns,
                "_id = " + insertId, null,
                null,
                null,
                null
        );

        // The finally block closes the cursor even when reading the row throws.
        try {
            cursor.moveToFirst();
            return readSyncLog(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the new _id, or -1 if the insert fails.
     */
    public long insertMapping(SyncMapping mapping) {
        ContentValues values = new ContentValues();
        values.put("tablename", mapping.getTableName());
        values.put("rowid", mapping.getRowId());
        values.put("syncid", mapping.getSyncId());
        values.put("syncdate", mapping.getSyncDate());
        values.put("userid", mapping.getUserId());
        return database.insert("mappings", null, values);
    }

    /**
     * Returns the new _id, or -1 if the insert fails.
     */
    public long insertTransaction(SyncTransaction trans) {
        ContentValues values = new ContentValues();
        values.put("transdate", trans.getTransactionDate());
        values.put("code", trans.getCode());
        values.put("status", trans.getStatus());
        values.put("type", trans.getType());
        return database.insert("transactions", null, values);
    }

    /**
     * A null where-clause deletes every row in logs.
     */
    public void deleteAllLogs() {
        database.delete("logs", null, null);
    }

    public void deleteLog(String id) {
        database.delete("logs", "_id = ?", new String[]{id});
    }

    /**
     * Always filters on table and adds the rowid and syncid clauses only for non-null arguments,
     * keeping args in clause order. For example, ("hives", "7", null) becomes "tablename LIKE ?
     * AND rowid LIKE ?" with ["hives", "7"].
     */
    public void deleteLogs(String tableName, String rowId, String syncId) {
        List<String> args = new ArrayList<>();
        String whereClause = "";
        whereClause += "tablename LIKE ?";
        args.add(tableName);
        if (rowId != null) {
            whereClause += " AND rowid LIKE ?";
            args.add(rowId);
        }
        if (syncId != null) {
            whereClause += " AND syncid LIKE ?";
            args.add(syncId);
        }
        String[] arr = new String[args.size()];
        database.delete("logs", whereClause, args.toArray(arr));
    }

    /**
     * Compares the integer _id against its decimal text through LIKE.
     */
    public void deleteMapping(int id) {
        String[] args = {
                String.valueOf(id)
        };
        database.delete("mappings", "_id LIKE ?", args);
    }

    public void endTransaction() {
        database.endTransaction();
    }

    /**
     * With no ORDER BY, the result order is whatever SQLite returns. On an empty table,
     * moveToFirst leaves the cursor after the last row, so an empty list is returned.
     */
    public List<SyncLog> getAllLogs() {
        List<SyncLog> comments = new ArrayList<>();
        Cursor cursor = database.query(
                "logs",
                logColumns,
                null,
                null,
                null,
                null,
                null
        );
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SyncLog log = readSyncLog(cursor);
            comments.add(log);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return comments;
    }

    /**
     * Returns only the first match, or null when nothing matches. Passing null for both rowId and
     * syncId matches any mapping in the table.
     */
    public SyncMapping findMapping(String tableName, String rowId, String syncId) {
        List<String> args = new ArrayList<>();
        String selection = "";
        selection += "tablename LIKE ?";
        args.add(tableName);
        if (syncId != null) {
            selection += " AND syncid LIKE ?";
            args.add(syncId);
        }
        if (rowId != null) {
            selection += " AND rowid LIKE ?";
            args.add(rowId);
        }
        String[] arr = new String[args.size()];
        String[] values = args.toArray(arr);

        Cursor cursor = database.query(
                "mappings",
                mappingColumns,
                selection,
                values,
                null,
                null,
                null);

        SyncMapping mapping = null;
        if (cursor.moveToFirst()) {
            mapping = readSyncMapping(cursor);
        }
        cursor.close();
        return mapping;
    }


    /**
     * Exact match on code. When no row matches, moveToFirst fails and readSyncTransaction throws
     * instead of returning null.
     */
    public SyncTransaction findTransaction(String code) {
        Cursor cursor = database.query(
                "transactions",
                transactionColumns,
                "code = ?",
                new String[]{code},
                null,
                null,
                null
        );
        try {
            cursor.moveToFirst();
            return readSyncTransaction(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * getWritableDatabase creates the database file and runs SyncDatabaseHelper.onCreate on first
     * use.
     */
    public void openDatabase() {
        database = dbHelper.getWritableDatabase();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    /**
     * Rewrites all five columns of the mapping whose _id matches getId and returns the number of
     * rows changed, which is 0 when the id is not found.
     */
    public int updateMapping(SyncMapping mapping) {
        ContentValues values = new ContentValues();
        values.put("tablename", mapping.getTableName());
        values.put("rowid", mapping.getRowId());
        values.put("syncid", mapping.getSyncId());
        values.put("syncdate", mapping.getSyncDate());
        values.put("userid", mapping.getUserId());

        String selection = "_id LIKE ?";
        String[] selectionArgs = {
                String.valueOf(mapping.getId())
        };

        int count = database.update(
                "mappings",
                values,
                selection,
                selectionArgs
        );
        return count;
    }

    /**
     * Rewrites all four columns of the matching transaction and returns the number of rows
     * changed.
     */
    public int updateTransaction(SyncTransaction trans) {
        ContentValues values = new ContentValues();
        values.put("transdate", trans.getTransactionDate());
        values.put("code", trans.getCode());
        values.put("status", trans.getStatus());
        values.put("type", trans.getType());

        String selection = "_id LIKE ?";
        String selectionArgs[] = {
                String.valueOf(trans.getId())
        };

        int count = database.update(
                "transactions",
                values,
                selection,
                selectionArgs
        );
        return count;
    }
}
