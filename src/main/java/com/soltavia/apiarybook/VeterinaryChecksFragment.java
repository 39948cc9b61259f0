/*
 * Lists veterinary check records for the current apiary, with a search field that filters the list
 * as the user types. The filter text is kept in searchQuery, so the search callbacks and onResume
 * all reload through loadChecks with the same value, and collapsing the search resets it to show
 * all records. loadChecks replaces the checks list each time, and the print and CSV actions read
 * that list, so they cover only the records currently shown. Tapping a record or the add button
 * opens VeterinaryCheckActivity, with or without the record id. A tip dialog appears on view
 * creation until its OK button has been pressed once.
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
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.soltavia.apiarybook.adapter.VeterinaryCheckAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.InspectionRecord;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Veterinary checks main screen
 */

public class VeterinaryChecksFragment extends Fragment {

    /**
     * Host activity, used only to set the screen title; onDetach clears it so onResume skips the
     * call while the fragment is detached.
     */
    private TitleListener listener;
    private AppPreferences session = null;
    private TextView zeroText;
    private Button addButton;
    private ListView listView;
    /**
     * Current filter, null while search is closed; kept across resumes so returning to the screen
     * keeps the filtered view.
     */
    private String searchQuery;
    private ArrayAdapter<InspectionRecord> checksAdapter;
    /**
     * Replaced rather than refilled by each loadChecks call; starts as an empty list in
     * onCreateView.
     */
    private List<InspectionRecord> checks;

