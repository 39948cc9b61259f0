/*
 * Shows the hive census entries of the apiary stored as current in AppPreferences, and reloads
 * them from ApiaryDatabase on every resume so that edits made in BeehiveActivity appear on return.
 * The loaded list is kept in the beehives field and copied into the adapter. That same field feeds
 * the print HTML, the CSV rows and the count label, so each of them reflects the last load.
 * onCreateView must run before onResume, because loadBeehives uses the adapter, label and
 * preferences created there. Tapping a row and pressing Add both open BeehiveActivity; only a row
 * tap passes an "id" extra.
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

import com.soltavia.apiarybook.adapter.BeehiveAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.HiveCensus;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the hive census entries of the current apiary, with print, CSV export, a graph screen and
 * a tip dialog. The host context must implement TitleListener, or onAttach throws.
 */
public class BeehivesFragment extends Fragment {
    /**
     * Set from the host in onAttach and cleared in onDetach, which is why onResume checks it for
     * null before setting the title.
     */
    private TitleListener listener;

    private Button addButton;
    private TextView zeroTextView;

    /**
     * Replaced as a whole by each load. It starts as an empty list in onCreateView, so print and
     * export see zero entries before the first load.
     */
    private List<HiveCensus> beehives;
    private ListView listView;
    private ArrayAdapter<HiveCensus> adapter;

    /**
     * Created in onCreateView and null until then, so loadBeehives and onTipOk rely on the view
     * having been created first.
     */
    private AppPreferences preferences = null;



    /**
     * A beehives row in the list was selected. Start the BeehiveActivity for it.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The adapter holds the same entries as beehives after loadBeehives, so the
                // position maps straight to a stored entry.
                HiveCensus selectedBeehives = (HiveCensus) listView.getItemAtPosition(position);

                Intent intent = new Intent(getActivity(), BeehiveActivity.class);
                // The "id" extra tells BeehiveActivity which existing entry to open; onAddClick
                // leaves it out to start a new entry.
                intent.putExtra("id", selectedBeehives.getId());
                startActivity(intent);

            } catch (Exception e) {

            }
        }
    };


    /**
     * @return The titles for the beehives columns
     */
    private String[] getColumnTitles() {
        // Thirteen titles, in the same order as the thirteen cells getRows adds for each entry;
        // changing one list without the other shifts the CSV columns.
        String[] columnTitles = new String[]{
                getString(R.string.beehive_date),
                getString(R.string.beehive_initialno),
                getString(R.string.beehive_in_title) + " " + getString(R.string.beehive_inpurchases),
                getString(R.string.beehive_in_title) + " " + getString(R.string.beehive_intransfer),
                getString(R.string.beehive_in_title) + " " + getString(R.string.beehive_inswarming),
                getString(R.string.beehive_in_title) + " " + getString(R.string.beehive_intotal),
                getString(R.string.beehive_out_title) + " " + getString(R.string.beehive_outsales),
                getString(R.string.beehive_out_title) + " " + getString(R.string.beehive_outtransfer),
                getString(R.string.beehive_out_title) + " " + getString(R.string.beehive_outunification),
                getString(R.string.beehive_out_title) + " " + getString(R.string.beehive_outloss),
                getString(R.string.beehive_out_title) + " " + getString(R.string.beehive_outtotal),
                getString(R.string.beehive_finalno),
                getString(R.string.beehive_description),
        };
        return columnTitles;
    }

    /**
     * @return The fields for the beehives as list of list.
     */
    private List<List<String>> getRows() {
        // One inner list per entry, in the order loadBeehives stored them; with zero entries the
        // result is an empty list.
        List<List<String>> rows = new ArrayList<>();
        for (HiveCensus beehive : beehives) {
            List<String> row = new ArrayList<>();
            row.add(beehive.getBeehiveDate());
            row.add(beehive.getInitialNo());
            row.add(beehive.getInPurchases());
            row.add(beehive.getInTransfer());
            row.add(beehive.getInSwarming());
            row.add(beehive.getInTotal());
            row.add(beehive.getOutSales());
            row.add(beehive.getOutTransfer());
            row.add(beehive.getOutUnification());
            row.add(beehive.getOutLoss());
            row.add(beehive.getOutTotal());
            row.add(beehive.getFinalNo());
            row.add(beehive.getDescription());
            rows.add(row);
        }
        return rows;
    }

