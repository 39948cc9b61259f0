package com.soltavia.apiarybook;

import android.content.DialogInterface;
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
import com.soltavia.apiarybook.model2.InventoryItem;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;

import java.util.Arrays;

/**
 * This screen allows the user to edit and save apiary inventory items.
 */
public class InventoryActivity extends AppCompatActivity implements DateDialog.OnDateSelectedListener {

  private EditText itemEdit;
  private EditText quantityEdit;
  private EditText descriptionEdit;
  private Spinner categorySpinner;
  private TextView dateText;
  private String[] categoryValues;
  private Button saveButton;
  private Button deleteButton;
  private String inventoryId;
  private AppPreferences settings = null;

  /**
   * Convenience method to insert an inventory.
   */
  private InventoryItem insertInventory(InventoryItem item) {
    ApiaryDatabase database = new ApiaryDatabase(this);
    database.openDatabase();
    InventoryItem inventoryItem = database.insertInventory(item);
    database.close();
    return inventoryItem;
  }

  /**
   * Log the inventory insert for synchronization.
   */
  private void syncInsert(InventoryItem inventoryItem) {
    SyncManager syncLogger = new SyncManager(InventoryActivity.this);
    // This uses the field inventoryId rather than the item, so it must run after saveInventory has
    // assigned the new id.
    syncLogger.logCreate("inventory", inventoryId, inventoryItem);
  }

  /**
   * Delete inventory by id.
   */
  private void deleteInventory(String id) {
    ApiaryDatabase database = new ApiaryDatabase(this);
    database.openDatabase();
    // The id must be a numeric string here, otherwise parseInt throws.
    database.deleteInventory(Integer.parseInt(id));
    database.close();
  }

  /**
   * Log the inventory delete for synchronization.
   */
  private void syncDelete(String id) {
    SyncManager syncLogger = new SyncManager(InventoryActivity.this);
    syncLogger.logDelete("inventory", id);
  }

  /**
   * Load inventory by id.
   */
  private InventoryItem loadInventory(String id) {
    ApiaryDatabase database = new ApiaryDatabase(this);
    database.openDatabase();
    InventoryItem inventoryItem = database.findInventory(id);
    database.close();
    return inventoryItem;
  }

  /**
   * Delete the inventory.
   */
  private void onDeleteConfirmed(DialogInterface dialog, int which) {
    // The row is deleted before the delete is logged for sync, then the screen closes.
    deleteInventory(inventoryId);
    syncDelete(inventoryId);
    dialog.dismiss();
    finish();
  }

  /**
   * Show a dialog to pick up the date.
   */
  private void showDatePicker(View v) {

    DateDialog dialog = new DateDialog();
    Bundle args = new Bundle();
    args.putString("dateAsText", dateText.getText().toString());
    // This tag comes back through onDateSelected, and updateDate only acts on "inventoryDate". Any
    // other tag is ignored.
    args.putString("controlAsText", "inventoryDate");
    dialog.setArguments(args);
    dialog.show(getSupportFragmentManager(), "datePicker");

  }

  /**
   * Save the inventory on save button click.
   *
   * @param v the save button.
   */
  private void onSaveClick(View v) {
    // Hide the onscreen keyboard.
    KeyboardUtils.hideKeyboard(InventoryActivity.this);
    // Validate the result.
    if (TextUtils.isEmpty(dateText.getText().toString())) {
      String message = getString(R.string.action_not_date);
      Toast.makeText(InventoryActivity.this, message, Toast.LENGTH_SHORT).show();
      return;
    }
    // The result is valid, save it to the database.
    saveInventory();
  }

  /**
   * Delete the inventory on delete button click.
   *
   * @param v the delete button.
   */
  private void onDeleteClick(View v) {
    if (inventoryId != null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(InventoryActivity.this);
      builder.setTitle(getString(R.string.app_name));
      builder.setMessage(getString(R.string.dialog_sure));
      builder.setPositiveButton(getString(R.string.dialog_yes), (dialog, id) -> onDeleteConfirmed(dialog, id));
      builder.setNegativeButton(getString(R.string.dialog_no), (dialog, id) -> dialog.dismiss());
      AlertDialog alertDialog = builder.create();
      alertDialog.show();
    }
  }

  /**
   * Store the inventory tip flag and close the dialog.
   */
  private void onTipDismissed(DialogInterface dialog, int id) {
    // The tip flag is stored only from this handler.
    settings.setInventoryTip(Boolean.TRUE);
    dialog.dismiss();
  }

  /**
   * Save the inventory to the database.
   */
  private void saveInventory() {

    // Save the fields to the inventory.
    InventoryItem inventoryItem = new InventoryItem();
    inventoryItem.setId(inventoryId);
    inventoryItem.setInventoryDate(dateText.getText().toString());
    // The spinner's entries must be in the same order as inventory_category_values, since the
    // position indexes that array.
    inventoryItem.setCategory(categoryValues[categorySpinner.getSelectedItemPosition()]);
    inventoryItem.setItem(itemEdit.getText().toString());
    inventoryItem.setQuantity(quantityEdit.getText().toString());
    inventoryItem.setDescription(descriptionEdit.getText().toString());
    inventoryItem.setApiaryId(settings.getCurrentApiaryId());

    String message;
    // A null id means a new item. After the insert the id is kept, so a second save on this screen
    // updates instead of inserting again.
    if (inventoryId == null) {
      inventoryItem = insertInventory(inventoryItem);
      // Assigned before syncInsert, which reads the field.
      inventoryId = inventoryItem.getId();
      syncInsert(inventoryItem);
      message = getString(R.string.dialog_saved);
    } else {
      updateInventory(inventoryItem);
      // syncUpdate logs under the field inventoryId, which equals the item's id on this path.
      syncUpdate(inventoryItem);
      message = getString(R.string.dialog_updated);
    }

    // Show the toast.
    Toast.makeText(InventoryActivity.this, message, Toast.LENGTH_SHORT).show();

  }

