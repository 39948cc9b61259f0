/*
 * Shows the varroa tests recorded for the current apiary, narrowed by search text and by test
 * method, and lets the user add or open a test, print the list or export it to CSV. reload()
 * queries ApiaryDatabase with the current apiary id from AppPreferences plus the searchQuery and
 * methodFilter fields, then refills the adapter and the summary text. The search box, the method
 * dialog, the "all" menu item and onResume all change these filters and call reload(). Stored
 * method, infestation and level codes are turned into display titles through parallel value/title
 * resource arrays loaded in onCreateView. That load must happen before any reload, print or
 * export.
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

import com.soltavia.apiarybook.adapter.VarroaRecordAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.VarroaTest;
import com.soltavia.apiarybook.model2.VarroaTestExtra;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the varroa tests of the current apiary, filtered by search text and test method, with
 * print and CSV export. The host activity must implement TitleListener.
 */
public class VarroaMitesFragment extends Fragment {


    /**
     * Backs the ListView; rebuilt from mites on each reload().
     */
    private ArrayAdapter<VarroaTestExtra> adapter;
    /**
     * Tests from the last query. Print, export and the item count all read this list.
     */
    private List<VarroaTestExtra> mites;

    /**
     * Selected method code, or null for all methods. Set by the method dialog and cleared by the
     * "all" menu item.
     */
    private String methodFilter;
    /**
     * Current search box text, or null after the search view collapses.
     */
    private String searchQuery;

    /**
     * Each *Values array holds stored codes and the matching *Titles array holds their labels at
     * the same index. A title array shorter than its value array would throw when a code near its
     * end is looked up.
     */
    private String[] levelValues;
    private String[] levelTitles;
    private String[] methodTitles;
    private String[] methodValues;
    private String[] infestationTitles;
    private String[] infestationValues;

    private TitleListener listener;
    private AppPreferences helper = null;

    private TextView zeroText;
    private ListView listView;

    /**
     * CSV header; the seven titles must match the cell order in buildExportRows.
     */
    private String[] exportColumnTitles() {
        return new String[]{
                getString(R.string.varroa_mites_date),
                getString(R.string.varroa_mites_method),
                getString(R.string.varroa_mites_number),
                getString(R.string.varroa_mites_infestation),
                getString(R.string.varroa_mites_level),
                getString(R.string.varroa_mites_description),
                getString(R.string.hive_title)
        };
    }

    /**
     * Translates stored codes to titles by index. For example, a method equal to methodValues[2]
     * is written as methodTitles[2], and an unknown or null code gives an empty cell. The last
     * column, under the hive title, takes getRemarks(), the same value the list click sends as
     * "hiveno".
     */
    private List<List<String>> buildExportRows() {
        List<List<String>> result = new ArrayList<>();
        List<String> levelList = Arrays.asList(levelValues);
        List<String> methodList = Arrays.asList(methodValues);
        List<String> infestationList = Arrays.asList(infestationValues);

        for (VarroaTestExtra mite : mites) {
            List<String> row = new ArrayList<>();
            row.add(mite.getVarroaDate());

            int index = methodList.indexOf(mite.getMethod());
            row.add(index != -1 ? methodTitles[index] : "");

            row.add(mite.getNumber());

            index = infestationList.indexOf(mite.getInfestation());
            row.add(index != -1 ? infestationTitles[index] : "");

            index = levelList.indexOf(mite.getLevel());
            row.add(index != -1 ? levelTitles[index] : "");

            row.add(mite.getDescription());
            row.add(mite.getRemarks());
            result.add(row);
        }
        return result;
    }

