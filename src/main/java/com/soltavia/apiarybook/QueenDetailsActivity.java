package com.soltavia.apiarybook;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.Note;
import com.soltavia.apiarybook.model2.Queen;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Shows one queen and lets the user flag, star, edit, transfer, print or delete it. The record is
 * reloaded on every resume, so changes made in the activities opened from here show on return.
 */
public class QueenDetailsActivity extends AppCompatActivity {
	private TextView numberTextView;
	private TextView infoTextView;
	private TextView editTextView;
	private TextView markFlaggedTextView;
	private TextView addStarTextView;
	private TextView reminderTextView;
	private ImageView flaggedImageView;
	private ImageView starredImageView;
	private Button infoButton;
	private View colorView;
	private LinearLayout historyLayout;
	private LinearLayout transferLayout;
	private LinearLayout printLayout;
	private String queenName;
	private String queenId;
	private String hiveQueenId;
	private String hiveId;
	private String hiveNo;
	private String flagged;
	private String starred;
	private AppPreferences prefs = null;
	private String userId;
	private String[] stateTitles;
	private String[] stateValues;
	private String[] colorTitles;
	private String[] colorValues;

	/**
	 * On create event.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_queen_details);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		prefs = new AppPreferences(this);
		userId = prefs.getCurrentApiaryId();

		stateTitles = getResources().getStringArray(R.array.queen_state_titles);
		stateValues = getResources().getStringArray(R.array.queen_state_values);
		colorTitles = getResources().getStringArray(R.array.queen_color_titles);
		colorValues = getResources().getStringArray(R.array.queen_color_values);

		// get activity parameters
		Intent intent = getIntent();
		queenId = intent.getStringExtra("queenid");
		hiveQueenId = intent.getStringExtra("hivequeenid");
		hiveId = intent.getStringExtra("hiveid");
		hiveNo = intent.getStringExtra("hiveno");

		// When the activity is recreated, the saved ids replace the intent extras read above. The
		// keys must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			// restore activity data
			queenId = savedInstanceState.getString("queen_queenid_saved");
			hiveQueenId = savedInstanceState.getString("queen_hivequeenid_saved");
			hiveId = savedInstanceState.getString("queen_hiveid_saved");
			hiveNo = savedInstanceState.getString("queen_hiveno_saved");
		}

		numberTextView = (TextView) findViewById(R.id.queen_details_number_TextView);
		infoTextView = (TextView) findViewById(R.id.queen_details_info_TextView);
		starredImageView = (ImageView) findViewById(R.id.queen_details_starred_ImageView);
		flaggedImageView = (ImageView) findViewById(R.id.queen_details_flagged_ImageView);
		colorView = (View) findViewById(R.id.queen_details_color_View);
		editTextView = (TextView) findViewById(R.id.queen_details_edit_TextView);
		editTextView.setOnClickListener(view -> onEditClicked(view));
		markFlaggedTextView = (TextView) findViewById(R.id.queen_details_mark_flagged_TextView);
		markFlaggedTextView.setOnClickListener(view -> onFlagClicked(view));
		addStarTextView = (TextView) findViewById(R.id.queen_details_add_star_TextView);
		addStarTextView.setOnClickListener(view -> onStarClicked(view));
		reminderTextView = (TextView) findViewById(R.id.queen_details_reminder_TextView);
		reminderTextView.setOnClickListener(view -> onReminderClicked(view));
		infoButton = (Button) findViewById(R.id.queen_details_info_Button);
		infoButton.setOnClickListener(view -> onInfoClicked(view));
		historyLayout = (LinearLayout) findViewById(R.id.queen_details_history_LinearLayout);
		historyLayout.setOnClickListener(view -> onHistoryClicked(view));
		transferLayout = (LinearLayout) findViewById(R.id.queen_details_transfer_LinearLayout);
		transferLayout.setOnClickListener(view -> onTransferClicked(view));
		printLayout = (LinearLayout) findViewById(R.id.queen_details_print_LinearLayout);
		printLayout.setOnClickListener(view -> onPrintClicked(view));
	}

	/**
	 * On create options menu event.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.queen_details, menu);
		return true;
	}

	/**
	 * On options item selected event.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		if (id == R.id.action_queen_delete) {
			confirmDelete();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * On resume event.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// loadQueen must run before the label updates because it sets flagged and starred, which
		// they read. It may also finish the activity when the queen no longer exists.
		loadQueen();
		updateFlaggedLabel();
		updateStarredLabel();
	}

	/**
	 * On save instance state event.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// save activity data
		savedInstanceState.putString("queen_queenid_saved", queenId);
		savedInstanceState.putString("queen_hivequeenid_saved", hiveQueenId);
		savedInstanceState.putString("queen_hiveid_saved", hiveId);
		savedInstanceState.putString("queen_hiveno_saved", hiveNo);
		super.onSaveInstanceState(savedInstanceState);
	}

	// region events

	/**
	 * Handle click event of History button.
	 */
	private void onHistoryClicked(View view) {
		openHistories();
	}

