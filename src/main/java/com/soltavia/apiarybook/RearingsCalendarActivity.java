/*
 * Shows every rearing event of the current apiary on a month calendar and lists the events of a
 * tapped day below it. buildCalendarEvents reads the events once during onCreate and turns each
 * into a calendar Event whose data is a Selection. onDayClick later takes those Selections back
 * out and adds them to the TimelineAdapter. Tapping a list row opens RearingDetailsActivity for
 * the rearing the event belongs to. The month label shows the visible month and toggles the
 * calendar's animated show and hide, and a menu action jumps to today.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.adapter.TimelineAdapter;
import com.soltavia.apiarybook.model2.RearingTask;
import com.soltavia.apiarybook.model2.Selection;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.DateUtils2;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;
import com.soltavia.apiarybook.database.ApiaryDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RearingsCalendarActivity extends AppCompatActivity {
    private ArrayAdapter<Selection> adapter;
    private ListView listView;
    private TextView monthTextView;
    private TextView dayTextView;

    private CompactCalendarView calendarView;
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    private final SimpleDateFormat monthFormat = new SimpleDateFormat("MMM - yyyy", Locale.getDefault());
    /**
     * Starts false; while false the next toggle hides the calendar and sets it true, while true
     * the next toggle shows the calendar and sets it false.
     */
    private boolean calendarExpanded = false;
    private AppPreferences userPreferences = null;

    /**
     * Kept as a field so the today menu action can call onDayClick directly and reuse the same
     * list filling.
     */
    private CompactCalendarView.CompactCalendarViewListener calendarListener;

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                Selection selection = (Selection) listView.getItemAtPosition(position);
                Intent intent = new Intent(RearingsCalendarActivity.this, RearingDetailsActivity.class);
                // The Selection code holds the rearing id set in buildCalendarEvents, not the
                // event's own id.
                intent.putExtra("id", selection.getCode());
                startActivity(intent);
            } catch (Exception ex) {
            }
        }
    };

    private void toggleCalendarExpansion() {
        // Ignore the toggle while an animation is still running
        if (calendarView.isAnimating()) {
            return;
        }

        // Check if we need to expand or collapse, and adjust our
        // boolean variable accordingly.
        if (calendarExpanded) {
            calendarView.showCalendarWithAnimation();
        } else {
            calendarView.hideCalendarWithAnimation();
        }
        // Flipped only after an animation was started, because a running animation returns early
        // above.
        calendarExpanded = !calendarExpanded;
    }

    private void onMonthClicked(View view) {
        toggleCalendarExpansion();
    }

    /**
     * Loads all rearing events of the apiary in descending order, with a null rearing id and null
     * filters, and builds one calendar Event per row.
     */
    private List<Event> buildCalendarEvents() {
        List<Event> events = new ArrayList<>();
        String apiaryId = userPreferences.getCurrentApiaryId();

        ApiaryDatabase apiaryDatabase = new ApiaryDatabase(this);
        apiaryDatabase.openDatabase();
        List<RearingTask> rearingEvents = apiaryDatabase.listRearingEvents(apiaryId, null, null, null, "DESC");
        apiaryDatabase.close();

        // The two arrays are parallel: a stored name found at index i in values is displayed as
        // titles[i].
        String[] values = getResources().getStringArray(R.array.rearing_event_values);
        String[] titles = getResources().getStringArray(R.array.rearing_event_titles);
        List<String> valuesList = Arrays.asList(values);

        for (RearingTask rearingEvent : rearingEvents) {
            String eventDate = rearingEvent.getEventDate();
            Date date = DateUtils2.parseDate(eventDate);

            // Map the stored event value to its display title
            String eventName = rearingEvent.getName();
            int index = valuesList.indexOf(eventName);
            // For example, a name at index 2 of values shows titles[2]; an unknown name gives
            // indexOf -1 and is shown unchanged.
            String title = index >= 0 ? titles[index] : eventName;

            Selection selection = new Selection();
            // The code field carries the rearing id, which the row click passes on as "id".
            selection.setCode(rearingEvent.getRearingId());
            selection.setTitle(title);
            // The detail keeps the raw stored date text, while setDate holds the parsed Date.
            selection.setDetail(eventDate);
            selection.setDate(date);
            // The count field is given the drawable resource id of the queens item icon.
            selection.setCount(R.drawable.ic_item_queens);

            // Every event gets the same fully opaque color.
            int color = Color.argb(255, 169, 68, 65);
            // The event's place on the calendar comes from the parsed date in milliseconds.
            long eventAtMillis = date.getTime();
            Event ev = new Event(
                    color,
                    eventAtMillis,
                    selection
            );
            events.add(ev);
        }
        return events;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        userPreferences = new AppPreferences(this);

        calendarView = findViewById(R.id.calendar_compact_View);
        // Weeks start on Monday, days of adjacent months are shown, and weekday headers use
        // three-letter abbreviations.
        calendarView.setFirstDayOfWeek(Calendar.MONDAY);
        calendarView.displayOtherMonthDays(true);
        calendarView.setUseThreeLetterAbbreviation(true);

        // These callbacks use adapter, monthTextView and dayTextView, which are assigned further
        // down in onCreate, so those fields must be set before any callback runs.
        calendarListener = new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date dateClicked) {
                // Clearing first replaces the previous day's rows instead of adding to them.
                adapter.clear();

                monthTextView.setText(monthFormat.format(dateClicked));
                dayTextView.setText(dayFormat.format(dateClicked));

                // getEvents returns the events added for that day, and each data object is cast
                // back to the Selection stored in buildCalendarEvents.
                List<Event> events = calendarView.getEvents(dateClicked);
                for (Event ev : events) {
                    adapter.add((Selection) ev.getData());
                }

                // The calendar is toggled only for days with events; tapping an empty day leaves
                // it as it is and shows an empty list.
                if (events.size() > 0) {
                    toggleCalendarExpansion();
                }
            }

            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
                // Changing month drops the listed rows and clears the day label, leaving only the
                // new month name.
                adapter.clear();

                monthTextView.setText(monthFormat.format(firstDayOfNewMonth));
                dayTextView.setText("");
            }
        };
        calendarView.setListener(calendarListener);
        // The month label's arrow follows the animation callbacks: up once the calendar has closed,
        // down once it has opened.
        calendarView.setAnimationListener(new CompactCalendarView.CompactCalendarAnimationListener() {
            @Override
            public void onClosed() {
                monthTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_up, 0);
            }

            @Override
            public void onOpened() {
                monthTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_down, 0);
            }
        });

        dayTextView = findViewById(R.id.calendar_day_TextView);
        dayTextView.setText("");

        monthTextView = findViewById(R.id.calendar_month_TextView);
        monthTextView.setText(monthFormat.format(calendarView.getFirstDayOfCurrentMonth()));
        monthTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onMonthClicked(view);
            }
        });

        adapter = new TimelineAdapter(this, R.layout.item_timeline);

        listView = findViewById(R.id.calendar_ListView);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);

        // Events are loaded only here; onResume refreshes the month label but not the events, so
        // changes made elsewhere appear once the activity is created again.
        List<Event> events = buildCalendarEvents();
        calendarView.addEvents(events);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.calendar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_today) {

            // Jump to today and show its events
            Date dateClicked = new Date();
            // Moves the calendar to today, then runs the day-click logic so today's events fill
            // the list and the calendar toggles when there are any.
            calendarView.setCurrentDate(dateClicked);
            calendarListener.onDayClick(dateClicked);

            // Both labels are set again from the calendar's current month and today's date after
            // the move.
            monthTextView.setText(monthFormat.format(calendarView.getFirstDayOfCurrentMonth()));
            dayTextView.setText(dayFormat.format(dateClicked));

            long timeInMillis = System.currentTimeMillis();
            SimpleDateFormat shortDate = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
            // The toast shows the today label followed by the date with the full month name in the
            // default locale.
            String today = this.getString(R.string.action_today) + " " + shortDate.format(timeInMillis);
            Toast.makeText(RearingsCalendarActivity.this, today, Toast.LENGTH_LONG).show();

            return true;
        }

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resyncs the month label with the month the calendar is showing.
        monthTextView.setText(monthFormat.format(calendarView.getFirstDayOfCurrentMonth()));
    }
}
