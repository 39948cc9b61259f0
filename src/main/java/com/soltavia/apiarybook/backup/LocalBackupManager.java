/*
 * Copies the database and the default preferences file to, and back from, an ApiaryBook/Backup
 * folder in shared external storage. backupToExternal writes a plain copy of ApiaryBook.db, an
 * encrypted copy named ApiaryBook.db.crypt, and the preferences XML. restoreFromExternal reads
 * only the plain database copy and the preferences XML, and copies them over the app's own files.
 * Both methods catch every exception and report the outcome as a boolean. The preferences file
 * location is found through the same reflective getSharedPrefsFile call in each method.
 */
package com.soltavia.apiarybook.backup;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.soltavia.apiarybook.util.AesCrypto;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.lang.reflect.Method;

public class LocalBackupManager {

    private Context context;

    public LocalBackupManager(Context context) {
        this.context = context;
    }

    /**
     * Return true if the external storage is available and writeable
     *
     * @return boolean
     */
    private boolean isExternalStorageMounted() {

        // Only the MEDIA_MOUNTED state allows both reading and writing; read-only mounts fail this
        // test.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public boolean backupToExternal() {

        boolean success = false;

        try {

            // is the external storage available and writeable?
            if (isExternalStorageMounted()) {

                // get the external file directory for the backup directory
                File baseDir = Environment.getExternalStorageDirectory();
                File backupRootDir = new File(baseDir, "ApiaryBook");
                File fPath = new File(backupRootDir, "Backup");

                // mkdirs also returns false when the folder already exists, so this only logs; the
                // isDirectory check below decides whether to continue.
                if (!fPath.mkdirs()) {
                    Log.i("LocalBackup", "Directory Backup not created");
                }

                // check directory created
                if (fPath.isDirectory()) {

                    Log.i("LocalBackup", "Copy database and preferences");

                    // get the database file
                    File srcDropbox = context.getDatabasePath("ApiaryBook.db");

                    // copy database file to backup directory
                    FileUtils.copyFileToDirectory(srcDropbox, fPath);

                    // write an encrypted copy of the database to the backup directory
                    File encryptFile = new File(fPath, "ApiaryBook.db.crypt");
                    // The encrypted copy is written after the plain copy, so both versions of the
                    // database sit side by side in the folder.
                    AesCrypto.encryptFile(srcDropbox, encryptFile);

                    File filePref = null;

                    final Class<?> ctxClass = context.getClass();

                    Method getSharedPrefsFile = null;
                    try {
                        getSharedPrefsFile = ctxClass.getMethod("getSharedPrefsFile", String.class);

                        filePref = (File)getSharedPrefsFile.invoke(context, "com.soltavia.apiarybook_preferences");

                    } catch (Exception e) {
                        Log.i("LocalBackup", "File com.soltavia.apiarybook_preferences get error");
                    }
                    // A failed lookup skips the preferences copy, but success is still set to
                    // true, so true does not guarantee that preferences were saved.
                    if (filePref != null) {
                        FileUtils.copyFileToDirectory(filePref, fPath);
                    }

                    success = true;
                }
            } else {
                Log.i("LocalBackup", "External storage not available for read and write");
            }

        } catch (Exception e) {
            Log.i("LocalBackup", e.toString());
        }

        return success;
    }

    public boolean restoreFromExternal() {

        boolean success = false;

        try {

            // is the external storage available and writeable?
            if (isExternalStorageMounted()) {

                // get the external file directory for the backup directory
                File baseDir = Environment.getExternalStorageDirectory();
                File backupRootDir = new File(baseDir, "ApiaryBook");
                File fPath = new File(backupRootDir, "Backup");

                // check directory exists
                if (backupRootDir.isDirectory() && fPath.isDirectory()) {

                    // These names match what backupToExternal writes: the database under its own
                    // name and the preferences as the shared-preferences XML file.
                    File fileDB = new File(fPath, "ApiaryBook.db");

                    File filePref = new File(fPath, "com.soltavia.apiarybook_preferences.xml");

                    // Restore needs both files present; if either is missing, nothing is copied
                    // and false is returned.
                    if (fileDB.exists() && filePref.exists()) {

                        // get the application file
                        File desDropbox = context.getDatabasePath("ApiaryBook.db");

                        // copy database file from backup directory
                        FileUtils.copyFile(fileDB, desDropbox);

                        // The database has already been replaced at this point, so an exception
                        // below returns false with the new database in place and the old
                        // preferences kept.
                        File desPref = null;
                        final Class<?> ctxClass = context.getClass();
                        try {
                            Method getSharedPrefsFile = ctxClass.getMethod("getSharedPrefsFile", String.class);
                            desPref = (File) getSharedPrefsFile.invoke(context, "com.soltavia.apiarybook_preferences");
                        } catch (Exception e) {
                            Log.i("LocalBackup", "File com.soltavia.apiarybook_preferences get error");
                        }
                        if (desPref != null) {
                            FileUtils.copyFile(filePref, desPref);
                        }
                        // As in the backup path, true is returned even when the preferences target
                        // could not be found and only the database was restored.
                        success = true;
                    }
                }
            } else {
                Log.i("LocalBackup", "External storage not available for read and write");
            }

        } catch (Exception e) {
            Log.i("LocalBackup", e.toString());
        }

        return success;
    }


}
