/*
 * Lists the forage sites stored for the apiary that the preferences mark as current, filtered by
 * the text typed into the toolbar search. The options menu offers a tip, print, CSV export, a
 * graph and a map. onResume and every search change call loadForages, which replaces both the
 * forages list and the adapter contents from the database. The print and CSV builders read that
 * same list, so they cover only the sites the current search shows. They turn stored type, source,
 * month and month-part codes into display titles through parallel resource arrays.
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
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.soltavia.apiarybook.adapter.ForageAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.ForageSite;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the forage sites of the current apiary as a searchable list and exports them to print,
 * CSV, a graph and a map. The value and title arrays below are filled in onCreateView and are read by
 * loadForages, print and export.
 */
public class ForagesFragment extends Fragment {

    private TitleListener listener;
    /**
     * Holds the result of the last loadForages call and starts as an empty list in onCreateView;
     * print and export read it, so they follow the active search filter.
     */
    private List<ForageSite> forages;
    private ArrayAdapter<ForageSite> adapter;
    private ListView listView;
    /**
     * Null before any search and again after the search item collapses; passed as it stands to
     * listForages.
     */
    private String query;
    /**
     * Each values array is matched by index to its titles array: the stored code at index i is
     * shown as the title at index i, so each titles array must be at least as long as its values
     * array.
     */
    private String[] typeValues;
    private String[] typeTitles;
    private String[] sourceValues;
    private String[] sourceTitles;
    private String[] monthValues;
    private String[] monthTitles;
    private String[] monthPartValues;
    private String[] monthPartTitles;
    private TextView emptyView;
    private Button addButton;
    private AppPreferences settings = null;

    /**
     * Ten CSV headers in the same order as the ten cells buildCsvRows adds per site; the two month
     * headers join the start or end label with the month label.
     */
    private String[] forageHeaders() {
        return new String[]{
                getString(R.string.forage_start) + " " + getString(R.string.forage_month),
                getString(R.string.forage_end) + " " + getString(R.string.forage_month),
                getString(R.string.forage_name),
                getString(R.string.forage_scientific),
                getString(R.string.forage_type),
                getString(R.string.forage_source),
                getString(R.string.forage_distance),
                getString(R.string.forage_latitude),
                getString(R.string.forage_longitude),
                getString(R.string.forage_description),
        };
    }

    /**
     * Builds one row per site in forages. Codes are mapped to titles with indexOf, which compares
     * with equals, so a null or unknown code gives -1 and leaves that cell, or that half of a
     * month cell, empty.
     */
    private List<List<String>> buildCsvRows() {
        List<List<String>> rows = new ArrayList<>();
        List<String> tValues = Arrays.asList(typeValues);
        List<String> sValues = Arrays.asList(sourceValues);
        List<String> mValues = Arrays.asList(monthValues);
        List<String> mpValues = Arrays.asList(monthPartValues);
        for (ForageSite f : forages) {
            List<String> row = new ArrayList<>();

            // Start cell is the month-part title, a space, then the month title. Example: a start
            // month part equal to monthPartValues[1] and a start month equal to monthValues[3]
            // give monthPartTitles[1] + " " + monthTitles[3]; if neither matches, the cell is a
            // single space.
            String startString = "";
            int i = mpValues.indexOf(f.getStartMonthPart());
            if (i != -1) {
                startString += monthPartTitles[i];
            }
            startString += " ";
            i = mValues.indexOf(f.getStartMonth());
            if (i != -1) {
                startString += monthTitles[i];
            }
            row.add(startString);

            String endString = "";
            i = mpValues.indexOf(f.getEndMonthPart());
            if (i != -1) {
                endString += monthPartTitles[i];
            }
            endString += " ";
            i = mValues.indexOf(f.getEndMonth());
            if (i != -1) {
                endString += monthTitles[i];
            }
            row.add(endString);

            // Free-text and coordinate fields are added as the getters return them, so a null
            // stays null in the row and its output is left to CsvFileWriter.
            row.add(f.getName());
            row.add(f.getScientificName());

            i = tValues.indexOf(f.getType());
            row.add(i != -1 ? typeTitles[i] : "");

            i = sValues.indexOf(f.getSource());
            row.add(i != -1 ? sourceTitles[i] : "");

            row.add(f.getDistance());
            row.add(f.getLatitude());
            row.add(f.getLongitude());
            row.add(f.getDescription());

            rows.add(row);
        }
        return rows;
    }

