/*
 * Writes a list of records to "CSV_<exportName>.csv" in a "csv" folder under the app's cache
 * directory, with the given headers as the first row and "\n" between records. Returns the written
 * file, or null when the folder cannot be created or writing fails; errors are logged and not
 * thrown.
 */
package com.soltavia.apiarybook.util;

import android.content.Context;
import android.util.Log;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

public class CsvFileWriter {

    public static File writeCsvFile(Context context, String exportName, String[] headers, List contentList) {
        File folder = new File(context.getCacheDir(), "csv");

        boolean success = true;
        if (!folder.exists()) {
            success = folder.mkdirs();
        }
        // The message is updated as each step starts, so the final debug log names the step that
        // failed.
        String errorMessage = "failed to create directory";

        if (success) {
            // An existing file with the same export name is overwritten.
            String csvPath = folder.getPath() + File.separator + "CSV_" + exportName + ".csv";
            File textfile = new File(csvPath);
            errorMessage = "Error writing csv file";

            // try-with-resources closes the writer even when printing fails; the explicit closes
            // inside run only on success, and the second close has no effect.
            try (FileWriter tempFileWriter = new FileWriter(textfile)) {
                CSVFormat format = CSVFormat.DEFAULT.withHeader(headers)
                        .withRecordSeparator("\n");
                CSVPrinter csvPrinter = new CSVPrinter(tempFileWriter, format);
                // Each element becomes one row: an element that is an Iterable or an array is
                // split into fields, and any other element fills a single field.
                csvPrinter.printRecords(contentList);
                csvPrinter.close();
                tempFileWriter.close();

                return textfile;

            } catch (Exception e) {
                Log.e("CsvHelper", errorMessage, e);
            }
        }


        Log.d("CsvHelper", errorMessage);
        return null;
    }
}
