/*
 * Lists color labels, optionally narrowed by a search text, and lets the user open, add, print or
 * export them. onCreateView reads the color arrays and builds the views and adapter, and onResume
 * then calls loadLabels. That method reloads the labels from the database, refills the adapter and
 * updates the count text. The search view sets searchQuery and reloads on each change. Print and
 * CSV export read the items field as last loaded and show each label's stored color value as its
 * title from the parallel color arrays.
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

import com.soltavia.apiarybook.adapter.LabelAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.ColorTag;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LabelFragment extends Fragment {

    /**
     * Host activity, set in onAttach and cleared in onDetach; used only to set the title in
     * onResume.
     */
    private TitleListener listener;

    /**
     * Labels from the last load. Print and export use this list, so they match what the list
     * shows.
     */
    private List<ColorTag> items;
    private ArrayAdapter<ColorTag> adapter;

    private TextView zeroText;
    private Button addButton;
    private ListView listView;

    /**
     * Null when the search view is collapsed; passed on to listLabels as it is.
     */
    private String searchQuery;
    private AppPreferences settings = null;

    /**
     * Parallel to colorValues: the title at index n belongs to value n, so both arrays need the
     * same length and order.
     */
    private String[] colorTitles;
    private String[] colorValues;

    /**
     * Writes one line per label after a bold heading. A color not found in colorValues, such as
     * null or an unknown value, drops the color part of that line.
     */
    private String buildPrintHtml() {
        // This local list hides the field of the same name; the field is read through this.
        List<String> colorValues = Arrays.asList(this.colorValues);
        String html = "<b>" + getString(R.string.title_section_labels) + "</b><br/>";
        for (ColorTag l: this.items) {
            html += "- ";
            html += getString(R.string.label_name) + ": " + l.getName() + "; ";

            int index = colorValues.indexOf(l.getColor());
            if (index != -1) {
                html += getString(R.string.label_color) + ": " + this.colorTitles[index] + "; ";
            }

            html += getString(R.string.label_description) + ": " + l.getDescription() + "<br/>";
        }
        return html;
    }

    /**
     * Header order must match the cell order in getExportRows: name, description, color.
     */
    private String[] getExportHeaders() {
        return new String[]{
                getString(R.string.label_name),
                getString(R.string.label_description),
                getString(R.string.label_color)
        };
    }

    private List<List<String>> getExportRows() {
        List<List<String>> rows = new ArrayList<>();
        List<String> colors = Arrays.asList(this.colorValues);
        for (ColorTag item : this.items) {
            List<String> row = new ArrayList<>();
            row.add(item.getName());
            row.add(item.getDescription());
            int index = colors.indexOf(item.getColor());
            // An unknown color becomes an empty cell, so every row keeps three cells.
            row.add(index != -1 ? this.colorTitles[index] : "");
            rows.add(row);
        }
        return rows;
    }

    private String getExportTitle() {
        return getString(R.string.labels_title);
    }

    private void exportCsv() {
        String title = getExportTitle();
        String[] headers = getExportHeaders();
        List<List<String>> rows = getExportRows();
        // A null file counts as a failed write and gives an error toast.
        File file = CsvFileWriter.writeCsvFile(this.getActivity(), title, headers, rows);
        if (file != null) {
            FileSharer.shareFile(this.getActivity(), file);
        } else {
            Toast.makeText(this.getActivity(), getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The heading keeps the HTML non-empty, so an empty label list is what triggers the "no
     * labels" toast. Any exception gives an error toast.
     */
    private void printLabels() {
        try {
            String html = this.buildPrintHtml();
            if (!TextUtils.isEmpty(html) && !this.items.isEmpty()) {
                Intent i = new Intent(this.getActivity(), PrintActivity.class);
                i.putExtra("html", html);
                this.startActivity(i);
            } else {
                Toast.makeText(this.getActivity(), getString(R.string.labels_zero), Toast.LENGTH_SHORT).show();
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
                ColorTag l = (ColorTag)listView.getItemAtPosition(position);

                // Open activity to show label details, edit mode.
                Intent i = new Intent(getActivity(), LabelActivity.class);
                // The id opens LabelActivity on that label; onAddClick starts it without one for a
                // new label.
                i.putExtra("id", l.getId());
                startActivity(i);
            } catch (Exception e) {
                // Do nothing. If we cannot open the label activity, just do nothing.
            }
        }
    };

    /**
     * Runs only after onCreateView has set adapter and zeroText. It opens the database for one
     * query sorted "DESC", closes it, then replaces items and the adapter contents. Example: three
     * labels give "3 " plus the labels_no string.
     */
    private void loadLabels(String search) {

        // Load labels from database table.
        ApiaryDatabase database = new ApiaryDatabase(this.getActivity());
        database.openDatabase();
        this.items = database.listLabels("DESC", search);
        database.close();

        // Refresh adapter.
        this.adapter.clear();
        for (ColorTag l : this.items) {
            this.adapter.add(l);
        }

        // Show label count or 'no labels' text.
        String txt = "";
        if (this.items.size() == 0) {
            txt += this.getString(R.string.labels_zero);
        } else {
            txt += this.items.size() + " " + this.getString(R.string.labels_no);
        }
        this.zeroText.setText(txt);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement TitleListener; otherwise attaching throws a RuntimeException.
        if (context instanceof TitleListener) {
            this.listener = (TitleListener)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed for the menu callbacks below to be called.
        this.setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.labels, menu);

        // Get search menu item.
        MenuItem searchItem = menu.findItem(R.id.action_search);

        // Get the SearchView and reload the list when the query changes.
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String query) {
                // Each change of the text reloads from the database; returning false leaves
                // default handling to the SearchView.
                searchQuery = query;
                loadLabels(searchQuery);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit needs no extra work, since the list already follows the text.
                return true;
            }
        });

        // Handle search view close event.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Returning true allows the search view to expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Clear the search and reload the list.
                searchQuery = null;
                loadLabels(searchQuery);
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
        View view = inflater.inflate(R.layout.fragment_labels, container, false);

        // Get color resources.
        this.colorTitles = getResources().getStringArray(R.array.label_color_titles);
        // Read before the list is loaded, since print and export map colors through these arrays.
        this.colorValues = getResources().getStringArray(R.array.label_color_values);

        // Get views.
        this.zeroText = (TextView)view.findViewById(R.id.labels_zero);
        this.addButton = (Button)view.findViewById(R.id.labels_button_add);

        // Handle add button click event.
        this.addButton.setOnClickListener(x -> onAddClick(x));

        // Set adapter to load label list items.
        this.items = new ArrayList<>();
        // items starts empty, so print and export find nothing until the first load in onResume.
        this.adapter = new LabelAdapter(this.getActivity(), R.layout.item_label);
        this.listView = (ListView)view.findViewById(R.id.labels_listView);
        this.listView.setOnItemClickListener(itemClickListener);
        this.listView.setAdapter(this.adapter);

        // Display tip if it has never been displayed yet.
        this.settings = new AppPreferences(this.getActivity());
        // The tip opens automatically until its OK button has been pressed once.
        boolean tipSeen = this.settings.getLabelsTip();
        if (!tipSeen) {
            this.showTipDialog();
        }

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
            listener.setTitle(this.getString(R.string.title_section_labels));
        }
        // Reloads on each resume, keeping the search text, so changes made in LabelActivity appear
        // on return.
        this.loadLabels(this.searchQuery);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_tip) {
            this.showTipDialog();
            return true;

        } else if (id == R.id.action_print) {
            this.printLabels();
            return true;

        } else if (id == R.id.action_csv_export) {
            this.exportCsv();
            return true;
        }
        // Items not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void onAddClick(View v) {
        // Show label details.
        Intent i = new Intent(this.getActivity(), LabelActivity.class);
        this.startActivity(i);
    }

    private void showTipDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(R.string.labels_title);
        builder.setIcon(R.drawable.ic_label);
        View tipLayout = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_tip, null);
        TextView tip = (TextView)tipLayout.findViewById(R.id.tip_textView);
        tip.setText(this.getString(R.string.labels_tip));
        builder.setView(tipLayout);
        builder.setPositiveButton(R.string.button_ok, (x, i) -> onTipConfirmed(x, i));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onTipConfirmed(DialogInterface x, int i) {
        // Only OK stores the flag. Closing the dialog another way leaves it unset, so the tip
        // shows again on the next onCreateView.
        this.settings.setLabelsTip(true);
        x.dismiss();
    }
}
