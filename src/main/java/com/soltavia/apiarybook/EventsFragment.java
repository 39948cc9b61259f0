/*
 * Lists the events of the current apiary, narrowed by search text and an upcoming or past filter.
 * The fields searchQuery, upcomingFilter and pastFilter hold the current criteria. Every menu
 * choice, search change and resume passes all three to loadEvents, which reloads from
 * ApiaryDatabase, refills the adapter and writes a status line. The events field keeps the last
 * loaded list, so print and CSV export cover only the entries currently shown. onCreateView must
 * run before any load, because it creates the adapter, label and preferences that loadEvents uses.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.soltavia.apiarybook.adapter.EventAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.Trip;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the events of the current apiary. It offers text search, upcoming/all/past filters, print,
 * CSV export and links to the suggested events and notifications screens. The host context must
 * implement TitleListener, or onAttach throws.
 */
public class EventsFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach; onResume sets the title only while it is non-null.
     */
    private TitleListener listener;

    private Button addButton;
    private TextView zeroTextView;

    /**
     * Both this text and the image button below open EventsSuggestedActivity.
     */
    private TextView suggestedTextView;
    private ImageButton suggestedImageButton;

    /**
     * Holds the filtered result of the last load, and starts as an empty list in onCreateView.
     */
    private List<Trip> events;
    private ListView listView;
    private ArrayAdapter<Trip> adapter;

    /**
     * Updated on each text change in the SearchView and reset to null when the search collapses,
     * so a null value means no text filter.
     */
    private String searchQuery;
    /**
     * Either "true" or null. The menu handlers set pastFilter to null whenever this is "true", and
     * the reverse, so at most one of the two is ever non-null.
     */
    private String upcomingFilter;
    private String pastFilter;

    private AppPreferences preferences = null;

    /**
     * An event row in the list was selected. Start the EventActivity for this event.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The adapter and events hold the same list after loadEvents, so the position
                // picks the entry shown in that row.
                Trip selectedEvent = (Trip) listView.getItemAtPosition(position);

                Intent intent = new Intent(getActivity(), EventActivity.class);
                // The "id" extra selects an existing event; onAddClick opens EventActivity without
                // it to create one.
                intent.putExtra("id", selectedEvent.getId());
                startActivity(intent);

            } catch (Exception e) {

            }
        }
    };


    /**
     * @return The titles for the events columns
     */
    private String[] getColumnTitles() {
        // Six titles, in the same order as the six cells getRows adds for each event.
        String[] columnTitles = new String[]{
                getString(R.string.event_start_date),
                getString(R.string.event_end_date),
                getString(R.string.event_name),
                getString(R.string.event_location),
                getString(R.string.event_country),
                getString(R.string.event_description)
        };
        return columnTitles;
    }

    /**
     * @return The fields for the events as list of list.
     */
    private List<List<String>> getRows() {
        // Rows come from the filtered events list, so an export with a search or filter active
        // contains only the matches.
        List<List<String>> rows = new ArrayList<>();
        for (Trip event : events) {
            List<String> row = new ArrayList<>();
            row.add(event.getStartDate());
            row.add(event.getEndDate());
            row.add(event.getName());
            row.add(event.getLocation());
            row.add(event.getCountry());
            row.add(event.getDescription());
            rows.add(row);
        }
        return rows;
    }

    /**
     * @return An HTML summary of the events, used for printing.
     */
    private String buildHtml() {
        // Each event becomes one "- " line of "label: value; " pairs ended by a line break.
        String html = "<b>" + getString(R.string.title_section_events) + "</b><br/>";

        for (Trip event : events) {
            html += "- ";
            html += getString(R.string.event_start_date) + ": " + event.getStartDate() + "; ";
            html += getString(R.string.event_end_date) + ": " + event.getEndDate() + "; ";
            html += getString(R.string.event_name) + ": " + event.getName() + "; ";
            html += getString(R.string.event_location) + ": " + event.getLocation() + "; ";
            html += getString(R.string.event_country) + ": " + event.getCountry() + "; ";
            html += getString(R.string.event_description) + ": " + event.getDescription() + "<br/>";
        }
        return html;
    }

    /**
     * Export an events list into a CSV file.
     */
    private void exportCsv() {
        String title = getExportTitle();
        String[] columnTitles = getColumnTitles();
        List<List<String>> rows = getRows();

        // A null result is treated as failure and shows a generic error toast instead of sharing.
        File file = CsvFileWriter.writeCsvFile(getActivity(), title, columnTitles, rows);

        if (file != null) {
            FileSharer.shareFile(getActivity(), file);
        } else {
            Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @return The title to use for the exported events.
     */
    private String getExportTitle() {
        return getString(R.string.events_title);
    }

    /**
     * The Add button was clicked. Start the EventActivity to add a new event.
     *
     * @param view
     */
    private void onAddClick(View view) {
        // No "id" extra is added, so EventActivity starts without an existing event.
        openActivity(EventActivity.class);
    }

    /**
     * The suggested events text was clicked.
     *
     * @param view
     */
    private void onSuggestedTextClick(View view) {
        // Goes to the same screen as the suggested-events image button.
        openActivity(EventsSuggestedActivity.class);
    }

    /**
     * The suggested events button was clicked.
     *
     * @param view
     */
    private void onSuggestedButtonClick(View view) {
        openActivity(EventsSuggestedActivity.class);
    }

    /**
     * Takes a html snapshot of the list and sends it to PrintActivity for printing/saving.
     */
    private void printEvents() {
        try {
            String html = buildHtml();
            // The header alone makes the HTML non-empty, so emptiness is tested on events; with a
            // filter that matches nothing, the zero toast appears even if other events exist.
            if (!events.isEmpty() && !TextUtils.isEmpty(html)) {
                Intent intent = new Intent(getActivity(), PrintActivity.class);
                intent.putExtra("html", html);
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), getString(R.string.events_zero), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            // Any exception while building the HTML or starting PrintActivity shows a generic
            // error toast.
            Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Load the events from the database.
     */
    private void loadEvents(String searchQuery, String upcomingFilter, String pastFilter) {
        // The parameters shadow the fields of the same name, and every caller passes the fields
        // themselves.
        String currentApiaryId = preferences.getCurrentApiaryId();

        // Load the events
        ApiaryDatabase db = new ApiaryDatabase(getActivity());
        db.openDatabase();

        // Search text, upcoming and past criteria are passed through unchanged, together with
        // "DESC"; the remaining argument is null.
        events = db.listEvents(currentApiaryId, searchQuery, upcomingFilter, pastFilter, null, "DESC");

        db.close();

        // Clearing first prevents duplicates when the list reloads on every keystroke or resume.
        adapter.clear();
        for (Trip event : events) {
            adapter.add(event);
        }

        // Deal with a zero events
        String status = "";
        // Prefixes show which filter is active. For example, the upcoming filter with two matches
        // gives the event_upcoming string, then " - ", then "2 " and the events_no string.
        if (upcomingFilter != null) {
            status += getString(R.string.event_upcoming) + " - ";
        }
        if (pastFilter != null) {
            status += getString(R.string.event_past) + " - ";
        }
        // The zero message is used when nothing matches the current search and filter, not only
        // when the apiary has no events.
        if (events.size() == 0) {
            status += getString(R.string.events_zero);
        } else {
            status += events.size() + " " + getString(R.string.events_no);
        }

        zeroTextView.setText(status);
    }


    /**
     * Show the tip dialog.
     */
    private void showTip() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.events_title);
        dialogBuilder.setIcon(R.drawable.ic_event);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_tip, null);

        TextView vTextView = dialogView.findViewById(R.id.tip_textView);
        vTextView.setText(getString(R.string.events_tip));

        dialogBuilder.setView(dialogView);
        // Unlike the beehives tip, OK only dismisses and stores nothing; this tip is shown only
        // from the menu.
        dialogBuilder.setPositiveButton(R.string.button_ok, (dialog, which) -> dialog.dismiss());
        dialogBuilder.create().show();
    }

    /**
     * Open an activity
     *
     * @param activity
     */
    private void openActivity(Class activity) {
        // Opens the given screen with no extras; shared by the add and suggested-events handlers.
        Intent intent = new Intent(getActivity(), activity);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each handled id returns true; any other id goes to the superclass.
        int id = item.getItemId();

        if (id == R.id.action_tip) {
            showTip();
            return true;
        }

        if (id == R.id.action_print) {
            printEvents();
            return true;
        }

        if (id == R.id.action_csv_export) {
            exportCsv();
            return true;
        }

        if (id == R.id.action_notifications) {
            Intent intent = new Intent(getActivity(), NotificationsActivity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_events_upcoming) {
            // Setting one filter clears the other, and the search text is kept, so the reload
            // combines the new filter with the current query.
            upcomingFilter = "true";
            pastFilter = null;
            loadEvents(searchQuery, upcomingFilter, pastFilter);
            return true;
        }

        if (id == R.id.action_events_all) {
            // Clearing both filters shows all events that match the current search text.
            upcomingFilter = null;
            pastFilter = null;
            loadEvents(searchQuery, upcomingFilter, pastFilter);
            return true;
        }

        if (id == R.id.action_events_past) {
            upcomingFilter = null;
            pastFilter = "true";
            loadEvents(searchQuery, upcomingFilter, pastFilter);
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

        if (listener != null) {
            listener.setTitle(getString(R.string.title_section_events));
        }

        // Reusing the stored criteria keeps the chosen filter and search text when returning from
        // another screen.
        loadEvents(searchQuery, upcomingFilter, pastFilter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TitleListener) {
            listener = (TitleListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // R.menu.events supplies the search item and the ids handled in onOptionsItemSelected.
        inflater.inflate(R.menu.events, menu);

        // Configure the search view
        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing more, because each text change has already reloaded the
                // list.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke stores the text and runs a fresh database query with the current
                // filter.
                searchQuery = newText;
                loadEvents(searchQuery, upcomingFilter, pastFilter);
                return false;
            }
        });
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing clears the text filter and reloads with only the upcoming or past
                // filter still applied.
                searchQuery = null;
                loadEvents(searchQuery, upcomingFilter, pastFilter);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true allows the search view to expand.
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_events, container, false);
        // Get references to the controls in the layout
        zeroTextView = (TextView) view.findViewById(R.id.events_zero);

        addButton = (Button) view.findViewById(R.id.events_button_add);
        // A click passes through onAddClick to open EventActivity for a new event.
        addButton.setOnClickListener((v) -> onAddClick(v));

        suggestedTextView = (TextView) view.findViewById(R.id.events_suggested_TextView);
        suggestedTextView.setOnClickListener((v) -> onSuggestedTextClick(v));
        suggestedImageButton = (ImageButton) view.findViewById(R.id.events_suggested_ImageButton);
        suggestedImageButton.setOnClickListener((v) -> onSuggestedButtonClick(v));

        // Create the data adapter for the list view.
        events = new ArrayList<>();

        // The adapter starts empty and is first filled by loadEvents during onResume.
        adapter = new EventAdapter(getActivity(), R.layout.item_event);

        // Bind the data to the controls in the view.
        listView = (ListView) view.findViewById(R.id.events_listView);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setAdapter(adapter);

        // Must exist before onResume, since loadEvents reads the current apiary id from it.
        preferences = new AppPreferences(getActivity());

        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the fragment does not keep the activity after detaching.
        listener = null;
    }

}
