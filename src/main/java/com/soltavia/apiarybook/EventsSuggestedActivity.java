/*
 * Lists suggested events for the country option stored in preferences, fetched from the remote
 * service, and offers CSV export, printing, sharing a link, and opening an event's detail screen.
 * onResume refreshes every time the screen comes to the front, and choosing a country in
 * CountryOptionDialog calls onCountryOptionSet, which refreshes too. A successful callback
 * replaces the events field and refills the adapter; export, print and the HTML builder read that
 * same field. Tapping a row passes that event's id to EventSuggestedActivity under "id".
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.adapter.EventStatusAdapter;
import com.soltavia.apiarybook.dialog.CountryOptionDialog;
import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.model.events.ApiaryEvent;
import com.soltavia.apiarybook.model.events.EventsResponse;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;
import com.soltavia.apiarybook.util.NetworkUtils;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EventsSuggestedActivity extends AppCompatActivity implements CountryOptionDialog.OnCountryOptionSetListener {

    /**
     * Status line that shows loading, the event count, the zero-events text or an error.
     */
    private TextView emptyView;
    private Button loadButton;
    private ListView listView;
    private ArrayAdapter<ApiaryEvent> adapter;
    /**
     * Events from the last successful response; starts empty in onCreate and is replaced by the
     * list from the response body.
     */
    private List<ApiaryEvent> events;

    /**
     * Created in onCreate; its country option is the parameter sent on each fetch.
     */
    private AppPreferences settings = null;

    /**
     * Header order must match the value order in getRows: start date, end date, name, location,
     * country.
     */
    private String[] getColumnNames() {
        List<String> columnNames = new ArrayList<>();
        columnNames.add(getString(R.string.event_start_date));
        columnNames.add(getString(R.string.event_end_date));
        columnNames.add(getString(R.string.event_name));
        columnNames.add(getString(R.string.event_location));
        columnNames.add(getString(R.string.event_country));
        String[] columns = new String[columnNames.size()];
        columns = columnNames.toArray(columns);
        return columns;
    }

    /**
     * One row per event, with the same five fields in the same order as getColumnNames.
     */
    private List<List<String>> getRows() {
        List<List<String>> rows = new ArrayList<>();
        for (ApiaryEvent event : events) {
            List<String> values = new ArrayList<>();
            values.add(event.getStartDate());
            values.add(event.getEndDate());
            values.add(event.getName());
            values.add(event.getLocation());
            values.add(event.getCountry());
            rows.add(values);
        }
        return rows;
    }

    /**
     * Produces a bold heading, then one line per event such as "- Start: a; End: b; Name: c;
     * Location: d; Country: e" followed by a break tag, using the localized labels.
     */
    private String buildHtml() {
        String eol = "<br/>";
        String html = "<b>" + getString(R.string.events_suggested) + "</b>" + eol;
        for (ApiaryEvent event : events) {
            html += "- ";
            html += getString(R.string.event_start_date) + ": " + event.getStartDate() + ";" + " ";
            html += getString(R.string.event_end_date) + ": " + event.getEndDate() + ";" + " ";
            html += getString(R.string.event_name) + ": " + event.getName() + ";" + " ";
            html += getString(R.string.event_location) + ": " + event.getLocation() + ";" + " ";
            html += getString(R.string.event_country) + ": " + event.getCountry() + eol;
        }
        return html;
    }

    /**
     * The writer returns null when it cannot create the file, which shows a long error toast;
     * otherwise the new file is handed to FileSharer.
     */
    private void exportCsv() {
        String title = getExportTitle();
        String[] columns = getColumnNames();
        List<List<String>> rows = getRows();

        File newFile = CsvFileWriter.writeCsvFile(this, title, columns, rows);
        if (newFile != null) {
            FileSharer.shareFile(this, newFile);
        } else {
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    private String getExportTitle() {
        return getString(R.string.events_suggested);
    }

    /**
     * The argument is the country option; the request is queued and its callbacks run on the main
     * thread, where they update the adapter and status line directly.
     */
    private void fetchEvents(String id) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://www.beekeeping-app.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();
        ApiService service = retrofit.create(ApiService.class);
        Call<EventsResponse> call = service.getEvents(id);
        call.enqueue(new Callback<EventsResponse>() {
            @Override
            public void onResponse(Call<EventsResponse> call, Response<EventsResponse> response) {
                if (response.isSuccessful()) {
                    // The adapter is cleared only on an HTTP success, so error and failure paths
                    // leave the previous rows on screen.
                    adapter.clear();
                    EventsResponse body = response.body();
                    if (!(body == null) && !body.getError()) {
                        events = body.getData().getEvents();
                        if (events.size() == 0) {
                            emptyView.setText(getString(R.string.events_zero));
                        } else {
                            // With three events the status reads "3 " followed by the events_no
                            // text.
                            emptyView.setText(events.size() + " " + getString(R.string.events_no));
                        }
                        for (ApiaryEvent event : events) {
                            adapter.add(event);
                        }
                    } else {
                        emptyView.setText(getString(R.string.events_zero));
                        Toast.makeText(EventsSuggestedActivity.this, getString(R.string.events_zero), Toast.LENGTH_SHORT).show();
                    }
                    // Notified once after the clear and all the adds.
                    adapter.notifyDataSetChanged();
                } else {
                    emptyView.setText(getString(R.string.dialog_error));
                    Toast.makeText(EventsSuggestedActivity.this, getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<EventsResponse> call, Throwable t) {
                // Network failure only changes the status and shows a toast; the list and the
                // events field keep their previous contents.
                emptyView.setText(getString(R.string.dialog_error));
                Toast.makeText(EventsSuggestedActivity.this, getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void onLoadClicked(View v) {
        showCountryOptions();
    }

    /**
     * The HTML always contains the heading, so it is never empty and the events check is what
     * decides; with no events a zero-events toast is shown, otherwise the HTML is passed to
     * PrintActivity under "html".
     */
    private void printEvents() {
        try {
            String html = buildHtml();
            if (!events.isEmpty() && !TextUtils.isEmpty(html)) {
                Intent printIntent = new Intent(this, PrintActivity.class);
                printIntent.putExtra("html", html);
                startActivity(printIntent);
            } else {
                Toast.makeText(this, getString(R.string.events_zero), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offline, the status line and a toast show the connection error and the current list stays as
     * it is.
     */
    private void refreshEvents() {
        if (NetworkUtils.isNetworkAvailable(this.getApplicationContext())) {
            emptyView.setText(getString(R.string.action_loading));
            fetchEvents(settings.getCountryOption());
        } else {
            emptyView.setText(getString(R.string.connection_error));
            Toast.makeText(EventsSuggestedActivity.this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares a general link to the events page with the tip text, not the loaded list.
     */
    private void shareEvents() {
        try {
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String title = getString(R.string.app_name);
            String text = getString(R.string.events_suggested_tip) + ": " + "https://www.beekeeping-app.example/events.html";

            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.share_to)));
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.dashboard_share_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Exceptions from showing the dialog, such as showing it after state has been saved, are
     * logged instead of crashing the screen.
     */
    private void showCountryOptions() {
        try {
            CountryOptionDialog fragment = new CountryOptionDialog();
            fragment.show(getSupportFragmentManager(), "CountryOptionDialogFragment");
        } catch (Exception e) {
            Log.e("EventsSuggestedActivity", e.toString());
        }
    }

    private void showTip() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.events_suggested);
        builder.setIcon(R.drawable.ic_event);
        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_tip, null);
        TextView tipView = (TextView) dialogLayout.findViewById(R.id.tip_textView);
        tipView.setText(getString(R.string.events_suggested_tip));
        builder.setView(dialogLayout);
        builder.setPositiveButton(R.string.button_ok, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /*
    Setting Country Options
     */
    @Override
    public void onCountryOptionSet() {
        // refreshEvents reads the country from settings again, so the fetch uses whatever option
        // is stored when this runs.
        refreshEvents();
    }

    /**
     * Only the event id is passed; the detail screen fetches the rest itself.
     */
    private void onItemClicked(ApiaryEvent trip) {
        Intent intent = new Intent(EventsSuggestedActivity.this, EventSuggestedActivity.class);
        intent.putExtra("id", trip.getId());
        startActivity(intent);
    }

    /**
     * The row's item is read back from the list view by position; any exception there is swallowed
     * and the click is ignored.
     */
    private AdapterView.OnItemClickListener itemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    try {
                        // Get the selected item out of the Adapter by its position.
                        ApiaryEvent trip =
                                (ApiaryEvent) listView.getItemAtPosition(position);
                        onItemClicked(trip);
                    } catch (Exception e) {
                        // Do nothing
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_events_suggested);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        settings = new AppPreferences(this);

        emptyView = (TextView) findViewById(R.id.events_suggested_zero);
        loadButton = (Button) findViewById(R.id.events_suggested_button);
        loadButton.setOnClickListener(v -> onLoadClicked(v));

        events = new ArrayList<>();
        // The adapter starts empty and is filled only by the fetch callback.
        adapter = new EventStatusAdapter(this, R.layout.item_event);
        listView = (ListView) findViewById(R.id.events_suggested_listView);
        listView.setOnItemClickListener(itemClickListener);
        // No fetch here: onResume runs right after creation and does the first load.
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.events_suggested, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Options, refresh, share, print and CSV export each map to one helper; options opens the
        // same country dialog as the load button.
        int id = item.getItemId();


        // noinspection SimplifiableIfStatement
        if (id == R.id.action_tip) {
            showTip();
            return true;
        }

        if (id == R.id.action_options) {
            showCountryOptions();
            return true;
        }

        if (id == R.id.action_refresh) {
            refreshEvents();
            return true;
        }

        if (id == R.id.action_share) {
            shareEvents();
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

        if (id == android.R.id.home){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume, including when returning from an event's detail screen, so
        // each return makes a new network request.
        refreshEvents();
    }

}
