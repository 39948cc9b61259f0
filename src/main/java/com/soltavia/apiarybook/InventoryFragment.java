/*
 * Shows the current apiary's inventory items in a list that can be narrowed by a search text and a
 * category, and lets the user open, add, print or export them. onCreateView builds the views, the
 * adapter, the preferences and the category arrays, and onResume then calls loadInventories. That
 * method reloads items from the database, refills the adapter and updates the count text. The
 * search view, the category dialog and the "all" menu action each change searchQuery or
 * categoryFilter and reload with both, so the two filters combine. Print and CSV export read the
 * items field as last loaded and turn stored category values into display titles through the
 * parallel category arrays.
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

import com.soltavia.apiarybook.adapter.InventoryAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.InventoryItem;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InventoryFragment extends Fragment {

    /**
     * Host activity, set in onAttach and cleared in onDetach; used only to set the screen title in
     * onResume.
     */
    private TitleListener listener;

    /**
     * Items from the last load, replaced on each reload. Print and export read this list, so they
     * output exactly what the list shows.
     */
    private List<InventoryItem> items;
    private ArrayAdapter<InventoryItem> adapter;

    private TextView zeroText;
    private Button addButton;
    private ListView listView;

    /**
     * Current search text, or null when the search view is collapsed; kept across reloads so a
     * category change keeps it.
     */
    private String searchQuery;
    /**
     * Holds a stored category value, not its title; null means all categories.
     */
    private String categoryFilter;
    private AppPreferences settings = null;
    /**
     * Parallel to categoryValues: the title at index n belongs to the value at index n, so both
     * arrays must have the same length and order.
     */
    private String[] categoryTitles;
    private String[] categoryValues;

    /**
     * Builds an HTML list with a bold heading and one line per item. The category is looked up by
     * value, and a value missing from categoryValues (null or unknown) leaves the category part
     * out of that line rather than failing.
     */
    private String buildPrintHtml() {
        List<String> values = Arrays.asList(this.categoryValues);
        String html = "<b>" + getString(R.string.title_section_inventory) + "</b><br/>";
        for (InventoryItem i: this.items) {
            html += "- ";
            html += getString(R.string.inventory_date) + ": " + i.getInventoryDate() + "; ";

            int valueIndex = values.indexOf(i.getCategory());
            if (valueIndex != -1) {
                html += getString(R.string.inventory_category) + ": " + this.categoryTitles[valueIndex] + "; ";
            }

            html += getString(R.string.inventory_item) + ": " + i.getItem() + "; ";
            html += getString(R.string.inventory_quantity) + ": " + i.getQuantity() + "; ";
            html += getString(R.string.inventory_description) + ": " + i.getDescription() + "<br/>";
        }
        return html;
    }

    /**
     * Column headers, whose order must match the cell order that getExportRows writes for each
     * row.
     */
    private String[] getExportHeaders() {
        return new String[]{
                getString(R.string.inventory_date),
                getString(R.string.inventory_category),
                getString(R.string.inventory_item),
                getString(R.string.inventory_quantity),
                getString(R.string.inventory_description)
        };
    }

    /**
     * Writes one row per loaded item in header order: date, category title, item, quantity,
     * description. An unknown category becomes an empty cell, so every row keeps five cells.
     */
    private List<List<String>> getExportRows() {
        List<List<String>> rows = new ArrayList<>();
        List<String> values = Arrays.asList(this.categoryValues);
        for (InventoryItem item : this.items) {
            List<String> row = new ArrayList<>();
            row.add(item.getInventoryDate());
            int valueIndex = values.indexOf(item.getCategory());
            row.add(valueIndex != -1 ? this.categoryTitles[valueIndex] : "");
            row.add(item.getItem());
            row.add(item.getQuantity());
            row.add(item.getDescription());
            rows.add(row);
        }
        return rows;
    }

    private String getExportTitle() {
        return getString(R.string.inventories_title);
    }

    private void exportCsv() {
        String title = getExportTitle();
        String[] headers = getExportHeaders();
        List<List<String>> rows = getExportRows();
        // A null file is treated as a failed write and reported with an error toast instead of
        // being shared.
        File file = CsvFileWriter.writeCsvFile(this.getActivity(), title, headers, rows);
        if (file != null) {
            FileSharer.shareFile(this.getActivity(), file);
        } else {
            Toast.makeText(this.getActivity(), getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The HTML always holds at least the heading, so the item list decides whether anything is
     * printed: with no items a short toast shows instead of starting PrintActivity. Any exception
     * while building the HTML or starting the activity shows an error toast.
     */
    private void printInventory() {
        try {
            String html = this.buildPrintHtml();
            if (!this.items.isEmpty() && !TextUtils.isEmpty(html)) {
                Intent i = new Intent(this.getActivity(), PrintActivity.class);
                i.putExtra("html", html);
                this.startActivity(i);
            } else {
                Toast.makeText(this.getActivity(), getString(R.string.timeline_zero), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this.getActivity(), getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // Get clicked list item.
                InventoryItem item = (InventoryItem)listView.getItemAtPosition(position);

                // Open activity to show inventory details, edit mode.
                Intent i = new Intent(getActivity(), InventoryActivity.class);
                // Passing the id opens InventoryActivity on that item; onAddClick starts the same
                // activity without an id for a new item.
                i.putExtra("id", item.getId());
                startActivity(i);
            } catch (Exception e) {
                // Do nothing. If we cannot open the inventory activity, just do nothing.
            }
        }
    };

    /**
     * Needs settings, adapter, zeroText and the category arrays, all set in onCreateView, so it
     * must only run after the view exists. The database is opened and closed around a single query
     * sorted with "DESC", and the search and category are handed on as they are, null included.
     */
    private void loadInventories(String search, String category) {

        // Load inventory items from database table.
        String apiaryId = settings.getCurrentApiaryId();
        ApiaryDatabase database = new ApiaryDatabase(this.getActivity());
        database.openDatabase();
        this.items = database.listInventory(
                apiaryId,
                search,
                category,
                null,
                null,
                null,
                "DESC"
        );
        database.close();

        // Refresh adapter.
        this.adapter.clear();
        for (InventoryItem i : this.items) {
            this.adapter.add(i);
        }

        // Show inventory count or 'no inventory' text.
        String prefix = "";
        // Prefixes the count with the category title. Example: if category equals
        // categoryValues[1], the text becomes categoryTitles[1] + " - " followed by "4 " and the
        // inventories_no string for four items. With no items it is the title, " - " and the
        // inventories_zero string.
        if (category != null) {
            List<String> values = Arrays.asList(this.categoryValues);
            int index = values.indexOf(category);
            if (index != -1) {
                prefix = this.categoryTitles[index] + " - ";
            }
        }
        String txt = prefix;
        if (this.items.size() == 0) {
            txt += getString(R.string.inventories_zero);
        } else {
            txt += this.items.size() + " " + getString(R.string.inventories_no);
        }
        this.zeroText.setText(txt);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement TitleListener; otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof TitleListener) {
            this.listener = (TitleListener)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this, the menu callbacks below are not called for this fragment.
        this.setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.inventories, menu);

        // Get search menu item.
        MenuItem searchItem = menu.findItem(R.id.action_search);

        // Get the SearchView and reload the list when the query changes.
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String query) {
                // Each change of the text reloads from the database, keeping the current category;
                // returning false leaves default handling to the SearchView.
                searchQuery = query;
                loadInventories(searchQuery, categoryFilter);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks submit as handled, since the list already follows the text
                // through onQueryTextChange.
                return true;
            }
        });

        // Handle search view close event.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Returning true lets the search view expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Clear the search and reload the list.
                searchQuery = null;
                loadInventories(searchQuery, categoryFilter);
                // Returning true lets the search view collapse after the reload.
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment.
        View view = inflater.inflate(R.layout.fragment_inventories, container, false);

        // Get views.
        this.zeroText = (TextView)view.findViewById(R.id.inventories_zero);
        this.addButton = (Button)view.findViewById(R.id.inventories_button_add);

        // Handle add button click event.
        this.addButton.setOnClickListener(x -> onAddClick(x));

        // Set adapter to load inventory list items.
        this.items = new ArrayList<>();
        // items starts empty, so print and export find no items until the first load in onResume.
        this.adapter = new InventoryAdapter(this.getActivity(), R.layout.item_inventory);
        this.listView = (ListView)view.findViewById(R.id.inventories_listView);
        this.listView.setOnItemClickListener(itemClickListener);
        this.listView.setAdapter(this.adapter);

        // Display tip if it has never been displayed yet.
        this.settings = new AppPreferences(this.getActivity());
        // The tip opens automatically only until its OK button has been pressed once; see
        // onTipConfirmed.
        boolean tipSeen = this.settings.getInventoriesTip();
        if (!tipSeen) {
            this.showTipDialog();
        }

        // Get category resources.
        this.categoryValues = getResources().getStringArray(R.array.inventory_category_values);
        // Read here, before onResume calls loadInventories, which uses both arrays to build the
        // count prefix.
        this.categoryTitles = getResources().getStringArray(R.array.inventory_category_titles);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is null after onDetach, so the title is set only while attached.
        if (listener != null) {
            listener.setTitle(this.getString(R.string.title_section_inventory));
        }
        // Reloads on every resume, keeping both filters, so items added or edited in
        // InventoryActivity show on return.
        this.loadInventories(this.searchQuery, this.categoryFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_inventory_all) {
            // Clears the category filter but keeps any search text.
            this.categoryFilter = null;
            this.loadInventories(this.searchQuery, null);
            return true;

        } else if (id == R.id.action_inventory_category) {
            this.showCategoryDialog();
            return true;

        } else if (id == R.id.action_tip) {
            this.showTipDialog();
            return true;

        } else if (id == R.id.action_print) {
            this.printInventory();
            return true;

        } else if (id == R.id.action_csv_export) {
            this.exportCsv();
            return true;
        }
        // Items not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void onAddClick(View v) {
        // Show inventory details.
        Intent i = new Intent(this.getActivity(), InventoryActivity.class);
        this.startActivity(i);
    }

    private void showCategoryDialog() {
        // Values are read here and captured for the click handler. The dialog shows titles, and
        // the index of the tapped title selects the value at the same index.
        String[] values = getResources().getStringArray(R.array.inventory_category_values);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(R.string.dialog_category_title);
        builder.setIcon(R.drawable.ic_inventory);
        builder.setItems(R.array.inventory_category_titles, (x, index) -> onCategoryPicked(values, x, index));
        builder.setNegativeButton(R.string.dialog_cancel, (x, index) -> x.dismiss());
        builder.create().show();
    }

    private void onCategoryPicked(String[] values, DialogInterface dialog, int index) {
        // Stores the value, not the title, because loadInventories and the count prefix both
        // expect a value.
        this.categoryFilter = values[index];
        this.loadInventories(searchQuery, this.categoryFilter);
    }

    private void showTipDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(R.string.inventories_title);
        builder.setIcon(R.drawable.ic_inventory);
        View tipLayout = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_tip, null);
        TextView tip = (TextView)tipLayout.findViewById(R.id.tip_textView);
        tip.setText(this.getString(R.string.inventories_tip));
        builder.setView(tipLayout);
        builder.setPositiveButton(R.string.button_ok, (x, i) -> onTipConfirmed(x, i));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onTipConfirmed(DialogInterface x, int i) {
        // Only the OK button saves the flag; if the dialog is closed another way, the tip opens
        // again the next time the view is created.
        this.settings.setInventoriesTip(true);
        x.dismiss();
    }
}
