/*
 * Shows the inspection records from ApiaryDatabase as a list, optionally narrowed to one category
 * picked in a dialog, and can print that list or export it as CSV. onCreateView builds the views,
 * the adapter and the preferences, and onResume reloads the list with selectedCategory, so the
 * chosen filter still holds after returning from ReportActivity. loadReports replaces the reports
 * field, which the print and CSV builders read, so an export always matches the list last loaded.
 * Category codes are turned into display titles through the paired arrays categoryValues and
 * categoryTitles, matched by index.
 */
package com.soltavia.apiarybook;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.soltavia.apiarybook.adapter.ReportCategoryAdapter;
import com.soltavia.apiarybook.model2.Inspection;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;
import com.soltavia.apiarybook.database.ApiaryDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists reports from the database, optionally narrowed to one category, and can print them or
 * export them as CSV. The host activity must implement TitleListener.
 */
public class ReportsFragment extends Fragment {
    // Class variables
    private TitleListener listener;
    /**
     * Created in onCreateView; holds the flag that records whether the reports tip has been
     * acknowledged.
     */
    private AppPreferences appPrefs = null;
    /**
     * Filled one item at a time in loadReports, since it is built without the reports list.
     */
    private ArrayAdapter<Inspection> adapter;
    /**
     * The last result of listReports, replaced on every load; printing and CSV export read this
     * list, not the adapter.
     */
    private List<Inspection> reports;

    // UI references
    private TextView zeroText;
    private Button addButton;
    private ListView listView;

    // String resources
    private String[] categoryValues;
    /**
     * Paired with categoryValues by index, so categoryTitles[i] is the display title for
     * categoryValues[i].
     */
    private String[] categoryTitles;
    /**
     * Null means no category filter; it is kept across onResume so the same filter is reapplied.
     */
    private String selectedCategory;

    public ReportsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement TitleListener fails at once, so the
        // listener cast is never deferred to later callbacks.
        if (context instanceof TitleListener) {
            listener = (TitleListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this the menu callbacks below are never called for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.reports, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_reports, container,
                false);

        // Load the application string resources
        categoryTitles = getResources().getStringArray(R.array.report_category_titles);
        categoryValues = getResources().getStringArray(R.array.report_category_values);

        // Initialize UI references
        zeroText = (TextView) rootView.findViewById(R.id.reports_zero);
        addButton = (Button) rootView.findViewById(R.id.reports_button_add);
        // Starting ReportActivity without an "id" extra, unlike a list click, which passes the
        // record id.
        addButton.setOnClickListener(v -> onAddClicked(v));

        // Initialize the list and the list adapter
        reports = new ArrayList<>();
        // Only the context and the row layout are passed here; loadReports supplies the items.
        adapter = new ReportCategoryAdapter(getActivity(),
                R.layout.item_report);

        // Initialize the list view
        listView = (ListView) rootView.findViewById(R.id.reports_listView);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);

        // Initialize the preferences
        appPrefs = new AppPreferences(getActivity());

        // Show the tip first time
        if (!appPrefs.getReportsTip()) {
            // The tip keeps appearing on each view creation until its OK button stores the flag in
            // onTipOkClicked.
            showTipDialog();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listener != null) {
            // The listener is cleared in onDetach, so this check avoids a call after detaching.
            listener.setTitle(getString(R.string.title_activity_reports));
        }

        // Load the reports
        loadReports(selectedCategory);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Process menu item selection
        if (id == R.id.action_reports_all) {
            // Clearing the field as well as passing null drops the category prefix from the count
            // message.
            selectedCategory = null;
            loadReports(null);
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
        }

