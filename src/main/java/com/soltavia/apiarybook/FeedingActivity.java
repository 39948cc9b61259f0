/*
 * Shows a form for creating, editing or deleting one feeding record of a hive, reached with the
 * extras "id", "hiveid" and "hiveno". onCreate loads the record from ApiaryDatabase when an id is
 * given, or starts from an empty Feeding, and fills the views. Saving builds a fresh Feeding from
 * the views and either inserts it or updates it by id, each time writing to the local database and
 * then logging the change with SyncManager. The feedingId field is shared state: null means the
 * record is not stored yet, and it is set after the first insert.
 */
package com.soltavia.apiarybook;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.dialog.DateDialog;
import com.soltavia.apiarybook.model2.Feeding;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;

import java.util.Arrays;

/**
 * Implements DateDialog.OnDateSelectedListener so that a date picked in the dialog opened from the
 * date field comes back through onDateSelected.
 */
public class FeedingActivity
        extends AppCompatActivity
        implements DateDialog.OnDateSelectedListener {

    private Button saveButton;
    private Button deleteButton;
    private TextView hiveLabel;
    private TextView dateText;
    private Spinner typeSpinner;
    private Spinner foodTypeSpinner;
    private EditText foodTypeOtherInput;
    private EditText productInput;
    private EditText producerInput;
    private EditText quantityInput;
    private Spinner unitSpinner;
    private EditText descriptionInput;
    /**
     * Null while the record is new; onCreate takes it from the intent or saved state, and
     * saveFeeding fills it from the inserted record.
     */
    private String feedingId;
    private String hiveId;
    private String hiveNo;
    /**
     * These three arrays hold stored codes in spinner order: a spinner position indexes the
     * matching array when saving, and a stored code's index selects the spinner position when
     * loading.
     */
    private String[] feedingTypeValues;
    private String[] foodTypeValues;
    private String[] unitValues;

    /**
     * Created in onCreate; it also supplies the current apiary id when saving.
     */
    private AppPreferences userSettings = null;
    /**
     * Records through setFeedingTip(true) that the user confirmed the tip dialog.
     */
    private void onTipOkClicked(DialogInterface dialog, int id) {
        userSettings.setFeedingTip(true);
        dialog.dismiss();
    }
    /**
     * Each database helper opens its own ApiaryDatabase and closes it before returning. The
     * Feeding returned here is the one whose id saveFeeding keeps.
     */
    private Feeding insertFeeding(Feeding feeding) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        Feeding newFeeding = db.insertFeeding(feeding);
        db.close();
        return newFeeding;
    }
    /**
     * Sends the field feedingId rather than an id read from the argument, so saveFeeding must set
     * the field before calling this.
     */
    private void uploadFeeding(Feeding feeding) {
        SyncManager syncManager = new SyncManager(this);
        syncManager.logCreate("feedings", feedingId, feeding);
    }
    private void updateFeedingLocal(Feeding feeding) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        db.updateFeeding(feeding);
        db.close();
    }
    private void updateFeedingRemote(Feeding feeding) {
        SyncManager syncManager = new SyncManager(this);
        syncManager.logUpdate("feedings", feedingId, feeding);
    }
    /**
     * The id must be a decimal integer string, because Integer.parseInt throws
     * NumberFormatException on anything else.
     */
    private void deleteFeedingLocal(String feedingId) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        db.deleteFeeding(Integer.parseInt(feedingId));
        db.close();
    }
    private void deleteFeedingRemote(String feedingId) {
        SyncManager syncManager = new SyncManager(this);
        syncManager.logDelete("feedings", feedingId);
    }
    private Feeding loadFeeding(String feedingId) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        Feeding feeding = db.findFeeding(feedingId);
        db.close();
        return feeding;
    }
    /**
     * Removes the row locally, logs the delete for sync, then closes the dialog and finishes the
     * activity, so the user goes back to the previous screen.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int id) {
        deleteFeedingLocal(feedingId);
        deleteFeedingRemote(feedingId);
        dialog.dismiss();
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feeding);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        userSettings = new AppPreferences(this);

        Intent intent = getIntent();
        feedingId = intent.getStringExtra("id");
        hiveId = intent.getStringExtra("hiveid");
        hiveNo = intent.getStringExtra("hiveno");

        // After recreation, such as a rotation, the saved values replace the intent extras, so an
        // id obtained by an earlier save is kept and a second save updates instead of inserting
        // again.
        if (savedInstanceState != null) {
            feedingId = savedInstanceState.getString("feeding_id_saved");
            hiveId = savedInstanceState.getString("feeding_hive_id_saved");
            hiveNo = savedInstanceState.getString("feeding_hive_no_saved");
        }

        Feeding feeding;
        // A non-null id means an existing record is being edited. Otherwise the empty Feeding
        // supplies the initial field values.
        if (feedingId != null) {
            feeding = loadFeeding(feedingId);
        }
        else {
            feeding = new Feeding();
        }

        hiveLabel = findViewById(R.id.feeding_hive);
        hiveLabel.setText(hiveNo);

        feedingTypeValues = getResources().getStringArray(R.array.feeding_type_values);
        foodTypeValues = getResources().getStringArray(R.array.food_type_values);
        unitValues = getResources().getStringArray(R.array.feeding_unit_values);

        dateText = findViewById(R.id.feeding_date);
        // The current text goes to the dialog as its starting date, and the tag "feedingDate" is
        // returned with the result so that onDateSelected2 knows which field to fill.
        dateText.setOnClickListener(view -> {
            DateDialog datePicker = new DateDialog();
            Bundle arguments = new Bundle();
            String feedingDate = dateText.getText().toString();
            arguments.putString("dateAsText", feedingDate);
            arguments.putString("controlAsText", "feedingDate");
            datePicker.setArguments(arguments);
            datePicker.show(getSupportFragmentManager(), "datePicker");
        });
        typeSpinner = findViewById(R.id.feeding_type);
        foodTypeSpinner = findViewById(R.id.feeding_food_type);
        foodTypeOtherInput = findViewById(R.id.feeding_food_type_other);
        productInput = findViewById(R.id.feeding_product);
        producerInput = findViewById(R.id.feeding_producer);
        quantityInput = findViewById(R.id.feeding_quantity);
        unitSpinner = findViewById(R.id.feeding_unit);
        descriptionInput = findViewById(R.id.feeding_description);

        dateText.setText(feeding.getFeedingDate());
        // A date picked but not saved before recreation wins over the stored date. The stored date
        // is the default when the key is absent.
        if (savedInstanceState != null) {
            dateText.setText(savedInstanceState.getString("feeding_date_saved", feeding.getFeedingDate()));
        }

        // indexOf returns -1 for a code not found in the array, such as a new record's empty
        // field, and the spinner then keeps its default position. The two checks below follow the
        // same rule.
        int spinnerPosition = Arrays.asList(feedingTypeValues).indexOf(feeding.getFeedingType());
        if (spinnerPosition != -1) {
            typeSpinner.setSelection(spinnerPosition);
        }
        spinnerPosition = Arrays.asList(foodTypeValues).indexOf(feeding.getFoodType());
        if (spinnerPosition != -1) {
            foodTypeSpinner.setSelection(spinnerPosition);
        }
        foodTypeOtherInput.setText(feeding.getFoodTypeOther());
        productInput.setText(feeding.getProduct());
        producerInput.setText(feeding.getProducer());
        quantityInput.setText(feeding.getQuantity());
        spinnerPosition = Arrays.asList(unitValues).indexOf(feeding.getUnit());
        if (spinnerPosition != -1) {
            unitSpinner.setSelection(spinnerPosition);
        }
        descriptionInput.setText(feeding.getDescription());

        saveButton = findViewById(R.id.feeding_button_save);
        saveButton.setOnClickListener(view -> {
            KeyboardUtils.hideKeyboard(this);
            // The date is the only required field. With an empty date, a toast is shown and
            // nothing is written.
            if (TextUtils.isEmpty(dateText.getText().toString())) {
                Toast.makeText(this, getString(R.string.action_not_date), Toast.LENGTH_SHORT).show();
            }
            else {
                saveFeeding();
            }
        });

        deleteButton = findViewById(R.id.feeding_button_delete);
        deleteButton.setOnClickListener(view -> {
            // A new record has nothing to delete, so the click does nothing until feedingId is
            // set. The confirmation dialog calls onDeleteConfirmed only on the positive button.
            if (feedingId != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(getString(R.string.dialog_sure));
                builder.setPositiveButton(getString(R.string.dialog_yes), (dialog, which) -> onDeleteConfirmed(dialog, which));
                builder.setNegativeButton(getString(R.string.dialog_no), (dialog, id) -> dialog.dismiss());
                builder.create().show();
            }
        });

        // Only an existing record gets the delete button made visible here.
        if (feedingId != null) {
            deleteButton.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feeding, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_tip) {
            showTip();
            return true;
        }
        if (id == R.id.action_reminder) {
            openReminder();
            return true;
        }
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * The whole record is rebuilt from the views rather than changing the loaded one, so every
     * field, including the hive and the current apiary, is written on each save.
     */
    private void saveFeeding() {
        Feeding feeding = new Feeding();
        feeding.setId(feedingId);
        feeding.setFeedingDate(dateText.getText().toString());
        feeding.setFeedingType(feedingTypeValues[typeSpinner.getSelectedItemPosition()]);
        feeding.setFoodType(foodTypeValues[foodTypeSpinner.getSelectedItemPosition()]);
        feeding.setFoodTypeOther(foodTypeOtherInput.getText().toString());
        feeding.setProduct(productInput.getText().toString());
        feeding.setProducer(producerInput.getText().toString());
        feeding.setQuantity(quantityInput.getText().toString());
        feeding.setUnit(unitValues[unitSpinner.getSelectedItemPosition()]);
        feeding.setDescription(descriptionInput.getText().toString());
        feeding.setHiveId(hiveId);
        feeding.setApiaryId(userSettings.getCurrentApiaryId());

        String message;
        // First save: the inserted record's id is stored in feedingId before uploadFeeding runs,
        // because uploadFeeding reads that field. Later saves then take the update branch.
        if (feedingId == null) {
            feeding = insertFeeding(feeding);
            feedingId = feeding.getId();
            uploadFeeding(feeding);
            message = getString(R.string.dialog_saved);
        }
        else {
            updateFeedingLocal(feeding);
            updateFeedingRemote(feeding);
            message = getString(R.string.dialog_updated);
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    /**
     * Builds the reminder text from display titles at the current spinner positions, for example
     * feeding_title + " " + the type title + " " + reminder_of + " " + the food type title, and
     * passes it as "reminderTo".
     */
    private void openReminder() {
        String[] foodTypeTitles = getResources().getStringArray(R.array.food_type_titles);
        String[] feedingTypeTitles = getResources().getStringArray(R.array.feeding_type_titles);
        String typeTextValue = getString(R.string.feeding_title) + " " + feedingTypeTitles[typeSpinner.getSelectedItemPosition()];
        String message = typeTextValue + " " + getString(R.string.reminder_of) + " " + foodTypeTitles[foodTypeSpinner.getSelectedItemPosition()];
        Intent intent = new Intent(this, ReminderActivity.class);
        intent.putExtra("reminderTo", message);
        startActivity(intent);
    }
    private void showTip() {
        // Build an alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.feeding_title);
        builder.setIcon(R.drawable.ic_feeding);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View layout = getLayoutInflater().inflate(R.layout.dialog_tip, null);
        TextView tip = layout.findViewById(R.id.tip_textView);
        tip.setText(getText(R.string.feeding_tip));
        builder.setView(layout);
        builder.setPositiveButton(R.string.button_ok, (dialog, id) -> onTipOkClicked(dialog, id));
        // Create and show the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    private void onDateSelected2(String text, String control) {
        // Ignores results tagged for any other control.
        if (control.equals("feedingDate")) {
            dateText.setText(text);
        }
    }
    @Override
    public void onDateSelected(String text, String control) {
        onDateSelected2(text, control);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones onCreate reads back. The date is saved from the view so
        // that an unsaved pick survives recreation.
        outState.putString("feeding_id_saved", feedingId);
        outState.putString("feeding_hive_id_saved", hiveId);
        outState.putString("feeding_hive_no_saved", hiveNo);
        outState.putString("feeding_date_saved", dateText.getText().toString());
        super.onSaveInstanceState(outState);
    }
}
