/*
 * Shows the current apiary's queens, each paired with its hive, in a list whose rows open a
 * details screen, and lets the user filter, search, sort, print and export that list. Every change
 * of filter, search text or sort order goes through reloadQueens, which queries the database with
 * the fragment's shared filter fields and then refills the adapter and the count line. At most one
 * of the starred, flagged, state, status and year filters is set at a time, because each choice
 * clears the others, while the search text and sort order carry over. onCreateView must run before
 * any reload, since it sets up the preferences, adapter, count view and value/title arrays that
 * reloadQueens reads; the first load happens in onResume.
 */
package com.soltavia.apiarybook;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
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
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.soltavia.apiarybook.adapter.QueenAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.Queen;
import com.soltavia.apiarybook.model2.QueenDetail;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The hosting activity must implement TitleListener, or onAttach throws and the fragment cannot
 * attach.
 */
public class QueensFragment extends Fragment
{
    /**
     * Stays null until onCreateView, which means reloadQueens and the sort and tip handlers can
     * only run after the view exists.
     */
    private AppPreferences preferences = null;
    private Button addButton;
    /**
     * Holds the result of the last query, so print and CSV export cover exactly the rows currently
     * shown, with their filters and search applied.
     */
    private List<QueenDetail> queens;
    private ArrayAdapter<QueenDetail> queenAdapter;
    private ListView listView;
    private TextView countView;
    private TitleListener listener;

    /**
     * Null while the search field is collapsed, which means no text search is applied.
     */
    private String searchQuery;
    /**
     * starredFilter and flaggedFilter are either the string "true" or null, where null means no
     * restriction on that flag.
     */
    private String starredFilter;
    private String flaggedFilter;
    private String stateFilter;
    private String statusFilter;
    private String yearFilter;
    /**
     * sortOrder is one of queen_sortby_values and is kept in preferences; pendingSortOrder holds
     * the sort dialog's current pick until OK is pressed.
     */
    private String sortOrder;
    private String pendingSortOrder;
    /**
     * These four arrays are used as parallel pairs: the index of a stored value in a values array
     * picks the label at the same index in the matching titles array.
     */
    private String[] stateValues;
    private String[] stateTitles;
    private String[] statusValues;
    private String[] statusTitles;

