/*
 * Shares a file with other apps: FileSharer turns the file into a content URI from the
 * FileProvider, attaches it to a send intent and opens the system chooser.
 */
package com.soltavia.apiarybook.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.soltavia.apiarybook.R;

import java.io.File;

/**
 * Shares an exported file with other apps through the app's FileProvider.
 */
public class FileSharer {

    /**
     * Must equal the authority of the FileProvider declared in the manifest, or getUriForFile
     * throws.
     */
    public static final String AUTHORITY = "com.soltavia.apiarybook.fileprovider";

    public static void shareFile(Context context, File file) {
        Uri uri = FileProvider.getUriForFile(context, AUTHORITY, file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(file.getName().endsWith(".csv") ? "text/csv" : "*/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
        // Without this grant the receiving app can't open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_to)));
    }
}