	/**
	 * Handle click event of Transfer button.
	 */
	private void onTransferClicked(View view) {
		openTransfer();
	}

	/**
	 * Handle click event of Print button.
	 */
	private void onPrintClicked(View view) {
		printQueen();
	}

	/**
	 * Handle click event of "Mark as flagged" button.
	 */
	private void onFlagClicked(View view) {
		toggleFlagged();
	}

	/**
	 * Handle click event of "Star" button.
	 */
	private void onStarClicked(View view) {
		toggleStarred();
	}

	/**
	 * Handle click event of "Edit" button.
	 */
	private void onEditClicked(View view) {
		openQueen();
	}

	/**
	 * Handle click event of "Reminder" button.
	 */
	private void onReminderClicked(View view) {
		openReminder();
	}

	/**
	 * Handle click event of "State" button.
	 */
	private void onInfoClicked(View view) {
		// open queen state
		openState();
	}

	// region details actions

	/**
	 * Print the queen details.
	 */
	private void printQueen() {
		// Any failure while building or launching the print view ends in an error toast instead of
		// a crash.
		try {
			// prepare html document
			String html = buildPrintHtml();
			// open print utility
			Intent printIntent = new Intent(this, PrintActivity.class);
			// set html content
			printIntent.putExtra("html", html);
			startActivity(printIntent);
		} catch (Exception ex) {
			Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Get content as HTML string.
	 */
	private String buildPrintHtml() {
		// Uses the text on screen, so the printout matches the last loadQueen and not a fresh
		// database read.
		String html = "<b>" + getString(R.string.title_activity_queen) + "</b><br/>";
		html += getString(R.string.queen_name) + ": " + numberTextView.getText() + "<br/>";
		html += infoTextView.getText() + "<br/>";
		return html;
	}

	/**
	 * Open state activity to view current queen state
	 */
	private void openState() {
		Intent queenIntent = new Intent(this, QueenActivity.class);
		queenIntent.putExtra("hiveid", hiveId);
		queenIntent.putExtra("hiveno", hiveNo);
		queenIntent.putExtra("hivequeenid", hiveQueenId);
		queenIntent.putExtra("queenid", queenId);
		queenIntent.putExtra("content", "state");
		startActivity(queenIntent);
	}

	/**
	 * Open transfer with the given values.
	 */
	private void openTransfer() {
		Intent transferIntent = new Intent(this, QueenTransferActivity.class);
		// set transfer data
		transferIntent.putExtra("hivequeenid", hiveQueenId);
		transferIntent.putExtra("hiveid", hiveId);
		transferIntent.putExtra("hiveno", hiveNo);
		transferIntent.putExtra("queenid", queenId);
		transferIntent.putExtra("queenname", queenName);
		startActivity(transferIntent);
	}

	/**
	 * Open the history of state.
	 */
	private void openHistories() {
		Intent historiesIntent = new Intent(this, QueenHistoriesActivity.class);
		// set history data
		historiesIntent.putExtra("queenid", queenId);
		historiesIntent.putExtra("queenname", queenName);
		startActivity(historiesIntent);
	}

	/**
	 * Open the queen reminder.
	 */
	private void openReminder() {
		String reminderTo = getString(R.string.reminder_check) + " " + queenName;
		Intent reminderIntent = new Intent(this, ReminderActivity.class);
		reminderIntent.putExtra("reminderTo", reminderTo);
		startActivity(reminderIntent);
	}

	/**
	 * Log an update of the queen via SyncManager.
	 */
	private void saveQueen(Queen backup) {
		SyncManager sm = new SyncManager(this);
		sm.logUpdate("queens", queenId, backup);
	}

	// endregion

	// region flagged actions

	/**
	 * Mark as flagged the queen details.
	 */
	private void toggleFlagged() {
		// Boolean.parseBoolean gives false for null or any text other than "true" in any case, so
		// an unset flag turns into true on the first toggle.
		boolean flaggedValue = !Boolean.parseBoolean(flagged);

		// Null is passed for the starred argument, which this call does not toggle. Any result
		// other than 1 counts as failure, and the local state is left as it was.
		int result = updateQueen(queenId, String.valueOf(flaggedValue), null);
		if (result == 1) {
			flagged = String.valueOf(flaggedValue);

			// update local backup
			Queen backup = loadQueenRecord(queenId);
			saveQueen(backup);

			// create a flag record in the local and remote DB
			String title = getString(R.string.queen_title) + " - " + markFlaggedTextView.getText().toString();
			// The note is inserted locally first. Its returned id is the one logged for sync.
			Note note = createNote(title);
			syncRecord("notes", note.getId(), note);

			setFlaggedVisibility(flaggedValue);
			updateFlaggedLabel();
		} else
			Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Update label text of "Mark as flagged" button.
	 */
	private void updateFlaggedLabel() {
		if (Boolean.parseBoolean(flagged))
			markFlaggedTextView.setText(getString(R.string.action_hive_unflagged));
		else
			markFlaggedTextView.setText(getString(R.string.action_hive_flagged));
	}

	/**
	 * Update flagged and starred flags of queen.
	 */
	private int updateQueen(String queenId, String flagged, String starred) {
		int result = 0;
		ApiaryDatabase database = new ApiaryDatabase(this);
		database.openDatabase();
		result = database.setQueenFlags(queenId, flagged, starred);
		database.close();
		return result;
	}

	/**
	 * Set visibility of flagged image view.
	 */
	private void setFlaggedVisibility(boolean flagged) {
		if (flagged)
			flaggedImageView.setVisibility(View.VISIBLE);
		else
			flaggedImageView.setVisibility(View.GONE);
	}

	// endregion

	// region starred actions

	/**
	 * Mark as starred the queen details.
	 */
	private void toggleStarred() {
		// Same sequence as toggleFlagged, with null passed for the flagged argument.
		boolean starredValue = !Boolean.parseBoolean(starred);

		int result = updateQueen(queenId, null, String.valueOf(starredValue));
		if (result == 1) {
			starred = String.valueOf(starredValue);

			// update local backup
			Queen backup = loadQueenRecord(queenId);
			saveQueen(backup);

			// create a star record in the local and remote DB
			String title = getString(R.string.queen_title) + " - " + addStarTextView.getText().toString();
			Note note = createNote(title);
			syncRecord("notes", note.getId(), note);

			setStarredVisibility(starredValue);
			updateStarredLabel();
		} else
			Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Update label text of Add to star button.
	 */
	private void updateStarredLabel() {
		if (Boolean.parseBoolean(starred))
			addStarTextView.setText(getString(R.string.action_hive_notstarred));
		else
			addStarTextView.setText(getString(R.string.action_hive_starred));
	}

	/**
	 * Set visibility of starred image view.
	 */
	private void setStarredVisibility(boolean starred) {
		if (starred)
			starredImageView.setVisibility(View.VISIBLE);
		else
			starredImageView.setVisibility(View.GONE);
	}

	// endregion

	// region database

	/**
	 * Load queen details.
	 */
	private Queen loadQueenRecord(String queenId) {
		ApiaryDatabase db = new ApiaryDatabase(this);
		db.openDatabase();
		Queen queen = db.findQueen(queenId);
		db.close();
		return queen;
	}

	/**
	 * Open queen activity.
	 */
	private void openQueen() {
		Intent queenIntent = new Intent(this, QueenActivity.class);
		queenIntent.putExtra("hiveid", hiveId);
		queenIntent.putExtra("hiveno", hiveNo);
		queenIntent.putExtra("hivequeenid", hiveQueenId);
		queenIntent.putExtra("queenid", queenId);
		startActivity(queenIntent);
	}

	/**
	 * Delete selected queen
	 */
	private void deleteQueenLocal(String queenId) {
		ApiaryDatabase db = new ApiaryDatabase(this);
		db.openDatabase();
		// Integer.parseInt throws NumberFormatException when queenId is null or not integer text.
		db.deleteQueen(Integer.parseInt(queenId));
		db.close();
	}

	/**
	 * Load queen details.
	 */
	private void loadQueen() {
		Queen queen = loadQueenRecord(queenId);
		// A missing record, for example after a delete elsewhere, closes the screen with an error
		// toast.
		if (queen == null) {
			// queen not found!
			Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		queenName = queen.getName();
		flagged = queen.getFlagged();
		starred = queen.getStarred();

		numberTextView.setText(queen.getName());
		// Builds "year[, colour title]\n[state title\n]breed". A colour or state missing from its
		// values array adds nothing for that part. colorValues/colorTitles and
		// stateValues/stateTitles are parallel arrays and must stay the same length and order.
		String info = "" + queen.getYear();
		int index = Arrays.asList(colorValues).indexOf(queen.getColor());
		if (index != -1)
			info += ", " + colorTitles[index];
		int stateIndex = Arrays.asList(stateValues).indexOf(queen.getState());
		if (stateIndex != -1)
			info += "\n" + stateTitles[stateIndex];
		info += "\n" + queen.getBreed();
		infoTextView.setText(info);

		if (Boolean.parseBoolean(queen.getFlagged()))
			flaggedImageView.setVisibility(View.VISIBLE);
		else
			flaggedImageView.setVisibility(View.GONE);

		if (Boolean.parseBoolean(queen.getStarred()))
			starredImageView.setVisibility(View.VISIBLE);
		else
			starredImageView.setVisibility(View.GONE);

		// no color or unknown color: hide the color marker
		if (index <= 0) {
			colorView.setVisibility(View.GONE);
			colorView.setBackgroundColor(Color.TRANSPARENT);
		} else {
			colorView.setVisibility(View.VISIBLE);
			String color = colorValues[index].toLowerCase();
			colorView.setBackgroundColor(Color.parseColor(color));
		}
	}

	// endregion

	// region WebService

	/**
	 * Create a new note and insert it into the local DB.
	 */
	private Note createNote(String title) {
		// get current date
		String date = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());

		// create a new note
		Note note = new Note();
		note.setNoteDate(date);
		note.setTitle(title);
		note.setDescription("");
		note.setHiveId(hiveId);
		// Takes the value of userId, which is read from getCurrentApiaryId.
		note.setApiaryId(userId);

		// append note to local DB
		ApiaryDatabase db = new ApiaryDatabase(this);
		db.openDatabase();
		// Keep the note returned by insertNote, because its id is logged for sync.
		note = db.insertNote(note);
		db.close();

		// NOTE: sync happens via SyncManager queue in flag methods
		return note;
	}

	/**
	 * Log creation of a record via SyncManager.
	 */
	private void syncRecord(String tableName, String uuid, Object record) {
		SyncManager sm = new SyncManager(this);
		sm.logCreate(tableName, uuid, record);
	}

	/**
	 * Delete a queen by id via SyncManager.
	 */
	private void syncDeleteQueen(String queenId) {
		SyncManager sm = new SyncManager(this);
		sm.logDelete("queens", queenId);
	}

	/**
	 * Delete records from a table by column value via SyncManager.
	 */
	private void syncDeleteRecords(String tableName, String columnName, String value) {
		SyncManager sm = new SyncManager(this);
		sm.logDeletes(tableName, columnName, value);
	}

	// endregion

	// region dialog events

	/**
	 * Confirm delete of item.
	 */
	private void confirmDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(getString(R.string.dialog_sure));

		// Deletion happens only after the user confirms.
		builder.setPositiveButton(getString(R.string.dialog_yes), (dialog, which) -> doDelete(dialog, which));

		builder.setNegativeButton(getString(R.string.dialog_no), (dialog, which) -> {
			dialog.dismiss();
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Callback of delete item.
	 */
	private void doDelete(DialogInterface dialog, int which) {
		// delete queen
		syncDeleteQueen(queenId);

		// delete ALL the hive history queens deleting by queen id
		syncDeleteRecords("hivequeens", "queenid", queenId);
		syncDeleteRecords("queenshistory", "queenid", queenId);
		deleteQueenLocal(queenId);

		dialog.dismiss();
		finish();
	}

	// endregion
}
