/*
 * Lists the harvest records of the current apiary along with their hive data, and offers toolbar
 * search, print, CSV export and a tip dialog. onCreateView sets up the views, the unit value and
 * title arrays and the preferences, and shows the tip while a stored flag is unset. onResume and
 * each search change call loadHarvests, which refills the harvests list and the adapter from the
 * database. Print and CSV both read that list, so they reflect the current search, and both map
 * stored unit codes to titles by index. Tapping a row opens HarvestActivity with the record's
 * identifiers.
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

import com.soltavia.apiarybook.adapter.HarvestTypeAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.HarvestRecord;
import com.soltavia.apiarybook.model2.HarvestRecordExtra;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HarvestsFragment extends Fragment {

    private TitleListener listener;
    /**
     * Result of the last loadHarvests call; it is an empty list until the first load.
     */
    private List<HarvestRecordExtra> harvests;
    private ArrayAdapter<HarvestRecordExtra> adapter;
    private ListView listView;
    private String query;
    /**
     * Parallel arrays: the stored unit code at unitValues[i] is shown as unitTitles[i].
     */
    private String[] unitTitles;
    private String[] unitValues;
    private TextView emptyView;
    private Button addButton;
    private AppPreferences settings = null;

    /**
     * Five CSV headers in the same order as the cells of buildCsvRows; the last column, headed
     * with hive_title, is filled from getHarvestNotes.
     */
    private String[] harvestHeaders() {
        return new String[]{
                getString(R.string.harvest_date),
                getString(R.string.harvest_quantity),
                getString(R.string.harvest_unit),
                getString(R.string.harvest_description),
                getString(R.string.hive_title),
        };
    }

    /**
     * Builds one row per loaded record. The unit code is mapped with indexOf: a unit equal to
     * unitValues[0] becomes unitTitles[0], and a null or unmatched unit gives an empty cell. The
     * other fields are added as returned.
     */
    private List<List<String>> buildCsvRows() {
        List<List<String>> rows = new ArrayList<>();
        List<String> uValues = Arrays.asList(unitValues);
        for (HarvestRecordExtra hr : harvests) {
            List<String> row = new ArrayList<>();
            row.add(hr.getHarvestDate());
            row.add(hr.getQuantity());
            int i = uValues.indexOf(hr.getUnit());
            row.add(i != -1 ? unitTitles[i] : "");
            row.add(hr.getDescription());
            row.add(hr.getHarvestNotes());
            rows.add(row);
        }
        return rows;
    }

    /**
     * Builds the print HTML as a bold heading plus one line per record. The loop reads the
     * HarvestRecordExtra items through their HarvestRecord type. Field values are joined by string
     * concatenation without htmlEncode, so a null shows as "null" and markup characters pass into
     * the HTML unchanged. The unit pair is left out when its code is unknown.
     */
    private String buildHtml() {
        String html;
        List<String> uValues = Arrays.asList(unitValues);

        html = "<b>" + getString(R.string.title_section_harvests) + "</b><br/>";
        for (HarvestRecord hr : harvests) {
            html += "- ";
            html += getString(R.string.harvest_date) + ": " + hr.getHarvestDate() + "; ";
            html += getString(R.string.harvest_quantity) + ": " + hr.getQuantity() + "; ";
            int i = uValues.indexOf(hr.getUnit());
            if (i != -1) {
                html += getString(R.string.harvest_unit) + ": " + unitTitles[i] + "; ";
            }
            html += getString(R.string.harvest_description) + ": " + hr.getDescription();
            html += "<br/>";
        }
        return html;
    }

    /**
     * Writes the CSV through CsvFileWriter and shares the file on success; a null file shows a
     * long error toast. No empty-list check is made here.
     */
    private void exportCsv() {
        String title = csvTitle();
        String[] headers = harvestHeaders();
        List<List<String>> rows = buildCsvRows();
        File file = CsvFileWriter.writeCsvFile(getActivity(), title, headers, rows);
        if (file != null) {
            FileSharer.shareFile(getActivity(), file);
        } else {
            Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    private String csvTitle() {
        return getString(R.string.harvests_title);
    }

    /**
     * Starts HarvestActivity with no extras, whereas a row tap passes id, hiveid and hiveno.
     */
    private void openNewHarvest(View view) {
        Intent intent = new Intent(getActivity(), HarvestActivity.class);
        startActivity(intent);
    }

    /**
     * Storing TRUE stops onCreateView from showing the tip again; the menu tip action still shows it.
     */
    private void disableHarvestsTip(DialogInterface dialog, int id) {
        settings.setHarvestsTip(Boolean.TRUE);
        dialog.dismiss();
    }

    /**
     * Builds the HTML first and prints only when records exist. Any exception from building the
     * HTML or starting PrintActivity becomes a short error toast.
     */
    private void printHarvests() {
        String html;
        try {
            html = buildHtml();
            if (!harvests.isEmpty() && !TextUtils.isEmpty(html)) {
                Intent intent = new Intent(getActivity(), PrintActivity.class);
                intent.putExtra("html", html);
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), getString(R.string.harvests_zero), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the current apiary id and query, then opens, queries and closes the database within
     * the call. It then replaces the adapter contents and writes the count text: 2 records give "2
     * " plus the harvests_no string, and none gives harvests_zero.
     */
    private void loadHarvests() {
        int size;
        String apiaryId = settings.getCurrentApiaryId();
        ApiaryDatabase db = new ApiaryDatabase(getActivity());
        db.openDatabase();
        harvests = db.listHarvestsWithHive(apiaryId, query);
        db.close();
        // Cleared first so that each reload replaces the rows rather than adding to them.
        adapter.clear();
        for (HarvestRecordExtra harvest : harvests) {
            adapter.add(harvest);
        }
        size = harvests.size();
        String text = "";
        if (size == 0) {
            text += getString(R.string.harvests_zero);
        } else {
            text += size + " " + getString(R.string.harvests_no);
        }
        emptyView.setText(text);
    }

    /**
     * Used both for the automatic display from onCreateView and for the menu tip action; in both
     * cases the OK button runs disableHarvestsTip.
     */
    private void showTipDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(R.string.harvests_title);
        alertBuilder.setIcon(R.drawable.ic_harvests);
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View layout = layoutInflater.inflate(R.layout.dialog_tip, null);
        TextView text = layout.findViewById(R.id.tip_textView);
        text.setText(getString(R.string.harvests_tip));
        alertBuilder.setView(layout);
        alertBuilder.setPositiveButton(R.string.button_ok, this::disableHarvestsTip);
        alertBuilder.create().show();
    }

    /**
     * Passes the record id, its hive id and, under "hiveno", the value of getHarvestNotes. Any
     * exception while reading the item or starting the activity is swallowed.
     */
    private final AdapterView.OnItemClickListener itemClickListener =
            new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                    try {
                        HarvestRecordExtra harvestRecord =
                                (HarvestRecordExtra) listView.getItemAtPosition(position);
                        Intent intent = new Intent(getActivity(), HarvestActivity.class);
                        intent.putExtra("id", harvestRecord.getId());
                        intent.putExtra("hiveid", harvestRecord.getHiveId());
                        intent.putExtra("hiveno", harvestRecord.getHarvestNotes());
                        startActivity(intent);
                    } catch (Exception ignored) {
                    }
                }

            };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws unless the context implements TitleListener.
        if (context instanceof TitleListener) {
            listener = (TitleListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enabling the options menu makes the framework call the two menu callbacks below for this
        // fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_harvests, container, false);

        emptyView = view.findViewById(R.id.harvests_zero);
        addButton = view.findViewById(R.id.harvests_button_add);
        addButton.setOnClickListener(this::openNewHarvest);

        // Loaded before the list is set up and before the first load, because buildCsvRows and
        // buildHtml index into them.
        unitTitles = getResources().getStringArray(R.array.harvest_unit_titles);
        unitValues = getResources().getStringArray(R.array.harvest_unit_values);
        
        harvests = new ArrayList<>();
        adapter = new HarvestTypeAdapter(getActivity(), R.layout.item_harvest);
        listView = view.findViewById(R.id.harvests_listView);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);

        // Must be set before onResume calls loadHarvests, which reads the current apiary id from
        // it.
        settings = new AppPreferences(getActivity());
        // The tip is shown until it has been confirmed once
        if (!settings.getHarvestsTip()) {
            // Only the OK button stores the flag. Closing the dialog any other way leaves it
            // unset, so the tip appears again the next time the view is created.
            showTipDialog();
        }

        return view;

    }

    /**
     * Each text change stores the text in query and reloads at once; collapsing the search item
     * sets query to null and reloads the full list.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.harvests, menu);

        MenuItem searchMenu = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                query = newText;
                loadHarvests();
                // Returning false leaves SearchView's own default handling of the change in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true consumes the submit, since the list already follows the typed
                // text; the parameter shadows the query field and is not used.
                return true;
            }

        });

        searchMenu.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the expansion go ahead.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                query = null;
                loadHarvests();
                return true;
            }

        });

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the tip, print and CSV ids are handled here; any other id goes to the superclass.
        int id = item.getItemId();

        if (id == R.id.action_tip) {
            showTipDialog();
            return true;
        }

        if (id == R.id.action_print) {
            printHarvests();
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
        // The title is set only while a listener is held, and the list is reloaded on every resume
        // so it reflects the database whenever the screen returns.
        if (listener != null) {
            listener.setTitle(getString(R.string.title_section_harvests));
        }
        loadHarvests();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Released so the host context is not kept after detach; onResume checks for null before
        // using it.
        listener = null;
    }

}
