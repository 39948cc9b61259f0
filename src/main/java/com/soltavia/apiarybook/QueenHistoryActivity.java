/*
 * Edits one queen history entry chosen by the "id" intent extra. onCreate loads the entry, looks
 * up its queen name and hive number, and fills the form, turning stored color, state and status
 * codes into display titles through paired resource arrays. The status date is changed through
 * DateDialog, whose callback reaches applyDate with the tag "statusDate". Save writes the date and
 * description back to the local database, inserting when no id is known and updating otherwise,
 * then logs the change with SyncManager under "queenshistory". Delete asks for confirmation,
 * removes the row, logs the deletion and closes the screen.
 */
package com.soltavia.apiarybook;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.dialog.DateDialog;
import com.soltavia.apiarybook.model2.Hive;
import com.soltavia.apiarybook.model2.HiveRecord;
import com.soltavia.apiarybook.model2.Queen;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;

import java.util.Arrays;

public class QueenHistoryActivity extends AppCompatActivity implements
        DateDialog.OnDateSelectedListener {

	// fields
	private EditText queenNameEditText;
	private EditText colorEditText;
	private EditText statusEditText;
	private EditText stateEditText;
	private EditText hiveNoEditText;
	private EditText descriptionEditText;
	private TextView statusDateView;

	private Button saveButton;
	private Button deleteButton;

	private String[] colorValues;
	private String[] colorTitles;
	private String[] stateValues;
	private String[] stateTitles;
	private String[] statusValues;
	private String[] statusTitles;

	/**
	 * Key of the entry being edited. Null selects the insert path in saveQueenHistory, and
	 * onDeleteClick then does nothing. After a first insert it holds the new id, so later saves
	 * update instead.
	 */
	private String queenHistoryId;
	private String hiveNo;
	private String queenName;

	private AppPreferences preferences = null;

	/**
	 * Each database helper opens its own ApiaryDatabase, makes one call and closes it again.
	 */
	private Hive insertQueenHistory(Hive hive) {
		ApiaryDatabase database = new ApiaryDatabase(this);
		database.openDatabase();
		Hive savedHive = database.insertQueenHistory(hive);
		database.close();
		return savedHive;
	}

	private void updateQueenHistory(Hive hive) {
		ApiaryDatabase database = new ApiaryDatabase(this);
		database.openDatabase();
		database.updateQueenHistory(hive);
		database.close();
	}

	/**
	 * The sync key is the queenHistoryId field rather than an id read from hive, so
	 * saveQueenHistory must set the field before calling this.
	 */
	private void pushQueenHistory(Hive hive) {
		SyncManager sync = new SyncManager(this);
		sync.logCreate("queenshistory", queenHistoryId, hive);
	}

	private void syncQueenHistoryUpdate(Hive history) {
		SyncManager sync = new SyncManager(this);
		sync.logUpdate("queenshistory", queenHistoryId, history);
	}

	/**
	 * The id arrives as text and is parsed to an int, so a non-numeric id throws
	 * NumberFormatException; onDeleteClick only reaches this when the id is non-null.
	 */
	private void deleteQueenHistory(String history) {
		ApiaryDatabase database = new ApiaryDatabase(this);
		database.openDatabase();
		database.deleteQueenHistory(Integer.parseInt(history));
		database.close();
	}

	private void deleteQueenHistorySync(String history) {
		SyncManager sync = new SyncManager(this);
		sync.logDelete("queenshistory", history);
	}

	private Hive findQueenHistory(String history) {
		ApiaryDatabase database = new ApiaryDatabase(this);
		database.openDatabase();
		Hive qh = database.findQueenHistory(history);
		database.close();
		return qh;
	}

	private Queen findQueen(String queen) {
		ApiaryDatabase database = new ApiaryDatabase(this);
		database.openDatabase();
		Queen q = database.findQueen(queen);
		database.close();
		return q;
	}

	private HiveRecord findHive(String hive) {
		ApiaryDatabase database = new ApiaryDatabase(this);
		database.openDatabase();
		HiveRecord h = database.findHive(hive);
		database.close();
		return h;
	}

	// UI
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_queen_history);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		queenHistoryId = null;
		hiveNo = null;
		queenName = null;
		preferences = new AppPreferences(this);

		if (savedInstanceState != null)
			queenHistoryId = savedInstanceState
					.getString("queen_history_id_saved");

		Intent i = getIntent();
		// The intent extra is read after the saved bundle, so its value is the one that stays in
		// queenHistoryId.
		queenHistoryId = i.getStringExtra("id");
		Hive qh = findQueenHistory(queenHistoryId);

		if (qh != null) {
			// Queen and hive references are optional; when either id is null, the matching name
			// stays null and the field is given a null text.
			if (qh.getQueenId() != null) {
				// get the queen record, if exist
				Queen q = findQueen(qh.getQueenId());
				queenName = q.getName();
			}

			if (qh.getHiveId() != null) {
				// get the hive record, if exist
				HiveRecord h = findHive(qh.getHiveId());
				hiveNo = h.getHiveNo();
			}
		}

		// load arrays for color, status, state
		colorValues = getResources().getStringArray(R.array.queen_color_values);
		colorTitles = getResources().getStringArray(R.array.queen_color_titles);
		stateValues = getResources().getStringArray(R.array.queen_state_values);
		stateTitles = getResources().getStringArray(R.array.queen_state_titles);
		statusValues = getResources()
				.getStringArray(R.array.queen_status_values);
		statusTitles = getResources().getStringArray(R.array.queen_status_titles);

		hiveNoEditText = (EditText) findViewById(R.id.queen_history_hive_no);
		queenNameEditText = (EditText) findViewById(R.id.queen_history_queen_name);
		colorEditText = (EditText) findViewById(R.id.queen_history_color);
		statusEditText = (EditText) findViewById(R.id.queen_history_status);
		stateEditText = (EditText) findViewById(R.id.queen_history_state);

		statusDateView = (TextView) findViewById(R.id.queen_history_status_date);
		statusDateView.setOnClickListener(view -> onStatusDateClick(view));


		descriptionEditText = (EditText) findViewById(R.id.queen_history_description);
		hiveNoEditText.setText(hiveNo);
		queenNameEditText.setText(queenName);

		// indexOf gives the position of the stored code in the values array, and the title at the
		// same position is shown. A color equal to colorValues[2] displays colorTitles[2], while a
		// code not in the array gives -1 and leaves the field as it is.
		int map = Arrays.asList(colorValues).indexOf(qh.getColor());
		if (map != -1)
			colorEditText.setText(colorTitles[map]);

		map = Arrays.asList(stateValues).indexOf(qh.getState());
		if (map != -1)
			stateEditText.setText(stateTitles[map]);

		map = Arrays.asList(statusValues).indexOf(qh.getStatus());
		if (map != -1)
			statusEditText.setText(statusTitles[map]);

		statusDateView.setText(qh.getQueenDate());
		// After recreation, the date the user had picked, kept by onSaveInstanceState, replaces
		// the stored date; the stored date is the fallback when the key is absent.
		if (savedInstanceState != null) {
			statusDateView.setText(savedInstanceState.getString("queen_history_date_saved", qh.getQueenDate()));
		}
		descriptionEditText.setText(qh.getDescription());

		// save button
		saveButton = (Button) findViewById(R.id.queen_history_button_save);
		saveButton.setOnClickListener(view -> onSaveClick(view));


		deleteButton = (Button) findViewById(R.id.queen_history_button_delete);
		deleteButton.setOnClickListener(view -> onDeleteClick(view));


		if (queenHistoryId != null) {
			deleteButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.queen_history, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_tip) {
			showTip();
			return true;
		}

		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only the "statusDate" tag, which onStatusDateClick hands to the dialog, updates the view;
	 * any other tag is ignored.
	 */
	private void applyDate(String dateData, String whichControl) {
		if (whichControl.equals("statusDate")) {
			statusDateView.setText(dateData);
		}
	}

	private void onSaveClick(View view) {
		// hide soft keyboard
		KeyboardUtils.hideKeyboard(this);
		// save
		saveQueenHistory();
	}

	/**
	 * Without an id there is no stored row to remove, so the click does nothing.
	 */
	private void onDeleteClick(View view) {

		if (queenHistoryId != null) {

			// confirm delete
			AlertDialog.Builder builder = new AlertDialog.Builder(
					this);
			builder.setTitle(getString(R.string.app_name));
			builder.setMessage(getString(R.string.dialog_sure));
			// Add the Yes button
			builder.setPositiveButton(getString(R.string.dialog_yes), (dialog, id) -> onDeleteConfirmed(dialog, id));
			// Add the No button
			builder.setNegativeButton(getString(R.string.dialog_no), (dialog, id) -> dialog.dismiss());
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	private void showTip() {
		// show tip about queen history
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.queen_histories_title);
		builder.setIcon(R.drawable.ic_queens);

		// retrieve layout and display
		LayoutInflater inflater = getLayoutInflater();
		@SuppressLint("InflateParams") View dialogView = inflater.inflate(
				R.layout.dialog_tip, null);

		TextView text = (TextView) dialogView.findViewById(R.id.tip_textView);
		text.setText(getText(R.string.queen_history_tip));
		builder.setView(dialogView);
		builder.setPositiveButton(R.string.button_ok, (dialog, id) -> onTipDismissed(dialog, id));
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void onStatusDateClick(View view) {
		// show date dialog
		DateDialog statusFragment = new DateDialog();

		// Supply data to be displayed as input
		Bundle statusArgs = new Bundle();
		// The current text seeds the picker, and the tag tells onDateSelected which view the
		// chosen date belongs to.
		statusArgs.putString("dateAsText", statusDateView.getText().toString());
		statusArgs.putString("controlAsText", "statusDate");
		statusFragment.setArguments(statusArgs);

		statusFragment.show(getSupportFragmentManager(), "datePicker");

	}

	@Override
	public void onDateSelected(String dateData, String whichControl) {
		// update control
		applyDate(dateData, whichControl);
	}

	/**
	 * Keeps the id and the displayed date so onCreate can restore an unsaved date after a
	 * configuration change.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// call through to super
		super.onSaveInstanceState(savedInstanceState);

		// add current data
		savedInstanceState.putString("queen_history_id_saved", queenHistoryId);
		savedInstanceState.putString("queen_history_date_saved", statusDateView.getText().toString());

	}

	/**
	 * The local row is deleted before the deletion is logged for the server, and both steps use
	 * the same id string.
	 */
	private void onDeleteConfirmed(DialogInterface dialog, int id) {

		// delete from db
		deleteQueenHistory(queenHistoryId);

		// sync delete with server
		deleteQueenHistorySync(queenHistoryId);

		dialog.dismiss();

		// close activity
		finish();
	}

	private void onTipDismissed(DialogInterface dialog, int id) {
		// Records in preferences that the queen history tip has been acknowledged.
		preferences.setQueenHistoryTip(true);
		dialog.dismiss();
	}

	/**
	 * Builds a fresh Hive carrying only the id, the status date, the description and the current
	 * apiary id; the hive, queen, color, state and status fields are not read here. With a null id
	 * the record is inserted and the id it comes back with becomes queenHistoryId before the
	 * create is logged. Otherwise the record is updated and the update logged, and the toast text
	 * switches from saved to updated.
	 */
	private void saveQueenHistory() {
		Hive hive = new Hive();
		hive.setId(queenHistoryId);
		hive.setQueenDate(statusDateView.getText().toString());
		hive.setDescription(descriptionEditText.getText().toString());
		hive.setApiaryId(preferences.getCurrentApiaryId());
		int id = R.string.dialog_saved;

		if (queenHistoryId == null) {
			// create
			Hive h = insertQueenHistory(hive);
			// Assigned before pushQueenHistory because that method uses this field as its sync
			// key; it also sends a second tap of save down the update branch.
			queenHistoryId = h.getId();
			pushQueenHistory(h);
		} else {
			// update
			updateQueenHistory(hive);
			syncQueenHistoryUpdate(hive);
			id = R.string.dialog_updated;
		}
		Toast.makeText(this, getString(id), Toast.LENGTH_SHORT).show();
	}
}
