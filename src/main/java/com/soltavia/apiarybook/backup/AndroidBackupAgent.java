/*
 * Android Backup Service agent that backs up the SQLite database file and the default shared
 * preferences under two keys. requestBackup and requestRestore are static helpers that go through
 * BackupManager. The agent's onCreate registers one file helper and one preferences helper.
 * getFilesDir is overridden to return the database directory. onRestore lets the helpers restore
 * the data, then only logs.
 */
package com.soltavia.apiarybook.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.app.backup.RestoreObserver;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class AndroidBackupAgent extends BackupAgentHelper {

    // A key to uniquely identify the set of backup data
    private String databaseKey = "ApiaryBookDB";
    /**
     * These keys name the two data sets inside a backup, so changing either would stop it matching
     * data saved under the old key.
     */
    private String preferencesKey = "ApiaryBookPREFS";

    public static void requestBackup(Context context) {
        Log.i("AndroidBackupAgent", "requestBackup");
        BackupManager bm = new BackupManager(context);
        // dataChanged only marks the app as having new data; the system decides when the backup
        // actually runs.
        bm.dataChanged();
    }

    public static int requestRestore(Context context) {
        Log.i("AndroidBackupAgent", "requestRestore");
        BackupManager bm = new BackupManager(context);
        // The returned int is BackupManager's status for the request; the observer only logs and
        // reports nothing back to the caller.
        int error = bm.requestRestore(
                new RestoreObserver() {

                    @Override
                    public void restoreFinished(int error) {
                        Log.i("AndroidBackupAgent", "restoreFinished");
                    }

                    @Override
                    public void restoreStarting(int numPackages) {
                        Log.i("AndroidBackupAgent", "restoreStarting");
                    }

                });
        return error;
    }

    /**
     * Return the database directory so that file backups are taken from there.
     */
    @Override
    public File getFilesDir ()
    {
        File thisFile =  this.getDatabasePath("ApiaryBook.db");
        Log.i("AndroidBackupAgent", thisFile.toString());
        // The parent of the database file's path is the databases directory, so "ApiaryBook.db"
        // below is resolved there.
        return thisFile.getParentFile();
    }

    @Override
    public void onCreate() {
        Log.i("AndroidBackupAgent", "onCreate");
        FileBackupHelper dbs =
                new FileBackupHelper(this, "ApiaryBook.db");
        addHelper(databaseKey, dbs);
        // This name is the default shared-preferences file name for this package.
        SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this, "com.soltavia.apiarybook_preferences");
        addHelper(preferencesKey, prefs);
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode,
                          ParcelFileDescriptor newState) throws IOException {
        super.onRestore(data, appVersionCode, newState);
        Log.i("AndroidBackupAgent", "onRestore");

        // The lookup only feeds the log line; if it fails, info stays null and the log line is
        // skipped.
        PackageInfo info = null;
        try {
            String packageName = getPackageName();
            info = getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            info = null;
        }
        if (info != null) {
            Log.i("AndroidBackupAgent", "Restore set version is " + info.versionCode);
        }
    }

    @Override
    public void onRestoreFinished() {

        try {
            Log.i("AndroidBackupAgent", "onRestoreFinished");
        } catch (Exception e) {
            Log.i("AndroidBackupAgent", e.toString());
        }
    }
}
