/*
 * Edits one harvest record for a hive: onCreate takes the harvest id, hive id and hive number from
 * the launching intent, or from the saved state after recreation. When an id is present it loads
 * the record from ApiaryDatabase, and in either case it fills the form. Saving first writes to the
 * local database and then logs the same change through SyncManager. It inserts while no id is
 * known and updates once one is. Delete follows the same local-then-sync order after a
 * confirmation dialog. The date is picked in DateDialog, which reports back through
 * onDateSelected, and harvestId is the shared state that switches the screen between insert and
 * edit modes.
 */
package com.soltavia.apiarybook;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import com.soltavia.apiarybook.model2.HarvestRecord;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Implements the DateDialog listener so the picker opened by showDatePicker can hand the chosen
 * date back to this activity.
 */
public class HarvestActivity extends AppCompatActivity
implements DateDialog.OnDateSelectedListener {

    private TextView
            hiveTextView, dateTextView;
    private EditText
            productEdit, quantityEdit, descriptionEdit;
    private Spinner unitSpinner;
    private Button saveButton, deleteButton;

    /**
     * Null while the form holds an unsaved harvest; it is set after the first insert so later
     * saves update that row instead of inserting another.
     */
    private String harvestId;
    private String hiveId;
    private String hiveNo;
    /**
     * Stored unit codes; saveHarvest indexes this array by the spinner's selected position, so it
     * needs at least as many entries as the spinner shows.
     */
    private String unitValues[];

    private AppPreferences preferences = null;

    /**
     * Opens a database connection for this one call and closes it again; the returned record, not
     * the argument, carries the id that saveHarvest keeps as harvestId.
     */
    private HarvestRecord insertHarvest(HarvestRecord record){
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        HarvestRecord insertedHarvest = db.insertHarvest(record);
        db.close();
        return insertedHarvest;
    }

    /**
     * Logs the create under harvestId, so saveHarvest must assign the id returned by insertHarvest
     * before calling this.
     */
    private void uploadNewHarvest(HarvestRecord harvest){
        new SyncManager(this).logCreate("harvests", harvestId, harvest);
    }

    /**
     * Integer.parseInt throws NumberFormatException for a non-numeric id string, so the id must be
     * the numeric form used by the database.
     */
    private void deleteHarvestLocal(String id){
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        db.deleteHarvest(Integer.parseInt(id));
        db.close();
    }

    private void deleteHarvestRemote(String id){
        new SyncManager(this).logDelete("harvests", id);
    }

    private HarvestRecord loadHarvest(String id){
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        HarvestRecord harvest = db.findHarvest(id);
        db.close();
        return harvest;
    }

    /**
     * The local row is removed before the sync delete is logged; the activity then finishes so the
     * form of a deleted record is not left on screen.
     */
    private void onDeleteConfirmed(DialogInterface dia, int which) {
        // Delete the harvest and close this activity.
        deleteHarvestLocal(harvestId);
        deleteHarvestRemote(harvestId);
        dia.dismiss();
        HarvestActivity.this.finish();
    }

    /**
     * Sends the current date text so the picker can start from it, plus "date" as the control tag
     * that comes back in onDateSelected.
     */
    private void showDatePicker(View v) {
        // Show date picker
        DateDialog dialog = new DateDialog();
        Bundle args = new Bundle();
        args.putString("dateAsText", dateTextView.getText().toString());
        args.putString("controlAsText", "date");
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * The date is the only required field: with an empty date a toast is shown and nothing is
     * written.
     */
    private void onSaveClicked(View v) {
        KeyboardUtils.hideKeyboard(HarvestActivity.this);
        if (TextUtils.isEmpty(dateTextView.getText().toString())){
            Toast.makeText(HarvestActivity.this,
                getString(R.string.action_not_date),
                Toast.LENGTH_SHORT).show();
        }else{
            saveHarvest();
        }
    }

    /**
     * Does nothing for an unsaved harvest; onCreate also shows the delete button only when
     * harvestId is set.
     */
    private void confirmDelete(View v) {
        // Show a user message, delete the harvest and close this activity
        // if the user confirms the delete.
        if (harvestId != null) {
            final AlertDialog.Builder d = new AlertDialog.Builder(this);
            d.setTitle(getString(R.string.app_name));
            d.setMessage(getString(R.string.dialog_sure));
            d.setPositiveButton(getString(R.string.dialog_yes), (dia, which) -> {
                onDeleteConfirmed(dia, which);
            });
            d.setNegativeButton(getString(R.string.dialog_no), (dia, which) -> dia.dismiss());
            AlertDialog dialog = d.create();
            dialog.show();
        }
    }

    /**
     * Stores in preferences that the harvest tip has been acknowledged, then closes the dialog.
     */
    private void onTipOk(DialogInterface dialog, int button) {
        preferences.setHarvestTip(true);
        dialog.dismiss();
    }

    /**
     * Builds a complete record from every form field, so an update replaces all stored values, not
     * only the ones the user changed.
     */
    private void saveHarvest() {
        // Save the harvest info.
        HarvestRecord harvest = new HarvestRecord();

        harvest.setId(harvestId);
        harvest.setHarvestDate(dateTextView.getText().toString());
        harvest.setProduct(productEdit.getText().toString());
        harvest.setQuantity(quantityEdit.getText().toString());
        // Maps the spinner position to its stored value; for example, position 2 stores
        // unitValues[2], not the text shown in the spinner.
        harvest.setUnit(unitValues[unitSpinner.getSelectedItemPosition()]);
        harvest.setDescription(descriptionEdit.getText().toString());
        harvest.setApiaryId(preferences.getCurrentApiaryId());
        harvest.setHiveId(hiveId);

        int textId;

        if (harvestId == null) {
            // New harvest insert.
            harvest = insertHarvest(harvest);
            // Keeping the new id turns a second press of Save into an update of this record rather
            // than a duplicate insert.
            harvestId = harvest.getId();
            uploadNewHarvest(harvest);
            textId = R.string.dialog_saved;
        } else {
            updateHarvestLocal(harvest);
            updateHarvestRemote(harvest);
            textId = R.string.dialog_updated;
        }

        Toast.makeText(this, this.getString(textId), Toast.LENGTH_SHORT).show();
    }

    /**
     * The reminder text is the harvest title, followed by a space and the product when a product
     * has been typed.
     */
    private void openReminder(){
        // Get harvest title and add it to reminder
        String title = getString(R.string.harvest_title);
        if (!TextUtils.isEmpty(productEdit.getText().toString()))
            title += " " + productEdit.getText().toString();

        Intent intent = new Intent(this, ReminderActivity.class);
        intent.putExtra("reminderTo", title);
        startActivity(intent);
    }

    private void showTip(){
        // Show dialog with class description (tips).
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(HarvestActivity.this);
        alertDialog.setTitle(R.string.harvest_title);
        alertDialog.setIcon(R.drawable.ic_harvests);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_tip, null);
        TextView messageTextView = dialogLayout.findViewById(R.id.tip_textView);
        messageTextView.setText(getText(R.string.harvest_tip));
        alertDialog.setView(dialogLayout);
        alertDialog.setPositiveButton(R.string.button_ok,
                (dialog, button) -> onTipOk(dialog, button));
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    private void setDate(String txt){
        dateTextView.setText(txt);
    }

    private void updateHarvestLocal(HarvestRecord harvest){
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        db.updateHarvest(harvest);
        db.close();
    }

    private void updateHarvestRemote(HarvestRecord harvest){
        new SyncManager(HarvestActivity.this).logUpdate("harvests", harvestId, harvest);
    }

    /**
     * The control tag is ignored because this screen has only one date field.
     */
    @Override
    public void onDateSelected(String date, String control) {
        setDate(date);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_harvest);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = new AppPreferences(this);

        Intent intent = getIntent();
        harvestId = intent.getStringExtra("id");
        hiveId = intent.getStringExtra("hiveid");
        hiveNo = intent.getStringExtra("hiveno");

        // After recreation the saved values replace the intent extras, so an id assigned by a save
        // made before rotation is not lost.
        if (savedInstanceState != null){
            harvestId = savedInstanceState.getString("harvest_id_saved");
            hiveId = savedInstanceState.getString("harvest_hive_id_saved");
            hiveNo = savedInstanceState.getString("harvest_hive_no_saved");
        }

        // Get harvest data
        HarvestRecord harvest;

        // An existing harvest is read from the database; otherwise a blank record lets the setText
        // calls below run the same way.
        if (harvestId != null){
            harvest = loadHarvest(harvestId);
        }else{
            harvest = new HarvestRecord();
        }

        // Get the values for the unit control.
        unitValues = getResources().getStringArray(R.array.harvest_unit_values);

        // Assign widgets to internal variables
        hiveTextView = findViewById(R.id.harvest_hive);
        hiveTextView.setText(hiveNo);

        dateTextView = findViewById(R.id.harvest_date);
        dateTextView.setOnClickListener(v -> showDatePicker(v));

        productEdit = findViewById(R.id.harvest_product);
        quantityEdit = findViewById(R.id.harvest_quantity);
        unitSpinner = findViewById(R.id.harvest_unit);
        descriptionEdit = findViewById(R.id.harvest_description);

        // Set values
        dateTextView.setText(harvest.getHarvestDate());
        // The date text saved in onSaveInstanceState takes priority over the stored date, so a
        // date picked but not yet saved survives recreation.
        if (savedInstanceState != null){
            dateTextView.setText(savedInstanceState.getString("harvest_date_saved", harvest.getHarvestDate()));
        }
        productEdit.setText(harvest.getProduct());
        quantityEdit.setText(harvest.getQuantity());

        // Find the spinner index of the saved value and set it to that position.
        List<String> values = Arrays.asList(unitValues);
        // indexOf gives -1 for a missing or unknown unit, which leaves the spinner on its default
        // entry.
        int position = values.indexOf(harvest.getUnit());
        if (position != -1) unitSpinner.setSelection(position);

        descriptionEdit.setText(harvest.getDescription());

        // Assign button event on click
        saveButton = findViewById(R.id.harvest_button_save);
        saveButton.setOnClickListener(v -> onSaveClicked(v));

        deleteButton = findViewById(R.id.harvest_button_delete);
        deleteButton.setOnClickListener(v -> confirmDelete(v));
        // Only allow deletion of saved harvests.
        if (harvestId != null) {
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add items to the action bar, which will appear if present.
        getMenuInflater().inflate(R.menu.harvest, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {
        // The options menu has tip and reminder items.

        int id = menu.getItemId();

        // The home (up) button simply finishes this activity and returns to the previous screen.
        switch (id){
            case R.id.action_tip:
                showTip();
                return true;
            case R.id.action_reminder:
                openReminder();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                // For any other menu item return super event
                return super.onOptionsItemSelected(menu);
        }
    }

    /**
     * These keys must match the ones read back in onCreate; the date is stored explicitly because
     * it lives in a TextView set from code.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("harvest_id_saved", harvestId);
        outState.putString("harvest_hive_id_saved", hiveId);
        outState.putString("harvest_hive_no_saved", hiveNo);
        outState.putString("harvest_date_saved", dateTextView.getText().toString());
        super.onSaveInstanceState(outState);
    }
}
