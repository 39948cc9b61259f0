/*
 * Edits one hive's status: its date, state, bee source, colony strength and description. onCreate
 * loads the hive by id, maps the stored values to spinner positions and strength titles, and sets
 * the starred, flagged and labelled indicators. Save reverses these mappings, updates the hive and
 * appends a history entry built by toHiveValues. The date is picked through DateDialog, whose
 * result comes back through onDateSelected. The hive id and the shown date are kept across
 * recreation through the saved instance state.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class HiveStateActivity extends AppCompatActivity implements
		DateDialog.OnDateSelectedListener {

	private Button saveButton;

	private TextView dateTextView;
	private SeekBar strengthSeekBar;
	private TextView labelTextView;
	private EditText descriptionEditText;
	private Spinner stateSpinner;
	private Spinner sourceSpinner;
	private EditText strengthEditText;
	private EditText strengthTypeEditText;
	private ImageView starredImageView;
	private ImageView flaggedImageView;
	private ImageView labelledImageView;

	private String hiveId;
	private String apiaryId;

	/**
	 * Titles and values are index-aligned arrays: position i in the titles is the display text for
	 * stored value i. The slider logic also needs at least five titles.
	 */
	private String[] strengthTypeTitles;
	private String[] strengthTypeValues;
	private String[] stateValues;
	private String[] sourceValues;

	private AppPreferences settings = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hive_state);

		// Get a reference to the Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Get the support ActionBar for this toolbar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Get preferences
		settings = new AppPreferences(this);
		// Used only to tag the history entry with the current apiary.
		apiaryId = settings.getCurrentApiaryId();

		// Receive settings
		Intent intent = getIntent();

		hiveId = intent.getStringExtra("id");

		// Saved instance state
		if (savedInstanceState != null) {

			// On recreation the saved id replaces the intent extra.
			hiveId = savedInstanceState.getString("hive_id_saved");
		}

		HiveRecord hiveRecord = loadHive(hiveId);

		// Prepare type titles
		strengthTypeTitles = getResources().getStringArray(R.array.hive_bees_strengthtype_titles);
		strengthTypeValues = getResources().getStringArray(R.array.hive_bees_strengthtype_values);

		// Prepare state values
		stateValues = getResources().getStringArray(R.array.hive_state_values);

		// Prepare source values
		sourceValues = getResources().getStringArray(R.array.hive_bees_source_values);

		// Link UI controls to work with
		starredImageView = (ImageView) findViewById(R.id.hive_starred_imageView);
		flaggedImageView = (ImageView) findViewById(R.id.hive_flagged_imageView);
		labelledImageView = (ImageView) findViewById(R.id.hive_labelled_imageView);

		labelTextView = (TextView) findViewById(R.id.hive_label);

		dateTextView = (TextView) findViewById(R.id.hive_date);
		dateTextView.setOnClickListener(this::showDatePicker);

		descriptionEditText = (EditText) findViewById(R.id.hive_description);

		stateSpinner = (Spinner) findViewById(R.id.hive_state);

		sourceSpinner = (Spinner) findViewById(R.id.hive_bees_source);

		strengthEditText = (EditText) findViewById(R.id.hive_bees_strength);

		strengthSeekBar = (SeekBar) findViewById(R.id.hive_bees_strength_seekBar);
		strengthSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					// Holds the last reported position, which is applied only when the drag ends,
					// so the text fields update once per drag.
					int progress = 0;

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progresValue, boolean fromUser) {

						progress = progresValue;
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

						strengthEditText.setText("" + progress);

						// Buckets: 0 gives title 0, 1–25 title 1, 26–50 title 2, 51–75 title 3,
						// and 76–100 title 4. For example, 40 shows title 2; a value above 100
						// changes no title.
						if (progress == 0) {

							strengthTypeEditText.setText(strengthTypeTitles[0]);
						}

						if (progress > 0 && progress <= 25) {

							strengthTypeEditText.setText(strengthTypeTitles[1]);
						}

						if (progress > 25 && progress <= 50) {

							strengthTypeEditText.setText(strengthTypeTitles[2]);
						}

						if (progress > 50 && progress <= 75) {

							strengthTypeEditText.setText(strengthTypeTitles[3]);
						}

						if (progress > 75 && progress <= 100) {

							strengthTypeEditText.setText(strengthTypeTitles[4]);
						}
					}
				});

		// Assigned after the listener is registered; this is fine because the listener reads it
		// only when a drag ends.
		strengthTypeEditText = (EditText) findViewById(R.id.hive_bees_strengthtype_EditText);

		// Apply to the UI
		dateTextView.setText(hiveRecord.getHiveDate());
		// A saved date overrides the stored one, so a picked but unsaved date survives rotation.
		if (savedInstanceState != null) {
			dateTextView.setText(savedInstanceState.getString("hive_date_saved", hiveRecord.getHiveDate()));
		}

		// The stored text is mapped to a spinner position. A value not in the array (-1) leaves
		// the spinner at its default.
		int index = Arrays.asList(stateValues).indexOf(
				hiveRecord.getHiveState());

		if (index != -1) {

			stateSpinner.setSelection(index);
		}

		index = Arrays.asList(sourceValues).indexOf(hiveRecord.getBeeSource());

		if (index != -1) {

			sourceSpinner.setSelection(index);
		}

		strengthEditText.setText(hiveRecord.getBeeStrength());

		// Non-numeric strength text leaves the slider where it is. A programmatic setProgress
		// still updates the listener's progress field, but not the text fields.
		if(!TextUtils.isEmpty(hiveRecord.getBeeStrength()))
		{
			try{

				strengthSeekBar.setProgress(Integer.parseInt(hiveRecord.getBeeStrength()));

			}catch (NumberFormatException e)
			{
			}
		}


		// The stored type is a value, and it is shown as the title at the same index.
		index = Arrays.asList(strengthTypeValues).indexOf(hiveRecord.getBeeStrengthType());

		if (index != -1) {

			strengthTypeEditText.setText(strengthTypeTitles[index]);
		}

		// Flagged
		boolean flagged = Boolean.parseBoolean(hiveRecord.getFlagged());

		if (flagged) {

			flaggedImageView.setVisibility(View.VISIBLE);

		} else {

			flaggedImageView.setVisibility(View.GONE);
		}

		// Starred
		boolean starred = Boolean.parseBoolean(hiveRecord.getStarred());

		if (starred) {

			starredImageView.setVisibility(View.VISIBLE);

		} else {

			starredImageView.setVisibility(View.GONE);
		}

		// Labelled
		if (!TextUtils.isEmpty(hiveRecord.getLabel())) {

			labelTextView.setText(hiveRecord.getLabel());
			labelledImageView.setVisibility(View.VISIBLE);

		} else {

			labelledImageView.setVisibility(View.GONE);
		}

		saveButton = (Button) findViewById(R.id.hive_button_save);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				KeyboardUtils.hideKeyboard(HiveStateActivity.this);

				String message = "";

				// Date cannot be empty
				if (TextUtils.isEmpty(dateTextView.getText().toString())) {

					message = getString(R.string.hive_not_date);

				} else {

					// Save hive record
					HiveRecord hiveRecord = new HiveRecord();

					hiveRecord.setId(hiveId);
					hiveRecord.setHiveDate(dateTextView.getText().toString());
					// The spinner position is used directly as an index into the value array, so
					// the spinner entries must match that array in order and count.
					hiveRecord.setHiveState(stateValues[stateSpinner
							.getSelectedItemPosition()]);
					hiveRecord.setBeeSource(sourceValues[sourceSpinner
							.getSelectedItemPosition()]);
					hiveRecord.setBeeStrength(strengthEditText.getText()
							.toString());

					// Reverse lookup from displayed title to stored value. Text that matches no
					// title leaves the strength type unset on the record being saved.
					int index = Arrays
							.asList(strengthTypeTitles)
							.indexOf(strengthTypeEditText.getText().toString());

					if (index != -1) {

						hiveRecord
								.setBeeStrengthType(strengthTypeValues[index]);
					}

					hiveRecord.setDescription(descriptionEditText.getText()
							.toString());

					// Save
					ApiaryDatabase apiaryDatabase = new ApiaryDatabase(
							HiveStateActivity.this);

					// The same record updates the hive's current status and also becomes a new
					// history row, so every save adds one history entry.
					apiaryDatabase.openDatabase();
					apiaryDatabase.updateHiveStatus(hiveRecord);
					apiaryDatabase.insertHiveHistory(toHiveValues(hiveRecord));
					apiaryDatabase.close();

					message = getString(R.string.dialog_updated);
				}

				Toast.makeText(HiveStateActivity.this, message,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.hive_state, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_tip) {

			showHelpDialog();
			return true;
		}

		// Respond to the action bar's Up/Home button
		if (id == android.R.id.home) {

			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		outState.putString("hive_id_saved", hiveId);
		// The shown date is saved so that onCreate can restore a picked but unsaved value.
		outState.putString("hive_date_saved", dateTextView.getText().toString());
		super.onSaveInstanceState(outState);
	}

	private HiveRecord loadHive(String hiveId) {

		HiveRecord hiveRecord;

		ApiaryDatabase apiaryDatabase = new ApiaryDatabase(this);
		apiaryDatabase.openDatabase();

		// The result is used in onCreate without a null check, so the id must refer to an existing
		// hive.
		hiveRecord = apiaryDatabase.findHive(hiveId);

		apiaryDatabase.close();

		return hiveRecord;
	}

	private HiveStatus toHiveValues(HiveRecord hiveRecord) {

		HiveStatus mv = new HiveStatus();

		// Set the default current date, if missing
		String defaultDate = hiveRecord.getHiveDate();

		// An empty date falls back to today, formatted as day/month/four-digit year in the default
		// locale.
		if (TextUtils.isEmpty(defaultDate)) {

			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"dd/MM/yyyy", Locale.getDefault());
			defaultDate = simpleDateFormat.format(new Date());
		}

		mv.setHiveDate(defaultDate);

		mv.setHiveState(hiveRecord.getHiveState());
		mv.setBeeSource(hiveRecord.getBeeSource());
		mv.setBeeStrength(hiveRecord.getBeeStrength());
		mv.setBeeStrengthType(hiveRecord.getBeeStrengthType());
		mv.setDescription(hiveRecord.getDescription());
		mv.setHiveId(hiveRecord.getId());
		// The apiary comes from preferences, not from the hive record.
		mv.setApiaryId(apiaryId);

		return mv;
	}

	@Override
	public void onDateSelected(String dateTime, String hiddenData) {

		applyDialogValue(dateTime, hiddenData);
	}

	// Collect data from the dialog and apply to UI
	private void applyDialogValue(String dataValue, String hiddenData) {

		// Only results tagged "hiveDate", the tag that showDatePicker sends, reach the date field;
		// other tags are ignored.
		if (hiddenData.equals("hiveDate")) {

			dateTextView.setText(dataValue);
		}
	}

	private void showHelpDialog() {

		AlertDialog.Builder adb = new AlertDialog.Builder(this);

		adb.setTitle(R.string.hive_title);
		adb.setIcon(R.drawable.ic_hives);

		LayoutInflater adbInflater = getLayoutInflater();
		// Inflated with no parent because the dialog provides the container once setView is
		// called.
		View eulaLayout = adbInflater.inflate(R.layout.dialog_tip, null);

		TextView message = (TextView) eulaLayout
				.findViewById(R.id.tip_textView);

		message.setText(getString(R.string.hive_help));
		adb.setView(eulaLayout);

		adb.setPositiveButton(R.string.button_ok,
				(dialog, which) -> {

                    // Do nothing, but close the dialog
                    dialog.dismiss();
		});

		AlertDialog ad = adb.create();
		ad.show();
	}

	// Show date picker
	private void showDatePicker(View view) {

		DateDialog dateDialog = new DateDialog();
		Bundle bundle = new Bundle();

		// Passes the current text for the dialog to start from, plus the tag that applyDialogValue
		// uses to route the result back.
		bundle.putString("dateAsText", dateTextView.getText().toString());
		bundle.putString("controlAsText", "hiveDate");

		dateDialog.setArguments(bundle);
		dateDialog.show(getSupportFragmentManager(), "datePicker");
	}
}