    /**
     * Builds the HTML handed to PrintActivity: a bold heading, then one line per site ending in
     * <br/>. Stored text goes through String.valueOf and then TextUtils.htmlEncode, so a null
     * prints as "null" and characters such as < or & are escaped; resource labels and titles go in
     * unescaped. Type and source label pairs are dropped entirely when the code is not found,
     * while the start and end labels always appear.
     */
    private String buildHtml() {
        String html;
        List<String> tValues = Arrays.asList(typeValues);
        List<String> sValues = Arrays.asList(sourceValues);
        List<String> mValues = Arrays.asList(monthValues);
        List<String> mpValues = Arrays.asList(monthPartValues);

        html = "<b>" + getString(R.string.title_section_forages) + "</b><br/>";
        for (ForageSite f : forages) {
            html += "- ";
            html += getString(R.string.forage_start) + ": ";
            // The month part is followed by a space and the month by "; ", so a missing start
            // month leaves no "; " before the End label.
            int i = mpValues.indexOf(f.getStartMonthPart());
            if (i != -1) {
                html += monthPartTitles[i] + " ";
            }
            i = mValues.indexOf(f.getStartMonth());
            if (i != -1) {
                html += monthTitles[i] + "; ";
            }
            html += getString(R.string.forage_end) + ": ";
            i = mpValues.indexOf(f.getEndMonthPart());
            if (i != -1) {
                html += monthPartTitles[i] + " ";
            }
            i = mValues.indexOf(f.getEndMonth());
            if (i != -1) {
                html += monthTitles[i] + "; ";
            }
            html += getString(R.string.forage_name) + ": " + TextUtils.htmlEncode(String.valueOf(f.getName())) + "; ";
            html += getString(R.string.forage_scientific) + ": " + TextUtils.htmlEncode(String.valueOf(f.getScientificName())) + "; ";
            i = tValues.indexOf(f.getType());
            if (i != -1) {
                html += getString(R.string.forage_type) + ": " + typeTitles[i] + "; ";
            }
            i = sValues.indexOf(f.getSource());
            if (i != -1) {
                html += getString(R.string.forage_source) + ": " + sourceTitles[i] + "; ";
            }
            html += getString(R.string.forage_distance) + ": " + TextUtils.htmlEncode(String.valueOf(f.getDistance())) + "; ";
            html += getString(R.string.forage_latitude) + ": " + TextUtils.htmlEncode(String.valueOf(f.getLatitude())) + "; ";
            html += getString(R.string.forage_longitude) + ": " + TextUtils.htmlEncode(String.valueOf(f.getLongitude())) + "; ";
            html += getString(R.string.forage_description) + ": " + TextUtils.htmlEncode(String.valueOf(f.getDescription()));
            html += "<br/>";
        }
        return html;
    }