    /**
     * @return An HTML summary of the beehives, used for printing.
     */
    private String buildHtml() {
        // Each entry becomes one "- " line of "label: value; " pairs ended by a line break; the
        // in/out labels here have no section prefix, unlike the column titles.
        String html = "<b>" + getString(R.string.title_section_beehives) + "</b><br/>";

        for (HiveCensus beehive : beehives) {
            html += "- ";
            html += getString(R.string.beehive_date) + ": " + beehive.getBeehiveDate() + "; ";
            html += getString(R.string.beehive_initialno) + ": " + beehive.getInitialNo() + "; ";
            html += getString(R.string.beehive_inpurchases) + ": " + beehive.getInPurchases() + "; ";
            html += getString(R.string.beehive_intransfer) + ": " + beehive.getInTransfer() + "; ";
            html += getString(R.string.beehive_inswarming) + ": " + beehive.getInSwarming() + "; ";
            html += getString(R.string.beehive_intotal) + ": " + beehive.getInTotal() + "; ";
            html += getString(R.string.beehive_outsales) + ": " + beehive.getOutSales() + "; ";
            html += getString(R.string.beehive_outtransfer) + ": " + beehive.getOutTransfer() + "; ";
            html += getString(R.string.beehive_outunification) + ": " + beehive.getOutUnification() + "; ";
            html += getString(R.string.beehive_outloss) + ": " + beehive.getOutLoss() + "; ";
            html += getString(R.string.beehive_outtotal) + ": " + beehive.getOutTotal() + "; ";
            html += getString(R.string.beehive_finalno) + ": " + beehive.getFinalNo() + "; ";
            html += getString(R.string.beehive_description) + ": " + beehive.getDescription() + "<br/>";
        }
        return html;
    }

