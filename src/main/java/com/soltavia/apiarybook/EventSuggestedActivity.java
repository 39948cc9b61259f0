/*
 * Shows one suggested event, fetched by id from a remote service, in editable fields, and lets the
 * user save it locally, share it, check in, set a reminder or open its location in a map. onCreate
 * takes the id from the launching intent, or from saved state after recreation, binds the views
 * and buttons, then starts an asynchronous fetch whose callback fills the fields through
 * showEvent. Every action reads the current text of the fields rather than the fetched object, so
 * user edits flow into the saved copy, the shared texts and the reminder. Saving stores a Trip in
 * the local database first and then logs the stored copy with the sync manager.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model.events.ApiaryEvent;
import com.soltavia.apiarybook.model.events.EventsResponse;
import com.soltavia.apiarybook.model2.Trip;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.NetworkUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class EventSuggestedActivity extends AppCompatActivity {

    /**
     * Server id of the event, used both for the fetch and in the shared links; it is kept across
     * recreation under "event_suggested_id_saved".
     */
    private String eventId;

    private TextView startDateView;
    private TextView endDateView;
    private TextView isNowText;
    private EditText nameEdit;
    private EditText locationEdit;
    private EditText countryEdit;
    private EditText descriptionEdit;

    private Button saveButton;
    private Button shareButton;
    private Button reminderButton;
    private Button checkInButton;

    private ImageButton locationButton;

    /**
     * Passes the start date text as "reminderDate" and a "going to" label plus the event name as
     * "reminderTo"; if the fetch has not finished, both carry whatever the views show at that
     * moment.
     */
    private void openReminder() {
        String to = getString(R.string.event_suggested_going_to) + " " + nameEdit.getText().toString();
        Intent intent = new Intent(EventSuggestedActivity.this, ReminderActivity.class);
        intent.putExtra("reminderDate", startDateView.getText().toString());
        intent.putExtra("reminderTo", to);
        startActivity(intent);
    }

    private void showTip() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.event_suggested);
        builder.setIcon(R.drawable.ic_event);
        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_tip, null);
        TextView tipView = (TextView) dialogLayout.findViewById(R.id.tip_textView);
        tipView.setText(getString(R.string.event_suggested_tip));
        builder.setView(dialogLayout);
        builder.setPositiveButton(R.string.button_ok, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * Builds a check-in message of the form attending-text, name, at-text, location, then the
     * event link with eventId. Any exception while building it or launching the chooser is shown
     * as a short toast instead of propagating.
     */
    private void shareCheckIn() {
        try {
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String title = getString(R.string.checkin);
            String text = getString(R.string.checkin_event_attending)
                    + " " +
                    nameEdit.getText().toString()
                    + " "
                    + getString(R.string.checkin_event_at)
                    + " "
                    + locationEdit.getText().toString()
                    + ", https://www.beekeeping-app.example/event.html?id="
                    + eventId;

            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.share_to)));
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.dashboard_share_error), Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Opens a new database helper on every call and closes it after the insert; the Trip returned
     * by insertEvent, not the one passed in, is what the caller later logs for sync.
     */
    private Trip storeEvent(Trip trip) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        Trip newFeed = db.insertEvent(trip);
        db.close();
        return newFeed;
    }

    /**
     * Logs a create under "events" using the id of the given Trip, so it must receive the stored
     * copy returned by storeEvent.
     */
    private void syncEvent(Trip trip) {
        SyncManager syncManager = new SyncManager(this);
        syncManager.logCreate("events", trip.getId(), trip);
    }

    /**
     * A Retrofit client is built on each call; enqueue runs the request in the background and
     * Retrofit delivers the callbacks on the Android main thread, so they may touch the views
     * directly.
     */
    private void fetchEvent(String id) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://www.beekeeping-app.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();
        ApiService service = retrofit.create(ApiService.class);
        Call<EventsResponse> call = service.getEvent(id);
        call.enqueue(new Callback<EventsResponse>() {
            @Override
            public void onResponse(Call<EventsResponse> call, Response<EventsResponse> response) {
                if (response.isSuccessful()) {
                    EventsResponse body = response.body();
                    // A null body or one whose error flag is set counts as a failure and gets the
                    // same toast as an HTTP error.
                    if (!(body == null) && !body.getError()) {
                        // Only the first event in the list is shown; an empty list leaves the
                        // fields untouched and shows no message.
                        if (body.getData().getEvents().size() != 0) {
                            ApiaryEvent event = body.getData().getEvents().get(0);
                            showEvent(event);
                        }
                    } else {
                        Toast.makeText(EventSuggestedActivity.this, getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(EventSuggestedActivity.this, getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<EventsResponse> call, Throwable t) {
                Toast.makeText(EventSuggestedActivity.this, getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * These handlers adapt the listener signature, which passes the clicked View, to the action
     * methods, which ignore it.
     */
    private void onSaveClicked(View v) {
        saveEvent();
    }

    private void onShareClicked(View v) {
        shareEventText();
    }

    private void onReminderClicked(View v) {
        openReminder();
    }

    private void onCheckInClicked(View v) {
        shareCheckIn();
    }

    private void onLocationClicked(View v) {
        openLocation();
    }

    private void showEvent(ApiaryEvent event) {
        startDateView.setText(event.getStartDate());
        endDateView.setText(event.getEndDate());
        nameEdit.setText(event.getName());
        locationEdit.setText(event.getLocation());
        countryEdit.setText(event.getCountry());
        descriptionEdit.setText(event.getDescription());
        // Only the exact string "1" reveals the marker; any other value leaves its visibility as
        // the layout set it.
        if (event.getIsNow().equals("1")) isNowText.setVisibility(View.VISIBLE);
    }

    /**
     * When offline, no request is made and the fields keep their layout defaults, which the other
     * actions then use as they stand.
     */
    private void fetchEventIfConnected() {
        if (NetworkUtils.isNetworkAvailable(this.getApplicationContext())) {
            fetchEvent(eventId);
        } else {
            Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the current field text into a new Trip, so user edits and empty fields are saved as
     * they stand, and the save does not wait for the fetch. The id is null on the Trip passed to
     * storeEvent. Storing comes before syncing because syncEvent needs the Trip that insertEvent
     * returns.
     */
    private void saveEvent() {
        Trip trip = new Trip();
        trip.setStartDate(startDateView.getText().toString());
        trip.setEndDate(endDateView.getText().toString());
        trip.setName(nameEdit.getText().toString());
        trip.setLocation(locationEdit.getText().toString());
        trip.setCountry(countryEdit.getText().toString());
        trip.setDescription(descriptionEdit.getText().toString());
        trip.setId(null);
        Trip newTrip = storeEvent(trip);
        syncEvent(newTrip);
        Toast.makeText(EventSuggestedActivity.this, getString(R.string.dialog_saved), Toast.LENGTH_SHORT).show();
    }

    /**
     * Subject is the event name; the body joins name, start and end joined by " - ", location and
     * country with ", ", then the event link with eventId. Failures turn into a toast as in
     * shareCheckIn.
     */
    private void shareEventText() {
        try {
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String title = nameEdit.getText().toString();
            String text = nameEdit.getText().toString()
                    + ", "
                    + startDateView.getText().toString()
                    + " - "
                    + endDateView.getText().toString()
                    + ", "
                    + locationEdit.getText().toString()
                    + ", "
                    + countryEdit.getText().toString()
                    + ", https://www.beekeeping-app.example/event.html?id="
                    + eventId;

            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.share_to)));
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.dashboard_share_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The query is URI-encoded into a geo URI, so "Main Hall" becomes q=Main%20Hall, and the
     * intent is bound to the maps package named here. If that package cannot handle it,
     * resolveActivity returns null and the tap does nothing, with no message.
     */
    private void openMap(String query) {
        Uri locationUri = Uri.parse("geo:0,0?q=" + Uri.encode(query));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, locationUri);
        mapIntent.setPackage("com.google.android.apps.maps");

        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        }
    }

    /**
     * An empty location shows a toast instead of opening a map.
     */
    private void openLocation() {
        String locationStr = locationEdit.getText().toString();
        if (!TextUtils.isEmpty(locationStr)) {
            openMap(locationStr);
        } else {
            Toast.makeText(EventSuggestedActivity.this, getString(R.string.apiary_no_address), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_suggested);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // The list screen starts this one with the event id under "id".
        eventId = getIntent().getStringExtra("id");

        // After recreation the saved id replaces the intent value, matching what
        // onSaveInstanceState stored.
        if (savedInstanceState != null) {
            eventId = savedInstanceState.getString("event_suggested_id_saved");
        }

        startDateView = (TextView) findViewById(R.id.event_start_date);
        endDateView = (TextView) findViewById(R.id.event_end_date);
        nameEdit = (EditText) findViewById(R.id.event_name);
        locationEdit = (EditText) findViewById(R.id.event_location);
        countryEdit = (EditText) findViewById(R.id.event_country);
        descriptionEdit = (EditText) findViewById(R.id.event_description);
        isNowText = (TextView) findViewById(R.id.event_isnow);

        saveButton = findViewById(R.id.event_suggested_save);
        saveButton.setOnClickListener(v -> onSaveClicked(v));
        shareButton = findViewById(R.id.event_suggested_share);
        shareButton.setOnClickListener(v -> onShareClicked(v));
        reminderButton = findViewById(R.id.event_suggested_reminder);
        reminderButton.setOnClickListener(v -> onReminderClicked(v));
        checkInButton = findViewById(R.id.event_suggested_check_in);
        checkInButton.setOnClickListener(v -> onCheckInClicked(v));

        locationButton = findViewById(R.id.event_location_button);
        locationButton.setOnClickListener(v -> onLocationClicked(v));

        // The fetch runs from onCreate only, so a recreated screen fetches again and reloads the
        // fields, while resuming does not.
        fetchEventIfConnected();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.event_suggested, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // noinspection SimplifiableIfStatement
        if (id == R.id.action_tip) {
            showTip();
            return true;
        }

        // The up arrow simply finishes this screen.
        if (id == android.R.id.home){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the id so onCreate can restore it after recreation.
        savedInstanceState.putString("event_suggested_id_saved", eventId);
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }
}