    /**
     * Writes the current forages to a CSV named by csvTitle and hands the returned file to
     * FileSharer; a null file counts as failure and shows a long error toast. Unlike printForages,
     * there is no empty-list check here.
     */
    private void exportCsv() {
        String title = csvTitle();
        String[] headers = forageHeaders();
        List<List<String>> rows = buildCsvRows();
        File file = CsvFileWriter.writeCsvFile(getActivity(), title, headers, rows);
        if (file != null) {
            FileSharer.shareFile(getActivity(), file);
        } else {
            Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    private String csvTitle() {
        return getString(R.string.forages_title);
    }

    /**
     * Starts ForageActivity with no extras, whereas a row tap adds an "id" extra. The View
     * parameter exists only so this can serve as the add button's click listener through a method
     * reference.
     */
    private void openNewForage(View view) {
        Intent intent = new Intent(getActivity(), ForageActivity.class);
        startActivity(intent);
    }

    /**
     * The HTML is built before the empty check. Any exception from building it or starting
     * PrintActivity is caught and reported as a short error toast.
     */
    private void printForages() {
        String html;
        try {
            html = buildHtml();
            if (!forages.isEmpty()) {
                Intent intent = new Intent(getActivity(), PrintActivity.class);
                intent.putExtra("html", html);
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), getString(R.string.forages_zero), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Depends on settings, adapter and emptyView from onCreateView, and reads the current apiary
     * id and query on every call; the database is opened and closed within each call. emptyView
     * then shows either the zero message or a count: for 3 sites it shows "3 " followed by the
     * forages_no string.
     */
    private void loadForages() {
        int size;
        String apiaryId = settings.getCurrentApiaryId();
        ApiaryDatabase db = new ApiaryDatabase(getActivity());
        db.openDatabase();
        forages = db.listForages(apiaryId, query, null, "ASC");
        db.close();
        // Cleared first so that a new search replaces the shown rows instead of appending to them.
        adapter.clear();
        for (ForageSite forage : forages) {
            adapter.add(forage);
        }
        size = forages.size();
        String text = "";
        if (size == 0) {
            text += getString(R.string.forages_zero);
        } else {
            text += size + " " + getString(R.string.forages_no);
        }
        emptyView.setText(text);
    }

    private void openGraph() {
        Intent intent = new Intent(getActivity(), ForagesGraphActivity.class);
        startActivity(intent);
    }

    /**
     * Passes mode "view" to ForagesMapActivity; openGraph passes no extras at all.
     */
    private void openMap() {
        Intent intent = new Intent(getActivity(), ForagesMapActivity.class);
        intent.putExtra("mode", "view");
        startActivity(intent);
    }

    /**
     * Shown only from the menu here. Its OK button just dismisses it, and no preference is stored,
     * unlike the harvest tip.
     */
    private void showTipDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(R.string.forages_title);
        alertBuilder.setIcon(R.drawable.ic_forage);
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View layout = layoutInflater.inflate(R.layout.dialog_tip, null);
        TextView text = layout.findViewById(R.id.tip_textView);
        text.setText(getString(R.string.forages_tip));
        alertBuilder.setView(layout);
        alertBuilder.setPositiveButton(R.string.button_ok, (dialog, which) -> dialog.dismiss());
        alertBuilder.create().show();
    }

    /**
     * Opens the tapped site in ForageActivity with its id as the "id" extra. Any exception, such
     * as a failed cast of the list item, is swallowed, and the tap then does nothing.
     */
    private final AdapterView.OnItemClickListener itemClickListener =
            new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                    try {
                        ForageSite forage = (ForageSite) listView.getItemAtPosition(position);
                        Intent intent = new Intent(getActivity(), ForageActivity.class);
                        intent.putExtra("id", forage.getId());
                        startActivity(intent);
                    } catch (Exception ignored) {
                    }
                }

            };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context must implement TitleListener, otherwise this throws at once; the
        // listener is used to set the screen title.
        if (context instanceof TitleListener) {
            listener = (TitleListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enabling the options menu makes the framework call onCreateOptionsMenu and
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // container itself.
        View view = inflater.inflate(R.layout.fragment_forages, container, false);

        emptyView = view.findViewById(R.id.forages_zero);
        addButton = view.findViewById(R.id.forages_button_add);
        addButton.setOnClickListener(this::openNewForage);

        // Starts empty, so the field is not null before the first loadForages, which runs from
        // onResume after this method.
        forages = new ArrayList<>();
        adapter = new ForageAdapter(getActivity(), R.layout.item_forage);
        listView = view.findViewById(R.id.forages_listView);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);

        // Must exist before onResume calls loadForages, which reads the current apiary id from it.
        settings = new AppPreferences(getActivity());

        // Read from resources each time the view is created; buildCsvRows and buildHtml index into
        // these arrays.
        typeValues = getResources().getStringArray(R.array.forage_type_values);
        typeTitles = getResources().getStringArray(R.array.forage_type_titles);
        sourceValues = getResources().getStringArray(R.array.forage_source_values);
        sourceTitles = getResources().getStringArray(R.array.forage_source_titles);
        monthValues = getResources().getStringArray(R.array.month_values);
        monthTitles = getResources().getStringArray(R.array.month_titles);
        monthPartValues = getResources().getStringArray(R.array.month_part_values);
        monthPartTitles = getResources().getStringArray(R.array.month_part_titles);

        return view;

    }

    /**
     * Wires the toolbar search. Each text change stores the text in query and reloads at once, and
     * collapsing the item clears query and reloads so the full list comes back.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.forages, menu);

        MenuItem searchMenu = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                query = newText;
                loadForages();
                // Returning false leaves SearchView's own default handling of the change in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks submit as handled, so SearchView takes no action of its
                // own; the list already follows the typed text. The parameter shadows the query
                // field and is not used.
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
                loadForages();
                return true;
            }

        });

        super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * Each handled menu id returns true to consume the click, and any other id falls through to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_tip) {
            showTipDialog();
            return true;
        }

        if (id == R.id.action_print) {
            printForages();
            return true;
        }

        if (id == R.id.action_csv_export) {
            exportCsv();
            return true;
        }

        if (id == R.id.action_graph) {
            openGraph();
            return true;
        }

        if (id == R.id.action_map) {
            openMap();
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
        // The listener is null after onDetach runs, so the title is set only while it is held. The list
        // is reloaded from the database every time this runs.
        if (listener != null) {
            listener.setTitle(getString(R.string.title_section_forages));
        }
        loadForages();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped here so the stored context is not kept; onResume checks for null.
        listener = null;
    }

}
