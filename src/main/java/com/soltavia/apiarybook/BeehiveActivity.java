/*
 * Shows a form for one HiveCensus record, loaded from ApiaryDatabase when an id comes from the
 * intent or saved state, and blank otherwise. Three tabs switch between the detail, incoming and
 * outgoing field groups. Leaving any input count field recomputes the incoming total, outgoing
 * total and final count. Saving recomputes them again, validates, writes the record to the local
 * database and logs the same change through SyncManager. beehiveId is the shared state: null means
 * a new record, and the first save fills it in so later saves and deletes address the stored row.
 * The id and date survive recreation through the saved instance state.
 */
package com.soltavia.apiarybook;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.dialog.DateDialog;
import com.soltavia.apiarybook.model2.HiveCensus;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;
import com.google.android.material.tabs.TabLayout;

public class BeehiveActivity extends AppCompatActivity implements DateDialog.OnDateSelectedListener {

  /**
   * Created in onCreate; supplies the current apiary id stored with each saved record and receives
   * the tip flag.
   */
  private AppPreferences settings = null;
  private String beehiveId;
  /**
   * Shared by every count input field so that losing focus on any of them recomputes the totals.
   */
  private View.OnFocusChangeListener focusListener = (view, hasFocus) -> onFieldFocusChanged(view, hasFocus);

  private TabLayout tabLayout;
  private LinearLayout detailsLayout;
  private LinearLayout inLayout;
  private LinearLayout outLayout;

  private TextView dateView;
  private EditText initialNoView;
  private EditText inPurchasesView;
  private EditText inTransferView;
  private EditText inSwarmingView;
  private EditText inTotalView;
  private EditText outSalesView;
  private EditText outTransferView;
  private EditText outUnificationView;
  private EditText outLossView;
  private EditText outTotalView;
  private EditText finalNoView;
  private EditText descriptionView;
  private Button saveButton;
  private Button deleteButton;

  /**
   * Each local helper opens its own database connection and closes it after a single call, so no
   * connection is held between actions.
   */
  private void updateBeehiveLocally(HiveCensus hiveCensus) {
    ApiaryDatabase localDb = new ApiaryDatabase(this);
    localDb.openDatabase();
    localDb.updateBeehive(hiveCensus);
    localDb.close();
  }

  private void setDateText(String text) {
    dateView.setText(text);
  }

  private void updateBeehiveRemotely(HiveCensus hiveCensus) {
    new SyncManager(this).logUpdate("beehives", beehiveId, hiveCensus);
  }

  /**
   * Returns true on failure, not on success. Example: initial 10, purchases 2, swarming 1, loss 3
   * gives in 3, out 3 and final 10 + 3 - 3 = 10. Empty or non-numeric fields count as 0 through
   * parseIntOrDefault, so such text never reaches the catch; any other exception shows a toast and
   * returns true.
   */
  private boolean calculateTotals() {
    boolean hasError = false;

    try {
      int olds = parseIntOrDefault(initialNoView.getText().toString(), 0);

      int i1s = parseIntOrDefault(inPurchasesView.getText().toString(), 0);
      int i2s = parseIntOrDefault(inTransferView.getText().toString(), 0);
      int i3s = parseIntOrDefault(inSwarmingView.getText().toString(), 0);

      int o1s = parseIntOrDefault(outSalesView.getText().toString(), 0);
      int o2s = parseIntOrDefault(outTransferView.getText().toString(), 0);
      int o3s = parseIntOrDefault(outUnificationView.getText().toString(), 0);
      int o4s = parseIntOrDefault(outLossView.getText().toString(), 0);

      int is = i1s + i2s + i3s;
      int os = o1s + o2s + o3s + o4s;
      int f = olds + is - os;

      inTotalView.setText("" + is);
      outTotalView.setText("" + os);
      finalNoView.setText("" + f);
    } catch (Exception e) {
      Toast.makeText(this, getString(R.string.apiary_error), Toast.LENGTH_SHORT).show();
      hasError = true;
    }

    return hasError;
  }

