/*
 * Shows the current apiary's recorded activities on a month calendar and lists the entries of a
 * tapped day below it. onCreate wires the calendar, its day-click and month-scroll listener, the
 * month and day labels and the list adapter, then calls buildEventList. buildEventList reads eight
 * kinds of records from the database once and turns each record into a calendar Event that carries
 * a Selection as its data. Tapping a day copies that day's Selection objects into the adapter, and
 * tapping the month label or a day with events goes through toggleCalendar and its
 * calendarExpanded flag. The "today" menu action reuses the same listener object to jump to the
 * current date.
 */
package com.soltavia.apiarybook;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.adapter.TimelineAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.HarvestRecord;
import com.soltavia.apiarybook.model2.HiveCensus;
import com.soltavia.apiarybook.model2.HiveTransport;
import com.soltavia.apiarybook.model2.Feeding;
import com.soltavia.apiarybook.model2.InspectionRecord;
import com.soltavia.apiarybook.model2.Note;
import com.soltavia.apiarybook.model2.Selection;
import com.soltavia.apiarybook.model2.Task;
import com.soltavia.apiarybook.model2.TreatmentRecord;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.DateUtils2;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarActivity extends AppCompatActivity {
	/**
	 * Formats the day label after a day tap or the today action: two-digit day and month and a
	 * four-digit year joined by slashes, in the device's default locale.
	 */
	private final SimpleDateFormat dayFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
	/**
	 * Formats the month header as the abbreviated month name, a dash and the year; onCreate,
	 * onResume, both listener callbacks and the today action all use it, so the header keeps one
	 * pattern.
	 */
	private final SimpleDateFormat monthFormat = new SimpleDateFormat("MMM - yyyy", Locale.getDefault());
	/**
	 * Holds the Selection entries of the last tapped day; every day tap and month scroll clears it
	 * first, so entries of two days never mix.
	 */
	private ArrayAdapter<Selection> eventAdapter;
	private CompactCalendarView calendarView;
	/**
	 * Kept as a field rather than only passed to setListener, so onOptionsItemSelected can call
	 * onDayClick directly for the today action.
	 */
	private CompactCalendarView.CompactCalendarViewListener calendarListener;
	private ListView eventListView;
	private TextView monthTextView;
	private TextView dayTextView;
	/**
	 * Starts false, so the first toggle calls hideCalendarWithAnimation and sets it to true, after
	 * which the next toggle calls showCalendarWithAnimation.
	 */
	private boolean calendarExpanded = false;
	/**
	 * Created in onCreate before buildEventList runs, because buildEventList reads the current
	 * apiary id from it.
	 */
	private AppPreferences preferences = null;

	/**
	 * Does nothing while the calendar is animating. Otherwise it shows or hides the calendar
	 * depending on calendarExpanded and then flips the flag. The flag only stays in step with the
	 * view if every toggle goes through this method.
	 */
	private void toggleCalendar() {
		if (!calendarView.isAnimating()) {
			if (calendarExpanded) {
				calendarView.showCalendarWithAnimation();
			} else {
				calendarView.hideCalendarWithAnimation();
			}

			calendarExpanded = !calendarExpanded;
		}
	}

	/**
	 * Click handler for the month label, registered in onCreate; it only toggles the calendar.
	 */
	private void onMonthClicked(View view) {
		toggleCalendar();
	}

	/**
	 * Reads every record list in one open/close of the database, then converts each record into a
	 * Selection (label plus record fields as title, raw date string as detail, icon drawable id in
	 * the count field) wrapped in an Event at the parsed date's millisecond time. Returns an empty
	 * list when the apiary has no records.
	 */
	private List<Event> buildEventList() {
		List<Event> events = new ArrayList<Event>();
		String apiaryId = preferences.getCurrentApiaryId();
		com.soltavia.apiarybook.database.ApiaryDatabase database = new ApiaryDatabase(this);
		database.openDatabase();
		// Only the apiary id and, for some lists, the "DESC" order argument are given; every other
		// argument is passed as null.
		List<HiveCensus> hiveCensuses = database.listBeehives(apiaryId, null, null, null, "DESC");
		List<Task> tasks = database.listTodos(apiaryId, null, null, null, null, null, null, null);
		List<HiveTransport> transports = database.listPastoralTrips(apiaryId, null, null, null, null);
		List<HarvestRecord> harvests = database.listHarvests(apiaryId, null, null, null, null, null);
		List<TreatmentRecord> treatments = database.listTreatments(apiaryId, null, null, null, null, null);
		List<InspectionRecord> inspections = database.listVeterinaryChecks(apiaryId, null, null, null, null, null);
		List<Note> notes = database.listNotes(apiaryId, null, null, null, null, null, "DESC");
		List<Feeding> feedings = database.listFeedings(apiaryId, null, null, null, null, null, null, "DESC");
		// Closed right after the reads; the loops below work only on the in-memory lists.
		database.close();

		for (HiveCensus hiveCensus : hiveCensuses) {
			// The parsed Date decides the calendar day the event lands on, through its getTime()
			// value.
			Date date = DateUtils2.parseDate(hiveCensus.getBeehiveDate());
			Selection selection = new Selection();
			// Title is the localized label, the initial number and the final number, separated by
			// single spaces.
			selection.setTitle(getString(R.string.beehive_title) + " " + hiveCensus.getInitialNo() + " "
					+ hiveCensus.getFinalNo());
			selection.setDetail(hiveCensus.getBeehiveDate());
			selection.setDate(date);
			// setCount receives a drawable resource id here, so whatever reads the count field
			// gets this record type's icon.
			selection.setCount(R.drawable.ic_item_beehives);
			// Every event in this method uses the same fixed colour; the Selection rides along as
			// the event's data so onDayClick can cast it back.
			events.add(new Event(Color.argb(255, 169, 68, 65), date.getTime(),
					selection));
		}

		for (HiveTransport transport : transports) {
			Date date = DateUtils2.parseDate(transport.getDepartureDate());
			Selection selection = new Selection();
			// Trip title joins the label with the departure county and the destination county.
			selection.setTitle(getString(R.string.pastoral_trip_title) + " " + transport.getDepartureCounty() + " "
					+ transport.getDestinationCounty());
			selection.setDetail(transport.getDepartureDate());
			selection.setDate(date);
			selection.setCount(R.drawable.ic_item_pastoral_trips);
			events.add(new Event(Color.argb(255, 169, 68, 65), date.getTime(),
					selection));
		}

		for (HarvestRecord harvest : harvests) {
			Date date = DateUtils2.parseDate(harvest.getHarvestDate());
			Selection selection = new Selection();
			selection.setTitle(getString(R.string.harvest_title) + " " + harvest.getProduct());
			selection.setDetail(harvest.getHarvestDate());
			selection.setDate(date);
			selection.setCount(R.drawable.ic_item_harvests);
			events.add(new Event(Color.argb(255, 169, 68, 65), date.getTime(),
					selection));
		}

		for (TreatmentRecord treatment : treatments) {
			Date date = DateUtils2.parseDate(treatment.getTreatmentDate());
			Selection selection = new Selection();
			selection.setTitle(getString(R.string.treatment_title) + " " + treatment.getDisease() + " "
					+ treatment.getProduct());
			selection.setDetail(treatment.getTreatmentDate());
			selection.setDate(date);
			selection.setCount(R.drawable.ic_item_treatments);
			events.add(new Event(Color.argb(255, 169, 68, 65), date.getTime(),
					selection));
		}

		for (InspectionRecord inspection : inspections) {
			Date date = DateUtils2.parseDate(inspection.getCheckDate());
			Selection selection = new Selection();
			// Inspection title joins the label with the examined and condition fields.
			selection.setTitle(getString(R.string.veterinary_check_title) + " " + inspection.getExamined() + " "
					+ inspection.getCondition());
			selection.setDetail(inspection.getCheckDate());
			selection.setDate(date);
			selection.setCount(R.drawable.ic_item_veterinary_checks);
			events.add(new Event(Color.argb(255, 169, 68, 65), date.getTime(),
					selection));
		}

		for (Note note : notes) {
			Date date = DateUtils2.parseDate(note.getNoteDate());
			Selection selection = new Selection();
			selection.setTitle(getString(R.string.note_title) + " " + note.getTitle());
			selection.setDetail(note.getNoteDate());
			selection.setDate(date);
			selection.setCount(R.drawable.ic_item_notes);
			events.add(new Event(Color.argb(255, 169, 68, 65), date.getTime(),
					selection));
		}

		for (Task task : tasks) {
			// Tasks are placed on the calendar by their start date.
			Date date = DateUtils2.parseDate(task.getStartDate());
			Selection selection = new Selection();
			selection.setTitle(getString(R.string.todo_title) + " " + task.getSubject());
			selection.setDetail(task.getStartDate());
			selection.setDate(date);
			selection.setCount(R.drawable.ic_item_todolist);
			events.add(new Event(Color.argb(255, 169, 68, 65), date.getTime(),
					selection));
		}

		// These arrays pair by index: a stored value at index i of food_type_values is shown as
		// food_type_titles[i], and likewise for the unit arrays, so each pair must keep the same
		// order and length.
		String[] foodTypeTitles = getResources().getStringArray(R.array.food_type_titles);
		String[] foodTypeValueArray = getResources().getStringArray(R.array.food_type_values);
		String[] feedingUnitTitles = getResources().getStringArray(R.array.feeding_unit_titles);

		String[] feedingUnitValueArray = getResources().getStringArray(R.array.feeding_unit_values);
		List<String> feedingUnitValues = Arrays.asList(feedingUnitValueArray);
		List<String> foodTypeValues = Arrays.asList(foodTypeValueArray);

		for (Feeding feeding : feedings) {
			Date date = DateUtils2.parseDate(feeding.getFeedingDate());
			Selection selection = new Selection();
			String feedingInfo = "";
			// indexOf gives -1 when the stored food type is not among the values; the title is
			// then left out. Example: unknown type, quantity 2, unit found at index 1 gives "2 "
			// plus feeding_unit_titles[1].
			int omissionId = foodTypeValues.indexOf(feeding.getFoodType());

			if (omissionId != -1) {
				feedingInfo = foodTypeTitles[omissionId] + " ";
			}

			// The quantity is always appended, whether or not type and unit were found.
			feedingInfo += feeding.getQuantity();
			int feedingUnitId = feedingUnitValues.indexOf(feeding.getUnit());

			if (feedingUnitId != -1) {
				feedingInfo += " " + feedingUnitTitles[feedingUnitId];
			}

			selection.setTitle(getString(R.string.feeding_title) + " " + feedingInfo);
			selection.setDetail(feeding.getFeedingDate());
			selection.setDate(date);
			selection.setCount(R.drawable.ic_item_feeding);
			events.add(new Event(Color.argb(255, 169, 68, 65), date.getTime(),
					selection));
		}

		return events;
	}

	/**
	 * The listener callbacks read eventAdapter, monthTextView and dayTextView, which are assigned
	 * further down in this method; the callbacks read those fields only when they are invoked.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		preferences = new AppPreferences(this);
		calendarView = (CompactCalendarView) findViewById(R.id.calendar_compact_View);
		// Weeks start on Monday, days of the neighbouring months are drawn, and weekday names use
		// three letters.
		calendarView.setFirstDayOfWeek(Calendar.MONDAY);
		calendarView.displayOtherMonthDays(true);
		calendarView.setUseThreeLetterAbbreviation(true);
		// onDayClick refills the list with that date's events. onMonthScroll empties the list and
		// clears the day label, setting only the month label.
		calendarListener = new CompactCalendarView.CompactCalendarViewListener() {
			@Override
			public void onDayClick(Date date) {
				eventAdapter.clear();
				monthTextView.setText(monthFormat.format(date));
				dayTextView.setText(dayFormat.format(date));
				// Returns the events that addEvents stored for the tapped day.
				List<Event> events = calendarView.getEvents(date);

				for (Event event : events) {
					// Every Event built in buildEventList carries a Selection, which this cast
					// relies on.
					eventAdapter.add((Selection) event.getData());
				}

				// Only a day with at least one event toggles the calendar, so tapping an empty day
				// leaves it as it is.
				if (events.size() > 0) {
					toggleCalendar();
				}
			}

			@Override
			public void onMonthScroll(Date date) {
				eventAdapter.clear();
				monthTextView.setText(monthFormat.format(date));
				dayTextView.setText("");
			}
		};
		calendarView.setListener(calendarListener);
		// onClosed() puts the up arrow on the month label and onOpened() the down arrow.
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
		dayTextView = (TextView) findViewById(R.id.calendar_day_TextView);
		dayTextView.setText("");
		monthTextView = (TextView) findViewById(R.id.calendar_month_TextView);
		// Initial header comes from the calendar's first day of its current month, before any
		// scroll.
		monthTextView.setText(monthFormat.format(calendarView.getFirstDayOfCurrentMonth()));
		monthTextView.setOnClickListener((View view) -> {
			onMonthClicked(view);
		});
		// TimelineAdapter renders each Selection with the item_timeline layout.
		eventAdapter = new TimelineAdapter(this, R.layout.item_timeline);
		eventListView = (ListView) findViewById(R.id.calendar_ListView);
		eventListView.setAdapter(eventAdapter);
		// Events are loaded once per creation; onResume refreshes only the month label, not the
		// events.
		List<Event> events = buildEventList();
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

		// Moves the calendar to today, then calls the listener as if today had been tapped, so the
		// list and any toggle match a real tap.
		if (id == R.id.action_today) {
			calendarView.setCurrentDate(new Date());
			calendarListener.onDayClick(new Date());
			// After setCurrentDate the calendar's current month is today's month, so the header
			// shows it.
			monthTextView.setText(monthFormat.format(calendarView.getFirstDayOfCurrentMonth()));
			dayTextView.setText(dayFormat.format(new Date()));
			long millis = System.currentTimeMillis();
			// The toast uses the full month name, unlike the labels.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
			Toast.makeText(CalendarActivity.this, getString(R.string.action_today) + " "
					+ dateFormat.format(millis), Toast.LENGTH_LONG)
					.show();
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
		// Re-syncs the month header with the month the calendar currently shows.
		monthTextView.setText(monthFormat.format(calendarView.getFirstDayOfCurrentMonth()));
	}
}
