/*
 * Moves a queen from her current hive to another hive in the current apiary. The source hive-queen
 * link, hive and queen ids arrive as intent extras and are replaced by saved state after
 * recreation. The user picks a date through DateDialog and a target hive from a list dialog. When
 * both are filled in, saveTransfer marks the queen Transferred, writes a history entry for the
 * source hive, inserts a new hive-queen link for the target, writes a second history entry for the
 * target, and logs each write with SyncManager before the screen closes. Each database helper
 * opens its own ApiaryDatabase, makes one call and closes it.
 */
package com.soltavia.apiarybook;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.soltavia.apiarybook.model2.QueenRecord;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;

public class QueenTransferActivity extends AppCompatActivity implements
		DateDialog.OnDateSelectedListener {

	// fields
	private TextView dateTextView;
	private EditText descriptionEditText;
	private Button addButton;
	private TextView hiveTextView;
	private ImageButton hivesButton;
	private String hiveId;
	/**
	 * Set only by onHiveSelected and not written to the saved bundle, unlike the source hiveId and
	 * hiveQueenId.
	 */
	private String targetHiveId;
	private String queenId;
	private String queenName;
	private String apiaryId;
	private String hiveNo;
	private String hiveQueenId;

	private AppPreferences preferences = null;

	// update existing queen status after transfer
	private void updateQueen(Queen queen) {
		ApiaryDatabase database = new ApiaryDatabase(this);
		database.openDatabase();
		database.updateQueen(queen);
		database.close();
	}

	// request to see if need to update queen on server
	private void syncQueenUpdate(Queen queen) {
		SyncManager sync = new SyncManager(this);
		// Logged under the queenId field rather than an id read from the queen object.
		sync.logUpdate("queens", queenId, queen);
	}

	// insert queen in queen -hive table
	private QueenRecord insertHiveQueen(QueenRecord hiveQueenRecord) {

		// insert to HiveQueen table
		ApiaryDatabase database = new ApiaryDatabase(this);
		database.openDatabase();
		QueenRecord qr = database.insertHiveQueen(hiveQueenRecord);
		database.close();
		return qr;
	}

	// build the queen - hive record
	private QueenRecord buildHiveQueen() {
		// get date
		String queenTransferDate = dateTextView.getText().toString();
		// build the queen - hive record
		QueenRecord hiveQueenRecord = new QueenRecord();
		// The date is read from the date view at call time, and the link points at targetHiveId,
		// so a hive must have been chosen in the dialog.
		hiveQueenRecord.setQueenDate(queenTransferDate);
		hiveQueenRecord.setQueenId(queenId);
		hiveQueenRecord.setHiveId(targetHiveId);
		hiveQueenRecord.setApiaryId(apiaryId);
		return hiveQueenRecord;
	}

	// request to see if need to upload to server
	private void syncUpload(String table, String key, Object data) {
		SyncManager sync = new SyncManager(this);
		sync.logCreate(table, key, data);
	}

	// insert queen history to local database

	private Hive insertQueenHistory(Hive history) {
		ApiaryDatabase database = new ApiaryDatabase(this);
		database.openDatabase();
		Hive h = database.insertQueenHistory(history);
		database.close();
		return h;
	}

	// create queen history out of transfer
	private Hive buildQueenHistory(Queen queen, String hId, String hqId) {
		// get date and notes
		String queenTransferDate = dateTextView.getText().toString();
		String comment = descriptionEditText.getText().toString();

		// Color, state and status are copied from the queen object as it is at call time, so after
		// saveTransfer sets the status, both history entries carry "Transferred". hId and hqId
		// choose which hive and hive-queen link the entry belongs to.
		Hive qHistory = new Hive();
		qHistory.setQueenDate(queenTransferDate);
		qHistory.setColor(queen.getColor());
		qHistory.setState(queen.getState());
		qHistory.setStatus(queen.getStatus());
		qHistory.setDescription(comment);
		qHistory.setHiveQueenId(hqId);
		qHistory.setQueenId(queenId);
		qHistory.setHiveId(hId);
		qHistory.setApiaryId(apiaryId);
		return qHistory;
	}

	// get a list of hives for selection
	private List<HiveRecord> loadHives() {
		ApiaryDatabase database = new ApiaryDatabase(this);
		database.openDatabase();
		// Lists only hives of the current apiary, ordered by the "hiveno" column ascending; the
		// chooser's row indexes follow this order.
		List<HiveRecord> hives = database.listHives(
				apiaryId, "hiveno", "ASC");
		database.close();
		return hives;
	}

	// UI
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_queen_transfer);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);
		preferences = new AppPreferences(this);
		apiaryId = preferences.getCurrentApiaryId();

		Intent i = getIntent();
		hiveQueenId = i.getStringExtra("hivequeenid");
		hiveId = i.getStringExtra("hiveid");
		hiveNo = i.getStringExtra("hiveno");
		queenId = i.getStringExtra("queenid");
		queenName = i.getStringExtra("queenname");

		if (savedInstanceState != null) {
			hiveQueenId = savedInstanceState
					.getString("queen_transfer_hive_queen_id_saved");
			hiveId = savedInstanceState
					.getString("queen_transfer_hive_id_saved");
			hiveNo = savedInstanceState
					.getString("queen_transfer_hive_no_saved");
			queenId = savedInstanceState
					.getString("queen_transfer_queen_id_saved");
			queenName = savedInstanceState
					.getString("queen_transfer_queen_name_saved");
		}

		// date
		dateTextView = (TextView) findViewById(R.id.queen_transfer_date);
		dateTextView.setOnClickListener(view -> onDateClick(view));
		if (savedInstanceState != null) {
			dateTextView.setText(savedInstanceState.getString("queen_transfer_date_saved"));
		}

		// hive name
		hiveTextView = (TextView) findViewById(R.id.queen_transfer_hive_TextView);
		hiveTextView.setOnClickListener(view -> onHiveClick(view));

		// hives button
		hivesButton = (ImageButton) findViewById(R.id.queen_transfer_hives_ImageButton);
		hivesButton.setOnClickListener(view -> onHivesButtonClick(view));

		// notes
		descriptionEditText = (EditText) findViewById(R.id.queen_transfer_description_EditText);

		// add button
		addButton = (Button) findViewById(R.id.queen_transfer_button_add);
		addButton.setOnClickListener(view -> onAddClick(view));

	}

	private void onDateClick(View view) {
		// show date dialog
		DateDialog explusionFragment = new DateDialog();

		// Supply data to be displayed as input
		Bundle eArgs = new Bundle();
		eArgs.putString("dateAsText", dateTextView.getText().toString());
		eArgs.putString("controlAsText", "queenTransferDate");
		explusionFragment.setArguments(eArgs);

		explusionFragment.show(getSupportFragmentManager(), "datePicker");
	}

	private void onAddClick(View view) {
		// hide soft keyboard
		KeyboardUtils.hideKeyboard(this);

		// Both checks look at displayed text: an empty date or an empty hive label shows a toast
		// and stops before anything is written.
		if (TextUtils.isEmpty(dateTextView.getText().toString())) {
			Toast.makeText(this, getString(R.string.action_not_date), Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(hiveTextView.getText().toString())) {
			Toast.makeText(this, getString(R.string.dialog_hive_choose_error), Toast.LENGTH_SHORT).show();
			return;
		}

		// save in db
		saveTransfer();
		// finish runs after saveTransfer returns, whether or not it stopped early at the Dead
		// check.
		finish();

	}

	private void onHivesButtonClick(View view) {
		showHiveChooser();
	}

	private void onHiveClick(View view) {
		showHiveChooser();
	}

	private void onHiveSelected(List<HiveRecord> hives, DialogInterface dialog,
								int which) {
		// which is the row index in the dialog, and items were built from hives in the same order,
		// so the index picks the matching record. For hives listed as "1", "2", "3", tapping "2"
		// gives which 1 and the second record's id.
		targetHiveId = hives.get(which).getId();
		String selectedHiveNo = hives.get(which).getHiveNo();
		hiveTextView.setText(selectedHiveNo);
	}

	private void showHiveChooser() {
		// get a list of hives
		List<HiveRecord> hives = loadHives();
		List<String> items = new ArrayList<String>();
		// add hives
		for (HiveRecord h : hives) {
			items.add(h.getHiveNo());
		}
		// toArray with a presized array fills and returns that array, keeping the list order.
		CharSequence[] hiviesToSelect = items
				.toArray(new CharSequence[items.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_hive_choose_title);
		builder.setIcon(R.drawable.ic_hives);

		builder.setItems(hiviesToSelect, (dialog, which) -> onHiveSelected(hives, dialog, which));
		// The cancel listener does nothing; the dialog dismisses itself when the button is
		// pressed.
		builder.setNegativeButton(R.string.dialog_cancel,
				(dialog, which) -> {
				});

		// create and show the dialog
		AlertDialog alertHive = builder.create();
		alertHive.show();
	}

	@Override
	public void onDateSelected(String dateData, String whichControl) {
		// update control
		applyDate(dateData, whichControl);
	}

	private void applyDate(String dateData, String whichControl) {
		// Only the "queenTransferDate" tag set in onDateClick updates the view.
		if (whichControl.equals("queenTransferDate")) {
			dateTextView.setText(dateData);

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			// close and discard changes
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the intent-derived ids and names plus the chosen date; onCreate reads them after the
	 * intent extras, so the saved values win on recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// add current data
		savedInstanceState.putString("queen_transfer_hive_queen_id_saved",
				hiveQueenId);
		savedInstanceState
				.putString("queen_transfer_hive_id_saved", hiveId);
		savedInstanceState.putString("queen_transfer_hive_no_saved", hiveNo);

		savedInstanceState
				.putString("queen_transfer_queen_id_saved", queenId);
		savedInstanceState.putString("queen_transfer_queen_name_saved",
				queenName);
		savedInstanceState.putString("queen_transfer_date_saved",
				dateTextView.getText().toString());

		// call through to super
		super.onSaveInstanceState(savedInstanceState);
	}

	// prepare history transfer

	private void saveTransfer() {
		// create source history, when the queen was removed
		// update queen status to Transferred, save/sync
		// save transfer and sync
		// create dest history
		String queenTransferDate = dateTextView.getText().toString();
		Queen q = findQueen();
		// Dead - not transferable
		if (q.getState().equals("Dead")) {
			Toast.makeText(this, getString(R.string.queen_transfer_error),
					Toast.LENGTH_SHORT).show();
			return;
		}
		q.setQueenDate(queenTransferDate);
		q.setStatus("Transferred");
		updateQueen(q);
		syncQueenUpdate(q);
		// history from source - exclusion
		Hive hh = buildQueenHistory(q, hiveId, hiveQueenId);
		// The returned record carries the id assigned on insert, and that id is the sync key, so
		// the insert must come before the log.
		hh = insertQueenHistory(hh);
		syncUpload("queenshistory", hh.getId(), hh);
		// trasnfer to new hive queen
		QueenRecord hqr = insertHiveQueen(buildHiveQueen());
		syncUpload("hivequeens", hqr.getId(), hqr);
		// The new hive-queen id links the destination history entry to the record just inserted,
		// while the source entry keeps hiveQueenId from the intent.
		String newHiveQueenId = hqr.getId();
		hh = buildQueenHistory(q, targetHiveId, newHiveQueenId);
		hh = insertQueenHistory(hh);
		syncUpload("queenshistory", hh.getId(), hh);
		Toast.makeText(this, getString(R.string.dialog_saved),
				Toast.LENGTH_SHORT).show();

	}

	// find the queen being transferred
	private Queen findQueen() {
		ApiaryDatabase database = new ApiaryDatabase(this);
		database.openDatabase();
		Queen q = database.findQueen(queenId);
		database.close();
		return q;
	}

}