  /**
   * Returns the record as stored by insertBeehive; saveBeehive takes the new id from it.
   */
  private HiveCensus insertBeehiveLocally(HiveCensus hiveCensus) {
    ApiaryDatabase localDb = new ApiaryDatabase(this);
    localDb.openDatabase();
    HiveCensus result = localDb.insertBeehive(hiveCensus);
    localDb.close();
    return result;
  }

  /**
   * Logs under the beehiveId field, not the record's own id, so saveBeehive must assign beehiveId
   * before calling this.
   */
  private void insertBeehiveRemotely(HiveCensus hiveCensus) {
    new SyncManager(this).logCreate("beehives", beehiveId, hiveCensus);
  }

  /**
   * The id must parse as an int; a non-numeric id throws NumberFormatException here before the
   * database call.
   */
  private void deleteBeehiveLocally(String id) {
    ApiaryDatabase localDb = new ApiaryDatabase(this);
    localDb.openDatabase();
    localDb.deleteBeehive(Integer.parseInt(id));
    localDb.close();
  }

  private void deleteBeehiveRemotely(String id) {
    new SyncManager(this).logDelete("beehives", id);
  }

  private HiveCensus loadBeehiveLocally(String id) {
    ApiaryDatabase localDb = new ApiaryDatabase(this);
    localDb.openDatabase();
    HiveCensus hiveCensus = localDb.findBeehive(id);
    localDb.close();
    return hiveCensus;
  }

  private void onFieldFocusChanged(View view, boolean hasFocus) {
    // Update the hive totals once a field loses focus
    if (!hasFocus) {
      calculateTotals();
    }
  }

  /**
   * Deletes locally first, then logs the remote delete, then closes the screen. It is only
   * reachable through onDeleteClicked, which requires a non-null beehiveId.
   */
  private void onDeleteConfirmed(DialogInterface dialog, int which) {
    deleteBeehiveLocally(beehiveId);
    deleteBeehiveRemotely(beehiveId);
    dialog.dismiss();
    finish();
  }

  /**
   * Passes the current date text and the "date" control tag to DateDialog; the chosen value comes
   * back through onDateSelected.
   */
  private void showDatePicker(View view) {
    DateDialog dialog = new DateDialog();
    Bundle bundle = new Bundle();
    bundle.putString("dateAsText", dateView.getText().toString());
    bundle.putString("controlAsText", "date");
    dialog.setArguments(bundle);
    dialog.show(getSupportFragmentManager(), "datePicker");
  }

  /**
   * Totals are recomputed first so the saved totals match the inputs, and a failure stops the
   * save. The date is checked before the initial number, so when both are empty only the
   * missing-date message shows.
   */
  private void onSaveClicked(View view) {
    KeyboardUtils.hideKeyboard(this);

    int errorResource;

    if (calculateTotals()) {
      return;
    }

    if (TextUtils.isEmpty(dateView.getText().toString())) {
      errorResource = R.string.action_not_date;
    } else if (!TextUtils.isEmpty(initialNoView.getText().toString())) {
      saveBeehive();
      return;
    } else {
      errorResource = R.string.beehive_initialno;
    }

    Toast.makeText(this, getString(errorResource), Toast.LENGTH_SHORT).show();
  }

  private void onDeleteClicked(View view) {
    if (beehiveId != null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      builder.setTitle(getString(R.string.app_name));
      builder.setMessage(getString(R.string.dialog_sure));

      builder.setPositiveButton(getString(R.string.dialog_yes), (dialog, which) ->
          onDeleteConfirmed(dialog, which));

      builder.setNegativeButton(getString(R.string.dialog_no), (dialog, which) ->
              dialog.dismiss());

      AlertDialog alert = builder.create();
      alert.show();
    }
  }

  /**
   * Stores true through setBeehiveTip before dismissing the tip dialog.
   */
  private void onTipOkClicked(DialogInterface dialog, int which) {
    settings.setBeehiveTip(true);
    dialog.dismiss();
  }