  /**
   * Show the tip dialog.
   */
  private void showTipDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(InventoryActivity.this);
    builder.setTitle(R.string.inventory_title);
    builder.setIcon(R.drawable.ic_inventory);
    View view = getLayoutInflater().inflate(R.layout.dialog_tip, null);
    TextView tip = (TextView) view.findViewById(R.id.tip_textView);
    tip.setText(getText(R.string.inventory_tip));
    builder.setView(view);
    builder.setPositiveButton(R.string.button_ok, (dialog, id) -> onTipDismissed(dialog, id));
    builder.create().show();
  }

  /**
   * Called when a date is selected from the date dialog.
   */
  private void updateDate(String date, String controlAsText) {
    switch (controlAsText) {
      case "inventoryDate":
        dateText.setText(date);
        break;
    }
  }

  /**
   * Update an inventory.
   */
  private void updateInventory(InventoryItem inventoryItem) {
    ApiaryDatabase database = new ApiaryDatabase(this);
    database.openDatabase();
    database.updateInventory(inventoryItem);
    database.close();
  }

  /**
   * Log the inventory update for synchronization.
   */
  private void syncUpdate(InventoryItem inventoryItem) {
    SyncManager syncLogger = new SyncManager(InventoryActivity.this);
    syncLogger.logUpdate("inventory", inventoryId, inventoryItem);
  }

  /**
   * Called when a date is selected from the date dialog.
   */
  @Override
  public void onDateSelected(String date, String controlAsText) {
    updateDate(date, controlAsText);
  }

  /**
   * Called when creating the activity.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // Initialize the activity.
    setContentView(R.layout.activity_inventory);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Initialize the preferences.
    settings = new AppPreferences(this);

    // Extract information from caller.
    inventoryId = getIntent().getStringExtra("id");

    // Restore the inventory id on screen rotation.
    if (savedInstanceState != null) {
      // The saved id overrides the intent extra, so an item inserted before rotation is updated,
      // not inserted again.
      inventoryId = savedInstanceState.getString("inventory_id_saved");
    }

    // Load the inventory information.
    InventoryItem inventoryItem;
    if (inventoryId != null) {
      inventoryItem = loadInventory(inventoryId);
    } else {
      inventoryItem = new InventoryItem();
    }

    // Initialize arrays.
    categoryValues = getResources().getStringArray(R.array.inventory_category_values);

    // Find views.
    dateText = (TextView) findViewById(R.id.inventory_date);
    itemEdit = (EditText) findViewById(R.id.inventory_item);
    quantityEdit = (EditText) findViewById(R.id.inventory_quantity);
    descriptionEdit = (EditText) findViewById(R.id.inventory_description);
    categorySpinner = (Spinner) findViewById(R.id.inventory_categories_spinner);

    // Display the inventory data.
    dateText.setText(inventoryItem.getInventoryDate());
    if (savedInstanceState != null) {
      dateText.setText(savedInstanceState.getString("inventory_date_saved", inventoryItem.getInventoryDate()));
    }
    itemEdit.setText(inventoryItem.getItem());
    quantityEdit.setText(inventoryItem.getQuantity());
    descriptionEdit.setText(inventoryItem.getDescription());

    // Enable listeners.
    dateText.setOnClickListener(this::showDatePicker);

    // Set the spinner selected value.
    int selectedIndex = Arrays.asList(categoryValues).indexOf(inventoryItem.getCategory());
    // An empty or unknown category leaves the spinner at its default position.
    if (selectedIndex != -1) {
      categorySpinner.setSelection(selectedIndex);
    }

    // Set up the buttons.
    saveButton = (Button) findViewById(R.id.inventory_button_save);
    saveButton.setOnClickListener(this::onSaveClick);
    deleteButton = (Button) findViewById(R.id.inventory_button_delete);
    deleteButton.setOnClickListener(this::onDeleteClick);

    // Show the delete button if editing mode.
    if (inventoryId != null) {
      deleteButton.setVisibility(View.VISIBLE);
    }

  }

  /**
   * Initialize the options menu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.inventory, menu);
    return true;
  }

  /**
   * Handle options menu selection.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    int id = item.getItemId();

    switch (id) {
      case R.id.action_tip:
        showTipDialog();
        return true;
      case android.R.id.home:
        finish();
        return true;
    }

    return super.onOptionsItemSelected(item);

  }

  /**
   * Save instance state of inventory on rotation.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Keeps the id assigned by an insert so onCreate can restore it after recreation.
    savedInstanceState.putString("inventory_id_saved", inventoryId);
    savedInstanceState.putString("inventory_date_saved", dateText.getText().toString());
    super.onSaveInstanceState(savedInstanceState);
  }

}
