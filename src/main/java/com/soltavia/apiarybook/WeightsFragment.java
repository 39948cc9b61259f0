/*
 * Lists the hive weight records of the current apiary and reloads them from the database each time
 * the fragment resumes. From the list the user can open a record, add a new one, print the
 * records, export them to CSV, open a graph or read a tip. The host activity must implement
 * TitleListener, which the fragment uses to set the screen title. onCreateView must run before
 * onResume, because loadWeights uses the adapter, empty-text view and preferences it creates. The
 * weights list from the last load feeds the list view, the HTML report and the CSV rows, and unit
 * codes become display titles by matching positions in two parallel string-array resources.
 */
package com.soltavia.apiarybook;

import android.content.Context;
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

import com.soltavia.apiarybook.adapter.HiveWeightAdapter2;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.ExtendedWeightRecord;
import com.soltavia.apiarybook.model2.WeightRecord;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WeightsFragment extends Fragment {

    private ArrayAdapter<ExtendedWeightRecord> adapter;
    private ListView listView;
    private TextView emptyView;
    private Button addButton;
    /**
     * Replaced on every load, so printing and export use whatever loadWeights read last, not a
     * live query.
     */
    private List<ExtendedWeightRecord> weights;
    /**
     * Parallel to unitValues: the title at index i is shown for the stored unit value at index i.
     */
    private String[] unitTitles;
    private String[] unitValues;
    /**
     * Stays null until onCreateView runs, so loadWeights depends on the view having been created.
     */
    private AppPreferences hiveStore = null;
    private TitleListener listener;

    public WeightsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement TitleListener fails at once with a
        // RuntimeException instead of failing later when the title is set.
        if (context instanceof TitleListener) {
            listener = (TitleListener)context;
        }
        else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a host it has left; onResume checks for
        // null before using it.
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listener != null) {
            listener.setTitle(getString(R.string.title_section_weights));
        }
        // Reloading on every resume makes changes saved in HiveWeightActivity appear when the user
        // returns to this list.
        loadWeights();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Have menu options
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The items in this menu resource are handled by onOptionsItemSelected.
        inflater.inflate(R.menu.hive_weights, menu);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View result = inflater.inflate(R.layout.fragment_hive_weight, container, false);
        emptyView = (TextView) result.findViewById(R.id.hive_weights_zero);

        addButton = (Button) result.findViewById(R.id.hive_weights_button_add);
        addButton.setOnClickListener(v -> {
            onAddClick(v);
        });

        unitTitles = getResources().getStringArray(R.array.hive_weight_unit_titles);
        unitValues = getResources().getStringArray(R.array.hive_weight_unit_values);

        // Populate the list view

        weights = new ArrayList<>();
        // The adapter keeps its own item list and is not backed by weights; loadWeights copies
        // records into it.
        adapter = new HiveWeightAdapter2(getActivity(), R.layout.item_hive_weight);
        listView = (ListView) result.findViewById(R.id.hive_weights_listView);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);

        hiveStore = new AppPreferences(getActivity());

        return result;

    }


    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> unusedParent, View unusedView, int position, long unusedId) {
            try {
                // The position comes from the list view, so the item is the record the adapter
                // shows in that row.
                ExtendedWeightRecord weight = (ExtendedWeightRecord)listView.getItemAtPosition(position);
                Intent intent = new Intent(getActivity(), HiveWeightActivity.class);
                // The id tells HiveWeightActivity which record to edit, and the hive number is
                // passed from the record's extra info.
                intent.putExtra("id", weight.getId());
                intent.putExtra("hiveid", weight.getHiveId());
                intent.putExtra("hiveno", weight.getExtraInfo());
                startActivity(intent);

            }
            catch (Exception e) {
                // Don't think we will get here...
            }
        }
    };

    private void loadWeights() {
        // Load the hive weights

        // Get the current apiary
        String apiaryId = hiveStore.getCurrentApiaryId();
        // The database is opened, queried once and closed within this method, so no connection
        // outlives the load.
        ApiaryDatabase db = new ApiaryDatabase(getActivity());
        db.openDatabase();
        weights = db.listHiveWeightsWithHive(apiaryId);
        db.close();

        // Load into list view
        adapter.clear();
        for(ExtendedWeightRecord weight : weights) {
            adapter.add(weight);
        }

        // With three records the text reads "3" followed by a space and the hive_weights_no
        // string; with none, the zero-records message is shown.
        if (weights.size() == 0) {
            emptyView.setText(getString(R.string.hive_weights_zero));
        }
        else {
            emptyView.setText(String.valueOf(weights.size()) + " " + getString(R.string.hive_weights_no));
        }
    }

    private void showTipDialog() {
        // Create an alert
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.hive_weights_title);
        builder.setIcon(R.drawable.ic_weight);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the dialog supplies its own container through setView.
        View view = inflater.inflate(R.layout.dialog_tip, null);
        TextView t = (TextView)view.findViewById(R.id.tip_textView);
        t.setText(getString(R.string.hive_weights_tip));

        builder.setView(view);
        builder.setPositiveButton(R.string.button_ok, (di, i) -> di.dismiss());
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_tip) {
            showTipDialog();
            return true;
        }
        else if (id == R.id.action_print) {
            printWeights();
            return true;
        }
        else if (id == R.id.action_csv_export) {
            exportCsv();
            return true;
        }
        else if (id == R.id.action_weights_graph) {
            startActivity(new Intent(getActivity(), HiveWeightsGraphActivity.class));
            return true;
        }

        // Items not handled here go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void printWeights() {
        try {
            String html = buildHtmlReport();
            // Printing is offered only when records are loaded; an empty list shows the
            // zero-records message as a short toast.
            if (!weights.isEmpty() && !TextUtils.isEmpty(html)) {
                Intent printIntent = new Intent(getActivity(), PrintActivity.class);
                printIntent.putExtra("html", html);
                startActivity(printIntent);
            }
            else {
                Toast.makeText(getActivity(), getString(R.string.hive_weights_zero), Toast.LENGTH_SHORT).show();
            }
        }
        catch(Exception e) {
            Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
        }
    }

    private String buildHtmlReport() {

        List<String> unitVals = Arrays.asList(unitValues);
        int index;

        String html = "<b>" + getString(R.string.title_section_weights) + "</b><br/>";
        // Each record becomes one bullet line. For example, a record whose unit equals
        // unitValues[1] shows the label unitTitles[1], while a unit matching no entry leaves out
        // the unit part of that line.
        for(WeightRecord r : weights) {
            html += "- ";
            html += getString(R.string.hive_weight_date) + ": " + r.getWeightDate() + "; ";
            html += getString(R.string.hive_weight_quantity) + ": " + String.valueOf(r.getQuantity()) + "; ";
            index = unitVals.indexOf(r.getUnit());
            if (index != -1) {
                html += getString(R.string.hive_weight_unit) + ": " + unitTitles[index] + "; ";
            }
            html += getString(R.string.hive_weight_description) + ": " + r.getDescription();
            html += "<br/>";
        }

        return html;
    }

    private void exportCsv() {
        // Get file name & content
        String fileName = getExportTitle();
        String[] headings = getCsvHeaders();
        List<List<String>> content = buildCsvRows();

        // A null result means the file could not be written, so the user gets an error toast
        // instead of a share prompt.
        File csvFile = CsvFileWriter.writeCsvFile(getActivity(), fileName, headings, content);

        // Now attempt to share it
        if (csvFile != null) {
            FileSharer.shareFile(getActivity(), csvFile);
        }
        else {
            Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    private String getExportTitle() {
        return getString(R.string.hive_weights_title);
    }

    private String[] getCsvHeaders() {
        // Always in the same order
        String[] titles = new String[5];
        titles[0] = getString(R.string.hive_weight_date);
        titles[1] = getString(R.string.hive_weight_quantity);
        titles[2] = getString(R.string.hive_weight_unit);
        titles[3] = getString(R.string.hive_weight_description);
        titles[4] = getString(R.string.hive_title);
        return titles;
    }

    private List<List<String>> buildCsvRows() {
        List<List<String>> rows = new ArrayList<>();

        List<String> unitVals = Arrays.asList(unitValues);


        for (ExtendedWeightRecord r : weights) {
            List<String> row = new ArrayList<>();
            row.add(r.getWeightDate());
            row.add(r.getQuantity());

            // Each row maps the stored unit value to its display title by matching positions in
            // the same parallel arrays used by the HTML report.
            int index = unitVals.indexOf(r.getUnit());
            if (index != -1) {
                row.add(unitTitles[index]);
            }
            else {
                // An empty cell keeps the later columns aligned with their headings when the unit
                // is not recognised.
                row.add("");
            }

            row.add(r.getDescription());
            // The record's extra info fills the fifth column, under the hive heading.
            row.add(r.getExtraInfo());

            rows.add(row);
        }

        return rows;
    }

    /**
     * Starts HiveWeightActivity with no extras, unlike the item click handler, which passes the
     * record's id, hive id and hive number.
     */
    private void onAddClick(View v) {
        // Start up the hive weights activity
        startActivity(new Intent(getActivity(), HiveWeightActivity.class));
    }
}
