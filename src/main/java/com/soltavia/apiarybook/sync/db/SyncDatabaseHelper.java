/*
 * Creates the separate sync SQLite database with its logs, mappings and transactions tables. Each
 * table has an integer _id key and otherwise only TEXT columns. The column names must match the
 * arrays in SyncDao. A version lower than the stored one drops and rebuilds all three tables.
 */
package com.soltavia.apiarybook.sync.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SyncDatabaseHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this with the stored version. A higher value calls onUpgrade; a
     * lower one calls onDowngrade.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DB_NAME = "ApiaryBookSync.db";

    public SyncDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs once, when the database file does not yet exist.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // An INTEGER PRIMARY KEY column aliases the rowid, so insert returns this value, which
        // insertLog then uses to read the row back.
        db.execSQL("CREATE TABLE logs ("
                + "_id INTEGER PRIMARY KEY,"
                + "logdate TEXT,"
                + "tablename TEXT,"
                + "operation TEXT,"
                + "rowid TEXT,"
                + "rowdata TEXT,"
                + "syncid TEXT,"
                + "syncdata TEXT "
                +")"
        );
        db.execSQL("CREATE TABLE mappings ("
                + "_id INTEGER PRIMARY KEY,"
                + "tablename TEXT,"
                + "rowid TEXT,"
                + "syncid TEXT,"
                + "syncdate TEXT,"
                + "userid TEXT "
                +")"
        );
        db.execSQL("CREATE TABLE transactions ("
                + "_id INTEGER PRIMARY KEY,"
                + "transdate TEXT,"
                + "code TEXT,"
                + "status TEXT,"
                + "type TEXT "
                +")"
        );
    }

    /**
     * Drops and recreates all three tables, discarding every pending log, mapping and transaction.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS logs");
        db.execSQL("DROP TABLE IF EXISTS mappings");
        db.execSQL("DROP TABLE IF EXISTS transactions");
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