    /**
     * Opens QueenDetailsActivity for the tapped row, passing the row's hive and queen identifiers
     * as extras.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            try
            {
                // In a QueenDetail from listQueensWithHive, queenSource, queenOrigin and queenNote
                // hold the hive id, hive number and hive-queen id. Any exception here leaves the
                // list as it is.
                QueenDetail q = (QueenDetail) listView.getItemAtPosition(position);
                Intent i = new Intent(getActivity(), QueenDetailsActivity.class);
                i.putExtra("hiveid", q.getQueenSource());
                i.putExtra("hiveno", q.getQueenOrigin());
                i.putExtra("hivequeenid", q.getQueenNote());
                i.putExtra("queenid", q.getId());
                startActivity(i);
            } catch (Exception e)
            {
            }
        }
    };

    /**
     * The tapped index comes from the titles list but indexes the values array, so both resource
     * arrays must have the same length and order.
     */
    private void showStateDialog()
    {
        final String[] values = getResources().getStringArray(R.array.queen_state_values);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
            .setTitle(R.string.dialog_state_title)
            .setIcon(R.drawable.ic_queens)
            .setItems(R.array.queen_state_titles, (dialog, which) -> onStateChosen(values, dialog, which))
            .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> dialog.dismiss())
            .create()
            .show();
    }

    private void showStatusDialog()
    {
        final String[] values = getResources().getStringArray(R.array.queen_status_values);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
            .setTitle(R.string.dialog_status_title)
            .setIcon(R.drawable.ic_queens)
            .setItems(R.array.queen_status_titles, (dialog, which) -> onStatusChosen(values, dialog, which))
            .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> dialog.dismiss())
            .create()
            .show();
    }

    /**
     * The picker spans eleven years, ending at the current year and starting ten years earlier,
     * and it opens on the current year.
     */
    private void showYearDialog()
    {
        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_queen_year, null);
        final int year = Calendar.getInstance().get(Calendar.YEAR);
        final NumberPicker numberPicker = layout.findViewById(R.id.queen_numberPicker);
        numberPicker.setMaxValue(year);
        numberPicker.setMinValue(year - 10);
        numberPicker.setValue(year);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
            .setTitle(R.string.dialog_queen_year_title)
            .setIcon(R.drawable.ic_queens)
            .setView(layout)
            .setPositiveButton(R.string.dialog_ok, (dialog, which) -> onYearChosen(numberPicker, dialog, which))
            .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> dialog.dismiss())
            .create()
            .show();
    }

    /**
     * Gives eight column names whose order must match the cells that buildExportRows adds to each
     * row.
     */
    private String[] getExportHeaders()
    {
        String[] headers = new String[] {
                getString(R.string.queen_name), getString(R.string.queen_breed), getString(R.string.queen_year), getString(R.string.queen_description),
                getString(R.string.queen_date), getString(R.string.queen_state), getString(R.string.queen_status), getString(R.string.hive_no)
        };
        return headers;
    }

    /**
     * Builds one row per queen in the current list, turning stored state and status codes into
     * their display titles.
     */
    private List<List<String>> buildExportRows()
    {
        List<List<String>> rows = new ArrayList<>();
        List<String> stateList = Arrays.asList(stateValues);
        List<String> statusList = Arrays.asList(statusValues);
        for (QueenDetail queen : queens)
        {
            List<String> row = new ArrayList<>();
            row.add(queen.getName());
            row.add(queen.getBreed());
            row.add(queen.getYear());
            row.add(queen.getDescription());
            row.add(queen.getQueenDate());

            // A code not found in stateValues gives -1, and that case writes an empty cell so the
            // later columns stay under their headers.
            int stateIndex = stateList.indexOf(queen.getState());
            row.add(stateIndex != -1 ? stateTitles[stateIndex] : "");

            int statusIndex = statusList.indexOf(queen.getStatus());
            row.add(statusIndex != -1 ? statusTitles[statusIndex] : "");

            // The final cell is the hive number column, matching the last header.
            row.add(queen.getQueenOrigin());
            rows.add(row);
        }
        return rows;
    }

    /**
     * Unlike the CSV rows, a state or status that cannot be matched is left out of the line
     * entirely instead of being printed as an empty field.
     */
    private String buildPrintHtml()
    {
        List<String> stateList = Arrays.asList(stateValues);
        List<String> statusList = Arrays.asList(statusValues);
        // The section heading is always written, so the returned string is never empty, even when
        // there are no queens.
        String html = "<b>" + getString(R.string.title_section_queens) + "</b><br/>";
        for (QueenDetail queen : queens)
        {
            html += "- ";
            html += getString(R.string.queen_name) + ": " + queen.getName() + "; ";
            html += getString(R.string.queen_breed) + ": " + queen.getBreed() + "; ";
            html += getString(R.string.queen_year) + ": " + queen.getYear() + "; ";
            html += getString(R.string.queen_description) + ": " + queen.getDescription() + "; ";
            html += getString(R.string.queen_date) + ": " + queen.getQueenDate() + "; ";

            int stateIndex = stateList.indexOf(queen.getState());
            if (stateIndex != -1)
                html += getString(R.string.queen_state) + ": " + stateTitles[stateIndex] + "; ";

            int statusIndex = statusList.indexOf(queen.getStatus());
            if (statusIndex != -1)
                html += getString(R.string.queen_status) + ": " + statusTitles[statusIndex] + "; ";

            html += getString(R.string.hive_no) + ": " + queen.getQueenOrigin() + "<br/>";
        }
        return html;
    }

    /**
     * A null file from CsvFileWriter is treated as a failed write and shown as an error toast;
     * otherwise the file is handed to the share flow.
     */
    private void exportCsv()
    {
        String title = getExportTitle();
        String[] headers = getExportHeaders();
        List<List<String>> rows = buildExportRows();
        File file = CsvFileWriter.writeCsvFile(getActivity(), title, headers, rows);
        if (file != null)
        {
            FileSharer.shareFile(getActivity(), file);
        }
        else
        {
            Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    private String getExportTitle()
    {
        return getString(R.string.queens_title);
    }

    /**
     * Sets only the state filter and clears the flag, status and year filters, while the search
     * text and sort order stay as they were.
     */
    private void onStateChosen(String[] values, DialogInterface dialog, int index)
    {
        String choice = values[index];
        flaggedFilter = null;
        starredFilter = null;
        stateFilter = choice;
        statusFilter = null;
        yearFilter = null;
        reloadQueens(searchQuery, flaggedFilter, starredFilter, stateFilter, statusFilter, yearFilter, sortOrder);
    }

    private void onStatusChosen(String[] values, DialogInterface dialog, int index)
    {
        String choice = values[index];
        flaggedFilter = null;
        starredFilter = null;
        stateFilter = null;
        statusFilter = choice;
        yearFilter = null;
        reloadQueens(searchQuery, flaggedFilter, starredFilter, stateFilter, statusFilter, yearFilter, sortOrder);
    }

    /**
     * The picker's int value is stored as a string, for example 2 digits short of nothing: a
     * picked value of N becomes the text of N, and this is passed to the query like the other
     * filters.
     */
    private void onYearChosen(NumberPicker numberPicker, DialogInterface dialog, int which)
    {
        flaggedFilter = null;
        starredFilter = null;
        stateFilter = null;
        statusFilter = null;
        yearFilter = String.valueOf(numberPicker.getValue());
        reloadQueens(searchQuery, flaggedFilter, starredFilter, stateFilter, statusFilter, yearFilter, sortOrder);
    }

    /**
     * Only records the pick; nothing is saved or reloaded until onSortConfirmed runs.
     */
    private void onSortChosen(String[] values, DialogInterface dialog, int choice)
    {
        pendingSortOrder = values[choice];
    }

    /**
     * Persisting the order means onCreateView restores it the next time the fragment is built.
     */
    private void onSortConfirmed(DialogInterface dialog, int which)
    {
        sortOrder = pendingSortOrder;
        preferences.setQueenSortBy(sortOrder);
        reloadQueens(searchQuery, flaggedFilter, starredFilter, stateFilter, statusFilter, yearFilter, sortOrder);
    }

    /**
     * Marks the tip as seen so onCreateView stops showing it automatically.
     */
    private void onTipConfirmed(DialogInterface dialog, int which)
    {
        preferences.setQueensTip(Boolean.TRUE);
        dialog.dismiss();
    }

    /**
     * An empty list gives the queens_zero toast instead of opening PrintActivity, and any
     * exception while building or starting the print screen gives an error toast.
     */
    private void printQueens()
    {
        try
        {
            String html = buildPrintHtml();
            if (!queens.isEmpty() && !TextUtils.isEmpty(html))
            {
                Intent i = new Intent(getActivity(), PrintActivity.class);
                i.putExtra("html", html);
                startActivity(i);
            }
            else
            {
                Toast.makeText(getActivity(), getString(R.string.queens_zero), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
            Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a fresh database helper for each call and closes it once the query has returned, then
     * refills the adapter and rebuilds the count line from the same filter arguments.
     */
    private void reloadQueens(String search, String flagged, String starred, String state, String status, String year, String sort)
    {
        ApiaryDatabase database = new ApiaryDatabase(getActivity());
        database.openDatabase();
        // The second argument is always null and the direction is always "DESC"; the other filters
        // are passed straight through, with null meaning unused.
        queens = database.listQueensWithHive(
                preferences.getCurrentApiaryId(), null, search, flagged, starred, state, status, year, sort, "DESC");
        database.close();

        // The adapter is cleared and refilled in query order, so list positions match indexes into
        // queens.
        queenAdapter.clear();
        for (QueenDetail queen : queens)
            queenAdapter.add(queen);

        // Each active filter adds its label and " - " before the count, for example the flagged
        // label, then " - ", then "3" and the queens_no text when three flagged queens are found.
        String message = "";
        if (flagged != null)
        {
            message = getString(R.string.action_flagged) + " - ";
        }
        if (starred != null)
        {
            message += getString(R.string.action_starred) + " - ";
        }
        if (state != null)
        {
            // A state value missing from stateValues adds no label, but the query still uses it.
            int stateIndex = Arrays.asList(stateValues).indexOf(state);
            if (stateIndex != -1)
            {
                message += stateTitles[stateIndex] + " - ";
            }
        }
        if (status != null)
        {
            int statusIndex = Arrays.asList(statusValues).indexOf(status);
            if (statusIndex != -1)
            {
                message += statusTitles[statusIndex] + " - ";
            }
        }
        if (year != null)
        {
            message += year + " - ";
        }

        if (queens.size() == 0)
            message += getString(R.string.queens_zero);
        else
            message += queens.size() + " " + getString(R.string.queens_no);
        countView.setText(message);
    }

    /**
     * The stored sort order is preselected, and the index is -1 when that order is not in the
     * values array, so no item is checked.
     */
    private void showSortDialog()
    {
        final String[] values = getResources().getStringArray(R.array.queen_sortby_values);
        final int checkedItem = Arrays.asList(values).indexOf(sortOrder);
        // Resetting the pending pick to the current order lets OK without a tap keep the same
        // order; Cancel leaves sortOrder unchanged.
        pendingSortOrder = sortOrder;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(R.string.dialog_sortby_title)
                .setIcon(R.drawable.ic_sort)
                .setSingleChoiceItems(R.array.queen_sortby_titles, checkedItem, (dialog, which) -> onSortChosen(values, dialog, which))
                .setPositiveButton(R.string.dialog_ok, (dialog, which) -> onSortConfirmed(dialog, which))
                .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    /**
     * The tip dialog has only an OK button, which marks the tip as seen; the menu can reopen it at
     * any time.
     */
    private void showTipDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
            .setTitle(R.string.queens_title)
            .setIcon(R.drawable.ic_queens);

        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_tip, null);
        TextView tipView = layout.findViewById(R.id.tip_textView);
        tipView.setText(getString(R.string.queens_tip));
        builder.setView(layout);

        builder
            .setPositiveButton(R.string.button_ok, (dialog, which) -> onTipConfirmed(dialog, which))
            .create()
            .show();
    }

    /**
     * Returns the count that setQueenFlags reports, and callers treat exactly 1 as success; null
     * is passed for whichever flag is not being changed.
     */
    private int updateQueen(String queenId, String flagged, String starred)
    {
        ApiaryDatabase database = new ApiaryDatabase(getActivity());
        database.openDatabase();
        int result = database.setQueenFlags(queenId, flagged, starred);
        database.close();
        return result;
    }

    /**
     * Dialog, print, export, sort and tip items return early, and their handlers reload on their
     * own; the all, starred and flagged items fall through to the shared reset and reload at the
     * end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        int id = menuItem.getItemId();
        if (id == R.id.action_tip)
        {
            showTipDialog();
            return true;
        }
        else if (id == R.id.action_queens_all)
        {
            starredFilter = null;
            flaggedFilter = null;
        }
        else if (id == R.id.action_queens_starred)
        {
            starredFilter = "true";
            flaggedFilter = null;
        }
        else if (id == R.id.action_queens_flagged)
        {
            flaggedFilter = "true";
            starredFilter = null;
        }
        else if (id == R.id.action_queens_state)
        {
            showStateDialog();
            return true;
        }
        else if (id == R.id.action_queens_status)
        {
            showStatusDialog();
            return true;
        }
        else if (id == R.id.action_queens_year)
        {
            showYearDialog();
            return true;
        }
        else if (id == R.id.action_print)
        {
            printQueens();
            return true;
        }
        else if (id == R.id.action_csv_export)
        {
            exportCsv();
            return true;
        }
        else if (id == R.id.action_sort)
        {
            showSortDialog();
            return true;
        }
        else
            return super.onOptionsItemSelected(menuItem);

        // Choosing all, starred or flagged clears the state, status and year filters, so only one
        // kind of filter is ever active.
        stateFilter = null;
        statusFilter = null;
        yearFilter = null;
        reloadQueens(searchQuery, flaggedFilter, starredFilter, stateFilter, statusFilter, yearFilter, sortOrder);
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // The list is queried again on every resume, for example after returning from
        // QueenDetailsActivity, so it reflects the database at that moment.
        super.onResume();
        // listener is set in onAttach and cleared in onDetach, so it may be null here.
        if (listener != null)
            listener.setTitle(getString(R.string.title_section_queens));
        reloadQueens(searchQuery, flaggedFilter, starredFilter, stateFilter, statusFilter, yearFilter, sortOrder);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof TitleListener)
        {
            listener = (TitleListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Toggles the starred or flagged mark of the long-pressed row in the database and, when that
     * succeeds, in the adapter item as well.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Queen detail = (QueenDetail) listView.getItemAtPosition(info.position);
        int id = item.getItemId();

        if (id == R.id.action_starred)
        {
            // parseBoolean yields true only for "true" in any letter case, so null or any other
            // text counts as not starred and toggles to "true".
            boolean newFlag = !Boolean.parseBoolean(detail.getStarred());
            int result = updateQueen(detail.getId(), null, String.valueOf(newFlag));
            // Changing the adapter item in place and notifying the adapter refreshes that row
            // without a new query; any other result count leaves the item unchanged and shows an
            // error.
            if (result == 1)
            {
                queenAdapter.getItem(info.position).setStarred(String.valueOf(newFlag));
                queenAdapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        else if (id == R.id.action_flagged)
        {
            Boolean newFlag = !Boolean.parseBoolean(detail.getFlagged());
            int result = updateQueen(detail.getId(), String.valueOf(newFlag), null);
            if (result == 1)
            {
                queenAdapter.getItem(info.position).setFlagged(String.valueOf(newFlag));
                queenAdapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Enabling the options menu is what makes onCreateOptionsMenu and onOptionsItemSelected get
     * called for this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * Each item title shows the opposite of the row's current mark, so a starred queen is offered
     * the unstar title and an unstarred one the star title.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.queens_list, menu);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Queen detail = (QueenDetail) listView.getItemAtPosition(info.position);

        boolean flagged = Boolean.parseBoolean(detail.getFlagged());
        MenuItem flaggedItem = menu.findItem(R.id.action_flagged);
        flaggedItem.setTitle(getString(flagged ? R.string.action_queen_unflagged : R.string.action_queen_flagged));

        boolean starred = Boolean.parseBoolean(detail.getStarred());
        MenuItem starredItem = menu.findItem(R.id.action_starred);
        starredItem.setTitle(getString(starred ? R.string.action_queen_notstarred : R.string.action_queen_starred));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.queens, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Each text change sets searchQuery and reloads at once, so submitting needs no further
        // action and is consumed by returning true.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query)
            {
                searchQuery = query;
                reloadQueens(searchQuery, flaggedFilter, starredFilter, stateFilter, statusFilter, yearFilter, sortOrder);
                return false;
            }
        });
        // Collapsing the search field clears the query and reloads, so the text search never stays
        // applied while the field is hidden.
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item)
            {
                searchQuery = null;
                reloadQueens(searchQuery, flaggedFilter, starredFilter, stateFilter, statusFilter, yearFilter, sortOrder);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item)
            {
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Builds the list, adapter and count view and reads the state and status arrays and the saved
     * sort order, all of which reloadQueens needs before onResume makes the first load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_queens, container, false);

        // get options
        stateValues = getResources().getStringArray(R.array.queen_state_values);
        stateTitles = getResources().getStringArray(R.array.queen_state_titles);
        statusValues = getResources().getStringArray(R.array.queen_status_values);
        statusTitles = getResources().getStringArray(R.array.queen_status_titles);

        // configure counter
        countView = view.findViewById(R.id.queens_zero);

        // configure action button; clicking it does nothing
        addButton = view.findViewById(R.id.queens_button_add);
        addButton.setOnClickListener(v -> {
        });

        queens = new ArrayList<QueenDetail>();
        queenAdapter = new QueenAdapter(getActivity(), R.layout.item_queen);

        listView = view.findViewById(R.id.queens_listView);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(queenAdapter);
        registerForContextMenu(listView);

        preferences = new AppPreferences(getActivity());
        // The tip opens automatically each time the view is created until the user confirms it.
        if (!preferences.getQueensTip())
            showTipDialog();
        sortOrder = preferences.getQueenSortBy();
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Clearing the listener after detaching is why onResume checks it for null before setting the
     * title.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }
}