    /**
     * Writes and shares the CSV. A null file from CsvFileWriter is reported as an error toast.
     */
    private void exportCsv() {
        String title = exportTitle();
        String[] header = exportColumnTitles();
        List<List<String>> data = buildExportRows();

        File file = CsvFileWriter.writeCsvFile(getActivity(), title, header, data);
        if (file != null) {
            FileSharer.shareFile(getActivity(), file);
        } else {
            Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    private String exportTitle() {
        return getString(R.string.varroa_mites_title);
    }

    /**
     * Sends the HTML to PrintActivity only when there are tests. Exceptions, including index
     * errors from the title lookups, become an error toast.
     */
    private void print() {
        try {
            String html = buildPrintHtml();

            if (!mites.isEmpty() && !TextUtils.isEmpty(html)) {
                Intent i = new Intent(getActivity(), PrintActivity.class);
                i.putExtra("html", html);
                startActivity(i);
            } else {
                Toast.makeText(getActivity(),
                        getString(R.string.varroa_mites_zero),
                        Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            Toast.makeText(getActivity(),
                    getString(R.string.dialog_error),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Date, number and description are HTML-encoded through String.valueOf, so a null prints as
     * the text "null". Method, infestation and level appear only when their code is found in the
     * value arrays, instead of as empty fields. Elements are read as VarroaTest, the type that
     * VarroaTestExtra extends.
     */
    private String buildPrintHtml() {
        List<String> levelList = Arrays.asList(levelValues);
        List<String> methodList = Arrays.asList(methodValues);
        List<String> infestationList = Arrays.asList(infestationValues);
        String html = "<b>" + getString(R.string.title_section_varroa_mites) + "</b><br/>";

        for (VarroaTest mite : mites) {
            html += "- ";
            html += getString(R.string.varroa_mites_date) + ": " + TextUtils.htmlEncode(String.valueOf(mite.getVarroaDate())) + "; ";
            int index = methodList.indexOf(mite.getMethod());
            if (index != -1) {
                html += getString(R.string.varroa_mites_method) + ": " + methodTitles[index] + "; ";
            }
            html += getString(R.string.varroa_mites_number) + ": " + TextUtils.htmlEncode(String.valueOf(mite.getNumber())) + "; ";
            index = infestationList.indexOf(mite.getInfestation());
            if (index != -1) {
                html += getString(R.string.varroa_mites_infestation) + ": " + infestationTitles[index] + "; ";
            }
            index = levelList.indexOf(mite.getLevel());
            if (index != -1) {
                html += getString(R.string.varroa_mites_level) + ": " + levelTitles[index] + "; ";
            }
            html += getString(R.string.varroa_mites_description) + ": " + TextUtils.htmlEncode(String.valueOf(mite.getDescription())) + "<br/>";
        }
        return html;
    }

    /**
     * Starts VarroaMiteActivity with no extras, unlike the list click.
     */
    private void onAddClicked(View view) {
        Intent i = new Intent(getActivity(), VarroaMiteActivity.class);
        startActivity(i);
    }

    /**
     * values comes from the same resource as the dialog's item titles, so which indexes the code
     * for the tapped title.
     */
    private void onMethodSelected(String[] values, DialogInterface dialog, int which) {
        methodFilter = values[which];
        reload();
    }

    private void onTipConfirmed(DialogInterface dialog, int which) {
        helper.setVarroaMitesTip(true);
        dialog.dismiss();
    }

    /**
     * Needs helper, adapter and zeroText from onCreateView. With methodFilter matching
     * methodValues[1] and 4 results, the text reads methodTitles[1] + " - 4 " followed by
     * varroa_mites_no; an unmatched filter gets no prefix.
     */
    private void reload() {
        String apiaryId = helper.getCurrentApiaryId();
        ApiaryDatabase db = new ApiaryDatabase(getActivity());
        db.openDatabase();
        mites = db.listVarroaMitesWithHive(apiaryId, searchQuery, methodFilter);
        db.close();

        adapter.clear();
        for (VarroaTestExtra h : mites) {
            adapter.add(h);
        }

        String preText = "";
        if (methodFilter != null) {
            int index = Arrays.asList(methodValues).indexOf(methodFilter);
            if (index != -1) {
                preText = methodTitles[index] + " - ";
            }
        }
        String zero = preText +
                (mites.size() == 0 ?
                        getString(R.string.varroa_mites_zero) :
                        mites.size() + " " + getString(R.string.varroa_mites_no));

        zeroText.setText(zero);
    }

    /**
     * Lists the method titles. Choosing one sets methodFilter through onMethodSelected, while
     * Cancel leaves the filter as it was.
     */
    private void showMethodDialog() {
        final String[] values = getResources().getStringArray(R.array.varroa_method_values);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.varroa_mites_method);
        builder.setIcon(R.drawable.ic_varroa);
        builder.setItems(R.array.varroa_method_titles,
                (dialog, which) -> onMethodSelected(values, dialog, which));
        builder.setNegativeButton(R.string.dialog_cancel, (dialog, id) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * Tip dialog; only its OK button stores the flag that stops it opening automatically.
     */
    private void showTip() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.varroa_mites_title);
        builder.setIcon(R.drawable.ic_hives);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_tip, null);
        TextView tipTextView = view.findViewById(R.id.tip_textView);
        tipTextView.setText(getString(R.string.varroa_mites_tip));
        builder.setView(view);

        builder.setPositiveButton(R.string.button_ok, (dialog, which) -> onTipConfirmed(dialog, which));
        builder.create().show();
    }

    /**
     * Passes the test id together with its hive id and hive label to the editor. Failures are
     * silently ignored.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                VarroaTestExtra item = (VarroaTestExtra) listView.getItemAtPosition(position);
                Intent i = new Intent(getActivity(), VarroaMiteActivity.class);
                i.putExtra("id", item.getId());
                i.putExtra("hiveid", item.getHiveId());
                i.putExtra("hiveno", item.getRemarks());
                startActivity(i);
            } catch (Exception e) {
                // Ignore
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The exception text names a different interface than the one checked.
        if (context instanceof TitleListener) {
            listener = (TitleListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enables the options menu that holds search, filter, print and export.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.varroa_mites, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Every change to the search text runs a new database query. Submit returns true, so the
        // keyboard search action does nothing more.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchQuery = newText;
                reload();
                return false;
            }
        });

        // Returning true lets the search view expand and collapse. On collapse the query is
        // cleared and the list reloaded, which drops the text filter.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchQuery = null;
                reload();
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(R.layout.fragment_varroa_mites, container, false);
        zeroText = (TextView) rootView.findViewById(R.id.varroa_mites_zero);

        Button addButton = (Button) rootView.findViewById(R.id.varroa_mites_button_add);
        addButton.setOnClickListener(view -> onAddClicked(view));

        // Loaded here, before onResume's first reload(), because reload, print and export all
        // index into these arrays.
        levelTitles = getResources().getStringArray(R.array.varroa_level_titles);
        levelValues = getResources().getStringArray(R.array.varroa_level_values);
        methodTitles = getResources().getStringArray(R.array.varroa_method_titles);
        methodValues = getResources().getStringArray(R.array.varroa_method_values);
        infestationTitles = getResources().getStringArray(R.array.varroa_infestation_titles);
        infestationValues = getResources().getStringArray(R.array.varroa_infestation_values);

        mites = new ArrayList<>();
        adapter = new VarroaRecordAdapter(this.getActivity(), R.layout.item_varroa);

        listView = (ListView) rootView.findViewById(R.id.varroa_mites_listView);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);

        // The tip opens automatically until it has been confirmed once.
        helper = new AppPreferences(getActivity());
        if (!helper.getVarroaMitesTip()) {
            showTip();
        }

        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that onResume skips the title update while detached.
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_tip) {
            showTip();
            return true;
        } else if (id == R.id.action_varroa_mites_all) {
            // Drops only the method filter; any search text still applies.
            methodFilter = null;
            reload();
            return true;
        } else if (id == R.id.action_varroa_mites_method) {
            showMethodDialog();
            return true;
        } else if (id == R.id.action_print) {
            print();
            return true;
        } else if (id == R.id.action_csv_export) {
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
        // Reloads on every resume so that tests saved in VarroaMiteActivity, or a change of the
        // current apiary, show up on return.
        super.onResume();
        if (listener != null) {
            listener.setTitle(getString(R.string.title_section_varroa_mites));
        }
        reload();
    }
}
