/*
 * Writes downloaded backup data back over the app's local files. restoreDatabase copies a stream
 * onto the ApiaryBook.db path, and restorePreferences copies one onto the default
 * shared-preferences file. Each returns true only if its copy completed without an exception.
 */
package com.soltavia.apiarybook.backup;

import android.content.Context;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;

public class CloudRestorer {

    private Context context;

    public CloudRestorer(Context context) {
        this.context = context;
    }

    public boolean restoreDatabase(InputStream inputStream) {

        boolean success = false;

        try {

            // get the database file in internal storage
            File resultDB = context.getDatabasePath("ApiaryBook.db");

            // copy database from InputStream to the database file
            FileUtils.copyInputStreamToFile(inputStream, resultDB);

            success = true;
        } catch (Exception e) {
            Log.i("CloudRestore", e.toString());
        }

        return success;
    }

    public boolean restorePreferences(InputStream inputStream) {

        boolean success = false;

        try {

            File filePref = null;
            final Class<?> ctxClass = context.getClass();
            try {
                Method getSharedPrefsFile = ctxClass.getMethod("getSharedPrefsFile", String.class);
                // The file location comes from a reflective call on the context. If that fails,
                // filePref stays null and the method returns false without reading the stream.
                filePref = (File) getSharedPrefsFile.invoke(context, "com.soltavia.apiarybook_preferences");
            } catch (Exception e) {
                Log.i("CloudRestore", "File com.soltavia.apiarybook_preferences get error");
            }
            if (filePref != null) {
                FileUtils.copyInputStreamToFile(inputStream, filePref);
                success = true;
            }

        } catch (Exception e) {
            Log.i("CloudRestore", e.toString());
        }

        return success;
    }
}
