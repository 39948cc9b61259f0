/*
 * Shows and edits one hive inspection: onCreate fills the form from a stored record, or leaves it
 * blank for a new one, and onSaveClicked copies every view back into a fresh HiveInspection.
 * Saving either inserts the record, which adopts the new id, or updates it, and logs the change
 * through SyncManager. When a bee strength is entered, saving also updates the parent hive and, if
 * the strength changed, adds a hive history row. Tabs show one section layout at a time. A
 * bee-strength seek bar drives a number field and a category title. Weather text comes back
 * asynchronously through a local broadcast receiver that is registered only while the activity is
 * resumed.
 */
package com.soltavia.apiarybook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.dialog.DateDialog;
import com.soltavia.apiarybook.model2.Apiary;
import com.soltavia.apiarybook.model2.HiveInspection;
import com.soltavia.apiarybook.model2.HiveRecord;
import com.soltavia.apiarybook.model2.HiveStatus;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;
import com.soltavia.apiarybook.weather.WeatherService;
import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;
import java.util.List;

/**
 * Implements DateDialog.OnDateSelectedListener so the date picker can pass the chosen date and the
 * tag of its target field back through onDateSelected.
 */
public class HiveInspectionActivity extends AppCompatActivity
        implements DateDialog.OnDateSelectedListener {
    /**
     * Bundle keys for onSaveInstanceState. onCreate reads them back and lets them override the
     * intent extras after a recreation.
     */
    private static final String SAVE_INSTANCE_ID = "hive_inspection_id_saved";
    private static final String SAVE_INSTANCE_HIVE_ID = "hive_inspection_hive_id_saved";
    private static final String SAVE_INSTANCE_HIVE_NO = "hive_inspection_hive_no_saved";
    private static final String SAVE_INSTANCE_DATE = "hive_inspection_date_saved";
    /**
     * Supplies the current apiary id, the weather option and unit, and stores the flag recording
     * that the tip has been viewed.
     */
    private AppPreferences settings = null;
    private EditText description;
    private EditText framesNo;
    private CheckBox framesBees;
    private EditText framesBeesNo;
    private CheckBox framesHoneyBody;
    private EditText framesHoneyBodyNo;
    private CheckBox framesHoneySupers;
    private EditText framesHoneySupersNo;
    private CheckBox framesBeeBread;
    private EditText framesBeeBreadNo;
    private CheckBox framesBroodEggs;
    private EditText framesBroodEggsNo;
    private CheckBox framesBroodLarva;
    private EditText framesBroodLarvaNo;
    private CheckBox framesBroodCapped;
    private EditText framesBroodCappedNo;
    private EditText queenInfo;
    private EditText pollenGatheringInfo;
    private CheckBox queenCell;
    private CheckBox queen;
    private CheckBox queenless;
    private CheckBox propolis;
    private EditText propolisNo;
    private CheckBox pollenGathering;
    private CheckBox drones;
    private EditText dronesNo;
    private CheckBox droneCells;
    private EditText droneCellsInfo;
    private TextView dateText;
    private TextView hiveNoText;
    private Button saveButton;
    private Button deleteButton;
    /**
     * Null means the form describes a new inspection. After the first insert it holds the new id,
     * so later saves from the same screen update that record instead of inserting again.
     */
    private String hiveInspectionId;
    private String hiveId;
    private String hiveNo;
    private LinearLayout detailsLayout;
    private LinearLayout framesLayout;
    private LinearLayout broodLayout;
    private LinearLayout queenLayout;
    private LinearLayout dronesLayout;
    private LinearLayout diseaseLayout;
    private LinearLayout strengthLayout;
    private LinearLayout othersLayout;
    private TabLayout tabs;
    private Button beesStrengthDecreaseButton;
    private Button beesStrengthIncreaseButton;
    private SeekBar beesStrengthSeekBar;
    private EditText beesStrengthType;
    private EditText beesStrength;
    private EditText notes;
    private EditText weather;
    private ImageView getWeatherButton;
    private ImageView queenlessReminderButton;
    private Spinner queenCellInfo;
    private Spinner temper;
    private Spinner hiveCondition;
    private Spinner layingPattern;
    /**
     * Strength loaded with the inspection, compared at save time to decide whether a history row
     * is needed. It stays null for a new inspection, so any non-empty strength counts as a change.
     */
    private String previousStrength;
    private Spinner disease;
    private Spinner pest;
    private EditText diseaseOther;
    /**
     * Stored values for the spinners. A spinner's selected position indexes straight into its
     * array, both when restoring and when saving, so each array must list values in the same order
     * as its spinner's entries.
     */
    private String[] temperValues;
    private String[] hiveConditionValues;
    private String[] queenCellValues;
    /**
     * Parallel arrays: index i of beesStrengthTitles is the label shown for the stored value at
     * index i of beesStrengthTypeValues. The seek bar listener assumes at least five titles.
     */
    private String[] beesStrengthTitles;
    private String[] beesStrengthTypeValues;
    private String[] layingPatternValues;
    private String[] pestValues;
    private String[] diseaseValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hive_inspection);
        // Set up toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Load settings.
        settings = new AppPreferences(this);
        // Get the intent values.
        Intent intent = getIntent();
        // Extras from the launching screen: "id" is absent for a new inspection, and "hiveid" and
        // "hiveno" identify the hive it belongs to.
        hiveInspectionId = intent.getStringExtra("id");
        hiveId = intent.getStringExtra("hiveid");
        hiveNo = intent.getStringExtra("hiveno");
        // After a recreation the saved values replace the extras, so an inspection first inserted
        // on this screen keeps its id and is not inserted a second time.
        if (savedInstanceState != null) {
            hiveInspectionId = savedInstanceState.getString(SAVE_INSTANCE_ID);
            hiveId = savedInstanceState.getString(SAVE_INSTANCE_HIVE_ID);
            hiveNo = savedInstanceState.getString(SAVE_INSTANCE_HIVE_NO);
        }
        HiveInspection hiveInspection;
        // Fetch Hive Inspection info from database.
        if (hiveInspectionId != null) {
            // Runs only for an existing id. The loaded record fills every field below, and its
            // strength becomes the baseline for history tracking.
            hiveInspection = loadInspection(hiveInspectionId);
            // Hive strength used to be able to update hive.
            previousStrength = hiveInspection.getBeeStrength();
        } else {
            hiveInspection = new HiveInspection();
        }
        // Spinner values
        temperValues = getResources().getStringArray(
                R.array.hive_inspection_temper_values);
        hiveConditionValues = getResources().getStringArray(
                R.array.hive_inspection_hivecondition_values);
        queenCellValues = getResources().getStringArray(
                R.array.hive_inspection_queencell_values);
        beesStrengthTitles = getResources().getStringArray(
                R.array.hive_bees_strengthtype_titles);
        beesStrengthTypeValues = getResources().getStringArray(
                R.array.hive_bees_strengthtype_values);
        layingPatternValues = getResources().getStringArray(
                R.array.hive_inspection_layingpattern_values);
        pestValues = getResources().getStringArray(
                R.array.hive_inspection_pest_values);
        diseaseValues = getResources().getStringArray(
                R.array.hive_inspection_disease_values);
        // Find GUI items.
        hiveNoText = findViewById(R.id.hive_inspection_hive);
        // Only the hive number is shown. hiveId is kept for saving and for loading the hive
        // record.
        hiveNoText.setText(hiveNo);
        dateText = findViewById(R.id.hive_inspection_date);
        // Opens the date picker seeded with the current text. The result arrives through
        // onDateSelected.
        dateText.setOnClickListener(view -> showDatePicker(view));
        description = findViewById(R.id.hive_inspection_description);
        framesNo = findViewById(R.id.hive_inspection_framesno);
        framesBees = findViewById(R.id.hive_inspection_framesbees);
        framesBeesNo = findViewById(R.id.hive_inspection_framesbeesno);
        framesHoneyBody = findViewById(R.id.hive_inspection_frameshoneybody);
        framesHoneyBodyNo = findViewById(R.id.hive_inspection_frameshoneybodyno);
        framesHoneySupers = findViewById(R.id.hive_inspection_frameshoneysupers);
        framesHoneySupersNo = findViewById(R.id.hive_inspection_frameshoneysupersno);
        framesBeeBread = findViewById(R.id.hive_inspection_framesbeebread);
        framesBeeBreadNo = findViewById(R.id.hive_inspection_framesbeebreadno);
        framesBroodEggs = findViewById(R.id.hive_inspection_framesbroodeggs);
        framesBroodEggsNo = findViewById(R.id.hive_inspection_framesbroodeggsno);
        framesBroodLarva = findViewById(R.id.hive_inspection_framesbroodlarva);
        framesBroodLarvaNo = findViewById(R.id.hive_inspection_framesbroodlarvano);
        framesBroodCapped = findViewById(R.id.hive_inspection_framesbroodcapped);
        framesBroodCappedNo = findViewById(R.id.hive_inspection_framesbroodcappedno);
        queenCell = findViewById(R.id.hive_inspection_queencell);
        queenCellInfo = findViewById(R.id.hive_inspection_queencellinfo);
        queen = findViewById(R.id.hive_inspection_queen);
        queenInfo = findViewById(R.id.hive_inspection_queeninfo);
        queenless = findViewById(R.id.hive_inspection_queenless);
        propolis = findViewById(R.id.hive_inspection_propolis);
        propolisNo = findViewById(R.id.hive_inspection_propolisno);
        pollenGathering = findViewById(R.id.hive_inspection_pollengathering);
        pollenGatheringInfo = findViewById(R.id.hive_inspection_pollengatheringinfo);
        temper = findViewById(R.id.hive_inspection_temper);
        hiveCondition = findViewById(R.id.hive_inspection_hivecondition);
        layingPattern = findViewById(R.id.hive_inspection_layingpattern);
        disease = findViewById(R.id.hive_inspection_disease);
        pest = findViewById(R.id.hive_inspection_pest);
        drones = findViewById(R.id.hive_inspection_drones);
        dronesNo = findViewById(R.id.hive_inspection_dronesno);
        droneCells = findViewById(R.id.hive_inspection_dronecells);
        droneCellsInfo = findViewById(R.id.hive_inspection_dronecellsinfo);
        beesStrength = findViewById(R.id.hive_inspection_bees_strength);
        notes = findViewById(R.id.hive_inspection_notes);
        weather = findViewById(R.id.hive_inspection_weather);
        getWeatherButton = findViewById(R.id.hive_inspection_get_weather);
        getWeatherButton.setOnClickListener(view -> onWeatherClicked(view));
        queenlessReminderButton = findViewById(R.id.hive_inspection_queenless_reminder);
        queenlessReminderButton.setOnClickListener(view -> onQueenReminderClicked(view));
        // A click listener rather than a change listener, so it reacts only to user taps and not
        // to the setChecked call made while loading.
        queenless.setOnClickListener(view -> onQueenlessToggled(view));
        detailsLayout = findViewById(R.id.hive_inspection_details_info);
        framesLayout = findViewById(R.id.hive_inspection_frames_info);
        broodLayout = findViewById(R.id.hive_inspection_brood_info);
        queenLayout = findViewById(R.id.hive_inspection_queen_info);
        dronesLayout = findViewById(R.id.hive_inspection_drones_info);
        diseaseLayout = findViewById(R.id.hive_inspection_disease_info);
        strengthLayout = findViewById(R.id.hive_inspection_strength_info);
        othersLayout = findViewById(R.id.hive_inspection_others_info);
        // Indexed by tab position, so this order must match the order of the tabs in the layout.
        // Tab 0 shows detailsLayout, tab 7 shows othersLayout, and so on.
        LinearLayout[] layouts = new LinearLayout[]{
            detailsLayout,
            framesLayout,
            broodLayout,
            queenLayout,
            dronesLayout,
            diseaseLayout,
            strengthLayout,
            othersLayout};
        tabs = findViewById(R.id.hive_inspection_tabs);
        // Switching tabs hides the old section and shows the new one, so only one section layout
        // is visible at a time. Reselecting the current tab changes nothing.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Hides the keyboard on the way out so it does not stay open over a section whose
                // field is no longer shown.
                KeyboardUtils.hideKeyboard(HiveInspectionActivity.this);
                layouts[tab.getPosition()].setVisibility(View.GONE);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                layouts[tab.getPosition()].setVisibility(View.VISIBLE);
            }
        });
        beesStrengthDecreaseButton =
            findViewById(R.id.hive_inspection_bees_strength_decrease_button);
        beesStrengthDecreaseButton.setOnClickListener(view -> decreaseStrength(view));
        beesStrengthIncreaseButton =
            findViewById(R.id.hive_inspection_bees_strength_increase_button);
        beesStrengthIncreaseButton.setOnClickListener(view -> increaseStrength(view));
        beesStrengthSeekBar = findViewById(R.id.hive_inspection_bees_strength_seekBar);
        // Every progress change, whether from the user, the plus and minus buttons or setProgress
        // during loading, rewrites both the number field and the category title.
        beesStrengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                // The number field mirrors the bar exactly. For example, progress 40 writes "40".
                String strength = "" + position;
                beesStrength.setText(strength);

                // Buckets: 0 uses title 0, 1 to 25 title 1, 26 to 50 title 2, 51 to 75 title 3, 76
                // to 100 title 4. For example, 60 falls in 51 to 75 and shows title 3.
                if (position == 0) {
                    beesStrengthType.setText(beesStrengthTitles[0]);
                }
                if (position > 0 && position <= 25) {
                    beesStrengthType.setText(beesStrengthTitles[1]);
                }
                if (position > 25 && position <= 50) {
                    beesStrengthType.setText(beesStrengthTitles[2]);
                }
                if (position > 50 && position <= 75) {
                    beesStrengthType.setText(beesStrengthTitles[3]);
                }
                if (position > 75 && position <= 100) {
                    beesStrengthType.setText(beesStrengthTitles[4]);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        diseaseOther = findViewById(R.id.hive_inspection_diseaseother);
        // Must be found before setProgress runs further down, because the seek bar listener writes
        // into this field and would otherwise touch a null reference.
        beesStrengthType = findViewById(R.id.hive_inspection_bees_strengthtype_EditText);
        // Populate form GUI with info.
        dateText.setText(hiveInspection.getInspectionDate());
        // A date picked before recreation is preferred over the stored one. The stored date is
        // used only if the key is missing.
        if (savedInstanceState != null) {
            dateText.setText(savedInstanceState.getString(SAVE_INSTANCE_DATE, hiveInspection.getInspectionDate()));
        }
        description.setText(hiveInspection.getDescription());
        framesNo.setText(hiveInspection.getFramesNo());
        // Checkbox states are stored as text. parseBoolean gives true only for "true" in any case,
        // so a null or empty value, as on a new inspection, leaves the box unchecked.
        framesBees.setChecked(Boolean.parseBoolean(hiveInspection.getFramesBees()));
        framesBeesNo.setText(hiveInspection.getFramesBeesNo());
        framesHoneyBody.setChecked(Boolean.parseBoolean(hiveInspection.getFramesHoneyBody()));
        framesHoneyBodyNo.setText(hiveInspection.getFramesHoneyBodyNo());
        framesHoneySupers.setChecked(Boolean.parseBoolean(hiveInspection.getFramesHoneySupers()));
        framesHoneySupersNo.setText(hiveInspection.getFramesHoneySupersNo());
        framesBeeBread.setChecked(Boolean.parseBoolean(hiveInspection.getFramesBeeBread()));
        framesBeeBreadNo.setText(hiveInspection.getFramesBeeBreadNo());
        framesBroodEggs.setChecked(Boolean.parseBoolean(hiveInspection.getFramesBroodEggs()));
        framesBroodEggsNo.setText(hiveInspection.getFramesBroodEggsNo());
        framesBroodLarva.setChecked(Boolean.parseBoolean(hiveInspection.getFramesBroodLarva()));
        framesBroodLarvaNo.setText(hiveInspection.getFramesBroodLarvaNo());
        framesBroodCapped.setChecked(Boolean.parseBoolean(hiveInspection.getFramesBroodCapped()));
        framesBroodCappedNo.setText(hiveInspection.getFramesBroodCappedNo());
        queenCell.setChecked(Boolean.parseBoolean(hiveInspection.getQueenCells()));
        // Maps the stored value back to a spinner position. A value not in the array, including
        // null on a new inspection, gives -1 and leaves the spinner at its default item.
        List<String> queenCellsInfoStrings = Arrays.asList(queenCellValues);
        int queenCellsInfoIndex = queenCellsInfoStrings.indexOf(hiveInspection.getQueenCellsInfo());
        if (queenCellsInfoIndex != -1) {
            queenCellInfo.setSelection(queenCellsInfoIndex);
        }
        queen.setChecked(Boolean.parseBoolean(hiveInspection.getQueen()));
        queenInfo.setText(hiveInspection.getQueenInfo());
        // setChecked does not invoke the click listener, so loading does not change the reminder
        // button's visibility.
        queenless.setChecked(Boolean.parseBoolean(hiveInspection.getQueenless()));
        propolis.setChecked(Boolean.parseBoolean(hiveInspection.getPropolis()));
        propolisNo.setText(hiveInspection.getPropolisNo());
        pollenGathering.setChecked(Boolean.parseBoolean(hiveInspection.getPollenGathering()));
        pollenGatheringInfo.setText(hiveInspection.getPollenGatheringInfo());
        drones.setChecked(Boolean.parseBoolean(hiveInspection.getDrones()));
        dronesNo.setText(hiveInspection.getDronesNo());
        droneCells.setChecked(Boolean.parseBoolean(hiveInspection.getDroneCells()));
        droneCellsInfo.setText(hiveInspection.getDroneCellsInfo());
        notes.setText(hiveInspection.getNotes());
        weather.setText(hiveInspection.getWeather());
        // Spinner values
        List<String> temperStrings = Arrays.asList(temperValues);
        int temperIndex = temperStrings.indexOf(hiveInspection.getTemper());
        if (temperIndex != -1) {
            temper.setSelection(temperIndex);
        }
        List<String> hiveConditionStrings = Arrays.asList(hiveConditionValues);
        int hiveConditionIndex = hiveConditionStrings.indexOf(hiveInspection.getHiveCondition());
        if (hiveConditionIndex != -1) {
            hiveCondition.setSelection(hiveConditionIndex);
        }
        List<String> diseaseStrings = Arrays.asList(diseaseValues);
        int diseaseIndex = diseaseStrings.indexOf(hiveInspection.getDisease());
        if (diseaseIndex != -1) {
            disease.setSelection(diseaseIndex);
        }
        List<String> pestStrings = Arrays.asList(pestValues);
        int pestIndex = pestStrings.indexOf(hiveInspection.getPest());
        if (pestIndex != -1) {
            pest.setSelection(pestIndex);
        }
        diseaseOther.setText(hiveInspection.getDiseaseOther());
        // Sets the raw text first. setProgress below then runs the seek bar listener, which
        // rewrites this field with the parsed number and picks a bucket title.
        beesStrength.setText(hiveInspection.getBeeStrength());
        if (!TextUtils.isEmpty(hiveInspection.getBeeStrength())) {
            try {
                // Text that is not an integer is skipped, and the bar stays where it was. For
                // example, "40" moves the bar to 40, and the listener shows "40" and title 2.
                beesStrengthSeekBar.setProgress(
                    Integer.parseInt(hiveInspection.getBeeStrength()));
            } catch (NumberFormatException e) {
                // Fail silently.
            }
        }
        List<String> beeStrengthStrings = Arrays.asList(beesStrengthTypeValues);
        // Runs after setProgress so that a stored strength type overrides the bucket title the
        // listener just chose. If the stored type is unknown, the listener's title stays.
        int strengthIndex = beeStrengthStrings.indexOf(hiveInspection.getBeeStrengthType());
        if (strengthIndex != -1) {
            beesStrengthType.setText(beesStrengthTitles[strengthIndex]);
        }
        List<String> patternStrings = Arrays.asList(layingPatternValues);
        int patternIndex = patternStrings.indexOf(hiveInspection.getLayingPattern());
        if (patternIndex != -1) {
            layingPattern.setSelection(patternIndex);
        }
        // Buttons.
        saveButton = findViewById(R.id.hive_inspection_button_save);
        saveButton.setOnClickListener(view -> onSaveClicked(view));
        deleteButton = findViewById(R.id.hive_inspection_button_delete);
        deleteButton.setOnClickListener(view -> onDeleteClicked(view));
        // Deleting only makes sense for a record that already exists, so the button is shown only
        // when an id was passed in or restored.
        if (hiveInspectionId != null) {
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.hive_inspection, menu);

        // Returning true makes the inflated menu visible.
        return true;
    }

    /*
    Menu actions.
    */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks.
        int itemId = item.getItemId();
        // Show tip dialog
        if (itemId == R.id.action_tip) {
            showTipDialog();
            return true;
        } else if (itemId == R.id.action_reminder) {
            // Try to open hive reminder
            String title = getString(R.string.hive_inspection_title) + " " + hiveNo;
            openReminder(title);
            return true;
        } else if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * When the "Save" button is clicked.
     */
    private void onSaveClicked(View view) {
        // Hide soft keyboard.
        KeyboardUtils.hideKeyboard(this);
        // Make sure the date is set.
        if (TextUtils.isEmpty(dateText.getText().toString())) {
            Toast.makeText(this, getString(R.string.action_not_date),
                Toast.LENGTH_SHORT).show();
            return;
        }
        saveInspection();
    }

    /**
     * Update database with new Hive Inspection information.
     */
    private void saveInspection() {
        // Built from scratch from the views, so every column is rewritten on update and nothing
        // from the loaded record carries over except through the form.
        HiveInspection hiveInspection = new HiveInspection();
        hiveInspection.setId(hiveInspectionId);
        hiveInspection.setHiveId(hiveId);
        hiveInspection.setInspectionDate(dateText.getText().toString());
        hiveInspection.setDescription(description.getText().toString());
        hiveInspection.setFramesNo(framesNo.getText().toString());
        hiveInspection.setFramesBees(Boolean.toString(framesBees.isChecked()));
        hiveInspection.setFramesBeesNo(framesBeesNo.getText().toString());
        hiveInspection.setFramesHoneyBody(Boolean.toString(framesHoneyBody.isChecked()));
        hiveInspection.setFramesHoneyBodyNo(framesHoneyBodyNo.getText().toString());
        hiveInspection.setFramesHoneySupers(Boolean.toString(framesHoneySupers.isChecked()));
        hiveInspection.setFramesHoneySupersNo(framesHoneySupersNo.getText().toString());
        hiveInspection.setFramesBeeBread(Boolean.toString(framesBeeBread.isChecked()));
        hiveInspection.setFramesBeeBreadNo(framesBeeBreadNo.getText().toString());
        hiveInspection.setFramesBroodEggs(Boolean.toString(framesBroodEggs.isChecked()));
        hiveInspection.setFramesBroodEggsNo(framesBroodEggsNo.getText().toString());
        hiveInspection.setFramesBroodLarva(Boolean.toString(framesBroodLarva.isChecked()));
        hiveInspection.setFramesBroodLarvaNo(framesBroodLarvaNo.getText().toString());
        hiveInspection.setFramesBroodCapped(Boolean.toString(framesBroodCapped.isChecked()));
        hiveInspection.setFramesBroodCappedNo(framesBroodCappedNo.getText().toString());
        hiveInspection.setQueenCells(Boolean.toString(queenCell.isChecked()));
        // Stores the value at the spinner's selected position, not the displayed label. This
        // relies on the spinner entries matching the order of queenCellValues.
        hiveInspection.setQueenCellsInfo(
            queenCellValues[queenCellInfo.getSelectedItemPosition()]);
        hiveInspection.setQueen(Boolean.toString(queen.isChecked()));
        hiveInspection.setQueenInfo(queenInfo.getText().toString());
        hiveInspection.setQueenless(Boolean.toString(queenless.isChecked()));
        hiveInspection.setPropolis(Boolean.toString(propolis.isChecked()));
        hiveInspection.setPropolisNo(propolisNo.getText().toString());
        hiveInspection.setPollenGathering(Boolean.toString(pollenGathering.isChecked()));
        hiveInspection.setPollenGatheringInfo(pollenGatheringInfo.getText().toString());
        hiveInspection.setDrones(Boolean.toString(drones.isChecked()));
        hiveInspection.setDronesNo(dronesNo.getText().toString());
        hiveInspection.setDroneCells(Boolean.toString(droneCells.isChecked()));
        hiveInspection.setDroneCellsInfo(droneCellsInfo.getText().toString());
        hiveInspection.setTemper(temperValues[temper.getSelectedItemPosition()]);
        hiveInspection.setHiveCondition(
            hiveConditionValues[hiveCondition.getSelectedItemPosition()]);
        hiveInspection.setLayingPattern(
            layingPatternValues[layingPattern.getSelectedItemPosition()]);
        hiveInspection.setDisease(
                diseaseValues[disease.getSelectedItemPosition()]);
        hiveInspection.setDiseaseOther(
                diseaseOther.getText().toString());
        hiveInspection.setPest(
                pestValues[pest.getSelectedItemPosition()]);
        hiveInspection.setBeeStrength(beesStrength.getText().toString());
        // Converts the displayed title back to its stored value. For example, the title at index 3
        // saves beesStrengthTypeValues[3]. Free text that matches no title leaves the type unset
        // on this object.
        List<String> beesStrengthTitlesStrings = Arrays.asList(beesStrengthTitles);
        int strengthTitlesIndex =
            beesStrengthTitlesStrings.indexOf(beesStrengthType.getText().toString());
        if (strengthTitlesIndex != -1) {
            hiveInspection.setBeeStrengthType(beesStrengthTypeValues[strengthTitlesIndex]);
        }
        hiveInspection.setHiveId(hiveId);
        // Filed under whichever apiary is current in preferences, not one read from the loaded
        // record.
        hiveInspection.setApiaryId(settings.getCurrentApiaryId());
        hiveInspection.setNotes(notes.getText().toString());
        hiveInspection.setWeather(weather.getText().toString());
        int message;
        // Insert versus update depends only on whether an id is known. The toast wording follows
        // the same branch.
        if (hiveInspectionId == null) {
            hiveInspection = insertInspection(hiveInspection);
            // The returned object carries the id assigned by the database. Keeping it here turns
            // later saves into updates and gives the sync log a real id.
            hiveInspectionId = hiveInspection.getId();
            // Logged only after the database write, so the sync entry uses the stored id and
            // content.
            syncInsert("hiveinspections",
                hiveInspectionId, hiveInspection);
            message = R.string.dialog_saved;
        } else {
            updateInspection(hiveInspection);
            syncUpdate("hiveinspections",
                hiveInspectionId, hiveInspection);
            message = R.string.dialog_updated;
        }
        Toast.makeText(this, getString(message), Toast.LENGTH_SHORT).show();

        // Update the hive table last and bee strength
        String strength = beesStrength.getText().toString();
        if (!strength.isEmpty()) {
            // Copies the inspection date and strength onto the hive, then writes it back and logs
            // an update for the "hives" table.
            HiveRecord hive = loadHive(hiveId);
            hive.setHiveDate(hiveInspection.getInspectionDate());
            hive.setBeeStrength(hiveInspection.getBeeStrength());
            hive.setBeeStrengthType(hiveInspection.getBeeStrengthType());
            saveHive(hive);
            syncUpdate("hives", hive.getId(), hive);

            // History is appended only when the strength text differs from the last saved one. For
            // example, saving "40" twice adds one row, and a first save of a new inspection with
            // any strength adds one because previousStrength is null.
            if (!TextUtils.equals(previousStrength, strength)) { // Add new history.
                HiveStatus status = buildHistory(hive);
                status = saveHistory(status);
                syncInsert("hiveshistory",
                    status.getId(), status);
                // Moves the baseline forward so a repeated save with the same value adds no
                // further history.
                previousStrength = hiveInspection.getBeeStrength();
            }
        }
    }

    /**
     * Snapshots the hive fields just saved into a new history row. It uses the current apiary from
     * preferences rather than one read from the hive.
     */
    private HiveStatus buildHistory(HiveRecord hive) {
        String apiaryId = settings.getCurrentApiaryId();
        HiveStatus status = new HiveStatus();
        status.setHiveDate(hive.getHiveDate());
        status.setHiveState(hive.getHiveState());
        status.setBeeSource(hive.getBeeSource());
        status.setBeeStrength(hive.getBeeStrength());
        status.setBeeStrengthType(hive.getBeeStrengthType());
        status.setDescription(hive.getDescription());
        status.setHiveId(hive.getId());
        status.setApiaryId(apiaryId);
        return status;
    }

    /**
     * Fetch apiary's latitude, longitude and address from database.
     */
    private Apiary loadApiary(String apiaryId) {
        // Each helper opens its own database connection and closes it before returning, so no
        // connection is held between calls.
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        Apiary apiary = db.findApiary(apiaryId);
        db.close();
        return apiary;
    }

    /**
     * Save new hive inspection into database.
     */
    private HiveInspection insertInspection(HiveInspection hiveInspection) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        // Uses the returned object because it is the one carrying the generated id.
        hiveInspection = db.insertHiveInspection(hiveInspection);
        db.close();
        return hiveInspection;
    }

    /**
     * Update database with new hive inspection information.
     */
    private void updateInspection(HiveInspection hiveInspection) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        db.updateHiveInspection(hiveInspection);
        db.close();
    }

    /**
     * Add new hive history into database.
     */
    private HiveStatus saveHistory(HiveStatus hiveHistory) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        hiveHistory = db.insertHiveHistory(hiveHistory);
        db.close();
        return hiveHistory;
    }

    /**
     * Update database with the most up-to-date Hive information.
     */
    private void saveHive(HiveRecord hive) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        // Writes the hive record whose date and strength fields saveInspection has just set.
        db.updateHiveBreed(hive);
        db.close();
    }

    /**
     * Sync database with local service.
     */
    private void syncInsert(String table, String id, Object item) {
        // A new SyncManager per call. Each change is logged under its table name and record id
        // together with the item.
        SyncManager sync = new SyncManager(this);
        sync.logCreate(table, id, item);
    }

    /**
     * Sync database with local service.
     */
    private void syncUpdate(String table, String id, Object item) {
        SyncManager sync = new SyncManager(this);
        sync.logUpdate(table, id, item);
    }

    /**
     * Delete hive inspection from database.
     */
    private void deleteInspection(String id) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        // The id is kept as text but deleted by integer, so it must be numeric text.
        db.deleteHiveInspection(Integer.parseInt(id));
        db.close();
    }

    /**
     * Sync database with local service.
     */
    private void syncDelete(String id) {
        SyncManager sync = new SyncManager(this);
        // The table name is fixed here, unlike syncInsert and syncUpdate, because only inspections
        // are deleted from this screen.
        sync.logDelete("hiveinspections", id);
    }

    /**
     * Fetch hive from database.
     */
    private HiveRecord loadHive(String id) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        HiveRecord hive = db.findHive(id);
        db.close();
        return hive;
    }

    /**
     * Fetch hive inspection from database.
     */
    private HiveInspection loadInspection(String id) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        HiveInspection hiveInspection = db.findHiveInspection(id);
        db.close();
        return hiveInspection;
    }

    /**
     * Get weather service provider and ask for weather service.
     */
    private void requestWeather() {
        // Uses the current apiary's address and coordinates together with the user's weather
        // option and unit.
        Apiary apiary = loadApiary(settings.getCurrentApiaryId());
        String address = apiary.getAddress();
        String latitude = apiary.getLatitude();
        String longitude = apiary.getLongitude();
        String option = settings.getWeatherOption();
        String unit = settings.getWeatherUnit();
        WeatherService weatherData = new WeatherService(this);
        // Returns nothing. The weather field is filled only when weatherReceiver gets a
        // WEATHER_DATA broadcast.
        weatherData.fetchWeather(option, address, latitude, longitude, unit);
    }

    private void onDeleteClicked(View view) {
        // Guards against a click with no stored record. Deletion waits for the user to confirm in
        // the dialog.
        if (hiveInspectionId != null) {
            // Verify choice by calling a dialog window.
            AlertDialog.Builder builder = new AlertDialog.Builder(HiveInspectionActivity.this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.dialog_sure));
            builder.setPositiveButton(getString(R.string.dialog_yes), (dialog, which) -> onDeleteConfirmed(dialog, which));

            builder.setNegativeButton(getString(R.string.dialog_no), (dialog, which) -> dialog.dismiss());
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Delete Hive Inspection from database following confirmation.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        // Removes the row, logs the delete for sync, then closes the screen, since the form no
        // longer has a record behind it.
        deleteInspection(hiveInspectionId);
        syncDelete(hiveInspectionId);
        dialog.dismiss();
        finish();
    }

    /*
    Show tip dialog window.
    */
    private void showTipDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.hive_inspection_title);
        builder.setIcon(R.drawable.ic_inspections);
        View view = getLayoutInflater().inflate(R.layout.dialog_tip, null);
        TextView text = view.findViewById(R.id.tip_textView);
        text.setText(getText(R.string.hive_inspection_tip));
        builder.setView(view);
        builder.setPositiveButton(R.string.button_ok,
            (dialog, which) -> onTipDismissed(dialog, which));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Updates preferences to reflect if the user has already viewed detail help.
     */
    private void onTipDismissed(DialogInterface dialog, int which) {
        // Marks the tip as seen only when it is dismissed with OK.
        settings.setHiveInspectionTip(true);
        dialog.dismiss();
    }

    private void showDatePicker(View view) {
        DateDialog dialog = new DateDialog();
        Bundle bundle = new Bundle();
        // The current text seeds the picker, and the "inspectionDate" tag comes back with the
        // result so updateDateField knows which field to fill.
        bundle.putString("dateAsText", dateText.getText().toString());
        bundle.putString("controlAsText", "inspectionDate");
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "datePicker");
    }

    @Override
    public void onDateSelected(String date, String field) {
        updateDateField(date, field);
    }

    private void updateDateField(String date, String controlText) {
        // Check which field it is.
        if (controlText.equals("inspectionDate")) {
            dateText.setText(date);
        }
    }

    private void decreaseStrength(View view) {
        // Steps down by 10 and clamps at 0. For example, progress 5 becomes -5 and is set to 0.
        // setProgress triggers the listener, which updates the text fields.
        int num = beesStrengthSeekBar.getProgress();
        num -= 10;
        if (num > 0) {
            beesStrengthSeekBar.setProgress(num);
        } else {
            beesStrengthSeekBar.setProgress(0);
        }
    }

    private void increaseStrength(View view) {
        // Steps up by 10 and clamps at 100. For example, progress 95 becomes 105 and is set to
        // 100.
        int num = beesStrengthSeekBar.getProgress();
        num += 10;
        if (num < 100) {
            beesStrengthSeekBar.setProgress(num);
        } else {
            beesStrengthSeekBar.setProgress(100);
        }
    }

    private void onWeatherClicked(View view) {
        requestWeather();
    }

    private void onQueenReminderClicked(View view) {
        // Try to open reminder.
        String title = getString(R.string.action_hive_queen_add) + " " + hiveNo;
        openReminder(title);
    }

    private void openReminder(String text) {
        // Open reminder.
        Intent reminderIntent = new Intent(HiveInspectionActivity.this, ReminderActivity.class);
        reminderIntent.putExtra("reminderTo", text);
        startActivity(reminderIntent);
    }

    private void onQueenlessToggled(View view) {
        // Shows the reminder shortcut only while the hive is marked queenless.
        if (((CheckBox) view).isChecked()) {
            queenlessReminderButton.setVisibility(View.VISIBLE);
        } else {
            queenlessReminderButton.setVisibility(View.GONE);
        }
    }

    /**
     * This method is called when the Weather Service generate new info.
     */
    private BroadcastReceiver weatherReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An "info" broadcast carries a message shown as a toast, while any other carries
            // weather text for the field. A missing flag counts as weather data.
            boolean info = intent.getBooleanExtra("info", false);
            String data = intent.getStringExtra("data");
            if (info) {
                Toast.makeText(HiveInspectionActivity.this, data, Toast.LENGTH_SHORT).show();
            } else {
                HiveInspectionActivity.this.weather.setText(data);
            }
        }
    };

    @Override
    protected void onPause() {
        // Unregistered here, so a result that arrives while the screen is paused is not applied.
        super.onPause();
        // Unregister since the activity is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                weatherReceiver);
    }

    @Override
    protected void onResume() {
        // Re-registered on each resume to pair with the unregister in onPause.
        super.onResume();
        // Register for the particular broadcast based on ACTION string.
        IntentFilter filter = new IntentFilter("WEATHER_DATA");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                weatherReceiver, filter);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The first three values let onCreate reload the same inspection. The date is kept too,
        // since its view does not restore its own text. Other field contents are not in this
        // bundle.
        savedInstanceState.putString(SAVE_INSTANCE_ID, hiveInspectionId);
        savedInstanceState.putString(SAVE_INSTANCE_HIVE_ID, hiveId);
        savedInstanceState.putString(SAVE_INSTANCE_HIVE_NO, hiveNo);
        savedInstanceState.putString(SAVE_INSTANCE_DATE, dateText.getText().toString());
        super.onSaveInstanceState(savedInstanceState);
    }
}
