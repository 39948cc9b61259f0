/*
 * Edits a single color label: onCreate takes an id from saved state or the launching intent, loads
 * that label or starts a blank one, and fills the name, description and color spinner. Saving
 * inserts when no id is held and updates otherwise. Each database write is followed by a matching
 * sync log entry. Deleting is offered only for an existing label; it also logs a sync delete and
 * then closes the screen. The labelId field decides insert versus update, and it is kept in the
 * instance state bundle so a recreated screen goes on editing the same record.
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.ColorTag;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;

import java.util.Arrays;

public class LabelActivity extends AppCompatActivity {

    /**
     * Color strings from the label_color_values resource. saveLabel and the selection listener
     * index this array by spinner position, so they rely on the spinner listing its entries in the
     * same order.
     */
    private String[] colorValues;

    private EditText nameEdit;
    private EditText descriptionEdit;
    private Spinner colorSpinner;
    private View colorPreview;
    private Button saveButton;
    private Button deleteButton;

    /**
     * Null while the label is new. It is set after the first insert, so later saves update that
     * record instead of inserting it again.
     */
    private String labelId;

    private AppPreferences settings = null;

    /**
     * Opens a fresh database helper for a single insert and closes it again. Returns the label the
     * database hands back, whose id saveLabel then adopts as labelId.
     */
    private ColorTag insertLabel(ColorTag label) {
        ApiaryDatabase ab = new ApiaryDatabase(this);
        ab.openDatabase();
        label = ab.insertLabel(label);
        ab.close();
        return label;
    }

    private void pushNewLabel(ColorTag label) {
        SyncManager syncManager = new SyncManager(this);
        // Reads the labelId field, not the id on the argument, so saveLabel assigns labelId from
        // the inserted label before calling this.
        syncManager.logCreate("labels", labelId, label);
    }

    private void deleteLabel(String id){
        ApiaryDatabase ab = new ApiaryDatabase(this);
        ab.openDatabase();
        // The id is held as a string but the delete takes an int, so a non-numeric id throws
        // NumberFormatException here.
        ab.deleteLabel(Integer.parseInt(id));
        ab.close();
    }

    private void pushDeleteLabel(String id) {
        SyncManager syncManager = new SyncManager(this);
        syncManager.logDelete("labels", id);
    }

    private ColorTag loadLabel(String id){
        ApiaryDatabase ab = new ApiaryDatabase(this);
        ab.openDatabase();
        ColorTag label = ab.findLabel(id);
        ab.close();
        return label;
    }

    /**
     * Runs from the dialog's positive button. It removes the row, logs the delete for sync, and
     * then finishes, since the record on screen no longer exists.
     */
    private void confirmDelete(DialogInterface dialog, int which){
        deleteLabel(labelId);
        pushDeleteLabel(labelId);
        dialog.dismiss();
        finish();
    }

    private void onSaveClicked(View view){
        KeyboardUtils.hideKeyboard(this);
        // Only the name is required; the description may be empty. The raw text is checked, so a
        // name made only of spaces passes.
        if(TextUtils.isEmpty(nameEdit.getText().toString())){
            Toast.makeText(this, getString(R.string.account_name_required), Toast.LENGTH_SHORT).show();
        }else{
            saveLabel();
        }
    }

    private void onDeleteClicked(View view){
        // A label that was never saved has nothing to delete, so a tap does nothing while labelId
        // is null.
        if (labelId != null){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.dialog_sure));
            builder.setPositiveButton(getString(R.string.dialog_yes), (dialog, which) -> confirmDelete(dialog, which));
            builder.setNegativeButton(getString(R.string.dialog_no), (dialog, which) -> dialog.dismiss());
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void onTipDismissed(DialogInterface dialog, int which){
        // Stores that the tip has been acknowledged.
        settings.setLabelTip(true);
        dialog.dismiss();

    }

    private void saveLabel(){
        ColorTag label = new ColorTag();
        label.setId(labelId);
        label.setName(nameEdit.getText().toString());
        label.setDescription(descriptionEdit.getText().toString());
        // The stored color is the value at the selected spinner position; for example, position 2
        // stores colorValues[2].
        label.setColor(colorValues[colorSpinner.getSelectedItemPosition()]);
        int title_code;
        // A null id means the label was never saved. The insert branch assigns labelId, so a
        // second tap on save takes the update branch.
        if (labelId == null){
            label = insertLabel(label);
            labelId = label.getId();
            pushNewLabel(label);
            title_code = R.string.dialog_saved;
        }else{
            updateLabel(label);
            pushUpdatedLabel(label);
            title_code = R.string.dialog_updated;
        }
        Toast.makeText(this, getString(title_code), Toast.LENGTH_SHORT).show();
    }

    private void showTip(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.label_title);
        builder.setIcon(R.drawable.ic_label);
        LayoutInflater inflater = getLayoutInflater();
        View convertView = inflater.inflate(R.layout.dialog_tip, null);
        TextView textView = convertView.findViewById(R.id.tip_textView);
        textView.setText(getText(R.string.label_tip));
        builder.setView(convertView);
        builder.setPositiveButton(R.string.button_ok, (dialog, which) -> onTipDismissed(dialog, which));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void updateLabel(ColorTag label) {
        ApiaryDatabase ab = new ApiaryDatabase(this);
        ab.openDatabase();
        ab.updateLabel(label);
        ab.close();
    }

    private void pushUpdatedLabel(ColorTag label) {
        SyncManager syncManager = new SyncManager(this);
        syncManager.logUpdate("labels", labelId, label);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        colorValues = getResources().getStringArray(R.array.label_color_values);

        settings = new AppPreferences(this);

        Intent intent = getIntent();
        ColorTag label;
        // The saved bundle overrides this below. That matters when a new label was inserted before
        // a rotation: the intent carries no id, but the bundle does.
        labelId = intent.getStringExtra("id");
        if(savedInstanceState != null){
            labelId = savedInstanceState.getString("label_id_saved");
        }
        if (labelId != null){
            label = loadLabel(labelId);
        }else{
            label = new ColorTag();
        }

        nameEdit = (EditText) findViewById(R.id.label_name);
        descriptionEdit = (EditText) findViewById(R.id.label_description);
        colorPreview = (View) findViewById(R.id.label_color_preview);

        colorSpinner = (Spinner) findViewById(R.id.label_color);
        colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The value is lowercased before Color.parseColor, which throws
                // IllegalArgumentException for a string it cannot parse.
                String cvs = colorValues[position].toLowerCase();
                colorPreview.setBackgroundColor(Color.parseColor(cvs));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        nameEdit.setText(label.getName());
        descriptionEdit.setText(label.getDescription());

        // indexOf compares with equals. A stored color that is not in colorValues gives -1, which
        // leaves the spinner at its default position and the preview unchanged here.
        int index = Arrays.asList(colorValues).indexOf(label.getColor());
        if (index != -1) {
            colorSpinner.setSelection(index);
            String cvs = colorValues[index].toLowerCase();
            colorPreview.setBackgroundColor(Color.parseColor(cvs));
        }

        saveButton = (Button) findViewById(R.id.label_button_save);
        saveButton.setOnClickListener(view -> onSaveClicked(view));

        deleteButton = (Button) findViewById(R.id.label_button_delete);
        deleteButton.setOnClickListener(view -> onDeleteClicked(view));
        // Only an existing label makes the delete button visible, and the options menu is rebuilt
        // for that state.
        if (labelId != null){
            deleteButton.setVisibility(View.VISIBLE);
            invalidateOptionsMenu();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.label, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_tip) {
            showTip();
            return true;
        } else if (id == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps labelId across recreation. onCreate reads this key after the intent's id, so the
        // saved value wins.
        outState.putString("label_id_saved", labelId);
        super.onSaveInstanceState(outState);
    }

}
