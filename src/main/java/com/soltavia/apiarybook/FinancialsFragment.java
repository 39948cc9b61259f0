/*
 * Shows the current apiary's financial entries as a list, reloaded from ApiaryDatabase on each
 * resume, on each change of the search text, and when the menu switches between all, income and
 * expense entries. reload() passes the query and typeFilter fields to listFinancials with "DESC",
 * refills the adapter and writes a summary with the entry count and income and expense totals. The
 * first two entries of financial_type_values serve as the income and expense codes throughout.
 * Print and CSV export use the list that reload() last loaded, and map type codes to titles
 * through the parallel typeValues and typeTitles arrays.
 */
package com.soltavia.apiarybook;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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

import com.soltavia.apiarybook.adapter.FinancialAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.FinancialEntry;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FinancialsFragment extends Fragment {

    private AppPreferences store = null;
    private String[] typeValues;
    private String[] typeTitles;
    /**
     * Set in onAttach, which throws unless the host implements TitleListener, and set back to null
     * in onDetach.
     */
    private TitleListener listener = null;

    private Button addButton;
    private TextView summaryText;

    /**
     * Replaced by each reload(), so export, print and the totals cover only the entries that match
     * the current filters.
     */
    private List<FinancialEntry> financials;  // current financials
    private ArrayAdapter<FinancialEntry> adapter;
    private ListView listView;

    /**
     * Null shows all types; the menu sets it to typeValues[0] for income or typeValues[1] for
     * expense.
     */
    private String typeFilter;
    private String query; // keep user query

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            try {
                // Only the entry id is passed to FinancialActivity; any exception here is caught
                // and ignored.
                FinancialEntry item = (FinancialEntry)listView.getItemAtPosition(position);
                Intent intent = new Intent(getActivity(), FinancialActivity.class);
                intent.putExtra("id", item.getId());
                startActivity(intent);
            }
            catch (Exception ex) {
                // ignore
            }
        }
    };

    /**
     * Headings for the four CSV columns, in the order buildCsvRows fills each row.
     */
    private String[] getCsvHeaders()
    {
        String[] headers = new String[] {
                this.getString(R.string.financial_date),
                this.getString(R.string.financial_type),
                this.getString(R.string.financial_amount),
                this.getString(R.string.financial_description),
        };

        return headers;
    }

    /**
     * One row per loaded entry. The type code is looked up in typeValues and replaced by the title
     * at the same index, or by an empty string if it is not found. Amount and description are
     * copied as stored.
     */
    private List<List<String>> buildCsvRows()
    {
        List<List<String>> rows = new ArrayList<List<String>>();
        List<String> typeValuesList = Arrays.asList(typeValues);

        for (FinancialEntry item : this.financials)
        {
            List<String> row = new ArrayList<String>();

            row.add(item.getFinancialDate());

            int type_index = typeValuesList.indexOf(item.getType());
            String typeStr = (type_index != -1) ? typeTitles[type_index] : "";
            row.add(typeStr);

            row.add(item.getAmount());
            row.add(item.getDescription());

            rows.add(row);
        }

        return rows;
    }

    /**
     * HTML for PrintActivity: a bold heading and one line per entry with the date, the type title
     * when the code is known, the amount and the description.
     */
    private String buildHtml() {

        StringBuilder html = new StringBuilder();

        html.append("<b>").append(getString(R.string.title_section_financial)).append("</b><br/>");

        List<String> typeValuesList = Arrays.asList(typeValues);

        for (FinancialEntry item : financials) {
            html.append("- ");
            html.append(this.getString(R.string.financial_date)).append(": ").append(item.getFinancialDate()).append("; ");

            int index =  typeValuesList.indexOf(item.getType());
            if (index != -1) {
                html.append(this.getString(R.string.financial_type)).append(": ").append(typeTitles[index]).append("; ");
            }

            html.append(this.getString(R.string.financial_amount)).append(": ").append(item.getAmount()).append("; ");
            html.append(this.getString(R.string.financial_description)).append(": ").append(item.getDescription());
            html.append("<br/>");
        }

        return html.toString();
    }

    /**
     * Writes the loaded entries to a CSV file named from financials_title and shares it; if
     * CsvFileWriter returns null, an error toast is shown.
     */
    private void exportCsv()
    {
        final String title = this.getExportTitle();
        final String[] headers = this.getCsvHeaders();
        final List<List<String>> items = this.buildCsvRows();

        final File csvFile = CsvFileWriter.writeCsvFile(this.getActivity(), title, headers, items);
        if (csvFile != null)
        {
            FileSharer.shareFile(this.getActivity(), csvFile);
        }
        else
        {
            Toast.makeText(this.getActivity(), this.getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    private String getExportTitle()
    {
        return this.getString(R.string.financials_title);
    }

    private void onAddClicked(View v) {
        startActivity(new Intent(getActivity(), FinancialActivity.class));
    }

    /**
     * Opens print preview only when entries are loaded, otherwise shows the zero-entries message;
     * exceptions while building or starting it are shown as a generic error.
     */
    private void print() {

        try {
            String html = buildHtml();

            if (financials.size() != 0) {
                Intent i = new Intent(getActivity(), PrintActivity.class);
                i.putExtra("html", html);
                startActivity(i);
            }
            else {
                Toast.makeText(getActivity(), getString(R.string.financials_zero), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex) {
            Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the entries of the apiary stored as current in preferences with the search query and
     * type filter, then refills the adapter and rebuilds the summary text.
     */
    private void reload() {
        String apiaryId = store.getCurrentApiaryId();

        // A new database object is opened and closed per call, so nothing is kept open between
        // reloads.
        ApiaryDatabase db = new ApiaryDatabase(getActivity());
        db.openDatabase();

        financials = db.listFinancials(apiaryId, query, typeFilter, null, null, null,"DESC");

        db.close();

        // Clearing first keeps entries from piling up across reloads.
        adapter.clear();

        for (FinancialEntry item : financials) {
            adapter.add(item);
        }

        // update summary
        String summary = "";
        // A known filter adds its title as a prefix, for example "<income title> - 2
        // <financials_no>".
        if (typeFilter != null) {
            int index = Arrays.asList(typeValues).indexOf(typeFilter);
            if (index != -1) {
                summary += typeTitles[index] + " - ";
            }
        }

        if (financials.size() == 0) {
            summary += getString(R.string.financials_zero);
        }
        else {
            summary += financials.size() + " " + getString(R.string.financials_no);
        }

        // count income and expense
        BigDecimal income = BigDecimal.valueOf(0.0);
        BigDecimal expense = BigDecimal.valueOf(0.0);

        for (FinancialEntry item : financials) {
            // An entry with an empty or null amount is skipped and adds nothing to either total.
            if (TextUtils.isEmpty(item.getAmount())) {
                continue;
            }

            // A non-numeric amount throws NumberFormatException and a null type throws
            // NullPointerException; either one is logged and that entry is left out of the totals.
            try {
                if (item.getType().equals(typeValues[0])) {  // income
                    // Totals are exact decimal sums: 10 and 2.5 give 12.5, and a whole sum such as 4
                    // is shown as "4.0".
                    income = income.add(BigDecimal.valueOf(Double.parseDouble(item.getAmount())));
                }
                if (item.getType().equals(typeValues[1])) {  // expense
                    expense = expense.add(BigDecimal.valueOf(Double.parseDouble(item.getAmount())));
                }
            }
            catch (Exception ex) {
                Log.e("FinancialsFragment", ex.toString());
            }
        }

        // The totals line is added only when at least one entry is loaded. With no filter, incomes
        // of 5 and 1.5 and an expense of 2 give "<income>: 6.5, <expense>: 2.0"; with a filter,
        // only that type's total is shown.
        if (financials.size() != 0) {  // not zero
            // income and expenses summary
            summary += "\n";
            if (typeFilter != null) {
                if (typeFilter.equals(typeValues[0])) {  // income
                    summary += getString(R.string.financial_income) + ": " + income.toPlainString();
                }
                if (typeFilter.equals(typeValues[1])) {  // expense
                    summary += getString(R.string.financial_expense) + ": " + expense.toPlainString();
                }
            }
            else {
                summary += getString(R.string.financial_income) + ": " + income.toPlainString() + ", "
                         + getString(R.string.financial_expense) + ": " + expense.toPlainString();
            }
        }

        summaryText.setText(summary);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listener != null) {
            listener.setTitle(getString(R.string.title_section_financial));
        }
        reload();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here means that from attach to detach, listener always refers to a host that can
        // set the title.
        if (context instanceof TitleListener) {
            listener = (TitleListener)context;
        }
        else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Marks the fragment as adding the financials menu, so the menu callbacks below are
        // called.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.financials, menu);

        // use SearchView
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Returns true without reloading; only onQueryTextChange reloads the list.
            @Override
            public boolean onQueryTextSubmit(String s) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // reload the list using the new filter
                query = s;
                reload();
                // Returning false leaves the SearchView free to apply its default handling.
                return false;
            }
        });

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search clears the query, so the list shows every entry that
                // matches the type filter again.
                query = null;
                reload();
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // All clears only the type filter; any search text still applies.
        if (id == R.id.action_financial_all) {
            typeFilter = null;
            reload();
            return true;
        }
        else if (id == R.id.action_financial_income) {
            // Index 0 of the type values serves as the income code and index 1 as the expense
            // code, the same as in the totals in reload().
            typeFilter = typeValues[0];
            reload();
            return true;
        }
        else if (id == R.id.action_financial_expense) {
            typeFilter = typeValues[1];
            reload();
            return true;
        }
        else if (id == R.id.action_tip) {
            showTip();
            return true;
        }
        else if (id == R.id.action_print) {
            print();
            return true;
        }
        else if (id == R.id.action_csv_export)
        {
            exportCsv();
            return true;
        }
        else if (id == R.id.action_financial_graph) {
            // The graph screen is started with no extras.
            startActivity(new Intent(getActivity(), FinancialsGraphActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * No seen flag is stored for this tip, and onCreateView does not open it, so it appears only
     * when chosen from the menu.
     */
    private void showTip() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.financials_title);
        builder.setIcon(R.drawable.ic_financial);

        View tip = getActivity().getLayoutInflater().inflate(R.layout.dialog_tip, null);
        TextView tipText = (TextView)tip.findViewById(R.id.tip_textView);
        tipText.setText(getString(R.string.financials_tip));
        builder.setView(tip);

        builder.setPositiveButton(R.string.button_ok, (dialog, i) -> {
            dialog.dismiss();
        });

        Dialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_financials, container, false);
        // The view with id financials_zero is the summary line that reload() fills with the count
        // and the totals.
        summaryText = (TextView)rootView.findViewById(R.id.financials_zero);
        addButton = (Button)rootView.findViewById(R.id.financials_button_add);
        addButton.setOnClickListener(v -> onAddClicked(v) );

        financials = new ArrayList<FinancialEntry>();
        adapter = new FinancialAdapter(getActivity(), R.layout.item_financial);

        listView = (ListView)rootView.findViewById(R.id.financials_listView);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);

        store = new AppPreferences(getActivity());

        // Read before any reload(), which indexes typeValues[0] and typeValues[1] and so needs at
        // least two entries.
        typeValues = getResources().getStringArray(R.array.financial_type_values);
        typeTitles = getResources().getStringArray(R.array.financial_type_titles);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host reference is dropped here; onResume checks for null before using it.
        listener = null;
    }

}
