package com.soltavia.apiarybook;

import android.content.Context;
import android.content.DialogInterface;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.soltavia.apiarybook.adapter.HiveAdapter;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;
import com.soltavia.apiarybook.util.SubscriptionHelper;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.model2.HiveRecord;
import com.soltavia.apiarybook.model2.HiveRecordExtra;
import com.soltavia.apiarybook.model2.ColorTag;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.dialog.SubscriptionTipDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fragment listing the hives of the current apiary.
 */
public class HivesFragment extends Fragment
{
    // Callbacks interface
    private TitleListener listener;

    // Member variables
    private AppPreferences preferences = null;
    private TextView zeroText;
    private SwipeRefreshLayout swipeRefresh;
    private ListView listView;
    private List<HiveRecordExtra> hives;
    private ArrayAdapter<HiveRecordExtra> hiveAdapter;
    private String searchQuery;
    private String stateFilter;
    private String strengthFilter;
    private String typeFilter;
    private String sortBy;
    private String pendingSortBy;
    private String[] stateValues, stateTitles, strengthTitles, strengthValues, typeTitles, typeValues;
    private String flaggedFilter;
    private String starredFilter;
    private String labelFilter;
    private Button addButton;

    public HivesFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Report the fragment has menu items to populate the action bar
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_hives, container, false);
        preferences = new AppPreferences(getActivity());

        // Hive states
        stateValues = getResources().getStringArray(R.array.hive_state_values);
        stateTitles = getResources().getStringArray(R.array.hive_state_titles);

        // Bees strength
        strengthTitles = getResources().getStringArray(R.array.hive_bees_strengthtype_titles);
        strengthValues = getResources().getStringArray(R.array.hive_bees_strengthtype_values);

        // Types
        typeTitles = getResources().getStringArray(R.array.hive_type_titles);
        typeValues = getResources().getStringArray(R.array.hive_type_values);

        // Initialize views
        zeroText = (TextView) rootView.findViewById(R.id.hives_zero);
        addButton = (Button) rootView.findViewById(R.id.hives_button_add);
        addButton.setOnClickListener(v -> onAddClick(v));

        // Initialize the variables
        hives = new ArrayList<>();
        hiveAdapter = new HiveAdapter(getActivity(), R.layout.item_hive);

        // Initialize listview
        listView = (ListView) rootView.findViewById(R.id.hives_listView);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(hiveAdapter);

        // Code to implement swipe to refresh
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.hives_swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.darkyellow);
        // A swipe reloads with all current filters, the search text and the sort kept.
        swipeRefresh.setOnRefreshListener(() -> reloadHives());

        // Show an information dialog
        if (!preferences.getHivesTip())
        {
            showTipDialog();
        }

        // Get the saved sort option
        sortBy = preferences.getHiveSortBy();

        return rootView;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The host must implement TitleListener. Any other host fails at once here instead of
        // failing later when the title is set.
        if(context instanceof TitleListener)
        {
            listener = (TitleListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Set header title
        if(listener != null)
        {
            listener.setTitle(getString(R.string.title_section_hives));
        }

        // Load hives
        loadHives(searchQuery, flaggedFilter, starredFilter, stateFilter, labelFilter, strengthFilter, typeFilter, sortBy);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Prevent memory leaks
        listener = null;
    }

    // Code to add an option menu with search functionality
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.hives, menu);

        // Get the search menu item
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String s)
            {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s)
            {
                // Set filter and load hives
                searchQuery = s;
                loadHives(searchQuery, flaggedFilter, starredFilter, stateFilter, labelFilter, strengthFilter, typeFilter, sortBy);
                return false;
            }
        });

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem)
            {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem)
            {
                // Reset filter and load hives
                searchQuery = null;
                loadHives(searchQuery, flaggedFilter, starredFilter, stateFilter, labelFilter, strengthFilter, typeFilter, sortBy);
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    // Code to add option menu actions
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_tip)
        {
            // Show an information dialog
            showTipDialog();
            return true;
        }
        if (id == R.id.action_hives_all)
        {
            // Reset the state, label and type filters and load all the hives
            flaggedFilter = null;
            starredFilter = null;
            stateFilter = null;
            labelFilter = null;
            strengthFilter = null;
            typeFilter = null;
            loadHives(searchQuery, null, null, null, null, null, null, sortBy);
            return true;
        }
        if (id == R.id.action_hives_starred)
        {
            // Reset the state, label and type filters and load the hives
            flaggedFilter = null;
            // Flagged and starred are passed as the string "true" when on and null when off. They
            // are never "false".
            starredFilter = "true";
            stateFilter = null;
            labelFilter = null;
            strengthFilter = null;
            typeFilter = null;
            loadHives(searchQuery, null, "true", null, null, null, null, sortBy);
            return true;
        }
        if (id == R.id.action_hives_flagged)
        {
            // Reset the state, label and type filters and load the hives
            flaggedFilter = "true";
            starredFilter = null;
            stateFilter = null;
            labelFilter = null;
            strengthFilter = null;
            typeFilter = null;
            loadHives(searchQuery, "true", null, null, null, null, null, sortBy);
            return true;
        }
        if (id == R.id.action_hives_status)
        {
            // Show the status dialog
            showStatusDialog();
            return true;
        }
        if (id == R.id.action_hives_strength)
        {
            // Show the strength dialog
            showStrengthDialog();
            return true;
        }
        if (id == R.id.action_hives_label)
        {
            // Show the labels dialog
            showLabelDialog();
            return true;
        }
        if (id == R.id.action_graph)
        {
            // Display the graph
            openActivity(HivesGraphActivity.class);
            return true;
        }
        if (id == R.id.action_print)
        {
            // Print hives
            printHives();
            return true;
        }
        if (id == R.id.action_csv_export)
        {
            // Export hives to CSV file
            exportCsv();
            return true;
        }
        if (id == R.id.action_barcode)
        {
            // Show barcode generator
            openActivity(BarcodeActivity.class);
            return true;
        }
        if (id == R.id.action_nfc)
        {
            // Show NFC activity
            openActivity(HiveNfcActivity.class);
            return true;
        }
        if (id == R.id.action_sort)
        {
            // Show the hive sort by dialog
            showSortDialog();
            return true;
        }
        if (id == R.id.action_labels)
        {
            // Show the labels activity
            openActivity(LabelsActivity.class);
            return true;
        }
        if (id == R.id.action_hives_type)
        {
            // Show the type dialog
            showTypeDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Code to open an activity
    private void openActivity(Class activity)
    {
        Intent intent = new Intent(getActivity(), activity);
        startActivity(intent);
    }

    // Code to implement the add button click event
    private void onAddClick(View view)
    {
        // Count the hives in the database
        int count = countHives();

        // Check if the maximum free hives has been exceeded (requires subscription)
        if (count >= preferences.getSubscriptionLimit() && !SubscriptionHelper.isActive(getActivity()))
        {
            // Show subscription information dialog
            showSubscriptionDialog();
        }
        else
        {
            // Create a new hive and open it
            openActivity(HiveActivity.class);
        }
    }

    // Code to set up a tip dialog
    private void showTipDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate the dialog with custom view
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_tip, null);

        // Set the tip text
        TextView tipTextView = (TextView) dialogView.findViewById(R.id.tip_textView);
        tipTextView.setText(getString(R.string.hives_tip));

        // Set the custom view
        builder.setView(dialogView);

        // Set the alert dialog title
        builder.setTitle(R.string.hives_title);

        // Set the alert dialog icon
        builder.setIcon(R.drawable.ic_hives);

        // OK button click event
        builder.setPositiveButton(R.string.button_ok, (dialogInterface, i) -> onTipConfirmed(dialogInterface, i));

        // Display the dialog
        builder.create().show();
    }

    // Code to implement the OK button click event
    private void onTipConfirmed(DialogInterface dialogInterface, int i)
    {
        // Save the preference that it has been read
        preferences.setHivesTip(true);
        dialogInterface.dismiss();
    }

    // Set up sort dialog
    private void showSortDialog()
    {
        // Get sort titles and values
        String[] sortList = getResources().getStringArray(R.array.hive_sortby_values);
        // This is -1 when the saved sort is not among the values in hive_sortby_values.
        int index = Arrays.asList(sortList).indexOf(sortBy);
        pendingSortBy = sortBy;

        // Show the sort options with the current one selected
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_sortby_title);
        builder.setIcon(R.drawable.ic_sort);
        builder.setSingleChoiceItems(R.array.hive_sortby_titles, index, (dialogInterface, i) -> onSortSelected(sortList, dialogInterface, i));
        builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> onSortConfirmed(dialog, which));
        builder.setNegativeButton(R.string.dialog_cancel, (dialogInterface, i) -> dialogInterface.dismiss());
        builder.create().show();
    }

    // Code to implement the sort option selection
    private void onSortSelected(String[] sortList, DialogInterface dialogInterface, int i)
    {
        // The chosen value is held on tap and only goes into sortBy when OK is pressed.
        pendingSortBy = sortList[i];
    }

    // Code to implement the sort OK button click
    private void onSortConfirmed(DialogInterface dialog, int which)
    {
        // Save sort option in preferences and load hives
        sortBy = pendingSortBy;
        preferences.setHiveSortBy(sortBy);
        loadHives(searchQuery, flaggedFilter, starredFilter, stateFilter, labelFilter, strengthFilter, typeFilter, sortBy);
    }

    // Code to set up a status dialog
    private void showStatusDialog()
    {
        // Get status values
        String[] stateList = getResources().getStringArray(R.array.hive_state_values);

        // Show the state options
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_status_title);
        builder.setIcon(R.drawable.ic_hives);
        builder.setItems(R.array.hive_state_titles, (dialogInterface, i) -> onStatusSelected(stateList, dialogInterface, i));
        builder.setNegativeButton(R.string.dialog_cancel, (dialogInterface, i) -> dialogInterface.dismiss());
        builder.create().show();
    }

    // Code to implement the status option selection
    private void onStatusSelected(String[] stateList, DialogInterface dialogInterface, int i)
    {
        // Load the hives
        stateFilter = stateList[i];
        flaggedFilter = null;
        starredFilter = null;
        labelFilter = null;
        strengthFilter = null;
        typeFilter = null;
        loadHives(searchQuery, flaggedFilter, starredFilter, stateFilter, labelFilter, strengthFilter, typeFilter, sortBy);
    }

    // Code to set up a strength dialog
    private void showStrengthDialog()
    {
        // Get strength values
        String[] strengthList = getResources().getStringArray(R.array.hive_bees_strengthtype_values);

        // Show the strength options
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_strengthtype_title);
        builder.setIcon(R.drawable.ic_hives);
        builder.setItems(R.array.hive_bees_strengthtype_titles, (dialogInterface, i) -> onStrengthSelected(strengthList, dialogInterface, i));
        builder.setNegativeButton(R.string.dialog_cancel, (dialogInterface, i) -> dialogInterface.dismiss());
        builder.create().show();
    }

    // Code to implement the strength option selection
    private void onStrengthSelected(String[] strengthList, DialogInterface dialogInterface, int i)
    {
        // Load the hives
        strengthFilter = strengthList[i];
        stateFilter = null;
        flaggedFilter = null;
        starredFilter = null;
        labelFilter = null;
        typeFilter = null;
        loadHives(searchQuery, flaggedFilter, starredFilter, stateFilter, labelFilter, strengthFilter, typeFilter, sortBy);
    }

    // Load the labels
    private List<ColorTag> loadLabels()
    {
        // Get labels from database
        ApiaryDatabase dh = new ApiaryDatabase(getActivity());
        dh.openDatabase();
        // Labels come back in ascending order, and the dialog lists them in that order. With no
        // labels, the dialog shows no items and can only be cancelled.
        List<ColorTag> labels = dh.listLabels("ASC", null);
        dh.close();
        return labels;
    }

    // Set up label dialog
    private void showLabelDialog()
    {
        // Load the labels
        List<ColorTag> labelList= loadLabels();

        // Put into a list
        List<CharSequence> newLabelList = new ArrayList<CharSequence>();
        for (ColorTag label : labelList)
        {
            newLabelList.add(label.getName());
        }
        final CharSequence[] labels = (CharSequence[]) newLabelList.toArray(new CharSequence[newLabelList.size()]);

        // Show the label options
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_label_title);
        builder.setIcon(R.drawable.ic_label);
        builder.setItems(labels, (dialogInterface, i) -> onLabelSelected(labels, dialogInterface, i));
        builder.setNegativeButton(R.string.dialog_cancel, (dialogInterface, i) -> dialogInterface.dismiss());
        builder.create().show();
    }

    // Code to implement the label selection
    private void onLabelSelected(final CharSequence[] labels, DialogInterface dialogInterface, int i)
    {
        // The filter uses the label's name, not an id, so two labels with the same name cannot be
        // told apart.
        labelFilter = labels[i].toString();
        flaggedFilter = null;
        starredFilter = null;
        stateFilter = null;
        strengthFilter = null;
        typeFilter = null;
        loadHives(searchQuery, flaggedFilter, starredFilter, stateFilter, labelFilter, strengthFilter, typeFilter, sortBy);
    }

    // Load the hives
    private void loadHives(final String filter, final String flagged, final String starred, final String state, final String label, final String strength, final String type, final String sort)
    {
        // Get apiary from preferences
        String apiaryId = preferences.getCurrentApiaryId();

        // Get all hives for this apiary and update the display
        ApiaryDatabase dh = new ApiaryDatabase(getActivity());
        dh.openDatabase();
        // Every filter goes to the query at once, but the menu and dialog handlers clear all but
        // one, so at most one of flagged, starred, state, label, strength or type is set. The
        // search text and sort order are kept as they are. The sort direction is always "DESC";
        // only the sort column comes from the user.
        hives = dh.listHivesWithQueen(apiaryId, filter, flagged, starred, state, label, strength, type, sort, "DESC");
        dh.close();

        // Load listview adapter
        hiveAdapter.clear();
        for (HiveRecordExtra hive : hives)
        {
            hiveAdapter.add(hive);
        }

        // Display how many hives there are
        String text = "";

        // Show selected filters
        if(flagged != null)
        {
            // Plain assignment is enough here because flagged is the first part of the text to be
            // added.
            text = getString(R.string.action_flagged) + " - ";
        }
        if(starred != null)
        {
            text += getString(R.string.action_starred) + " - ";
        }
        if(label != null)
        {
            text += label + " - ";
        }
        if(state != null)
        {
            // Get index of the item in the state values array
            int index = java.util.Arrays.asList(stateValues).indexOf(state);
            if (index != -1)
            {
                // Show selected state
                text +=  stateTitles[index] + " - ";
            }
        }
        if(strength != null)
        {
            // Get index of the item in the strength values array
            int index = java.util.Arrays.asList(strengthValues).indexOf(strength);
            if (index != -1)
            {
                // Show selected strength
                text +=  strengthTitles[index] + " - ";
            }
        }
        if(type != null)
        {
            // Get index of the item in the type values array
            int index = java.util.Arrays.asList(typeValues).indexOf(type);
            if (index != -1)
            {
                // Show selected type
                text +=  typeTitles[index] + " - ";
            }
        }
        if(hives.size() == 0)
        {
            text += getString(R.string.hives_zero);
        }
        else
        {
            text += hives.size() + " " + getString(R.string.hives_no);
        }
        zeroText.setText(text);

        // The spinner is always turned off at the end, so the same method can finish both a swipe
        // refresh and any other reload.
        swipeRefresh.setRefreshing(false);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // If the row lookup or the cast fails, the tap is ignored without any message.
            try
            {
                // The list holds HiveRecordExtra items, which are used here as HiveRecord to read
                // the id passed under "id".
                HiveRecord selectedHive = (HiveRecordExtra) listView.getItemAtPosition(position);
                Intent intent = new Intent(getActivity(), HiveDetailsActivity.class);
                intent.putExtra("id", selectedHive.getId());
                startActivity(intent);
            }
            catch (Exception ex)
            {
                // Just in case get row fails, do nothing
            }
        }
    };

    // Reload the hives
    private void reloadHives()
    {
        // Reload the hives
        loadHives(searchQuery, flaggedFilter, starredFilter, stateFilter, labelFilter, strengthFilter, typeFilter, sortBy);
    }

    // Code to print the hives
    private void printHives()
    {
        try
        {
            // Format HTML to print
            String html = buildPrintHtml();

            // An empty hive list shows the "no hives" toast instead of opening the preview.
            if (!hives.isEmpty() && !TextUtils.isEmpty(html))
            {
                // Open print preview
                Intent printIntent = new Intent(getActivity(), PrintActivity.class);
                printIntent.putExtra("html", html);
                startActivity(printIntent);
            }
            else
            {
                // Display an informational toast message
                Toast.makeText(getActivity(), getString(R.string.hives_zero), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex)
        {
            // Just in case print fails, show an error message
            Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
        }
    }

    // Code to export hives to CSV file
    private void exportCsv()
    {
        String title = getExportTitle();
        String[] headers = getCsvHeaders();
        List<List<String>> data = buildCsvRows();

        // A null result means the file could not be written. It is reported by a toast, and
        // nothing is shared.
        File file = CsvFileWriter.writeCsvFile(getActivity(), title, headers, data);

        if (file != null)
        {
            FileSharer.shareFile(getActivity(), file);
        }
        else
        {
            Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    // Returns the title of the export file
    private String getExportTitle()
    {
        return getString(R.string.hives_title);
    }

    // Returns the CSV header row
    private String[] getCsvHeaders()
    {
        // The order here must match the cells added in buildCsvRows: ten columns, with the label
        // last.
        return new String[]
                {
                        getString(R.string.hive_no),
                        getString(R.string.hive_framesno),
                        getString(R.string.hive_description),
                        getString(R.string.hive_date),
                        getString(R.string.hive_state),
                        getString(R.string.hive_bees_strength),
                        getString(R.string.hive_bees_strengthtype),
                        getString(R.string.queen_name),
                        getString(R.string.queen_year),
                        getString(R.string.label_title)
                };
    }

    // Builds the CSV data rows
    private List<List<String>> buildCsvRows()
    {
        List<List<String>> rows = new ArrayList<>();
        List<String> stateList = java.util.Arrays.asList(stateValues);
        List<String> strengthList = java.util.Arrays.asList(strengthValues);

        for (HiveRecordExtra h : hives)
        {
            List<String> row = new ArrayList<>();
            row.add(h.getHiveNo());
            row.add(h.getFramesNo());
            row.add(h.getDescription());
            row.add(h.getHiveDate());

            // State and strength type are exported as their display titles. A stored value not
            // found in the value array gives an empty cell, so the row keeps all ten columns.
            int li = stateList.indexOf(h.getHiveState());
            row.add(li != -1 ? stateTitles[li] : "");

            // The raw strength value is written as is, but the print layout adds a "%" after it.
            row.add(h.getBeeStrength());

            int ti = strengthList.indexOf(h.getBeeStrengthType());
            row.add(ti != -1 ? strengthTitles[ti] : "");

            row.add(h.getQueenName());
            row.add(h.getQueenYear());
            row.add(h.getLabel());

            rows.add(row);
        }

        return rows;
    }

    // Code to format the HTML to print
    private String buildPrintHtml()
    {
        List<String> stateList = java.util.Arrays.asList(stateValues);
        List<String> strengthList = java.util.Arrays.asList(strengthValues);

        String html = "<b>" + getString(R.string.title_section_hives) + "</b><br/>";

        for (HiveRecordExtra h : hives)
        {
            html += "- ";
            html += getString(R.string.hive_no) + ": " + h.getHiveNo() + "; ";
            html += getString(R.string.hive_framesno) + ": " + h.getFramesNo() + "; ";
            html += getString(R.string.hive_description) + ": " + h.getDescription() + "; ";
            html += getString(R.string.hive_date) + ": " + h.getHiveDate() + "; ";

            // A state not found in the value array drops the whole state field from the printed
            // line.
            int stateIndex = stateList.indexOf(h.getHiveState());
            if (stateIndex != -1)
            {
                html += getString(R.string.hive_state) + ": " + stateTitles[stateIndex] + "; ";
            }

            html += getString(R.string.hive_bees_strength) + ": " + h.getBeeStrength() + "%; ";

            int strengthIndex = strengthList.indexOf(h.getBeeStrengthType());
            if (strengthIndex != -1)
            {
                html += getString(R.string.hive_bees_strengthtype) + ": " + strengthTitles[strengthIndex] + "; ";
            }

            // Queen name and year are left out when empty, while the other fields are always
            // printed, even if blank.
            if(!TextUtils.isEmpty(h.getQueenName()))
                html += getString(R.string.queen_name) + ": " + h.getQueenName() + "; ";

            // The queen year is the last field printed, so it gets no "; " after it.
            if(!TextUtils.isEmpty(h.getQueenYear()))
                html += getString(R.string.queen_year) + ": " + h.getQueenYear();

            html += "<br/>";
        }

        return html;
    }

    // Set up a type dialog
    private void showTypeDialog()
    {
        // Get type values
        String[] typeList = getResources().getStringArray(R.array.hive_type_values);

        // Show the type options
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_hivetype_title);
        builder.setIcon(R.drawable.ic_hives);
        builder.setItems(R.array.hive_type_titles, (dialogInterface, i) -> onTypeSelected(typeList, dialogInterface, i));
        builder.setNegativeButton(R.string.dialog_cancel, (dialogInterface, i) -> dialogInterface.dismiss());
        builder.create().show();
    }

    // Code to implement the type option selection
    private void onTypeSelected(String[] typeList, DialogInterface dialogInterface, int i)
    {
        // Picking a type clears every other category filter but keeps the search text.
        typeFilter = typeList[i];
        flaggedFilter = null;
        starredFilter = null;
        stateFilter = null;
        labelFilter = null;
        strengthFilter = null;
        loadHives(searchQuery, flaggedFilter, starredFilter, stateFilter, labelFilter, strengthFilter, typeFilter, sortBy);
    }

    // Count the hives in the apiary
    private int countHives()
    {
        // Each count opens and closes its own database connection, so no connection is kept
        // between add clicks.
        ApiaryDatabase dh = new ApiaryDatabase(getActivity());
        dh.openDatabase();
        int count = dh.countHives();
        dh.close();
        return count;
    }

    // Show subscription information dialog
    private void showSubscriptionDialog()
    {
        try
        {
            // Show the dialog
            SubscriptionTipDialog dialog = new SubscriptionTipDialog();

            // Add the text to the dialog
            Bundle b = new Bundle();
            // The dialog reads its message from the "text" key of this bundle.
            b.putString("text", getString(R.string.subscription_limit));
            dialog.setArguments(b);
            dialog.show(getActivity().getSupportFragmentManager(), "SubscriptionDialogFragment");
        }
        catch (Exception ex)
        {
            Log.e("HivesFragment", ex.toString());
        }
    }
}