  /**
   * Returns defaultValue for empty, null, non-numeric or out-of-int-range text; for example "" and
   * "12a" both give 0.
   */
  private int parseIntOrDefault(String text, int defaultValue) {
    try {
      return Integer.parseInt(text);
    } catch (NumberFormatException ex) {
      return defaultValue;
    }
  }

  /**
   * Copies every field as text, including the computed totals, plus the current apiary id from
   * settings.
   */
  private void saveBeehive() {

    HiveCensus hiveCensus = new HiveCensus();

    hiveCensus.setId(beehiveId);
    hiveCensus.setBeehiveDate(dateView.getText().toString());
    hiveCensus.setInitialNo(initialNoView.getText().toString());

    hiveCensus.setInPurchases(inPurchasesView.getText().toString());
    hiveCensus.setInTransfer(inTransferView.getText().toString());
    hiveCensus.setInSwarming(inSwarmingView.getText().toString());
    hiveCensus.setInTotal(inTotalView.getText().toString());

    hiveCensus.setOutSales(outSalesView.getText().toString());
    hiveCensus.setOutTransfer(outTransferView.getText().toString());
    hiveCensus.setOutUnification(outUnificationView.getText().toString());
    hiveCensus.setOutLoss(outLossView.getText().toString());
    hiveCensus.setOutTotal(outTotalView.getText().toString());

    hiveCensus.setFinalNo(finalNoView.getText().toString());
    hiveCensus.setApiaryId(settings.getCurrentApiaryId());
    hiveCensus.setDescription(descriptionView.getText().toString());

    int resource;

    // A null id means the record was never stored. In that case it inserts, keeps the returned id
    // so the next save updates instead of inserting again, and logs the create. Otherwise it
    // updates locally and logs the update with the same record.
    if (beehiveId == null) {
      HiveCensus newHiveCensus = insertBeehiveLocally(hiveCensus);
      beehiveId = newHiveCensus.getId();
      insertBeehiveRemotely(newHiveCensus);
      resource = R.string.dialog_saved;
    } else {
      updateBeehiveLocally(hiveCensus);
      updateBeehiveRemotely(hiveCensus);
      resource = R.string.dialog_updated;
    }

    Toast.makeText(this, getString(resource), Toast.LENGTH_SHORT).show();
  }

  private void showTipDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setTitle(R.string.beehive_title);
    builder.setIcon(R.drawable.ic_beehives);

    LayoutInflater inflater = getLayoutInflater();
    View dialogView = inflater.inflate(R.layout.dialog_tip, null);

    TextView textView = (TextView) dialogView.findViewById(R.id.tip_textView);
    textView.setText(getText(R.string.beehive_tip));

    builder.setView(dialogView);

    builder.setPositiveButton(R.string.button_ok, (dialog, which) ->
        onTipOkClicked(dialog, which));

