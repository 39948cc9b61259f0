/*
 * Lists the events of one rearing in the current apiary and reloads them from the database into
 * the adapter on every resume, with a count header. The rearing comes from the "rearingid" and
 * "rearingname" extras or from saved state. The rearingEvents list filled by that load is what the
 * print and CSV actions read, so both work on the last loaded set. Tapping an event opens
 * RearingEventActivity with the event id and the rearing id and name, and coming back to this
 * screen triggers the reload again.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.adapter.RearingEventAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.RearingTask;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RearingEventsActivity extends AppCompatActivity {
    /**
     * Read in onCreate and written back in onSaveInstanceState; it filters the database query and
     * is forwarded to the event screen.
     */
    private String rearingId;
    private String rearingName;
    /**
     * Replaced on each call to loadRearingEvents; buildTableRows and buildHtml iterate it, so
     * exported and printed data match what the list shows.
     */
    private List<RearingTask> rearingEvents;
    private ArrayAdapter<RearingTask> adapter;
    private TextView summaryTextView;
    private ListView listView;
    private AppPreferences userPreferences = null;

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The clicked item is taken from the list view at the tapped position, which is
                // the RearingTask the adapter holds there.
                RearingTask rearingEvent = (RearingTask) listView.getItemAtPosition(position);
                Intent intent = new Intent(RearingEventsActivity.this, RearingEventActivity.class);
                intent.putExtra("id", rearingEvent.getId());
                intent.putExtra("rearingid", rearingId);
                intent.putExtra("rearingname", rearingName);
                startActivity(intent);
            } catch (Exception ex) {
            }
        }
    };

    /**
     * The four titles line up by position with the four cells built per row in buildTableRows;
     * changing one order without the other shifts the CSV columns.
     */
    private String[] getColumnTitles() {
        String[] columnTitles = new String[]{
                getString(R.string.rearing_date),
                getString(R.string.rearing_event_name),
                getString(R.string.rearing_event_notes),
                getString(R.string.rearing_event_completed)
        };
        return columnTitles;
    }

    /**
     * Builds one inner list per event, always in date, name, notes, completed order; with no
     * events the result is an empty list.
     */
    private List<List<String>> buildTableRows() {
        List<List<String>> rows = new ArrayList<>();
        for (RearingTask rearing : rearingEvents) {
            List<String> row = new ArrayList<>();
            row.add(rearing.getEventDate());
            row.add(rearing.getName());
            row.add(rearing.getNotes());
            row.add(rearing.getCompleted());
            rows.add(row);
        }
        return rows;
    }

    /**
     * Builds a bold section title followed by one "- " line per event, with label: value pairs
     * split by semicolons. With two events the result is the title line plus two event lines, each
     * ending in a break tag. With no events it still returns the title line, so the text is never
     * empty.
     */
    private String buildHtml() {
        String text;
        String title = getString(R.string.title_section_rearings);

        text = "<b>" + title + "</b><br/>";
        for (RearingTask rearing : rearingEvents) {
            text += "- ";
            text += getString(R.string.rearing_date) + ": " + rearing.getEventDate() + "; ";
            text += getString(R.string.rearing_event_name) + ": " + rearing.getName() + "; ";
            text += getString(R.string.rearing_event_notes) + ": " + rearing.getNotes() + "; ";
            text += getString(R.string.rearing_event_completed) + ": " + rearing.getCompleted() + "<br/>";
        }
        return text;
    }

    private String getExportTitle() {
        return getString(R.string.rearings_title);
    }

    /**
     * CsvFileWriter returns null when it cannot produce a file, and that case shows the generic
     * error toast instead of sharing.
     */
    private void exportCsv() {
        String title = getExportTitle();
        String[] columns = getColumnTitles();
        List<List<String>> rows = buildTableRows();
        File csvFile = CsvFileWriter.writeCsvFile(this, title, columns, rows);
        if (csvFile != null) {
            FileSharer.shareFile(this, csvFile);
        } else {
            String message = getString(R.string.dialog_error);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void printEvents() {
        try {
            String html = buildHtml();
            // Because buildHtml always contains the title, the empty-list check is the one that
            // decides between printing and the "no rearings" toast.
            if (!rearingEvents.isEmpty() && !TextUtils.isEmpty(html)) {
                Intent intent = new Intent(this, PrintActivity.class);
                intent.putExtra("html", html);
                startActivity(intent);
            } else {
                String message = getString(R.string.rearings_zero);
                Toast.makeText(RearingEventsActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            // Any exception while building the text or starting PrintActivity ends in the generic
            // error toast.
            String message = getString(R.string.dialog_error);
            Toast.makeText(RearingEventsActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadRearingEvents() {
        int size;
        // Events are scoped to the apiary currently chosen in preferences as well as to this
        // rearing.
        String apiaryId = userPreferences.getCurrentApiaryId();

        ApiaryDatabase apiaryDatabase = new ApiaryDatabase(this);
        apiaryDatabase.openDatabase();
        // Passes null for the two middle filters and "ASC" for the order; the database is opened
        // only for this query and closed before the results are used.
        rearingEvents = apiaryDatabase.listRearingEvents(apiaryId, rearingId, null, null, "ASC");
        apiaryDatabase.close();
        // Clearing first keeps repeated resumes from appending duplicate rows to the adapter.
        adapter.clear();
        for (RearingTask rearing : rearingEvents) {
            adapter.add(rearing);
        }

        // Header line: rearing name followed by the number of events
        size = rearingEvents.size();
        String prefix = rearingName + " - ";
        String summary;
        // A dedicated string replaces a count of zero. With three events the header reads the
        // rearing name, " - ", "3 " and the events label.
        if (size == 0) {
            summary = prefix + getString(R.string.rearing_events_zero);
        } else {
            summary = prefix + size + " " + getString(R.string.rearing_events_no);
        }
        summaryTextView.setText(summary);
    }

    /**
     * Shows a tip dialog with the rearings title and icon; getText keeps any styling in the tip
     * resource, and the OK button only dismisses.
     */
    private void showTip() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.rearings_title);
        alertDialogBuilder.setIcon(R.drawable.ic_queens);
        LayoutInflater layoutInflater = getLayoutInflater();
        // Inflated without a parent because the dialog builder attaches it through setView.
        View tipView = layoutInflater.inflate(R.layout.dialog_tip, null);
        TextView tipTextView = tipView.findViewById(R.id.tip_textView);
        CharSequence tipVaue = getText(R.string.rearings_tip);
        tipTextView.setText(tipVaue);
        alertDialogBuilder.setView(tipView);
        alertDialogBuilder.setPositiveButton(R.string.button_ok, (dialog, id) -> dialog.dismiss());
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rearing_events);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        userPreferences = new AppPreferences(this);

        Intent intent = getIntent();
        rearingId = intent.getStringExtra("rearingid");
        rearingName = intent.getStringExtra("rearingname");

        // Saved state takes precedence over the launching intent
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState.
            rearingId = savedInstanceState.getString("rearing_events_id_saved");
            rearingName = savedInstanceState.getString("rearing_events_name_saved");
        }

        summaryTextView = findViewById(R.id.rearing_events_zero);

        // The list starts empty and the adapter unfilled; the first load happens in onResume,
        // which runs after onCreate.
        rearingEvents = new ArrayList<>();
        adapter = new RearingEventAdapter(this, R.layout.item_rearing_event);

        listView = findViewById(R.id.rearing_events_listView);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rearing_events, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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

        // The up arrow closes this screen rather than building a parent navigation.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here picks up events added or edited in RearingEventActivity when the user
        // comes back.
        loadRearingEvents();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored under the keys onCreate reads back, so a recreated activity queries the same
        // rearing.
        savedInstanceState.putString("rearing_events_id_saved", rearingId);
        savedInstanceState.putString("rearing_events_name_saved", rearingName);
        super.onSaveInstanceState(savedInstanceState);
    }
}
