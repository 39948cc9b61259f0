/*
 * Shows the history records of one queen, reloaded from the local database on every resume in
 * descending order and filled into a list adapter; tapping a row opens the detail activity for
 * that record's id. Hive and queen identifiers arrive as intent extras and are saved to and
 * restored from the instance state, so the query and summary survive recreation. A tip dialog
 * opens automatically until the user confirms it once, which sets a preference; the menu can still
 * reopen it.
 */
package com.soltavia.apiarybook;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.adapter.QueenHistoryAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.Hive;
import com.soltavia.apiarybook.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class QueenHistoriesActivity extends AppCompatActivity {
	/**
	 * Holds the most recently loaded records; refreshHistories replaces it and then fills the
	 * adapter from it item by item.
	 */
	private List<Hive> histories;
	private ArrayAdapter<Hive> adapter;
	private ListView historyListView;
	private TextView summaryTextView;
	private String queenId;
	private String queenName;
	private String hiveId;
	private String hiveNo;
	private AppPreferences prefs = null;

	/**
	 * On create event.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_queen_histories);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		prefs = new AppPreferences(this);

		// get activity parameters
		Intent intent = getIntent();
		hiveId = intent.getStringExtra("hiveid");
		hiveNo = intent.getStringExtra("hiveno");
		queenId = intent.getStringExtra("queenid");
		queenName = intent.getStringExtra("queenname");

		// Saved values override the intent extras, so after recreation the restored values win; a
		// missing key yields null.
		if (savedInstanceState != null) {
			// restore activity data
			hiveId = savedInstanceState.getString("queen_histories_hive_id_saved");
			hiveNo = savedInstanceState.getString("queen_histories_hive_no_saved");
			queenId = savedInstanceState.getString("queen_histories_queen_id_saved");
			queenName = savedInstanceState.getString("queen_histories_queen_name_saved");
		}

		// Shown only while the preference is false; onTipConfirmed sets it to true, which stops
		// the tip opening on later starts.
		if (!prefs.getQueenHistoriesTip())
			// show tip
			showTip();

		summaryTextView = (TextView) findViewById(R.id.queens_history_zero);

		histories = new ArrayList<Hive>();

		// The adapter starts empty; onResume always runs after onCreate, and its refresh fills the
		// list before the user can interact with it.
		adapter = new QueenHistoryAdapter(this, R.layout.item_queen_history);

		historyListView = (ListView) findViewById(R.id.queens_history_listView);
		historyListView.setOnItemClickListener(itemClickListener);
		historyListView.setAdapter(adapter);
	}

	/**
	 * On create options menu event.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.queen_histories, menu);
		return true;
	}

	/**
	 * On options item selected event.
	 */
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
	 * On resume event.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refreshHistories();
	}

	/**
	 * On save instance state event.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// save activity data
		savedInstanceState.putString("queen_histories_hive_id_saved", hiveId);
		savedInstanceState.putString("queen_histories_hive_no_saved", hiveNo);
		savedInstanceState.putString("queen_histories_queen_id_saved", queenId);
		savedInstanceState.putString("queen_histories_queen_name_saved", queenName);
		super.onSaveInstanceState(savedInstanceState);
	}

	// region event handlers

	/**
	 * List item select event.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Any exception while reading the row or starting the detail activity is swallowed, so
			// a failed tap leaves this screen unchanged.
			try {
				Hive history = (Hive) historyListView.getItemAtPosition(position);
				Intent historyIntent = new Intent(QueenHistoriesActivity.this, QueenHistoryActivity.class);
				historyIntent.putExtra("id", history.getId());
				startActivity(historyIntent);
			} catch (Exception ex) {
				// selection ignored
			}
		}
	};

	/**
	 * Click event.
	 */
	private void onTipConfirmed(DialogInterface dialog, int which) {
		// Storing true only stops the automatic tip in onCreate; the action_tip menu item still
		// calls showTip directly.
		prefs.setQueenHistoriesTip(Boolean.TRUE);
		dialog.dismiss();
	}

	// endregion

	// region Details actions

	/**
	 * Refresh list view.
	 */
	private void refreshHistories() {
		// load all queen histories
		ApiaryDatabase db = new ApiaryDatabase(this);
		db.openDatabase();
		// Both identifiers come from the extras or the saved state, and they may be null if the
		// caller did not supply them.
		histories = db.listQueenHistory(hiveId, queenId, "DESC", null);
		db.close();

		// reload list view
		adapter.clear();
		for (Hive history : histories)
			adapter.add(history);

		// update summary label
		String hiveLabel = hiveNo == null ? "" : hiveNo;
		// The prefix prefers the queen name, then the hive number, then an empty string; for
		// example, with a null name, hiveNo "7" and three records, the text is "7 - 3 " followed
		// by the queen_histories_no string.
		String message = (queenName != null ? queenName : hiveLabel) + " - ";
		if (histories.size() == 0)
			message += getString(R.string.queen_histories_zero);
		else
			message += histories.size() + " " + getString(R.string.queen_histories_no);
		summaryTextView.setText(message);
	}

	// endregion

	// region tip

	/**
	 * Show tip dialog.
	 */
	private void showTip() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.queen_histories_title);
		builder.setIcon(R.drawable.ic_beehives);
		LayoutInflater layoutInflater = getLayoutInflater();
		// Inflated without a parent because the dialog builder provides the container through
		// setView.
		View dialog = layoutInflater.inflate(R.layout.dialog_tip, null);
		TextView textView = (TextView) dialog.findViewById(R.id.tip_textView);
		textView.setText(getString(R.string.queen_histories_tip));
		builder.setView(dialog);
		builder.setPositiveButton(R.string.button_ok, (dialogInterface, i) -> onTipConfirmed(dialogInterface, i));
		AlertDialog alert = builder.create();
		alert.show();
	}

	// endregion
}