    AlertDialog alert = builder.create();
    alert.show();
  }

  @Override
  public void onDateSelected(String itemAsText, String controlAsText) {
    setDateText(itemAsText);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_beehive);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    settings = new AppPreferences(this);

    // A saved-state id overrides the intent extra, so a record first saved before recreation
    // reloads from the database instead of showing a blank form.
    beehiveId = getIntent().getStringExtra("id");
    if (savedInstanceState != null) {
      beehiveId = savedInstanceState.getString("beehive_id_saved");
    }

    HiveCensus hiveCensus = null;

    if (beehiveId != null) {
      hiveCensus = loadBeehiveLocally(beehiveId);
    } else {
      hiveCensus = new HiveCensus();
    }

    detailsLayout = (LinearLayout) findViewById(R.id.beehive_info_details);
    inLayout = (LinearLayout) findViewById(R.id.beehive_info_in);
    outLayout = (LinearLayout) findViewById(R.id.beehive_info_out);

    // Indexed by tab position, so the tab order must match details, incoming, outgoing.
    final LinearLayout[] layouts = new LinearLayout[]{detailsLayout, inLayout, outLayout};

    tabLayout = (TabLayout) findViewById(R.id.beehive_tabs);
    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

      @Override
      public void onTabReselected(TabLayout.Tab tab) {

      }

      // Hides the keyboard and the group of the tab being left; onTabSelected then shows the newly
      // chosen group.
      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
        KeyboardUtils.hideKeyboard(BeehiveActivity.this);
        layouts[tab.getPosition()].setVisibility(View.GONE);
      }

      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        layouts[tab.getPosition()].setVisibility(View.VISIBLE);
      }
    });

    dateView = (TextView) findViewById(R.id.beehive_date);
    dateView.setOnClickListener(v -> showDatePicker(v));

    initialNoView = (EditText) findViewById(R.id.beehive_initialno);
    initialNoView.setOnFocusChangeListener(focusListener);

    inPurchasesView = (EditText) findViewById(R.id.beehive_inpurchases);
    inPurchasesView.setOnFocusChangeListener(focusListener);
    inTransferView = (EditText) findViewById(R.id.beehive_intransfer);
    inTransferView.setOnFocusChangeListener(focusListener);
    inSwarmingView = (EditText) findViewById(R.id.beehive_inswarming);
    inSwarmingView.setOnFocusChangeListener(focusListener);
    // The two totals and the final count get no focus listener because calculateTotals writes
    // them.
    inTotalView = (EditText) findViewById(R.id.beehive_intotal);

    outSalesView = (EditText) findViewById(R.id.beehive_outsales);
    outSalesView.setOnFocusChangeListener(focusListener);
    outTransferView = (EditText) findViewById(R.id.beehive_outtransfer);
    outTransferView.setOnFocusChangeListener(focusListener);
    outUnificationView = (EditText) findViewById(R.id.beehive_outunification);
    outUnificationView.setOnFocusChangeListener(focusListener);
    outLossView = (EditText) findViewById(R.id.beehive_outloss);
    outLossView.setOnFocusChangeListener(focusListener);
    outTotalView = (EditText) findViewById(R.id.beehive_outtotal);

    finalNoView = (EditText) findViewById(R.id.beehive_finalno);
    descriptionView = (EditText) findViewById(R.id.beehive_description);

    dateView.setText(hiveCensus.getBeehiveDate());
    // A restored date takes precedence over the stored one, falling back to it when the key is
    // absent.
    if (savedInstanceState != null) {
      dateView.setText(savedInstanceState.getString("beehive_date_saved", hiveCensus.getBeehiveDate()));
    }
    initialNoView.setText(hiveCensus.getInitialNo());

    inPurchasesView.setText(hiveCensus.getInPurchases());
    inTransferView.setText(hiveCensus.getInTransfer());
    inSwarmingView.setText(hiveCensus.getInSwarming());
    inTotalView.setText(hiveCensus.getInTotal());

    outSalesView.setText(hiveCensus.getOutSales());
    outTransferView.setText(hiveCensus.getOutTransfer());
    outUnificationView.setText(hiveCensus.getOutUnification());
    outLossView.setText(hiveCensus.getOutLoss());
    outTotalView.setText(hiveCensus.getOutTotal());

    finalNoView.setText(hiveCensus.getFinalNo());
    descriptionView.setText(hiveCensus.getDescription());

    saveButton = (Button) findViewById(R.id.beehive_button_save);
    saveButton.setOnClickListener(v -> onSaveClicked(v));

    deleteButton = (Button) findViewById(R.id.beehive_button_delete);
    deleteButton.setOnClickListener(v -> onDeleteClicked(v));

    // Only an existing record makes the delete button visible; onDeleteClicked checks the id
    // again.
    if (beehiveId != null) {
      deleteButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.beehive, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // The tip entry opens the explanatory dialog instead of passing to the superclass.
    if (id == R.id.action_tip) {
      showTipDialog();
      return true;
    }

    if (id == android.R.id.home) {
      finish();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Both values go into the bundle before super is called, and onCreate reads them back under
    // the same keys.
    savedInstanceState.putString("beehive_id_saved", beehiveId);
    savedInstanceState.putString("beehive_date_saved", dateView.getText().toString());
    super.onSaveInstanceState(savedInstanceState);
  }
}