        // Default processor
        return super.onOptionsItemSelected(item);
    }

    /*
     * LIST VIEW LISTENERS
     */

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // Retrieve the clicked item
                Inspection item = (Inspection) listView.getItemAtPosition(position);

                // Open the selected report
                Intent updateIntent = new Intent(getActivity(), ReportActivity.class);
                // The record id lets ReportActivity open an existing report; the add button starts
                // it without this extra.
                updateIntent.putExtra("id", item.getId());
                startActivity(updateIntent);
            } catch (Exception e) {
                // Unhandled error
            }
        }

    };

    /**
     * FRAGMENT METHODS
     */

    private void loadReports(String category) {
        ApiaryDatabase apiaryDB = new ApiaryDatabase(getActivity());
        apiaryDB.openDatabase();
        // The category is null for the "all" menu item and for the first load; "ASC" is the sort
        // order argument.
        reports = apiaryDB.listReports(category, null, null, "ASC");
        // The database is closed before any UI work, so it is not held open while the list is
        // refreshed.
        apiaryDB.close();

        // Load the list and the list adapter
        adapter.clear();
        for (Inspection r : reports) {
            adapter.add(r);
        }

        // Update UI
        String message = "";
        // Example: if selectedCategory equals categoryValues[2] and 5 reports load, the text is
        // categoryTitles[2] + " - 5 " + the reports_no string; a value missing from the array gets
        // no prefix.
        if (selectedCategory != null) {
            int pos = Arrays.asList(categoryValues).indexOf(selectedCategory);
            if (pos != -1) {
                message = categoryTitles[pos] + " - ";
            }
        }
        if (reports.size() == 0) {
            message = message + getString(R.string.reports_zero);
        } else {
            message = message + reports.size() + " "
                    + getString(R.string.reports_no);
        }
        zeroText.setText(message);
    }

    /*
     * CLICK LISTENERS
     */

    private void onAddClicked(View v) {
        startActivity(new Intent(getActivity(), ReportActivity.class));
    }

    private void onCategorySelected(String[] categoryValues, DialogInterface dialog, int which) {
        // The dialog lists categoryTitles, so the clicked index selects the matching code from the
        // paired values array.
        selectedCategory = categoryValues[which];
        loadReports(selectedCategory);
    }

    private void onTipOkClicked(DialogInterface dialog, int which) {
        // Storing the flag stops the tip from showing automatically when the view is next created.
        appPrefs.setReportsTip(Boolean.TRUE);
        dialog.dismiss();
    }

    /**
     * UTILITY METHODS
     */

    private void printReports() {
        try {
            // If there is nothing to print, do not load the print activity
            String html = buildPrintHtml();
            // buildPrintHtml always starts with the title header and is never empty, so
            // reports.isEmpty() is the check that decides whether anything prints.
            if (!reports.isEmpty() && !TextUtils.isEmpty(html)) {
                // Start the print activity
                Intent intent;
                intent = new Intent(getActivity(),
                        PrintActivity.class);
                intent.putExtra("html", html);
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), getString(R.string.reports_zero),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any exception while building or starting the print gives a generic error toast
            // instead of failing.
            Toast.makeText(getActivity(),
                    getString(R.string.dialog_error),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void showCategoryDialog() {
        // Build and show the category dialog
        final String[] categoryValues = getResources()
                .getStringArray(R.array.report_category_values);

        AlertDialog.Builder categoryBuilder = new AlertDialog.Builder(getActivity());
        categoryBuilder.setTitle(R.string.dialog_category_title);
        categoryBuilder.setIcon(R.drawable.ic_note);
        // Dialog rows come from the titles array, and each click index is handed to
        // onCategorySelected together with the values array.
        categoryBuilder.setItems(R.array.report_category_titles,
                (dialog, which) -> {
                    onCategorySelected(categoryValues, dialog, which);
                });
        categoryBuilder.setNegativeButton(R.string.dialog_cancel,
                (dialog, which) -> {
                    dialog.dismiss();
                });
        categoryBuilder.create().show();
    }

    private void showTipDialog() {
        // Build and show the tip dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.reports_title);
        builder.setIcon(R.drawable.ic_note);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the dialog attaches the view through setView.
        View dialogView = inflater.inflate(R.layout.dialog_tip, null);
        TextView tipTextView = (TextView) dialogView
                .findViewById(R.id.tip_textView);
        tipTextView.setText(getString(R.string.reports_tip));
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.button_ok,
                (dialog, which) -> {
                    onTipOkClicked(dialog, which);
                });
        builder.create().show();
    }

    /**
     * The header order matches the six cells added per row in buildCsvRows.
     */
    private String[] reportColumnHeaders() {
        return new String[] {
                getString(R.string.report_date),
                getString(R.string.report_category),
                getString(R.string.report_latitude),
                getString(R.string.report_longitude),
                getString(R.string.report_location),
                getString(R.string.report_description)
        };
    }

    private List<List<String>> buildCsvRows() {
        List<List<String>> rows = new ArrayList<>();
        List<String> values = Arrays.asList(categoryValues);
        for (Inspection report : reports) {
            List<String> row = new ArrayList<>();
            row.add(report.getReportDate());
            // A category not found in categoryValues yields an empty cell, so every row keeps six
            // columns.
            int pos = values.indexOf(report.getCategory());
            row.add(pos != -1 ? categoryTitles[pos] : "");
            row.add(report.getLatitude());
            row.add(report.getLongitude());
            row.add(report.getLocation());
            row.add(report.getDescription());
            rows.add(row);
        }
        return rows;
    }

    private String buildPrintHtml() {
        List<String> values = Arrays.asList(categoryValues);
        String html = "<b>" + getString(R.string.reports_title) + "</b><br/>";
        for (Inspection report : reports) {
            html += "- ";
            html += getString(R.string.report_date) + ": "
                    + report.getReportDate() + "; ";
            int pos = values.indexOf(report.getCategory());
            // Unlike the CSV rows, the printed line leaves out the category entry entirely when
            // the code is not found.
            if (pos != -1) {
                html += getString(R.string.report_category) + ": "
                        + categoryTitles[pos]
                        + "; ";
            }
            html += getString(R.string.report_latitude) + ": "
                    + report.getLatitude() + "; ";
            html += getString(R.string.report_longitude) + ": "
                    + report.getLongitude() + "; ";
            html += getString(R.string.report_location) + ": "
                    + report.getLocation() + "; ";
            html += getString(R.string.report_description) + ": "
                    + report.getDescription() + "; ";
            html += "<br/>";
        }
        return html;
    }

    private String getReportTitle() {
        return getString(R.string.reports_title);
    }

    private void exportCsv() {
        String reportTitle = getReportTitle();
        String[] colNames = reportColumnHeaders();
        List<List<String>> dataRows = buildCsvRows();
        // A null result is treated as a failed write and reported with a long error toast.
        File csvFile = CsvFileWriter.writeCsvFile(getActivity(),reportTitle, colNames, dataRows);
        if (csvFile != null) {
            // Only a file that was written successfully is offered for sharing.
            FileSharer.shareFile(getActivity(), csvFile);
        } else {
            Toast.makeText(getActivity(), getString(R.string.dialog_error),
                    Toast.LENGTH_LONG).show();
        }
    }
}
