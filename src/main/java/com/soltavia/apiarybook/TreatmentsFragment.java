/*
 * Shows the treatment records for the apiary currently stored in AppPreferences, narrowed only by
 * an optional search text. loadTreatments runs on each search change, on search collapse and on
 * every onResume. It queries ApiaryDatabase, refills the adapter and updates the count text. Print
 * and CSV export read the treatments list from the last load, so they match the list on screen.
 * Tapping a row or the add button opens TreatmentActivity, and a tip dialog appears until its OK
 * button stores a flag.
 */
package com.soltavia.apiarybook;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.soltavia.apiarybook.adapter.TreatmentTypeAdapter;
import com.soltavia.apiarybook.model2.TreatmentRecordExtra;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;
import com.soltavia.apiarybook.database.ApiaryDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TreatmentsFragment extends Fragment {

	private TitleListener listener;

	/**
	 * Replaced on every loadTreatments call and read by the print and CSV builders.
	 */
	private List<TreatmentRecordExtra> treatments;
	private ArrayAdapter<TreatmentRecordExtra> adapter;
	private ListView listView;
	private Button addButton;
	private TextView emptyView;

	private AppPreferences prefs = null;
	/**
	 * Null means no search; the SearchView sets it on each text change and nulls it on collapse.
	 */
	private String searchQuery;

	/**
	 * Nine headers, positionally matched to the nine columns added in buildTreatmentRows.
	 */
	private String[] getTreatmentHeaders() {
		return new String[]{
				getString(R.string.treatment_date),
				getString(R.string.treatment_enddate),
				getString(R.string.treatment_disease),
				getString(R.string.treatment_product),
				getString(R.string.treatment_familyno),
				getString(R.string.treatment_familydoses),
				getString(R.string.treatment_quantity),
				getString(R.string.treatment_person),
				getString(R.string.hive_title)
		};
	}

	/**
	 * Builds one row per loaded treatment. Getter values are added as returned, so a null getter
	 * result goes into the row as null.
	 */
	private List<List<String>> buildTreatmentRows() {
		List<List<String>> rows = new ArrayList<>();
		for (TreatmentRecordExtra t : treatments) {
			List<String> cols = new ArrayList<>();
			cols.add(t.getTreatmentDate()); //0
			cols.add(t.getEndDate()); //1
			cols.add(t.getDisease()); //2
			cols.add(t.getProduct()); //3
			cols.add(t.getFamilyNo()); //4
			cols.add(t.getFamilyDoses()); //5
			cols.add(t.getQuantity()); //6
			cols.add(t.getPerson()); //7
			cols.add(t.getRemarks()); //8
			rows.add(cols);
		}
		return rows;
	}

	/**
	 * Builds HTML with a bold title, then one line per treatment ending in a line break. Field
	 * values are concatenated without HTML encoding, and remarks are not printed.
	 */
	private String buildPrintHtml() {
		String html;
		// Title
		html = "<b>" + getString(R.string.title_section_treatments) + "</b><br/>";
		for (TreatmentRecordExtra t : treatments) {
			// Print selected columns
			html += "- ";
			// Date
			html += getString(R.string.treatment_date) + ": " + t.getTreatmentDate() + "; ";
			// End date
			html += getString(R.string.treatment_enddate) + ": " + t.getEndDate() + "; ";
			// Disease
			html += getString(R.string.treatment_disease) + ": " + t.getDisease() + "; ";
			// Product
			html += getString(R.string.treatment_product) + ": " + t.getProduct() + "; ";
			// Family no
			html += getString(R.string.treatment_familyno) + ": " + t.getFamilyNo() + "; ";
			// Family doses
			html += getString(R.string.treatment_familydoses) + ": " + t.getFamilyDoses() + "; ";
			// Quantity
			html += getString(R.string.treatment_quantity) + ": " + t.getQuantity() + "; ";
			// Person
			html += getString(R.string.treatment_person) + ": " + t.getPerson() + "<br/>";
		}
		return html;
	}

	/**
	 * Writes the rows to a CSV file titled with treatments_title and shares it. If the writer
	 * returns null, an error toast is shown.
	 */
	private void exportCsv() {
		String title = getExportTitle();
		String[] header = getTreatmentHeaders();
		List<List<String>> rows = buildTreatmentRows();
		File f = CsvFileWriter.writeCsvFile(getActivity(), title, header, rows);
		if (f != null) FileSharer.shareFile(getActivity(), f);
		else Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
	}


	// OnItemListener
	private AdapterView.OnItemClickListener treatmentClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
		                        long id) {
			// Exceptions from the cast or activity launch are swallowed, so a failed tap has no
			// visible effect.
			try {
				TreatmentRecordExtra t = (TreatmentRecordExtra) listView.getItemAtPosition(position);
				// Start new activity
				Intent intent = new Intent(getActivity(), TreatmentActivity.class);
				intent.putExtra("id", t.getId());
				intent.putExtra("hiveid", t.getHiveId());
				// The "hiveno" extra carries the remarks value.
				intent.putExtra("hiveno", t.getRemarks());
				startActivity(intent);
			} catch (Exception e) {
				// Omit exceptions
			}
		}

	};

	// Get export title
	private String getExportTitle() {
		return getString(R.string.treatments_title);
	}

	// OnClickListener
	private void onAddClick(View view) {
		// Start new activity
		Intent intent = new Intent(getActivity(), TreatmentActivity.class);
		// Launches the editor with no extras, unlike a row tap.
		this.startActivity(intent);
	}

	private void onTipOk(DialogInterface dialog, int id) {
		// The stored flag keeps onCreateView from showing the tip again.
		prefs.setTreatmentsTip(true);
		dialog.dismiss();
	}

	// Print
	private void printTreatments() {
		try {
			// Get content
			String content = buildPrintHtml();
			// Start print activity
			if (!treatments.isEmpty()) {
				Intent intent = new Intent(getActivity(), PrintActivity.class);
				intent.putExtra("html", content);
				this.startActivity(intent);
			}
			else Toast.makeText(getActivity(), getString(R.string.treatments_zero), Toast.LENGTH_SHORT).show();
		} catch (Exception ex) {
			Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
		}
	}

	// Load tretaments
	private void loadTreatments() {
		// Get selected apiary ID
		String apiaryid = prefs.getCurrentApiaryId();
		// Load tretaments
		ApiaryDatabase database = new ApiaryDatabase(getActivity());
		// A new database object is opened and closed on each load, and the query runs on the
		// calling thread.
		database.openDatabase();
		treatments = database.listTreatmentsWithHive(apiaryid, searchQuery, null);
		database.close();
		// Clear then re-add so the adapter shows exactly the loaded list.
		adapter.clear();
		for (TreatmentRecordExtra t : treatments)
			adapter.add(t);
		// Update text
		String text = "";
		// For example, 4 results show "4 " followed by the treatments_no text; zero shows the
		// treatments_zero text.
		if (treatments.size() == 0)
			text += getString(R.string.treatments_zero);
		else text += treatments.size() + " " + getString(R.string.treatments_no);
		emptyView.setText(text);
	}

	private void showTip() {
		// Create dialog builder
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.treatments_title);
		builder.setIcon(R.drawable.ic_treatments);
		// Set view
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_tip, null);
		// Set text
		TextView textView = (TextView) view.findViewById(R.id.tip_textView);
		textView.setText(getString(R.string.treatments_tip));
		// Add view
		builder.setView(view);
		builder.setPositiveButton(R.string.button_ok, (dialog, id) -> onTipOk(dialog, id));
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.action_tip) {
			showTip();
			return true;
		} else if (itemId == R.id.action_print) {
			printTreatments();
			return true;
		} else if (itemId == R.id.action_csv_export) {
			exportCsv();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		// onResume follows onCreateView, so prefs and the adapter are set before loadTreatments
		// uses them. Reloading here shows changes made in TreatmentActivity.
		super.onResume();
		if (listener != null)
			listener.setTitle(getString(R.string.title_section_treatments));
		loadTreatments();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement TitleListener, otherwise attaching fails with a
		// RuntimeException.
		if (context instanceof TitleListener)
			listener = (TitleListener) context;
		else throw new RuntimeException(context.toString()
				+ " must implement OnFragmentInteractionListener");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Required for onCreateOptionsMenu to be called, which registers the search listeners.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		menuInflater.inflate(R.menu.treatments, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				return true;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				// Search as soon as something changes
				searchQuery = s;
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
				// Reset search text
				searchQuery = null;
				loadTreatments();
				return true;
			}
		});
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_treatments, container, false);
		// Find controls
		emptyView = (TextView) v.findViewById(R.id.treatments_zero);
		addButton = (Button) v.findViewById(R.id.treatments_button_add);
		addButton.setOnClickListener(this::onAddClick);
		// Starts empty so print or export before the first load finds no rows rather than a null
		// list.
		treatments = new ArrayList<>();
		// Create adapter
		adapter = new TreatmentTypeAdapter(getActivity(), R.layout.item_treatment);
		// Assign adapter to list
		listView = (ListView) v.findViewById(R.id.treatments_listView);
		listView.setOnItemClickListener(treatmentClickListener);
		listView.setAdapter(adapter);
		// Preferences
		prefs = new AppPreferences(getActivity());
		// Check if show tip
		if (!prefs.getTreatmentsTip())
			showTip();
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the host reference makes the null check in onResume skip the title update.
		listener = null;
	}
}
