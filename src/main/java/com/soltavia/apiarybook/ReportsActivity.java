/*
 * Lists reports, optionally filtered by one category, and offers printing, CSV export, opening a
 * report and adding one. loadReports is the only method that reads from ApiaryDatabase. It
 * replaces the shared reports list and refills the adapter, and it runs on every onResume and
 * whenever the filter changes, so coming back from ReportActivity reloads the list. The print and
 * export builders read that same list. They use the paired categoryTitles and categoryValues
 * arrays to turn a stored category value into its display title by index.
 */
package com.soltavia.apiarybook;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.adapter.ReportCategoryAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.Inspection;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReportsActivity extends AppCompatActivity {

    /**
     * These are parallel arrays: the title at index i labels the stored value at index i, so both
     * resources must keep the same order and length.
     */
    private String[] categoryTitles;
    private String[] categoryValues;
    /**
     * Null means all categories. The field persists across resumes, so each reload keeps the
     * current filter.
     */
    private String selectedCategory;
    /**
     * Replaced on each load. Export and print use whatever the last load returned.
     */
    private List<Inspection> reports;
    private ArrayAdapter<Inspection> adapter;
    private ListView listView;
    private TextView emptyView;
    private Button addButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        categoryTitles = getResources().getStringArray(R.array.report_category_titles);
        categoryValues = getResources().getStringArray(R.array.report_category_values);
        emptyView = (TextView) findViewById(R.id.reports_zero);

        addButton = (Button) this.findViewById(R.id.reports_button_add);
        addButton.setOnClickListener(v -> onAddClick(v));

        reports = new ArrayList<>();
        // The adapter starts empty and is filled by loadReports in onResume, which follows
        // onCreate.
        adapter = new ReportCategoryAdapter(this, R.layout.item_report);

        listView = (ListView) findViewById(R.id.reports_listView);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reports, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_reports_all) {
            selectedCategory = null;
            loadReports(selectedCategory);
            return true;
        } else if (id == R.id.action_reports_category) {
            showCategoryDialog();
            return true;
        } else if (id == R.id.action_tip) {
            showTipDialog();
            return true;
        } else if (id == R.id.action_print) {
            printReports();
            return true;
        } else if (id == R.id.action_csv_export) {
            exportCsv();
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadReports(selectedCategory);
    }

    /**
     * Opens ReportActivity with the clicked report's id. Any exception is ignored, and then
     * nothing opens.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
            try {
                Inspection obj = (Inspection) listView.getItemAtPosition(position);
                Intent intent = new Intent(ReportsActivity.this, ReportActivity.class);
                intent.putExtra("id", obj.getId());
                startActivity(intent);
            } catch (Exception e) {
            }
        }
    };

    private void showCategoryDialog() {
        // The dialog lists the titles array, so the clicked index which points to the same
        // position in this values array.
        final String[] categoryValues = getResources().getStringArray(R.array.report_category_values);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_category_title).setIcon(R.drawable.ic_note);
        builder.setItems(R.array.report_category_titles, (dialog, which) -> onCategorySelected(categoryValues, dialog, which));
        builder.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> dialog.dismiss());

        Dialog dialog = builder.create();
        dialog.show();
    }

    private void onCategorySelected(String[] categoryValues, DialogInterface dialog, int which) {
        // For example, picking the second title stores categoryValues[1] and reloads with that
        // filter.
        selectedCategory = categoryValues[which];
        loadReports(selectedCategory);
    }

    private String getExportTitle() {
        return getString(R.string.reports_title);
    }

    private String[] getExportHeaders() {

        final String DATE = getString(R.string.report_date);
        final String CATEGORY = getString(R.string.report_category);
        final String LATITUDE = getString(R.string.report_latitude);
        final String LONGITUDE = getString(R.string.report_longitude);
        final String LOCATION = getString(R.string.report_location);
        final String DESCRIPTION = getString(R.string.report_description);

        return new String[]{DATE, CATEGORY, LATITUDE, LONGITUDE, LOCATION, DESCRIPTION};
    }

    private List<List<String>> buildExportRows() {

        List<List<String>> content = new ArrayList<>();
        // A category value missing from the array exports an empty cell rather than failing.
        List<String> categoryList = Arrays.asList(categoryValues);

        // Builds one row per loaded report, in list order, with the same six columns as
        // getExportHeaders.
        for (Inspection row : reports) {

            List<String> values = new ArrayList<>();
            values.add(row.getReportDate());

            int index = categoryList.indexOf(row.getCategory());
            values.add((index != -1) ? categoryTitles[index] : "");

            values.add(row.getLatitude());
            values.add(row.getLongitude());
            values.add(row.getLocation());
            values.add(row.getDescription());

            content.add(values);
        }

        return content;
    }

    private void exportCsv() {
        String title = getExportTitle();
        String[] headers = getExportHeaders();
        List<List<String>> content = buildExportRows();
        // A null file means writing failed, and the user gets the generic error toast; otherwise
        // the file is shared.
        File file = CsvFileWriter.writeCsvFile(this, title, headers, content);
        if (file != null) {
            FileSharer.shareFile(this, file);
        } else {
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    private String buildPrintHtml() {

        List<String> categoryList = Arrays.asList(categoryValues);
        // Output is a bold title followed by one dash-prefixed line per report of "label: value; "
        // pairs. The category pair is left out when its value has no title.
        String html = "<b>" + getString(R.string.reports_title) + "</b>" + "<br/>";
        for (Inspection row : reports) {
            html += "- ";
            html += getString(R.string.report_date) + ": " + row.getReportDate() + "; ";
            int index = categoryList.indexOf(row.getCategory());
            if (index != -1) {
                html += getString(R.string.report_category) + ": " + categoryTitles[index] + "; ";
            }
            html += getString(R.string.report_latitude) + ": " + row.getLatitude() + "; ";
            html += getString(R.string.report_longitude) + ": " + row.getLongitude() + "; ";
            html += getString(R.string.report_location) + ": " + row.getLocation() + "; ";
            html += getString(R.string.report_description) + ": " + row.getDescription() + "; ";
            html += "<br/>";
        }

        return html;
    }

    private void printReports() {
        try {
            String html = buildPrintHtml();
            // The html always contains at least the title, so the empty list decides: no reports
            // shows the zero toast instead of printing.
            if (!reports.isEmpty() && !TextUtils.isEmpty(html)) {
                Intent intent = new Intent(this, PrintActivity.class);
                intent.putExtra("html", html);
                startActivity(intent);
            } else {
                Toast.makeText(this, getString(R.string.reports_zero), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any failure while building the html or starting the print screen ends in the error
            // toast.
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void onAddClick(View view) {
        Intent intent = new Intent(this, ReportActivity.class);
        startActivity(intent);
    }

    private void loadReports(String category) {

        // A fresh database helper is opened and closed on every load. The query receives the
        // category (null for all), two null arguments and "ASC".
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        reports = db.listReports(category, null, null, "ASC");
        db.close();

        // Clearing first keeps repeated resumes from duplicating rows.
        adapter.clear();
        for (final Inspection row : reports) {
            adapter.add(row);
        }

        // The header reads selectedCategory rather than the argument, and every caller passes that
        // field. With three reports in a known category it becomes "<title> - 3 <reports_no>";
        // with none it shows the zero message, still prefixed when filtered.
        String text = "";
        if (selectedCategory != null) {
            List<String> categoryList = Arrays.asList(categoryValues);
            int index = categoryList.indexOf(selectedCategory);
            if (index != -1) {
                text = categoryTitles[index] + " - ";
            }
        }

        if (reports.size() == 0) {
            text += getString(R.string.reports_zero);
        } else {
            text += reports.size() + " " + getString(R.string.reports_no);
        }

        emptyView.setText(text);
    }

    private void showTipDialog() {

        // Build dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.reports_title).setIcon(R.drawable.ic_note);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_tip, null);
        // Add text
        TextView textView = (TextView) dialogView.findViewById(R.id.tip_textView);
        textView.setText(getString(R.string.reports_tip));

        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton(R.string.button_ok, (dialogInterface, i) -> dialogInterface.dismiss());

        Dialog dialog = dialogBuilder.create();
        dialog.show();
    }
}
