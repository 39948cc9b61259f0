/*
 * Shows the current apiary's feeding log as a list, reloaded from ApiaryDatabase on each resume,
 * on each change of the search text, and when the food-type filter changes through the menu or the
 * dialog. The query and foodTypeFilter fields hold the active filters. reload() passes both to
 * listFeedingsWithHive, refills the adapter and rewrites the summary line. Print and CSV export
 * both work from the feedings list that reload() last loaded, and turn stored codes into display
 * titles through the parallel value and title arrays read in onCreateView. onCreateView must run
 * before reload(), since it creates the adapter, the preference store and the arrays that reload()
 * uses.
 */
package com.soltavia.apiarybook;

import android.app.Dialog;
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

import com.soltavia.apiarybook.adapter.FeedingLogAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.Feeding;
import com.soltavia.apiarybook.model2.FeedingDetail;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FeedingsFragment extends Fragment {

    /**
     * Set in onAttach, which throws unless the host implements TitleListener, and set back to null
     * in onDetach.
     */
    private TitleListener listener = null;
    private AppPreferences store = null;
    /**
     * Null means no food-type filter; otherwise it holds one entry of food_type_values picked in
     * the dialog and is passed to the database query.
     */
    private String foodTypeFilter;
    /**
     * Parallel arrays: foodTypeTitles[i] is the display text for the stored code
     * foodTypeValues[i], so every lookup below needs both arrays in the same order and of the same
     * length.
     */
    private String[] foodTypeTitles;
    private String[] foodTypeValues;
    /**
     * Null while the search view is collapsed; otherwise the latest search text, passed to the
     * database query as it is.
     */
    private String query;  // keep user query

    private TextView summaryText;
    private Button addButton;

    /**
     * Replaced on every reload(), so CSV export and print cover only the filtered rows currently
     * on screen.
     */
    private List<FeedingDetail> feedings;
    private ArrayAdapter<FeedingDetail> adapter;
    private ListView listView;

    /**
     * The same value-to-title pairing for feeding types and for units, loaded in onCreateView.
     */
    private String[] feedingTypeTitles;
    private String[] feedingTypeValues;
    private String[] feedingUnitTitles;
    private String[] feedingUnitValues;

    private void showFoodTypeDialog() {
        // The dialog shows food_type_titles but the tapped index is read from food_type_values, so
        // both resource arrays must list food types in the same order.
        final String[] values = getResources().getStringArray(R.array.food_type_values);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_food_type_title);
        builder.setIcon(R.drawable.ic_feeding);
        // Picking an item stores the matching value as the filter and reloads; Cancel leaves the
        // current filter as it is.
        builder.setItems(R.array.food_type_titles, (dlg, index) -> onFoodTypeSelected(values, dlg, index));
        builder.setNegativeButton(R.string.dialog_cancel, (dialogInterface, i) -> dialogInterface.dismiss());

        Dialog dialog = builder.create();
        dialog.show();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            try {
                // Opens the tapped entry in FeedingActivity with its id and hive id; any exception
                // here is caught and ignored, so a failed tap does nothing.
                FeedingDetail item = (FeedingDetail)listView.getItemAtPosition(position);
                Intent intent = new Intent(getActivity(), FeedingActivity.class);
                intent.putExtra("id", item.getId());
                intent.putExtra("hiveid", item.getHiveId());
                intent.putExtra("hiveno", item.getNotes());
                startActivity(intent);
            }
            catch (Exception ex) {
                // ignore
            }
        }
    };

    /**
     * Column headings for the CSV export; their order must match the ten values buildCsvRows adds
     * to each row.
     */
    private String[] getCsvHeaders()
    {
        String[] headers = new String[] {
                this.getString(R.string.feeding_date),
                this.getString(R.string.feeding_type),
                this.getString(R.string.feeding_food_type),
                this.getString(R.string.feeding_food_type_other),
                this.getString(R.string.feeding_product),
                this.getString(R.string.feeding_producer),
                this.getString(R.string.feeding_quantity),
                this.getString(R.string.feeding_unit),
                this.getString(R.string.feeding_description),
                this.getString(R.string.hive_title),
            };

        return headers;
    }

    /**
     * Builds one row per loaded feeding. A coded field becomes a title by finding the code's index
     * in the value array and reading that index in the title array. For example, a unit equal to
     * feedingUnitValues[2] becomes feedingUnitTitles[2], and an unknown or null code becomes an
     * empty string.
     */
    private List<List<String>> buildCsvRows()
    {
        List<List<String>> rows = new ArrayList<List<String>>();

        List<String> feedingTypeValuesList = Arrays.asList(feedingTypeValues);
        List<String> foodTypeValuesList = Arrays.asList(foodTypeValues);
        List<String> units = Arrays.asList(feedingUnitValues);

        for (FeedingDetail item : this.feedings)
        {
            List<String> row = new ArrayList<String>();

            row.add(item.getFeedingDate());

            int feedings_type_index = feedingTypeValuesList.indexOf(item.getFeedingType());
            String feedings_type = (feedings_type_index != -1) ? feedingTypeTitles[feedings_type_index] : "";
            row.add(feedings_type);

            int food_type_index = foodTypeValuesList.indexOf(item.getFoodType());
            String food_type = (food_type_index != -1) ? foodTypeTitles[food_type_index] : "";
            row.add(food_type);
            row.add(item.getFoodTypeOther());
            row.add(item.getProduct());
            row.add(item.getProducer());
            row.add(item.getQuantity());

            int qty_index = units.indexOf(item.getUnit());
            String qty = (qty_index != -1) ? feedingUnitTitles[qty_index] : "";
            row.add(qty);

            row.add(item.getDescription());
            row.add(item.getNotes());  // hive title

            rows.add(row);
        }

        return rows;
    }

    /**
     * Builds the HTML sent to PrintActivity: a bold heading, then one line per feeding made of
     * label: value pairs separated by semicolons, each line ended by <br/>. A coded field whose
     * value is not found in its value array is left out, where CSV export writes an empty cell.
     */
    private String buildHtml() {
        StringBuilder html = new StringBuilder();

        html.append("<b>").append(getString(R.string.title_section_feedings)).append("</b><br/>");

        List<String> feedingTypeValuesList = Arrays.asList(feedingTypeValues);
        List<String> foodTypeValuesList = Arrays.asList(foodTypeValues);
        List<String> units = Arrays.asList(feedingUnitValues);

        for (Feeding item : feedings) {
            html.append("- ");

            html.append(this.getString(R.string.feeding_date)).append(": ").append(item.getFeedingDate()).append("; ");

            int feedings_type_index = feedingTypeValuesList.indexOf(item.getFeedingType());
            if (feedings_type_index != -1) {
                html.append(this.getString(R.string.feeding_type)).append(": ").append(feedingTypeTitles[feedings_type_index]).append("; ");
            }

            int food_type_index =  foodTypeValuesList.indexOf(item.getFoodType());
            if (food_type_index != -1) {
                html.append(this.getString(R.string.feeding_food_type)).append(": ").append(foodTypeTitles[food_type_index]).append("; ");
            }

            html.append(this.getString(R.string.feeding_food_type_other)).append(": ").append(item.getFoodTypeOther()).append("; ");
            html.append(this.getString(R.string.feeding_product)).append(": ").append(item.getProduct()).append("; ");
            html.append(this.getString(R.string.feeding_producer)).append(": ").append(item.getProducer()).append("; ");
            html.append(this.getString(R.string.feeding_quantity)).append(": ").append(item.getQuantity()).append("; ");

            int index_qty =  units.indexOf(item.getUnit());
            if (index_qty != -1) {
                html.append(this.getString(R.string.feeding_unit)).append(": ").append(feedingUnitTitles[index_qty]).append("; ");
            }

            html.append(this.getString(R.string.feeding_description)).append(": ").append(item.getDescription());
            html.append("<br/>");
        }

        return html.toString();
    }

    /**
     * Writes the current list to a CSV file named from feedings_title and opens a share sheet for
     * it; if CsvFileWriter returns null, an error toast is shown.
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
        return this.getString(R.string.feedings_title);
    }

    private void onAddClicked(View v) {
        startActivity(new Intent(getActivity(), FeedingActivity.class));
    }

    /**
     * which is the tapped position in the dialog list and is used directly as an index into
     * values.
     */
    private void onFoodTypeSelected(String[] values, DialogInterface dialog, int which) {
        foodTypeFilter = values[which];
        reload();
    }

    /**
     * Storing the tip as seen stops onCreateView from showing it again on later visits.
     */
    private void onTipDismissed(DialogInterface dialog, int id) {
        store.setFeedingsTip(true);
        dialog.dismiss();
    }

    /**
     * Opens PrintActivity with the built HTML when at least one feeding is loaded, otherwise shows
     * the zero-feedings message. Any exception while building the HTML or starting the activity is
     * shown as a generic error toast.
     */
    private void print() {
        try {
            String html = buildHtml();

            if (!feedings.isEmpty() && !TextUtils.isEmpty(html)) {
                Intent i = new Intent(getActivity(), PrintActivity.class);
                i.putExtra("html", html);
                startActivity(i);
            }
            else {
                Toast.makeText(getActivity(), getString(R.string.feedings_zero), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex) {
            Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the feedings of the apiary stored as current in preferences, with the search query and
     * food-type filter applied, then replaces the adapter contents and rewrites the summary.
     */
    private void reload() {
        String apiaryId = store.getCurrentApiaryId();

        // A new database object is opened and closed on each call, so no connection is kept
        // between reloads.
        ApiaryDatabase db = new ApiaryDatabase(getActivity());
        db.openDatabase();

        feedings  = db.listFeedingsWithHive(apiaryId, query, foodTypeFilter);

        db.close();

        // Clearing first keeps entries from piling up across reloads.
        adapter.clear();

        for (FeedingDetail item : feedings) {
            adapter.add(item);
        }

        // update summary
        String summary = "";
        // A known filter adds its title as a prefix. For example, with 3 matches the summary reads
        // "<title> - 3 <feedings_no>", and with none it reads "<title> - <feedings_zero>".
        if (foodTypeFilter != null) {
            int index = Arrays.asList(foodTypeValues).indexOf(foodTypeFilter);
            if (index != -1) {
                summary += foodTypeTitles[index] + " - ";
            }
        }

        if (feedings.size() == 0) {
            summary += getString(R.string.feedings_zero);
        }
        else {
            summary += feedings.size() + " " + getString(R.string.feedings_no);
        }

        summaryText.setText(summary);
    }

    @Override
    public void onResume() {
        // Reloading on every resume makes entries added or edited in FeedingActivity appear when
        // the user comes back.
        super.onResume();

        if (listener != null) {
            listener.setTitle(getString(R.string.title_section_feedings));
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
        // Marks the fragment as adding its own menu, so onCreateOptionsMenu and
        // onOptionsItemSelected are called.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.feedings, menu);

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
                // Returning false leaves the SearchView free to apply its default handling after
                // the reload.
                return false;
            }
        });

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the search view expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search clears the query, so the list shows every entry that
                // matches the food-type filter again.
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

        // Show-all clears only the food-type filter; any search text still applies.
        if (id == R.id.action_feedings_all) {
            foodTypeFilter = null;
            reload();
            return true;
        }
        else if (id == R.id.action_feedings_food_type) {
            showFoodTypeDialog();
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

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the feedings tip in a dialog; tapping OK stores it as seen through onTipDismissed.
     */
    private void showTip() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.feedings_title);
        builder.setIcon(R.drawable.ic_feeding);

        // Inflated with a null parent because the dialog supplies its own container for the view.
        View tip = getActivity().getLayoutInflater().inflate(R.layout.dialog_tip, null);
        TextView tipText = (TextView)tip.findViewById(R.id.tip_textView);
        tipText.setText(getString(R.string.feedings_tip));
        builder.setView(tip);

        builder.setPositiveButton(R.string.button_ok, (dialogInterface, i) -> onTipDismissed(dialogInterface, i));

        Dialog dialog = builder.create();
        dialog.show();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_feedings, container, false);
        // The view with id feedings_zero is the summary line; reload() writes both the count and
        // the zero message into it.
        summaryText = (TextView)rootView.findViewById(R.id.feedings_zero);
        addButton = (Button)rootView.findViewById(R.id.feedings_button_add);
        addButton.setOnClickListener(v->onAddClicked(v));

        // Loaded here, before any reload(), because the summary, print and export lookups all
        // index into these arrays.
        feedingTypeTitles = getResources().getStringArray(R.array.feeding_type_titles);
        feedingTypeValues = getResources().getStringArray(R.array.feeding_type_values);
        foodTypeTitles = getResources().getStringArray(R.array.food_type_titles);
        foodTypeValues = getResources().getStringArray(R.array.food_type_values);
        feedingUnitTitles = getResources().getStringArray(R.array.feeding_unit_titles);
        feedingUnitValues = getResources().getStringArray(R.array.feeding_unit_values);

        feedings = new ArrayList<FeedingDetail>();
        // The adapter starts empty; the reload() in onResume fills it.
        adapter = new FeedingLogAdapter(getActivity(), R.layout.item_feeding);

        listView = (ListView)rootView.findViewById(R.id.feedings_listView);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);

        store = new AppPreferences(getActivity());

        // The tip opens on its own only until onTipDismissed stores that it was seen.
        if (!store.getFeedingsTip()) {
            showTip();
        }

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
