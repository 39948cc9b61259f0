/*
 * Creates or edits a queen, splitting the form into a details tab and a state tab. onCreate takes
 * the queen, hive-queen and hive ids from the intent, lets saved state override them, then loads
 * the queen and fills the fields, selecting spinner entries by matching stored values. Saving a
 * new queen inserts the queen, a hive-queen link row and a history row, logging each as a create
 * for sync. Saving an existing one updates it, and adds a history row only when date, colour,
 * state or status differ from the values last loaded or saved. Deleting logs deletes for the queen
 * and its related rows before removing it locally.
 */
package com.soltavia.apiarybook;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.dialog.DateDialog;
import com.soltavia.apiarybook.model2.Hive;
import com.soltavia.apiarybook.model2.Queen;
import com.soltavia.apiarybook.model2.QueenRecord;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class QueenActivity extends AppCompatActivity implements DateDialog.OnDateSelectedListener {

	/**
	 * Stored values parallel to each spinner's entries: the selected position indexes them, so
	 * their order must match the spinner's displayed list.
	 */
	private String[] colorValues;
	private String[] originValues;
	private String[] stateValues;
	private String[] statusValues;

	/**
	 * Null while the queen is unsaved; saveQueen uses that to choose insert over update.
	 */
	private String queenId;
	private String hiveId;
	private String hiveNo;
	private String hiveQueenId;
	/**
	 * date, color, state and status hold the last loaded or saved values; saveQueen compares
	 * against them to decide whether to add a history row.
	 */
	private String date;
	private String color;
	private String state;
	private String status;
	private String apiaryId;

	private LinearLayout detailsPanel;
	private LinearLayout statePanel;
	private ImageView flaggedIcon;
	private ImageView starredIcon;
	private EditText installedHiveNoField;
	private TextView installedHiveIdText;
	private EditText nameField;
	private EditText breedField;
	private EditText yearField;
	private Spinner colorSpinner;
	private View colorPreview;
	private Spinner originSpinner;
	private Spinner stateSpinner;
	private Spinner statusSpinner;
	private EditText descriptionField;
	private TextView dateText;
	private Button saveButton;
	private Button deleteButton;
	private TabLayout tabs;
	private ImageButton helpButton;

	private AppPreferences settings = null;

	/**
	 * Records through setQueenTip(true) that the tip was acknowledged, then closes the dialog.
	 */
	private void onTipDismissed(DialogInterface dialog, int which) {
		settings.setQueenTip(true);
		dialog.dismiss();
	}

	/**
	 * Builds the hive-queen link row; an empty queen date falls back to today's date formatted as
	 * dd/MM/yyyy in the default locale.
	 */
	private QueenRecord toHiveQueenRecord(Queen queen) {

		QueenRecord record = new QueenRecord();

		String queenDate = queen.getQueenDate();
		if (TextUtils.isEmpty(queenDate)) {
			queenDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
		}
		record.setQueenDate(queenDate);

		record.setQueenId(queen.getId());
		record.setHiveId(hiveId);
		record.setApiaryId(apiaryId);

		return record;
	}

	/**
	 * A history entry is carried in a Hive object: the queen's date, colour, state, status and
	 * description plus the link, queen, hive and apiary ids, with the same today fallback for an
	 * empty date.
	 */
	private Hive toQueenHistoryRecord(Queen queen) {

		Hive hive = new Hive();

		String queenDate = queen.getQueenDate();
		if (TextUtils.isEmpty(queenDate)) {
			queenDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
		}
		hive.setQueenDate(queenDate);
		hive.setColor(queen.getColor());
		hive.setState(queen.getState());
		hive.setStatus(queen.getStatus());
		hive.setDescription(queen.getDescription());

		hive.setHiveQueenId(hiveQueenId);
		hive.setQueenId(queen.getId());
		hive.setHiveId(hiveId);
		hive.setApiaryId(apiaryId);

		return hive;
	}

	/**
	 * Reads every form field into a Queen; spinner positions are turned into stored values through
	 * the parallel arrays.
	 */
	private void saveQueen() {

		Queen queen = new Queen();
		queen.setId(queenId);
		queen.setQueenDate(dateText.getText().toString());
		queen.setName(nameField.getText().toString());
		queen.setBreed(breedField.getText().toString());
		queen.setYear(yearField.getText().toString());
		queen.setColor(colorValues[colorSpinner.getSelectedItemPosition()]);
		queen.setStatus(statusValues[statusSpinner.getSelectedItemPosition()]);
		queen.setOrigin(originValues[originSpinner.getSelectedItemPosition()]);
		queen.setState(stateValues[stateSpinner.getSelectedItemPosition()]);
		queen.setDescription(descriptionField.getText().toString());
		queen.setApiaryId(apiaryId);

		if (queenId == null) {

			queen.setFlagged("false");
			queen.setStarred("false");

			// The inserted record carries the assigned id; keeping it in queenId sends later saves
			// down the update path instead of inserting a duplicate.
			Queen queenRecord = insertQueen(queen);
			queenId = queenRecord.getId();
			// These become the baseline that later saves compare against.
			date = queenRecord.getQueenDate();
			color = queenRecord.getColor();
			state = queenRecord.getState();
			status = queenRecord.getStatus();

			syncRecord("queens", queenId, queenRecord);

			Toast.makeText(this, getString(R.string.dialog_saved), Toast.LENGTH_SHORT).show();

			// Update local and cloud databases
			QueenRecord queenHiveRecord = storeHiveQueen(toHiveQueenRecord(queenRecord));
			// Kept so later history rows from the update path point to this link row.
			hiveQueenId = queenHiveRecord.getId();
			syncRecord("hivequeens", hiveQueenId, queenHiveRecord);

			// Add entry to the queen history table
			Hive hive = toQueenHistoryRecord(queenRecord);
			// Ties the first history row to the link row just created.
			hive.setHiveQueenId(queenHiveRecord.getId());
			Hive historyRecord = insertQueenHistory(hive);
			syncRecord("queenshistory", historyRecord.getId(), historyRecord);

		} else {

			// The local row is updated first, then an update for the same queen id is logged for
			// sync.
			storeQueenLocally(queen);
			syncQueen(queen);

			Toast.makeText(this, getString(R.string.dialog_updated), Toast.LENGTH_SHORT).show();

			String newDate = dateText.getText().toString();
			String newColor = colorValues[colorSpinner.getSelectedItemPosition()];
			String newState = stateValues[stateSpinner.getSelectedItemPosition()];
			String newStatus = statusValues[statusSpinner.getSelectedItemPosition()];

			// Only these four fields produce history: if the user changes just the name or
			// description, no history row is added.
			if (!TextUtils.equals(date, newDate)
					|| !TextUtils.equals(color, newColor)
					|| !TextUtils.equals(state, newState)
					|| !TextUtils.equals(status, newStatus)) {

				Hive hive = toQueenHistoryRecord(queen);
				hive.setHiveQueenId(hiveQueenId);

				Hive queenRecord = insertQueenHistory(hive);
				syncRecord("queenshistory", queenRecord.getId(), queenRecord);

				// Moving the baseline to the saved values stops an unchanged second save from
				// adding another history row.
				date = queen.getQueenDate();
				color = queen.getColor();
				state = queen.getState();
				status = queen.getStatus();
			}
		}
	}

	private void showHelpDialog() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.queen_title);
		alertDialogBuilder.setIcon(R.drawable.ic_queens);

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_tip, null);

		TextView tipText = (TextView) view.findViewById(R.id.tip_textView);
		tipText.setText(getString(R.string.queen_help));

		alertDialogBuilder.setView(view);
		alertDialogBuilder.setPositiveButton(R.string.button_ok, (dialog, which) -> dialog.dismiss());

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void showDetailsPanel() {
		statePanel.setVisibility(View.GONE);
		detailsPanel.setVisibility(View.VISIBLE);
	}

	private void showStatePanel() {
		// Closes the soft keyboard a details text field may have opened, since the state panel is
		// swapped in without it.
		KeyboardUtils.hideKeyboard(this);
		detailsPanel.setVisibility(View.GONE);
		statePanel.setVisibility(View.VISIBLE);
	}

	private void showTipDialog() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.queen_title);
		alertDialogBuilder.setIcon(R.drawable.ic_queens);

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_tip, null);

		TextView tipText = (TextView) view.findViewById(R.id.tip_textView);
		tipText.setText(getText(R.string.queen_tip));

		alertDialogBuilder.setView(view);
		alertDialogBuilder.setPositiveButton(R.string.button_ok, (dialog, which) -> {
			onTipDismissed(dialog, which);
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Only the "queenDate" control key, which showDatePicker sends, updates the date text; any
	 * other key is ignored.
	 */
	private void applyDateSelection(String selectedDate, String dateControl) {
		if (dateControl.equals("queenDate")) {
			dateText.setText(selectedDate);
		}
	}

	private void syncQueen(Queen queen) {
		// Logs the update under the activity's queenId rather than the id on the passed object;
		// saveQueen sets both to the same value.
		new SyncManager(this).logUpdate("queens", queenId, queen);
	}

	private void storeQueenLocally(Queen queen) {
		// Each database helper opens and closes its own connection per call, so none of them holds
		// the database between operations.
		ApiaryDatabase db = new ApiaryDatabase(this);
		db.openDatabase();
		db.updateQueen(queen);
		db.close();
	}

	private QueenRecord storeHiveQueen(QueenRecord record) {
		ApiaryDatabase db = new ApiaryDatabase(this);
		db.openDatabase();
		QueenRecord qr = db.insertHiveQueen(record);
		db.close();
		return qr;
	}

	private void syncRecord(String tableName, String recordId, Object object) {
		// Logs a create for the given table and record id, carrying the whole object for sync.
		new SyncManager(this).logCreate(tableName, recordId, object);
	}

	private Queen insertQueen(Queen queen) {
		ApiaryDatabase db = new ApiaryDatabase(this);
		db.openDatabase();
		Queen queenRecord = db.insertQueen(queen);
		db.close();
		return queenRecord;
	}

	private Hive insertQueenHistory(Hive hive) {
		ApiaryDatabase db = new ApiaryDatabase(this);
		db.openDatabase();
		Hive hiveRecord = db.insertQueenHistory(hive);
		db.close();
		return hiveRecord;
	}

	private void syncDeleteQueen(String queenId) {
		new SyncManager(this).logDelete("queens", queenId);
	}

	private void syncDeleteRelated(String tableName, String fieldName, String queenId) {
		// Logs deletion of every row in the table whose given field equals the queen id.
		new SyncManager(this).logDeletes(tableName, fieldName, queenId);
	}

	private void deleteQueenLocally(String queenId) {
		ApiaryDatabase db = new ApiaryDatabase(this);
		db.openDatabase();
		// The id is parsed as an integer, so a non-numeric queenId throws NumberFormatException
		// here.
		db.deleteQueen(Integer.parseInt(queenId));
		db.close();
	}

	private Queen loadQueen(String queenId) {
		ApiaryDatabase db = new ApiaryDatabase(this);
		db.openDatabase();
		Queen queen = db.findQueen(queenId);
		db.close();
		return queen;
	}

	/**
	 * The sync deletes for the queen, its link rows and its history rows are logged before the
	 * local delete, then the dialog and activity close.
	 */
	private void onDeleteConfirmed(DialogInterface dialog, int which) {
		syncDeleteQueen(queenId);
		syncDeleteRelated("hivequeens", "queenid", queenId);
		syncDeleteRelated("queenshistory", "queenid", queenId);
		deleteQueenLocally(queenId);
		dialog.dismiss();
		finish();
	}

	private void showDatePicker(View view) {

		DateDialog dialog = new DateDialog();
		Bundle args = new Bundle();
		// Passes the current date text and the control key back to itself; the dialog returns the
		// pick through onDateSelected.
		args.putString("dateAsText", dateText.getText().toString());
		args.putString("controlAsText", "queenDate");
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), "datePicker");
	}

	private void onSaveClicked(View view) {
		KeyboardUtils.hideKeyboard(this);

		// Date and name are both required; either missing shows the same toast and nothing is
		// saved.
		if (TextUtils.isEmpty(dateText.getText().toString())
				|| TextUtils.isEmpty(nameField.getText().toString())) {
			Toast.makeText(this, getString(R.string.queen_not_date), Toast.LENGTH_SHORT).show();
		} else {
			saveQueen();
		}
	}

	private void onDeleteClicked(View view) {
		// A queen that was never saved has no id, so the delete button does nothing.
		if (queenId != null) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(getString(R.string.app_name));
			dialogBuilder.setMessage(getString(R.string.dialog_sure));
			dialogBuilder.setPositiveButton(getString(R.string.dialog_yes), (dialog, which) -> {
				onDeleteConfirmed(dialog, which);
			});
			dialogBuilder.setNegativeButton(getString(R.string.dialog_no), (dialog, which) -> {
				dialog.dismiss();
			});
			dialogBuilder.create().show();
		}
	}

	private void onHelpClicked(View view) {
		showHelpDialog();
	}

	@Override
	public void onDateSelected(String date, String dateControl) {
		applyDateSelection(date, dateControl);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_queen);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		settings = new AppPreferences(this);
		// The current apiary id from preferences is stamped on every queen, link and history row
		// this screen saves.
		apiaryId = settings.getCurrentApiaryId();

		Intent intent = getIntent();

		queenId = intent.getStringExtra("queenid");

		hiveQueenId = intent.getStringExtra("hivequeenid");
		hiveId = intent.getStringExtra("hiveid");
		hiveNo = intent.getStringExtra("hiveno");

		String target = intent.getStringExtra("content");

		// Saved state overrides the intent extras, so an id assigned by a save before recreation
		// is kept and a later save updates instead of inserting again.
		if (savedInstanceState != null) {
			queenId = savedInstanceState.getString("queen_queenid_saved");
			hiveQueenId = savedInstanceState.getString("queen_hivequeenid_saved");
			hiveId = savedInstanceState.getString("queen_hiveid_saved");
			hiveNo = savedInstanceState.getString("queen_hiveno_saved");
		}

		Queen queen;
		if (queenId != null) {
			// Loading an existing queen also sets the change-detection baseline.
			queen = loadQueen(queenId);
			date = queen.getQueenDate();
			color = queen.getColor();
			state = queen.getState();
			status = queen.getStatus();
		} else {
			queen = new Queen();
		}

		colorValues = getResources().getStringArray(R.array.queen_color_values);
		originValues = getResources().getStringArray(R.array.queen_origin_values);
		stateValues = getResources().getStringArray(R.array.queen_state_values);
		statusValues = getResources().getStringArray(R.array.queen_status_values);

		detailsPanel = (LinearLayout) findViewById(R.id.queen_info_details);
		statePanel = (LinearLayout) findViewById(R.id.queen_info_state);

		tabs = (TabLayout) findViewById(R.id.queen_tabs);
		tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				switch (tab.getPosition()) {
					case 0:
						showDetailsPanel();
						break;
					case 1:
						showStatePanel();
						break;
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});

		starredIcon = (ImageView) findViewById(R.id.queen_starred_imageView);
		flaggedIcon = (ImageView) findViewById(R.id.queen_flagged_imageView);

		dateText = (TextView) findViewById(R.id.queen_date);
		dateText.setOnClickListener(this::showDatePicker);

		installedHiveIdText = (TextView) findViewById(R.id.queen_installed_hive_id);
		installedHiveNoField = (EditText) findViewById(R.id.queen_installed_hive_no);

		nameField = (EditText) findViewById(R.id.queen_name);
		breedField = (EditText) findViewById(R.id.queen_breed);
		yearField = (EditText) findViewById(R.id.queen_year);

		colorPreview = findViewById(R.id.queen_color_preview);
		colorSpinner = (Spinner) findViewById(R.id.queen_color);
		colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Entry 0 stands for no colour and clears the preview; other entries are
				// lowercased and parsed, so they must be strings Color.parseColor accepts.
				if (position == 0) {
					colorPreview.setBackgroundColor(0x00000000);
				} else {
					String hexColor = colorValues[position].toLowerCase();
					colorPreview.setBackgroundColor(Color.parseColor(hexColor));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		originSpinner = (Spinner) findViewById(R.id.queen_origin);
		stateSpinner = (Spinner) findViewById(R.id.queen_state);
		statusSpinner = (Spinner) findViewById(R.id.queen_status);

		descriptionField = (EditText) findViewById(R.id.queen_description);

		installedHiveIdText.setText(hiveId);
		installedHiveNoField.setText(hiveNo);

		dateText.setText(queen.getQueenDate());
		if (savedInstanceState != null) {
			// A recreated activity shows the date the user picked but had not saved, falling back
			// to the stored one.
			dateText.setText(savedInstanceState.getString("queen_date_saved", queen.getQueenDate()));
		}
		nameField.setText(queen.getName());
		breedField.setText(queen.getBreed());
		yearField.setText(queen.getYear());

		// Spinners are positioned by finding the stored value in the value array; a value not
		// found leaves the spinner at its default entry.
		int index = Arrays.asList(colorValues).indexOf(queen.getColor());
		if (index != -1) {
			colorSpinner.setSelection(index);
			// The preview is set here too, so it matches the chosen colour as soon as the form is
			// filled.
			if (index == 0) {
				colorPreview.setBackgroundColor(0x00000000);
			} else {
				String hexColor = colorValues[index].toLowerCase();
				colorPreview.setBackgroundColor(Color.parseColor(hexColor));
			}
		}

		index = Arrays.asList(originValues).indexOf(queen.getOrigin());
		if (index != -1) {
			originSpinner.setSelection(index);
		}

		index = Arrays.asList(stateValues).indexOf(queen.getState());
		if (index != -1) {
			stateSpinner.setSelection(index);
		}

		index = Arrays.asList(statusValues).indexOf(queen.getStatus());
		if (index != -1) {
			statusSpinner.setSelection(index);
		}

		descriptionField.setText(queen.getDescription());

		// Flags are stored as text; parseBoolean reads null or anything other than "true" as
		// false, so a new queen shows neither icon.
		boolean flagged = Boolean.parseBoolean(queen.getFlagged());
		if (flagged) {
			flaggedIcon.setVisibility(View.VISIBLE);
		} else {
			flaggedIcon.setVisibility(View.GONE);
		}

		boolean starred = Boolean.parseBoolean(queen.getStarred());
		if (starred) {
			starredIcon.setVisibility(View.VISIBLE);
		} else {
			starredIcon.setVisibility(View.GONE);
		}

		saveButton = (Button) findViewById(R.id.queen_button_save);
		saveButton.setOnClickListener(this::onSaveClicked);

		deleteButton = (Button) findViewById(R.id.queen_button_delete);
		deleteButton.setOnClickListener(this::onDeleteClicked);

		helpButton = (ImageButton) findViewById(R.id.queen_help_imageView);
		helpButton.setOnClickListener(this::onHelpClicked);

		// Any non-null "content" extra opens the screen on the state tab.
		if (target != null) {
			TabLayout.Tab tab = tabs.getTabAt(1);
			tab.select();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.queen, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_tip) {
			showTipDialog();
			return true;
		} else if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// These keys are read back in onCreate; the date text is saved so an unsaved pick survives
		// recreation.
		savedInstanceState.putString("queen_queenid_saved", queenId);
		savedInstanceState.putString("queen_hivequeenid_saved", hiveQueenId);
		savedInstanceState.putString("queen_hiveid_saved", hiveId);
		savedInstanceState.putString("queen_hiveno_saved", hiveNo);
		savedInstanceState.putString("queen_date_saved", dateText.getText().toString());
		super.onSaveInstanceState(savedInstanceState);
	}
}
