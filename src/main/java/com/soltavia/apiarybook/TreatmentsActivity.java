/*
 * Lists the treatment records of one hive and lets the user open, add, search, print or export
 * them. The hive id and number come from the launching intent, and the saved-state bundle keeps
 * them when the activity is recreated. loadTreatments queries ApiaryDatabase with the hive id and
 * the current search text, then refills the adapter and the summary line. It runs on every resume,
 * on every change of the search text and when the search view collapses. The treatments field
 * holds the last loaded list, and both the HTML sent to PrintActivity and the shared CSV file are
 * built from it. Tapping a row or the add button opens TreatmentActivity, and only a row tap also
 * passes the record id.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.adapter.TreatmentAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.TreatmentRecord;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Displays treatment data. When a treatment is selected, a separate activity is opened for it.
 */
public class TreatmentsActivity extends AppCompatActivity {

	private ListView listView;
	private TextView summaryView;
	private Button addButton;
	private ArrayAdapter<TreatmentRecord> adapter;
	/**
	 * Last list loaded by loadTreatments; print and CSV export read it, so they contain only the
	 * rows matching the current search.
	 */
	private List<TreatmentRecord> treatments;
	/**
	 * Current search text; set to null when the search view collapses.
	 */
	private String searchQuery;
	/**
	 * Hive number shown at the start of the summary line and forwarded to TreatmentActivity.
	 */
	private String hiveNo;
	/**
	 * Hive id used to filter the database query and forwarded to TreatmentActivity.
	 */
	private String hiveId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_treatments);

		// Define toolbar as support action bar
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Enable the Up button
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);

		// Retrieve the hive id and number passed from previous activity
		Intent intent = getIntent();
		hiveId = intent.getStringExtra("hiveid");
		hiveNo = intent.getStringExtra("hiveno");
		// On recreation the saved values replace the intent extras; onSaveInstanceState writes
		// them under the same keys.
		if (savedInstanceState != null) {
			hiveId = savedInstanceState.getString("treatments_hive_id_saved");
			hiveNo = savedInstanceState.getString("treatments_hive_no_saved");
		}

		// Find views
		summaryView = findViewById(R.id.treatments_zero);
		addButton = findViewById(R.id.treatments_button_add);
		addButton.setOnClickListener(this::onAddClick);

		// Create a record-list and an adapter
		treatments = new ArrayList<>();
		// The adapter is created without the list; loadTreatments clears it and adds each record
		// on every load.
		adapter = new TreatmentAdapter(this, R.layout.item_treatment);

		// Define list view
		listView = findViewById(R.id.treatments_listView);
		listView.setOnItemClickListener(itemClickListener);
		listView.setAdapter(adapter);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.treatments, menu);

		// Get the SearchView and listen for query changes
		MenuItem searchItem = menu.findItem(R.id.action_search);
		// The action view of the search item is the SearchView declared in the treatments menu
		// resource.
		SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submit does nothing more, because the list is already filtered on each text
				// change.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Every text change runs a new database query with the typed text.
				searchQuery = newText;
				loadTreatments();
				return false;
			}
		});

		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Clearing the query on collapse reloads the unfiltered list for the hive;
				// returning true lets the view collapse.
				searchQuery = null;
				loadTreatments();
				return true;
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();

		if (id == R.id.action_tip) {
			showTipDialog();
			return true;
		}

		if (id == R.id.action_print) {
			printTreatments();
			return true;
		}

		if (id == R.id.action_csv_export) {
			exportCsv();
			return true;
		}

		if (id == android.R.id.home) {
			// app icon in action bar clicked; go back
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refresh the treatment data when returning to this activity
		loadTreatments();
	}

   @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys must match the ones read in onCreate.
        savedInstanceState.putString("treatments_hive_id_saved", hiveId);
        savedInstanceState.putString("treatments_hive_no_saved", hiveNo);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void onAddClick(View v) {
		// Create an intent
		Intent intent = new Intent(TreatmentsActivity.this, TreatmentActivity.class);
		// Unlike a row tap, no "id" extra is added, only the hive identifiers.
		intent.putExtra("hiveid", hiveId);
		intent.putExtra("hiveno", hiveNo);
		startActivity(intent);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			try {
				// Get selected treatment
				TreatmentRecord treatment = (TreatmentRecord) listView.getItemAtPosition(position);

				// Define intent to open TreatmentActivity
				Intent intent = new Intent(TreatmentsActivity.this, TreatmentActivity.class);
				intent.putExtra("id", treatment.getId());
				intent.putExtra("hiveid", hiveId);
				intent.putExtra("hiveno", hiveNo);
				startActivity(intent);
			} catch (Exception e) {
				// TODO: handle exception
			}			
		}
	};

	private void loadTreatments() {

		// The database is opened for this single query and closed before the adapter is updated.
		ApiaryDatabase db = new ApiaryDatabase(this);
		db.openDatabase();

		// Indicate related hive id
		treatments = db.listTreatments(null, hiveId, searchQuery,null,null, null);		

		db.close();

		adapter.clear();
		for (final TreatmentRecord record : treatments) {
			adapter.add(record);
		}

		// For example, hive number "5" with 3 records gives "5 - 3 " followed by the treatments_no
		// string; with no records it gives "5 - " followed by the treatments_zero string.
		String summary = hiveNo + " - " +  (treatments.size() == 0 ? getString(R.string.treatments_zero) : treatments.size() + " " + getString(R.string.treatments_no));
		summaryView.setText(summary); 

	}

	private void printTreatments() {

		String data;
		try
		{
			data = buildHtml();

			// A toast with the treatments_zero text is shown instead when the list or the HTML is
			// empty; any exception while building shows the generic error toast.
			if(!treatments.isEmpty() && !TextUtils.isEmpty(data)) {
				Intent intent = new Intent(this, PrintActivity.class);
				intent.putExtra("html", data);
				startActivity(intent);
			} else {
				Toast.makeText(this, getString(R.string.treatments_zero), Toast.LENGTH_SHORT).show();
			}

		}
		catch (Exception e) 
		{	
			Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
		}		

	}

	private void exportCsv() {
		String title = getExportTitle();
		String[] columnTitles = getColumnTitles();
		List<List<String>> rows = buildRows();
		// A null result from writeCsvFile is treated as a failure and shown as an error toast;
		// otherwise the file is handed to FileSharer.
		File csvFile = CsvFileWriter.writeCsvFile(this, title, columnTitles, rows);

		if (csvFile != null) {
			FileSharer.shareFile(this, csvFile);
		} else {
			Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
		}

	}

	private String getExportTitle() {
		return getString(R.string.treatments_title);
	}

	private String[] getColumnTitles() {
		// The order of these titles must match the order of values added per row in buildRows.
		return new String[]{
				getString(R.string.treatment_date),
				getString(R.string.treatment_enddate),
				getString(R.string.treatment_disease),
				getString(R.string.treatment_product),
				getString(R.string.treatment_familyno),
				getString(R.string.treatment_familydoses),
				getString(R.string.treatment_quantity),
				getString(R.string.treatment_person)
		};
	}

	/**
	 * Builds one row of eight strings per loaded record, in the same column order as
	 * getColumnTitles.
	 */
	private List<List<String>> buildRows() {
		List<List<String>> rows = new ArrayList<List<String>>();
		for (final TreatmentRecord t : treatments) {
			List<String> row = new ArrayList<String>();
			row.add(t.getTreatmentDate());
			row.add(t.getEndDate());
			row.add(t.getDisease());
			row.add(t.getProduct());
			row.add(t.getFamilyNo());
			row.add(t.getFamilyDoses());
			row.add(t.getQuantity());
			row.add(t.getPerson());
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Produces a bold heading, then one line per record of "label: value" pairs joined by "; " and
	 * ended by <br/>, for example "- Date: d1; End date: d2; … <br/>".
	 */
	private String buildHtml() {
		StringBuilder b = new StringBuilder();
		b.append("<b>");
		b.append(getString(R.string.title_section_treatments));
		b.append("</b>");
		b.append("<br/>");
		for (final TreatmentRecord t : treatments) {
			b.append("- ");
			b.append(getString(R.string.treatment_date));
			b.append(": ");
			b.append(t.getTreatmentDate());
			b.append("; ");
			b.append(getString(R.string.treatment_enddate));
			b.append(": ");
			b.append(t.getEndDate());
			b.append("; ");
			b.append(getString(R.string.treatment_disease));
			b.append(": ");
			b.append(t.getDisease());
			b.append("; ");
			b.append(getString(R.string.treatment_product));
			b.append(": ");
			b.append(t.getProduct());
			b.append("; ");
			b.append(getString(R.string.treatment_familyno));
			b.append(": ");
			b.append(t.getFamilyNo());
			b.append("; ");
			b.append(getString(R.string.treatment_familydoses));
			b.append(": ");
			b.append(t.getFamilyDoses());
			b.append("; ");
			b.append(getString(R.string.treatment_quantity));
			b.append(": ");
			b.append(t.getQuantity());
			b.append("; ");
			b.append(getString(R.string.treatment_person));
			b.append(": ");
			b.append(t.getPerson());
			b.append("<br/>");
		}
		return b.toString();
	}

	private void showTipDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.treatments_title);
		builder.setIcon(R.drawable.ic_treatments);

		// Inflate view
		LayoutInflater inflater = this.getLayoutInflater();
		// Inflated with no parent because the dialog supplies the container through setView.
		View myView = inflater.inflate(R.layout.dialog_tip, null);
		TextView textView = (TextView) myView.findViewById(R.id.tip_textView);
		textView.setText(this.getText(R.string.treatments_tip));
		builder.setView(myView);

		// Add a button
		builder.setPositiveButton(R.string.button_ok, (dialog, which) -> dialog.dismiss());

		// Create the AlertDialog object and show it
		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