    public VeterinaryChecksFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement TitleListener, otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof TitleListener) {
            listener = (TitleListener) context;
        } else {throw new RuntimeException(context.toString()
                + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers for options-menu callbacks, without which the search item and the other menu
        // actions would never be set up or handled.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.veterinary_checks, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The action view is cast to the AppCompat SearchView, so the menu resource must declare
        // that class or the cast fails.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting consumes the event without reloading, since each keystroke has
                // already reloaded the list.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every text change queries the database again; returning false leaves the
                // SearchView's default behaviour in place.
                searchQuery = newText;
                loadChecks(searchQuery);
                return false;
            }
        });
        searchItem.setOnActionExpandListener(
                new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem menuItem) {
                        // Return true to expands the action view
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                        // Clearing the query before reloading brings back the unfiltered list when
                        // the search closes.
                        searchQuery = null;
                        loadChecks(searchQuery);
                        // Return true to collape the action view
                        return true;
                    }
                });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled id returns true to mark the event consumed; any other id falls through to
        // the default handling.
        int id = item.getItemId();
        if (id == R.id.action_tip) {
            showTipDialog();
            return true;
        }
        if (id == R.id.action_print) {
            printChecks();
            return true;
        }
        if (id == R.id.action_csv_export) {
            exportCsv();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_veterinary_checks, container, false);
        zeroText = (TextView) view.findViewById(R.id.veterinary_checks_zero);
        addButton = (Button) view.findViewById(R.id.veterinary_checks_button_add);
        addButton.setOnClickListener(v -> onAddClick(v));
        checks = new ArrayList<>();
        checksAdapter = new VeterinaryCheckAdapter(getActivity(), R.layout.item_veterinary_check);
        listView = (ListView) view.findViewById(R.id.veterinary_checks_listView);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(checksAdapter);
        // Preferences must exist before the tip check below and before onResume, which reads the
        // apiary id from them.
        session = new AppPreferences(getActivity());
        // The tip shows on every view creation until onConfirmClick has stored the flag.
        if (!session.getVeterinaryChecksTip()) {
            showTipDialog();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listener != null) {
            listener.setTitle(getString(R.string.title_section_veterinarychecks));
        }
        // Reloads with the stored query so changes saved elsewhere since the last load appear and
        // any active filter stays applied.
        loadChecks(searchQuery);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                InspectionRecord item = (InspectionRecord) listView.getItemAtPosition(position);
                Intent intent = new Intent(getActivity(), VeterinaryCheckActivity.class);
                // Only the record id is passed to the activity.
                intent.putExtra("id", item.getId());
                startActivity(intent);
            } catch (Exception e) {

            }
        }
    };

    /**
     * Starts the same activity as a list tap, but without an id extra.
     */
    private void onAddClick(View view) {
        Intent intent = new Intent(getActivity(), VeterinaryCheckActivity.class);
        startActivity(intent);
    }

    private void showTipDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.veterinary_checks_title);
        builder.setIcon(R.drawable.ic_veterinary_checks);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_tip, null);
        TextView text = dialogLayout.findViewById(R.id.tip_textView);
        text.setText(getString(R.string.veterinary_checks_tip));
        builder.setView(dialogLayout);
        builder.setPositiveButton(R.string.button_ok, (dialog, id) -> onConfirmClick(dialog, id));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Only the OK button records the tip as seen; closing the dialog any other way leaves the flag
     * unset, so it appears again next time.
     */
    private void onConfirmClick(DialogInterface dialog, int id) {
        session.setVeterinaryChecksTip(true);
        dialog.dismiss();
    }

    /**
     * Build table header
     */
    private String[] getHeaders() {
        // Six columns, in the same order as buildRows adds each record's fields.
        String[] headers = {
                getString(R.string.veterinary_check_date),
                getString(R.string.veterinary_check_examined),
                getString(R.string.veterinary_check_condition),
                getString(R.string.veterinary_check_samples),
                getString(R.string.veterinary_check_conclusion),
                getString(R.string.veterinary_check_person),};
        return headers;
    }

    /**
     * Build data for table
     */
    private List<List<String>> buildRows() {
        List<List<String>> csvData = new ArrayList<>();
        // Uses the list from the last loadChecks, so an active search limits the export to the
        // matching records.
        for (InspectionRecord check : checks) {
            List<String> row = new ArrayList<>();
            row.add(check.getCheckDate());
            row.add(check.getExamined());
            row.add(check.getCondition());
            row.add(check.getSamples());
            row.add(check.getConclusion());
            row.add(check.getPerson());
            csvData.add(row);
        }
        return csvData;
    }

    /**
     * Build html with list entries
     */
    private String buildHtml() {
        // The bold heading is always present, so the result is never empty even when there are no
        // records.
        String html = "<b>"+ getString(R.string.title_section_veterinarychecks)+"</b><br/>";
        for (InspectionRecord check : checks) {
            // Each record becomes one line of label: value pairs separated by "; ", with a line
            // break after the last field.
            html = html + "- ";
            html = html + getString(R.string.veterinary_check_date)+": "+check.getCheckDate()+"; ";
            html = html + getString(R.string.veterinary_check_examined)+": "+check.getExamined()+"; ";
            html = html + getString(R.string.veterinary_check_condition)+": "+check.getCondition()+"; ";
            html = html + getString(R.string.veterinary_check_samples)+": "+check.getSamples()+"; ";
            html = html + getString(R.string.veterinary_check_conclusion)+": "+check.getConclusion()+"; ";
            html = html + getString(R.string.veterinary_check_person)+": "+check.getPerson()+"<br/>";
        }
        return html;
    }

    /**
     * Export table to CSV
     */
    private void exportCsv() {
        String title = getExportTitle();
        String[] headers = getHeaders();
        List<List<String>> rows = buildRows();
        // A null file is treated as a failed write and reported with a long toast; otherwise the
        // file is handed to FileSharer.
        File file = CsvFileWriter.writeCsvFile(getActivity(), title, headers, rows);
        if (file != null) {
            FileSharer.shareFile(getActivity(), file);
        } else {
            Toast.makeText(getActivity(),
                    getString(R.string.dialog_error),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /*
     * Export data to file name
     */
    private String getExportTitle() {
        // The veterinary checks title string is used as the export name passed to CsvFileWriter.
        String title = getString(R.string.veterinary_checks_title);
        return title;
    }

    /**
     * Print (share) list entries to html printer
     */
    private void printChecks() {
        try {
            String html = buildHtml();
            // Because buildHtml always includes the heading, the checks list decides; with no
            // records a short toast shows veterinary_checks_zero instead of opening PrintActivity.
            if (!checks.isEmpty() && !TextUtils.isEmpty(html)) {
                Intent intent = new Intent(getActivity(), PrintActivity.class);
                intent.putExtra("html", html);
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(),
                        getString(R.string.veterinary_checks_zero),
                        Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Exception e) {
            // Any exception while building the text or starting the print activity ends in a
            // generic error toast.
            Toast.makeText(getActivity(),
                    getString(R.string.dialog_error),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Fetches records for the current apiary filtered by query, or all records when it is null,
     * with the other four arguments left null.
     */
    private void loadChecks(String query) {
        String apiaryId = session.getCurrentApiaryId();
        ApiaryDatabase db = new ApiaryDatabase(getActivity());
        db.openDatabase();
        checks = db.listVeterinaryChecks(apiaryId, query, null, null, null, null);
        // The database is closed before the views are touched, so it stays open only for the
        // single query.
        db.close();
        // The adapter is cleared and refilled from the new list so old and new results never mix.
        checksAdapter.clear();
        for (InspectionRecord check : checks) {
            checksAdapter.add(check);
        }
        // Count text: 4 records gives "4 " followed by veterinary_checks_no, and no records gives
        // veterinary_checks_zero.
        if (checks.size() == 0) {
            zeroText.setText(getString(R.string.veterinary_checks_zero));
        } else {
            zeroText.setText(checks.size() + " " + getString(R.string.veterinary_checks_no));
        }
    }


}