    /**
     * Export beehives into a CSV file.
     */
    private void exportCsv() {
        String title = getExportTitle();
        String[] columnTitles = getColumnTitles();
        List<List<String>> rows = getRows();

        // A null result is treated as failure, and a generic error toast is shown instead of
        // sharing.
        File file = CsvFileWriter.writeCsvFile(getActivity(), title, columnTitles, rows);

        if (file != null) {
            FileSharer.shareFile(getActivity(), file);
        } else {
            Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @return The title to use for the exported beehives.
     */
    private String getExportTitle() {
        return getString(R.string.beehives_title);
    }

    /**
     * The Add button was clicked. Start the BeehiveActivity to add a new entry.
     *
     * @param view
     */
    private void onAddClick(View view) {
        Intent intent = new Intent(getActivity(), BeehiveActivity.class);
        startActivity(intent);
    }

    /**
     * The OK button on the tip popup was clicked. Save the preference so we don't display it again.
     *
     * @param dialog
     * @param which
     */
    private void onTipOk(DialogInterface dialog, int which) {
        // Storing true makes onCreateView skip the tip on later views; the menu's tip item can
        // still show it.
        preferences.setBeehivesTip(true);
        dialog.dismiss();
    }

    /**
     * Takes a html snapshot of the list and sends it to PrintActivity for printing/saving.
     */
    private void printBeehives() {
        try {
            String html = buildHtml();
            // Emptiness is tested on beehives, because the bold header alone makes the HTML
            // non-empty even with no entries.
            if (!beehives.isEmpty() && !TextUtils.isEmpty(html)) {
                Intent intent = new Intent(getActivity(), PrintActivity.class);
                intent.putExtra("html", html);
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), getString(R.string.beehives_zero), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            // Any exception while building the HTML or starting PrintActivity ends in a generic
            // error toast.
            Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Load the beehives from the database.
     */
    private void loadBeehives() {
        String currentApiaryId = preferences.getCurrentApiaryId();

        // Load the beehives
        ApiaryDatabase db = new ApiaryDatabase(getActivity());
        db.openDatabase();

        // Only the apiary id and "DESC" are given; the other three arguments are null.
        beehives = db.listBeehives(currentApiaryId, null, null, null, "DESC");

        // The database is closed before the adapter is filled, because the entries are already
        // held in memory.
        db.close();

        // Clearing first keeps repeated resumes from adding the same entries twice.
        adapter.clear();
        for (HiveCensus selectedBeehives : beehives) {
            adapter.add(selectedBeehives);
        }

        // Deal with a zero beehives
        if (beehives.size() == 0) {
            // With no entries the label shows only the zero message, not a count.
            zeroTextView.setText(getString(R.string.beehives_zero));
        } else {
            // For example, three entries give "3 " followed by the beehives_no string.
            zeroTextView.setText(beehives.size() + " " + getString(R.string.beehives_no));
        }
    }


    /**
     * Show the tip dialog.
     */
    private void showTip() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.beehives_title);
        dialogBuilder.setIcon(R.drawable.ic_beehives);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the dialog supplies its own container.
        View dialogView = inflater.inflate(R.layout.dialog_tip, null);

        TextView vTextView = dialogView.findViewById(R.id.tip_textView);
        vTextView.setText(getString(R.string.beehives_tip));

        dialogBuilder.setView(dialogView);
        // Only OK stores the preference; closing the dialog any other way, such as with Back,
        // leaves the tip to show again next time.
        dialogBuilder.setPositiveButton(R.string.button_ok, (dialog, which) -> onTipOk(dialog, which));
        dialogBuilder.create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each handled id returns true; any other id falls through to the superclass.
        int id = item.getItemId();

        if (id == R.id.action_tip) {
            showTip();
            return true;
        }

        if (id == R.id.action_beehives_graph) {
            // The graph screen is started with no extras.
            Intent intent = new Intent(getActivity(), BeehivesGraphActivity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_print) {
            printBeehives();
            return true;
        }

        if (id == R.id.action_csv_export) {
            exportCsv();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is null after onDetach, so the title is set only while attached.
        if (listener != null) {
            listener.setTitle(getString(R.string.title_section_beehives));
        }

        // Reloading here rather than once in onCreateView picks up changes saved in
        // BeehiveActivity.
        loadBeehives();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The type check runs before any use of the listener, so a host without TitleListener
        // fails at attach time.
        if (context instanceof TitleListener) {
            listener = (TitleListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers this fragment for onCreateOptionsMenu and onOptionsItemSelected.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // R.menu.beehives supplies the item ids matched in onOptionsItemSelected.
        inflater.inflate(R.menu.beehives, menu);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_beehives, container, false);

        // Get references to the controls in the layout
        zeroTextView = (TextView) view.findViewById(R.id.beehives_zero);

        addButton = (Button) view.findViewById(R.id.beehives_button_add);
        // A click passes through onAddClick, which starts BeehiveActivity without an id.
        addButton.setOnClickListener((v) -> onAddClick(v));

        // Create the data adapter for the list view.
        beehives = new ArrayList<>();

        // The adapter starts empty and is filled by loadBeehives on resume.
        adapter = new BeehiveAdapter(getActivity(), R.layout.item_beehive);

        // Bind the data to the controls in the view.
        listView = (ListView) view.findViewById(R.id.beehives_listView);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setAdapter(adapter);

        // Created before the tip check below and before onResume reads the current apiary id.
        preferences = new AppPreferences(getActivity());

        // Show tip, if necessary
        boolean tip = preferences.getBeehivesTip();
        // The tip appears on each view creation until its OK button has stored true.
        if (!tip) {
            showTip();
        }

        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the fragment does not keep the activity after detaching.
        listener = null;
    }

}
