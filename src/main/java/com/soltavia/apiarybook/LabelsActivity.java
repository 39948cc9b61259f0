/*
 * Lists color labels with live search. It opens the editor for a tapped row or for a new label,
 * and exports the list as CSV or as printable HTML. The labels field holds whatever the last
 * loadLabels call fetched. The adapter, the count text, the CSV rows and the print HTML are all
 * built from it, so exports reflect any active search filter. onResume reloads with the current
 * searchQuery, so changes made in LabelActivity show on return. The search listeners update
 * searchQuery and reload on every text change, and clear the query when the search view collapses.
 */
package com.soltavia.apiarybook;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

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

public class LabelsActivity extends AppCompatActivity {

    /**
     * Result of the most recent listLabels call. It starts as an empty list in onCreate, before
     * the first onResume fills it.
     */
    private List<ColorTag> labels;
    private ArrayAdapter<ColorTag> adapter;
    private ListView listView;
    private TextView emptyView;
    private Button addButton;
    /**
     * Null means no filter. It is passed straight to listLabels and kept across onResume reloads.
     */
    private String searchQuery;

    /**
     * Read in parallel with colorValues: the title at index i is the display name for the color
     * value at index i.
     */
    private String[] colorTitles;
    private String[] colorValues;

    private AppPreferences settings = null;

    /**
     * Header order is name, description, color, the same order buildExportRows fills each row.
     */
    private String[] columnTitles(){
        String[] titles = {getString(R.string.label_name),
                getString(R.string.label_description),
                getString(R.string.label_color)};
        return titles;
    }

    private List<List<String>> buildExportRows(){
        List<List<String>> rowList = new ArrayList<>();
        List<String> cvl = Arrays.asList(colorValues);
        for(ColorTag label : labels){
            List<String> columnList = new ArrayList<>();
            columnList.add(label.getName());
            columnList.add(label.getDescription());
            // Maps the stored value to its display title. For example, a value at index 1 of
            // colorValues becomes colorTitles[1]. An unknown value gives an empty cell, so every
            // row keeps three columns.
            int color_index = cvl.indexOf(label.getColor());
            if (color_index != -1){
                columnList.add(colorTitles[color_index]);
            }else{
                columnList.add("");
            }
            rowList.add(columnList);
        }
        return rowList;
    }

    /**
     * Builds one line per label, such as "- Name: X; Color: Red; Description: Y<br/>". Unlike the
     * CSV, an unknown color drops the color part from the line altogether.
     */
    private String buildPrintHtml(){
        List<String> cvl = Arrays.asList(colorValues);
        String html = "<b>" + getString(R.string.title_section_labels) + "</b><br/>";
        for(ColorTag label : labels){
            html += "- ";
            html += getString(R.string.label_name) + ": " + label.getName() + "; ";
            int color_index = cvl.indexOf(label.getColor());
            if (color_index != -1){
                html += getString(R.string.label_color) + ": " + colorTitles[color_index] + "; ";
            }
            html += getString(R.string.label_description) + ": " + label.getDescription()  + "<br/>";
        }
        return html;
    }

    private void exportCsv(){
        // A null file from the writer is treated as failure, and an error toast is shown instead
        // of the share sheet.
        File file = CsvFileWriter.writeCsvFile(this, getExportTitle(), columnTitles(), buildExportRows());
        if (file != null){
            FileSharer.shareFile(this, file);
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private String getExportTitle(){
        return getString(R.string.labels_title);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Any exception while reading the row or starting the editor is caught, and the tap is
            // then ignored.
            try {
                ColorTag label = (ColorTag) listView.getItemAtPosition(position);
                Intent intent = new Intent(LabelsActivity.this, LabelActivity.class);
                // LabelActivity treats the presence of this id as edit mode.
                intent.putExtra("id", label.getId());
                startActivity(intent);
            } catch (Exception e) {
                return;
            }
        }
    };

    private void onAddClicked(View view){
        // No id extra is added, so LabelActivity opens a blank label to insert.
        Intent intent = new Intent(this, LabelActivity.class);
        startActivity(intent);
    }

    private void onTipDismissed(DialogInterface dialog, int which){
        settings.setLabelsTip(true);
        dialog.dismiss();

    }

    private void printLabels(){
        try{
            // The HTML is built before the empty check, so an empty list builds only the heading
            // and then discards it.
            String html = buildPrintHtml();
            if (!labels.isEmpty()){
                Intent intent = new Intent(this, PrintActivity.class);
                intent.putExtra("html", html);
                startActivity(intent);
            }else{
                Toast.makeText(this, getString(R.string.labels_zero), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void loadLabels(String query){
        // Opens and closes a database helper on each call. It runs from onResume and on every
        // search text change.
        ApiaryDatabase ab = new ApiaryDatabase(this);
        ab.openDatabase();
        // The sort direction and the query filter are both handled inside listLabels. A null query
        // comes from a cleared or collapsed search.
        labels = ab.listLabels("DESC", query);
        ab.close();
        // The adapter is cleared and then refilled item by item, so it always mirrors the labels
        // list.
        adapter.clear();
        for (ColorTag label : labels) {
            adapter.add(label);
        }
        if (labels.size() == 0) {
            emptyView.setText(getString(R.string.labels_zero));
        } else {
            // With 3 labels, this shows "3 " followed by the labels_no string.
            emptyView.setText(labels.size() + " " + getString(R.string.labels_no));
        }
    }

    private void showTip(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.labels_title);
        builder.setIcon(R.drawable.ic_label);
        LayoutInflater inflater = getLayoutInflater();
        View convertView = inflater.inflate(R.layout.dialog_tip, null);
        TextView textView = convertView.findViewById(R.id.tip_textView);
        textView.setText(getString(R.string.labels_tip));
        builder.setView(convertView);
        builder.setPositiveButton(R.string.button_ok, (dialog, which) -> onTipDismissed(dialog, which));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_labels);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        colorTitles = getResources().getStringArray(R.array.label_color_titles);
        colorValues = getResources().getStringArray(R.array.label_color_values);

        emptyView = (TextView) findViewById(R.id.labels_zero);

        addButton = (Button) findViewById(R.id.labels_button_add);
        addButton.setOnClickListener(view -> onAddClicked(view));

        labels = new ArrayList<>();
        adapter = new LabelAdapter(this, R.layout.item_label);
        listView = (ListView) findViewById(R.id.labels_listView);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);

        settings = new AppPreferences(this);
        // The tip opens on every launch until its OK button stores the flag in onTipDismissed.
        if(!settings.getLabelsTip()) {
            showTip();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.labels, menu);
        final MenuItem mSearch = menu.findItem(R.id.action_search);
        SearchView mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each text change filters at once. Submitting does nothing more, because the list
                // is already filtered.
                searchQuery = newText;
                loadLabels(searchQuery);
                return false;
            }
        });
        MenuItem.OnActionExpandListener onActionExpandListener = new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem mSearch) {
                // Collapsing the search view clears the filter and reloads every label.
                searchQuery = null;
                loadLabels(searchQuery);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem mSearch) {
                return true;
            }
        };
        mSearch.setOnActionExpandListener(onActionExpandListener);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_tip) {
            showTip();
            return true;
        } else if (id == R.id.action_print) {
            printLabels();
            return true;
        } else if (id == R.id.action_csv_export) {
            exportCsv();
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is loaded here rather than in onCreate, so labels added, edited or deleted in
        // LabelActivity appear on return, and any search text is kept.
        loadLabels(searchQuery);
    }

}
