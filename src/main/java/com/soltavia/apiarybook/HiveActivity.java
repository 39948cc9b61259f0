/*
 * Android screen that edits one hive record on two tab panels, details and state, saving it to the
 * local database and logging each change with SyncManager for sync. onCreate picks the record from
 * an "id" extra or a saved id, fills the widgets, and maps stored value codes to spinner positions
 * and strength titles through parallel resource arrays. Saving either inserts a new record plus a
 * first history entry, or updates the record and adds a history entry only when date, state, bee
 * source or strength differ from the saved* fields. Deleting logs removals for the hive, its
 * queens and hive-keyed tables, deletes the local queen and hive rows, then closes the screen.
 */
package com.soltavia.apiarybook;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.dialog.DateDialog;
import com.soltavia.apiarybook.model2.HiveRecord;
import com.soltavia.apiarybook.model2.HiveStatus;
import com.soltavia.apiarybook.model2.Queen;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class HiveActivity extends AppCompatActivity 
							implements DateDialog.OnDateSelectedListener {

	private TabLayout tabs;
	private LinearLayout detailsLayout;
	private LinearLayout stateLayout;
	
	private Button decreaseButton;
	private Button increaseButton;
	
	/**
	 * Paired with strengthValues by index: title i is shown for stored value i, and saveHive maps
	 * a title back to its value through the same index.
	 */
	private String[] strengthTitles;
	private String[] strengthValues;
	private String[] stateValues;
	private String[] typeValues;
	private String[] bottomBoardValues;
	private String[] beesSourceValues;
	private String[] sourceValues;
	
	/**
	 * Null means the record has not been inserted yet. saveHive sets it after the first insert, so
	 * later saves on this screen update instead of inserting again.
	 */
	private String hiveId;
	/**
	 * Current apiary id from preferences, stamped on saved records and history entries and used to
	 * list the hive's queens before deletion.
	 */
	private String ownerId;
	
	private AppPreferences settings = null;

	private TextView dateView;
	private EditText hiveNoInput;
	private EditText framesNoInput;
	private Spinner typeSpinner;
	private Spinner stateSpinner;
	private Spinner bottomSpinner;
	private Spinner beesSourceSpinner;
	private Spinner sourceSpinner;
	private EditText descriptionInput;
	private EditText beesStrengthInput;
	private SeekBar beesStrengthSeekBar;
	private EditText beesStrengthTypeInput;
	
	private ImageView starredImage;
	private ImageView flaggedImage;
	private ImageView labelledImage;
	
	private TextView labelView;
	
	private Button saveButton;
	private Button deleteButton;
	private ImageButton helpButton;
	
	/**
	 * Last persisted values of the four fields that trigger a history entry. saveHive compares the
	 * widgets against them and refreshes them after each new entry.
	 */
	private String savedDate;
	private String savedState;
	private String savedBeesSource;
	private String savedStrength;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hive);
		
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		settings = new AppPreferences(this);
		ownerId = settings.getCurrentApiaryId();
		
		final Intent intent = getIntent();
		hiveId = intent.getStringExtra("id");
		
		// Only checked for null, at the end of onCreate, to decide whether the state tab opens
		// first.
		final String hiveContent = intent.getStringExtra("content");
		
		// A restored id overrides the extra. A hive inserted before recreation is therefore
		// reloaded and updated rather than inserted a second time.
		if (savedInstanceState != null) {
			hiveId = savedInstanceState.getString("hive_id_saved");
		}
		
		final HiveRecord hive;
		
		if (hiveId != null) {
			hive = loadHive(hiveId);
			
			// Seeds the change-detection fields from the stored record, so a save that leaves
			// these four fields as loaded adds no history entry.
			savedDate = hive.getHiveDate();
			savedState = hive.getHiveState();
			savedBeesSource = hive.getBeeSource();
			savedStrength = hive.getBeeStrength();
		}
		else {
			hive = new HiveRecord();
		}
		
		strengthTitles = getResources()
						.getStringArray(R.array.hive_bees_strengthtype_titles);
		strengthValues = getResources()
						.getStringArray(R.array.hive_bees_strengthtype_values);
		
		stateValues = getResources().getStringArray(R.array.hive_state_values);
		typeValues = getResources().getStringArray(R.array.hive_type_values);
		
		bottomBoardValues = getResources()
							.getStringArray(R.array.hive_bottom_board_values);
		beesSourceValues = getResources()
							.getStringArray(R.array.hive_bees_source_values);
		sourceValues = getResources()
							.getStringArray(R.array.hive_source_values);
		
		detailsLayout = (LinearLayout) findViewById(R.id.hive_info_details);
		stateLayout = (LinearLayout) findViewById(R.id.hive_info_state);
		
		tabs = (TabLayout) findViewById(R.id.hive_tabs);
		// Tab 0 shows the details panel and tab 1 the state panel; any other position changes
		// nothing.
		tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				final int position = tab.getPosition();
                switch (position) {
                    case 0:
                        showDetailsPanel();
                        break;
                    case 1:
                        showStatePanel();
                        break;
                }
			}
		});
		
		decreaseButton = (Button) findViewById(R.id.hive_bees_strength_decrease_button);
  		decreaseButton.setOnClickListener(this::onStrengthDecrease);
		
  		increaseButton = (Button) findViewById(R.id.hive_bees_strength_increase_button);
  		increaseButton.setOnClickListener(this::onStrengthIncrease);
  		
		starredImage = (ImageView) findViewById(R.id.hive_starred_imageView);
		flaggedImage = (ImageView) findViewById(R.id.hive_flagged_imageView);
		labelledImage = (ImageView) findViewById(R.id.hive_labelled_imageView);
		labelView = (TextView) findViewById(R.id.hive_label);
		
		dateView = (TextView) findViewById(R.id.hive_date);
	   	dateView.setOnClickListener(this::showDatePicker);
	   	
	   	hiveNoInput = (EditText) findViewById(R.id.hive_no);
	   	framesNoInput = (EditText) findViewById(R.id.hive_framesno);
	   	typeSpinner = (Spinner) findViewById(R.id.hive_type);
	   	
	   	stateSpinner = (Spinner) findViewById(R.id.hive_state);
	   	
		bottomSpinner = (Spinner) findViewById(R.id.hive_bottom);
		beesSourceSpinner = (Spinner) findViewById(R.id.hive_bees_source);
		
		sourceSpinner = (Spinner) findViewById(R.id.hive_source);
		descriptionInput = (EditText) findViewById(R.id.hive_description);
		
		beesStrengthInput = (EditText) findViewById(R.id.hive_bees_strength);
		beesStrengthSeekBar = (SeekBar) findViewById(R.id.hive_bees_strength_seekBar);
		// The callback writes to beesStrengthTypeInput, which is assigned below. The first
		// programmatic setProgress comes after that assignment, so the field is set before the
		// callback runs.
		beesStrengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Any progress change, from the user or from code, rewrites both the number and
				// the strength title, replacing whatever text those inputs held.
				beesStrengthInput.setText("" + progress);
				
				// map the 0..100 strength onto the five strength titles
				if (progress == 0) {
					beesStrengthTypeInput.setText(strengthTitles[0]);
				}
				
				// Ranges close on the upper bound: progress 25 gives title 1, 26 gives title 2, 75
				// gives title 3 and 100 gives title 4.
				if (progress > 0 && progress <= 25) {
					beesStrengthTypeInput.setText(strengthTitles[1]);
				}
				
				if (progress > 25 && progress <= 50) {
					beesStrengthTypeInput.setText(strengthTitles[2]);
				}
				
				if (progress > 50 && progress <= 75) {
					beesStrengthTypeInput.setText(strengthTitles[3]);
				}
				
				if (progress > 75 && progress <= 100) {
					beesStrengthTypeInput.setText(strengthTitles[4]);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		
		beesStrengthTypeInput = (EditText) findViewById(R.id.hive_bees_strengthtype_EditText);
		
		dateView.setText(hive.getHiveDate());
		if (savedInstanceState != null) {
			// A date picked but not yet saved survives recreation, because the saved text replaces
			// the record's date.
			dateView.setText(savedInstanceState.getString("hive_date_saved", hive.getHiveDate()));
		}
		hiveNoInput.setText(hive.getHiveNo());
		framesNoInput.setText(hive.getFramesNo());
		
		// indexOf returns -1 when the stored code is absent from the array, for example on a new
		// record, and the spinner then keeps its default position.
		int position = Arrays.asList(typeValues).indexOf(hive.getHiveType());
		
		if (position != -1) {
		   typeSpinner.setSelection(position);
		}
		
		position = Arrays.asList(stateValues).indexOf(hive.getHiveState());

		if (position != -1) {
		   stateSpinner.setSelection(position);
		}
		
		position = Arrays.asList(bottomBoardValues).indexOf(hive.getBottom());
		
		if (position != -1) {
		   bottomSpinner.setSelection(position);
		}
		
		position = Arrays.asList(beesSourceValues).indexOf(hive.getBeeSource());
		
		if (position != -1) {
		   beesSourceSpinner.setSelection(position);
		}
		
		position = Arrays.asList(sourceValues).indexOf(hive.getSource());
		
		if (position != -1) {
		   sourceSpinner.setSelection(position);
		}

	   	descriptionInput.setText(hive.getDescription());
	   	beesStrengthInput.setText(hive.getBeeStrength());
		
	   	// Text that does not parse as an integer stays in the input, and the seek bar is left
	   	// unmoved. A parsed value moves the bar and fires the listener, which sets the title from
	   	// the number.
	   	if (!TextUtils.isEmpty(hive.getBeeStrength())) {
	   		try {
	   			beesStrengthSeekBar.setProgress(Integer.parseInt(hive.getBeeStrength()));
	   		}
	   		catch (NumberFormatException e) {
	   			
	   		}
	   	}
		
		// Runs after the seek bar was set, so a stored strength type overrides the title derived
		// from the number. With no matching type, the derived title stays.
		position = Arrays.asList(strengthValues).indexOf(hive.getBeeStrengthType());
		
		if (position != -1) {
	   		beesStrengthTypeInput.setText(strengthTitles[position]);
	   	}
		
		
		// Flags are stored as strings. parseBoolean is true only for "true" in any case, so null
		// or any other text hides the icon.
		if (Boolean.parseBoolean(hive.getFlagged())) {
			flaggedImage.setVisibility(View.VISIBLE);
		}
		else {
			flaggedImage.setVisibility(View.GONE);
	 	}
		
		if (Boolean.parseBoolean(hive.getStarred())) {
			starredImage.setVisibility(View.VISIBLE);
		}
		else {
			starredImage.setVisibility(View.GONE);
	 	}
		
		// The label text is set only when present; the icon's visibility shows whether a label
		// exists.
		if (!TextUtils.isEmpty(hive.getLabel())) {
			labelView.setText(hive.getLabel());
			labelledImage.setVisibility(View.VISIBLE);
		}
		else {
			labelledImage.setVisibility(View.GONE);
		}

		saveButton = (Button) findViewById(R.id.hive_button_save);
		saveButton.setOnClickListener(this::onSaveClick);
		
		deleteButton = (Button) findViewById(R.id.hive_button_delete);
		deleteButton.setOnClickListener(this::onDeleteClick);
		
		helpButton = (ImageButton) findViewById(R.id.hive_help_imageView);
		helpButton.setOnClickListener(this::onHelpClick);
		
		// Selecting tab 1 fires the tab listener, which swaps in the state panel.
		if (hiveContent != null) {
  			TabLayout.Tab tab = tabs.getTabAt(1);
			tab.select();
  		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
  		MenuInflater inflater = getMenuInflater();
  		inflater.inflate(R.menu.hive, menu);
  		return true;
  	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home (the up arrow) just closes the screen; nothing is saved automatically.
		int itemId = item.getItemId();

		if (itemId == R.id.action_tip) {
			showTipDialog();
			return true;
		}
		else if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The id and the shown date are kept. onCreate reloads the record from the database by this
		// id, then puts the date back.
		savedInstanceState.putString("hive_id_saved", hiveId);
		savedInstanceState.putString("hive_date_saved", dateView.getText().toString());
		
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Only the date and the hive number are required. All other fields may be empty when saveHive
	 * runs.
	 */
	private void onSaveClick(View view) {		
		KeyboardUtils.hideKeyboard(this);
		
		String strNo = hiveNoInput.getText().toString();
		String strDate = dateView.getText().toString();
		
		if (!TextUtils.isEmpty(strDate)
			&& !TextUtils.isEmpty(strNo)) {
			saveHive();
		}
		else {
			Toast.makeText(this, getString(R.string.hive_not_date),
							Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * A record that was never saved has nothing to delete, so the button does nothing until the
	 * first insert sets hiveId.
	 */
	private void onDeleteClick(View view) {		
		if (hiveId != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle(getString(R.string.app_name));
			builder.setMessage(getString(R.string.dialog_sure));
			builder.setPositiveButton(getString(R.string.dialog_yes), (dialog, id) -> onDeleteConfirmed(dialog, id));
			builder.setNegativeButton(getString(R.string.dialog_no), (dialog, id) -> dialog.dismiss());
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	private void onHelpClick(View view) {
		showHelpDialog();
	}
	
	private void onStrengthDecrease(View view) {
		// Steps by 10 and clamps at zero: progress 5 becomes -5 and is set to 0.
		int strength = beesStrengthSeekBar.getProgress() - 10;
		
		if (strength > 0) {
			beesStrengthSeekBar.setProgress(strength);
		}
		else {
			beesStrengthSeekBar.setProgress(0);
		}
	}
	
	private void onStrengthIncrease(View view) {
		// Steps by 10 and clamps at 100: progress 95 becomes 105 and is set to 100.
		int strength = beesStrengthSeekBar.getProgress() + 10;
		
		if (strength < 100) {
			beesStrengthSeekBar.setProgress(strength);
		}
		else {
			beesStrengthSeekBar.setProgress(100);
		}
	}
	
	private void onDeleteConfirmed(DialogInterface dialog, int id) {
	   // Queens are listed before anything is deleted, so their ids are still available both for
	   // the removal logs and for the local deletes.
	   List<Queen> queens = loadQueens(ownerId, hiveId);
	   
		for (Queen queen : queens) {
		   // For each queen, the log covers its own row, its hive link rows and its history rows.
		   queueDelete("queens", queen.getId());
		   queueDeleteWhere("hivequeens", "queenid", queen.getId());
		   queueDeleteWhere("queenshistory", "queenid", queen.getId());
	   }
		
		for (Queen queen : queens) {
		   // Local deletes come after all queen removals are logged; in this method only queen and
		   // hive rows are deleted through ApiaryDatabase.
		   deleteQueen(queen.getId());
	   }
		
		// Hive-keyed tables are logged by matching hiveid rather than by single row ids, so no
		// child rows need to be loaded first.
		queueDelete("hives", hiveId);
		queueDeleteWhere("hiveshistory", "hiveid", hiveId);
		queueDeleteWhere("hiveinspections", "hiveid", hiveId);
		queueDeleteWhere("hivecomponents", "hiveid", hiveId);
		queueDeleteWhere("notes", "hiveid", hiveId);
		queueDeleteWhere("feedings", "hiveid", hiveId);
		queueDeleteWhere("treatments", "hiveid", hiveId);
		queueDeleteWhere("hiveweights", "hiveid", hiveId);
		queueDeleteWhere("harvests", "hiveid", hiveId);
		queueDeleteWhere("todos", "hiveid", hiveId);
		queueDeleteWhere("varroamites", "hiveid", hiveId);
		
		deleteHive(hiveId);
		dialog.dismiss();
		
		// Finishing returns to the previous screen once the record is gone.
		finish();
	}
	
	private HiveRecord loadHive(String hiveId) {
		// Each database helper here opens a new ApiaryDatabase, makes one call and closes it, so
		// no connection is held between calls.
		ApiaryDatabase ds = new ApiaryDatabase(this);
		ds.openDatabase();
		
		HiveRecord result = ds.findHive(hiveId);
		
		ds.close();
		
		return result;
	}
	
	private List<Queen> loadQueens(String apiaryId, String hiveId) {
		ApiaryDatabase ds = new ApiaryDatabase(this);
		ds.openDatabase();
		
		List<Queen> result = ds.listQueens(apiaryId, hiveId);
		
		ds.close();
		
		return result;
	}
	
	private void deleteHive(String hiveId) {
		ApiaryDatabase ds = new ApiaryDatabase(this);
		ds.openDatabase();
		
	    // Ids are kept as strings but passed to the database as ints; a non-numeric id makes
	    // parseInt throw NumberFormatException.
	    ds.deleteHive(Integer.parseInt(hiveId));

	    ds.close();
	}
	
	private void deleteQueen(String queenId) {
		ApiaryDatabase ds = new ApiaryDatabase(this);
		ds.openDatabase();
		
	    ds.deleteQueen(Integer.parseInt(queenId));

	    ds.close();
	}
	
	private HiveRecord insertHive(HiveRecord hive) {
	   ApiaryDatabase ds = new ApiaryDatabase(this);
	   ds.openDatabase();
      
	   // The returned record carries the id assigned on insert, which saveHive then adopts as
	   // hiveId.
	   HiveRecord result = ds.insertHive(hive);
      
      ds.close();
      
      return result;
	}
	
	private void updateHive(HiveRecord hive) {
	   ApiaryDatabase ds = new ApiaryDatabase(this);
	   ds.openDatabase();
	   
	   ds.updateHive(hive);
	   
	   ds.close();
	}
	
	private HiveStatus insertHistory(HiveStatus item) {
       ApiaryDatabase ds = new ApiaryDatabase(this);
       ds.openDatabase();

	   // The returned entry's id is the one passed to the sync log.
	   HiveStatus result = ds.insertHiveHistory(item);

      ds.close();

      return result;
	}

	/**
	 * Each queue helper builds a new SyncManager and records a single operation.
	 */
	private void queueInsert(String table, String id, Object object) {
		SyncManager sync = new SyncManager(this);
		sync.logCreate(table, id, object);
	}

	private void queueDelete(String table, String id) {
		SyncManager sync = new SyncManager(this);
		sync.logDelete(table, id);
	}

	private void queueDeleteWhere(String table, String column, String value) {
		SyncManager sync = new SyncManager(this);
		// Logs a removal selected by column and value instead of a single row id.
		sync.logDeletes(table, column, value);
	}

	private void syncHive(HiveRecord hive) {
		SyncManager sync = new SyncManager(this);
		// Uses the hiveId field; in the update path saveHive has already copied that same id into
		// the record.
		sync.logUpdate("hives", hiveId, hive);
	}
	
	private void onTipConfirmed(DialogInterface dialog, int id) {
		// Stores in preferences that the hive tip was acknowledged. The help dialog records
		// nothing like this.
		settings.setHiveTip(Boolean.TRUE);
		dialog.dismiss();
	}
	
	private void showStatePanel() {
		// The keyboard is hidden only when moving to the state panel; switching back to details
		// leaves it as it is.
		KeyboardUtils.hideKeyboard(this);
		
		detailsLayout.setVisibility(View.GONE);
		stateLayout.setVisibility(View.VISIBLE);
	   }
	   
	private void showDetailsPanel() {
		stateLayout.setVisibility(View.GONE);
		detailsLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Copies the tracked fields, along with strength type and description, into a history entry
	 * tied to the hive id and the current apiary.
	 */
	private HiveStatus toHistoryEntry(HiveRecord hive) {
		HiveStatus hiveHistory = new HiveStatus();
		
		String strHiveDate = hive.getHiveDate();

	   // getting a new date
	   if (TextUtils.isEmpty(strHiveDate)) {
	     // Falls back to today's date in dd/MM/yyyy form, in the device locale, when the record
	     // has no date.
	     SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
	     strHiveDate = formatter.format(new Date());
	   }
	   
	   hiveHistory.setHiveDate(strHiveDate);
	   hiveHistory.setHiveState(hive.getHiveState());
	   hiveHistory.setBeeSource(hive.getBeeSource());
	   hiveHistory.setBeeStrength(hive.getBeeStrength());
	   hiveHistory.setBeeStrengthType(hive.getBeeStrengthType());
	   hiveHistory.setDescription(hive.getDescription());
	   hiveHistory.setHiveId(hive.getId());
	   hiveHistory.setApiaryId(ownerId);

	   return hiveHistory;
	}
	
	private void saveHive() {
		// Builds a fresh record from the widgets rather than editing the loaded one, so only the
		// fields set here reach the database call.
		HiveRecord hive = new HiveRecord();
		hive.setId(hiveId);
		
		hive.setHiveDate(dateView.getText().toString());
		hive.setHiveNo(hiveNoInput.getText().toString());
		hive.setFramesNo(framesNoInput.getText().toString());
		
		int position = typeSpinner.getSelectedItemPosition();
		// Spinner positions index the value arrays directly, so each spinner's entries must follow
		// the same order as its values array.
		hive.setHiveType(typeValues[position]);
		
		position = stateSpinner.getSelectedItemPosition();
		hive.setHiveState(stateValues[position]);
		
		position = bottomSpinner.getSelectedItemPosition();
		hive.setBottom(bottomBoardValues[position]);
		
		position = beesSourceSpinner.getSelectedItemPosition();
		hive.setBeeSource(beesSourceValues[position]);
		
		position = sourceSpinner.getSelectedItemPosition();
		hive.setSource(sourceValues[position]);
		
		hive.setDescription(descriptionInput.getText().toString());
		hive.setBeeStrength(beesStrengthInput.getText().toString());
		
		List<String> strengthTitlesList = Arrays.asList(strengthTitles);
		// Reverse lookup from the shown title to its stored value. Text that matches no title
		// leaves the strength type unset on this record.
		position = strengthTitlesList.indexOf(beesStrengthTypeInput.getText().toString());
		
		if (position != -1) {
			hive.setBeeStrengthType(strengthValues[position]);
		}
		
		hive.setApiaryId(ownerId);
		
		if (hiveId == null) {
			// A new hive starts with no flag, star or label, and gets a random UUID as its code.
			hive.setFlagged("false");
			hive.setStarred("false");
			hive.setLabel("");

			hive.setCode(UUID.randomUUID().toString());
			
			HiveRecord result = insertHive(hive);
	
			hiveId = result.getId();

			savedDate = result.getHiveDate();
			savedState = result.getHiveState();
			savedBeesSource = result.getBeeSource();
			savedStrength = result.getBeeStrength();

			queueInsert("hives", hiveId, result);
			Toast.makeText(this, getString(R.string.dialog_saved), Toast.LENGTH_SHORT).show();

			// A new hive always gets a first history entry, built from the inserted record so the
			// entry carries the new id.
			HiveStatus historyResult = insertHistory(toHistoryEntry(result));
			queueInsert("hiveshistory", historyResult.getId(), historyResult);

		}
		else {
			updateHive(hive);
			syncHive(hive);
			Toast.makeText(this, getString(R.string.dialog_updated), Toast.LENGTH_SHORT).show();
			
			String strNewDate = dateView.getText().toString();
			// Current widget values are compared with the last saved ones. For example, editing
			// only the description updates the record but adds no history entry.
			String strNewState = stateValues[stateSpinner.getSelectedItemPosition()];
			String strNewBeesSource = beesSourceValues[beesSourceSpinner.getSelectedItemPosition()];
			String strNewStrength = beesStrengthInput.getText().toString();
			
			// a history entry is written only when a tracked field changed
			if (!TextUtils.equals(savedDate, strNewDate)
				|| !TextUtils.equals(savedState, strNewState)
				|| !TextUtils.equals(savedBeesSource, strNewBeesSource)
				|| !TextUtils.equals(savedStrength, strNewStrength)) {
				HiveStatus historyResult = insertHistory(toHistoryEntry(hive));
				queueInsert("hiveshistory", historyResult.getId(), historyResult);
				
				// Refreshed so a second save with no further change adds no duplicate entry.
				savedDate = hive.getHiveDate();
				savedState = hive.getHiveState();
				savedBeesSource = hive.getBeeSource();
				savedStrength = hive.getBeeStrength();
			}
		}
	}
	
	private void showTipDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.hive_title);
		builder.setIcon(R.drawable.ic_hives);
		
		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_tip, null);
		TextView textView = (TextView) dialogView.findViewById(R.id.tip_textView);
		
		// getText keeps any styling in the string resource, whereas the help dialog uses
		// getString, which returns plain text.
		textView.setText(getText(R.string.hive_tip));
		
		builder.setView(dialogView);
		// Confirming the tip also records that it was seen.
		builder.setPositiveButton(R.string.button_ok, (dialog, id) -> onTipConfirmed(dialog, id));
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void showHelpDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.hive_title);
		builder.setIcon(R.drawable.ic_hives);
		
		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_tip, null);
		TextView textView = (TextView) dialogView.findViewById(R.id.tip_textView);
		
		textView.setText(getString(R.string.hive_help));
		builder.setView(dialogView);

		builder.setPositiveButton(R.string.button_ok, (dialog, id) -> dialog.dismiss());
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void showDatePicker(View view) {
		DateDialog datePicker = new DateDialog();
		Bundle args = new Bundle();
		
		// Passes the current date text and a control tag. The dialog returns both through
		// onDateSelected, and the tag selects which view is updated.
		args.putString("dateAsText", dateView.getText().toString());
		args.putString("controlAsText", "hiveDate");
		
		datePicker.setArguments(args);
		
		datePicker.show(getSupportFragmentManager(), "datePicker");
	}

	private void applyDateResult(String date, String control) {
		// Results tagged for any other control are ignored.
		if (control.equals("hiveDate")) {
			dateView.setText(date);
		}
	}

	@Override
	public void onDateSelected(String date, String control) {
		applyDateResult(date, control);
	}
}
