/*
 * Lists the varroa mite tests of one hive, read from ApiaryDatabase newest first, and lets the
 * user filter them by method or by a search query, print them as HTML, export them as CSV or open
 * the graph. The hive id and number arrive as intent extras and are kept across recreation through
 * the saved instance state. reloadList is the only place that refills the list and the summary
 * line. onResume, the search callbacks, the method dialog and the "all" menu item call it after
 * changing searchQuery or selectedMethod. Stored method, infestation and level codes are turned
 * into display titles by index in parallel resource arrays.
 */
package com.soltavia.apiarybook;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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

import com.soltavia.apiarybook.adapter.VarroaTreatmentAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.VarroaTest;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VarroaMitesActivity extends AppCompatActivity {

	/**
	 * Latest query result, replaced on each reloadList; printing and CSV export read it, so they
	 * reflect whatever filters are active.
	 */
	private List<VarroaTest> mites;
	private ArrayAdapter<VarroaTest> miteAdapter;
	private ListView miteListView;

	/**
	 * searchQuery and selectedMethod stay null when no filter applies, and are passed to the
	 * database query as they are.
	 */
	private String hiveId, hiveNo, searchQuery, selectedMethod;
	private TextView summaryText;
	private Button addButton;

	/**
	 * Each values array lines up index for index with its titles array: a stored code found at
	 * index i is shown as the title at index i.
	 */
	private String[] levelValues, methodValues;
	private String[] levelTitles, methodTitles, infestationTitles, infestationValues;

	private String[] buildHeaders() {
		final String[] headers = new String[] {
				getString(R.string.varroa_mites_date),
				getString(R.string.varroa_mites_method),
				getString(R.string.varroa_mites_number),
				getString(R.string.varroa_mites_infestation),
				getString(R.string.varroa_mites_level),
				getString(R.string.varroa_mites_description)
		};
		return headers;
	}

	/**
	 * Builds one row per test, in the column order of buildHeaders. A method, infestation or level
	 * code missing from its values array becomes an empty cell instead of failing. For example, a
	 * method code at index 2 of methodValues yields methodTitles[2].
	 */
	private List<List<String>> buildRows() {
		final List<List<String>> rows = new ArrayList<>();
		final List levels = Arrays.asList(levelValues);
		final List methods = Arrays.asList(methodValues);
		final List infestations = Arrays.asList(infestationValues);
		for (VarroaTest t : mites) {
			final List<String> row = new ArrayList<>();
			row.add(t.getVarroaDate());
			final int m = methods.indexOf(t.getMethod());
			row.add(m != -1 ? methodTitles[m] : "");
			row.add(t.getNumber());
			int j = infestations.indexOf(t.getInfestation());
			row.add(j != -1 ? infestationTitles[j] : "");
			final int l = levels.indexOf(t.getLevel());
			row.add(l != -1 ? levelTitles[l] : "");
			row.add(t.getDescription());
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Date, number and description are HTML-escaped, while titles taken from resources are
	 * inserted unescaped. Method, infestation and level appear only when their code is recognised.
	 * String.valueOf turns a null field into the text "null" instead of throwing.
	 */
	private String buildHtml() {
		String html = "";
		final List levels = Arrays.asList(levelValues);
		final List methods = Arrays.asList(methodValues);
		final List infestations = Arrays.asList(infestationValues);
		html += "<b>" + getString(R.string.title_section_varroa_mites) + "</b><br/>";
		for (VarroaTest t : mites) {
			html += "- ";
			html += getString(R.string.varroa_mites_date) + ": " + TextUtils.htmlEncode(String.valueOf(t.getVarroaDate())) + "; ";
			int m = methods.indexOf(t.getMethod());
			if (m != -1) {
				html += getString(R.string.varroa_mites_method) + ": " + methodTitles[m] + "; ";
			}
			html += getString(R.string.varroa_mites_number) + ": " + TextUtils.htmlEncode(String.valueOf(t.getNumber())) + "; ";
			int j = infestations.indexOf(t.getInfestation());
			if (j != -1) {
				html += getString(R.string.varroa_mites_infestation) + ": "
						+ infestationTitles[j] + "; ";
			}
			int l = levels.indexOf(t.getLevel());
			if (l != -1) {
				html += getString(R.string.varroa_mites_level) + ": " + levelTitles[l] + "; ";
			}
			html += getString(R.string.varroa_mites_description) + ": " + TextUtils.htmlEncode(String.valueOf(t.getDescription())) + "<br/>";
		}
		return html;
	}

	private void exportCsv() {
		// A null file from CsvFileWriter is treated as failure and shows an error toast instead of
		// sharing.
		final File file = CsvFileWriter.writeCsvFile(this, getExportTitle(), buildHeaders(), buildRows());
		if (file != null) {
			FileSharer.shareFile(this, file);
		} else {
			Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
		}
	}

	private String getExportTitle() {
		return getString(R.string.varroa_mites_title);
	}

	/**
	 * Opens the single-test screen with only the hive extras; item clicks also pass the test "id".
	 */
	private void onAddClick(View view) {
		final Intent intent = new Intent(VarroaMitesActivity.this,
				VarroaMiteActivity.class);
		intent.putExtra("hiveid", hiveId);
		intent.putExtra("hiveno", hiveNo);
		startActivity(intent);
	}

	/**
	 * pos indexes the values array read in showMethodFilter, which lines up with the titles the
	 * dialog shows; the dialog argument is not used.
	 */
	private void onMethodSelected(String[] methods, DialogInterface dialog, int pos) {
		selectedMethod = methods[pos];
		reloadList();
	}

	/**
	 * Nothing is printed when the current, possibly filtered, list is empty. Any exception while
	 * building the HTML or starting PrintActivity ends in an error toast.
	 */
	private void printList() {
		try {
			final String html = buildHtml();
			if (!mites.isEmpty() && !TextUtils.isEmpty(html)) {
				final Intent intent = new Intent(this, PrintActivity.class);
				intent.putExtra("html", html);
				startActivity(intent);
			} else {
				Toast.makeText(this, getString(R.string.varroa_mites_zero), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens a new database connection on each call and closes it before the adapter is touched.
	 */
	private void reloadList() {

		final ApiaryDatabase db = new ApiaryDatabase(this);
		db.openDatabase();
		mites = db.listVarroaMites(null, hiveId, searchQuery, selectedMethod,
				null, null, null, "DESC");
		db.close();

		miteAdapter.clear();

		for (VarroaTest t : mites) {
			miteAdapter.add(t);
		}

		// Example: hive number "7", a selected method at index 1 and three tests give "7 - <method
		// title 1> - 3 <count label>". With no tests, the zero text replaces the count.
		String headerText = hiveNo + " - ";

		if (selectedMethod != null) {
			final List methods = Arrays.asList(methodValues);
			int i = methods.indexOf(selectedMethod);
			if (i != -1) {
				headerText += methodTitles[i] + " - ";
			}
		}

		headerText += mites.size() == 0 ? getString(R.string.varroa_mites_zero)
				: mites.size() + " " + getString(R.string.varroa_mites_no);

		summaryText.setText(headerText);
	}

	private void showMethodFilter() {
		// Values are read here and titles are given to setItems, so the tapped position maps a
		// title back to its stored code.
		final String[] methods = getResources().getStringArray(R.array.varroa_method_values);
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.varroa_mites_method);
		alertDialogBuilder.setIcon(R.drawable.ic_varroa);
		alertDialogBuilder.setItems(R.array.varroa_method_titles, (di, i) -> {
			onMethodSelected(methods, di, i);
		});
		alertDialogBuilder.setNegativeButton(R.string.dialog_cancel, (di, i) -> {
			di.dismiss();
		});
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void showTip() {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.varroa_mites_title);
		alertDialogBuilder.setIcon(R.drawable.ic_hives);
		final View textEntryView = getLayoutInflater().inflate(R.layout.dialog_tip, null);
		final TextView textView = (TextView) textEntryView.findViewById(R.id.tip_textView);
		textView.setText(getText(R.string.varroa_mites_tip));
		alertDialogBuilder.setView(textEntryView);
		alertDialogBuilder.setPositiveButton(R.string.button_ok, (di, i) -> {
			di.dismiss();
		});
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * The list is not filled here; onResume calls reloadList, which also refreshes it after
	 * returning from the single-test screen.
	 */
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		setContentView(R.layout.activity_varroa_mites);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();

		hiveId = intent.getStringExtra("hiveid");
		hiveNo = intent.getStringExtra("hiveno");

		// Saved state takes precedence over the intent extras when the activity is recreated.
		if (state != null) {
			hiveId = state.getString("varroa_mites_hive_id_saved");
			hiveNo = state.getString("varroa_mites_hive_no_saved");
		}

		levelTitles = getResources().getStringArray(R.array.varroa_level_titles);
		levelValues = getResources().getStringArray(R.array.varroa_level_values);
		methodTitles = getResources().getStringArray(R.array.varroa_method_titles);
		methodValues = getResources().getStringArray(R.array.varroa_method_values);

		infestationTitles = getResources().getStringArray(R.array.varroa_infestation_titles);
		infestationValues = getResources().getStringArray(R.array.varroa_infestation_values);

		summaryText = (TextView) findViewById(R.id.varroa_mites_zero);

		addButton = (Button) findViewById(R.id.varroa_mites_button_add);
		addButton.setOnClickListener(v -> {
			onAddClick(v);
		});

		mites = new ArrayList<>();
		miteAdapter = new VarroaTreatmentAdapter(this, R.layout.item_varroa);
		miteListView = (ListView) findViewById(R.id.varroa_mites_listView);
		miteListView.setOnItemClickListener(onItemClickListener);
		miteListView.setAdapter(miteAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.varroa_mites, menu);
		menu.findItem(R.id.action_graph).setVisible(true);

		final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
		final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return true;
			}

			@Override
			public boolean onQueryTextChange(String query) {
				searchQuery = query;
				reloadList();
				return false;
			}
		});

		searchMenuItem.setOnActionExpandListener(
				new MenuItem.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						searchQuery = null;
						reloadList();
						return true;
					}
				});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == R.id.action_tip) {
			showTip();
			return true;
		}

		// Clears the method filter but keeps any active search query.
		if (id == R.id.action_varroa_mites_all) {
			selectedMethod = null;
			reloadList();
			return true;
		}

		if (id == R.id.action_varroa_mites_method) {
			showMethodFilter();
			return true;
		}

		if (id == R.id.action_print) {
			printList();
			return true;
		}

		if (id == R.id.action_csv_export) {
			exportCsv();
			return true;
		}

		if (id == R.id.action_graph) {
			final Intent intent = new Intent(VarroaMitesActivity.this, VarroaMitesGraphActivity.class);
			intent.putExtra("hiveid", hiveId);
			intent.putExtra("hiveno", hiveNo);
			startActivity(intent);
			return true;
		}

		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		reloadList();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		state.putString("varroa_mites_hive_id_saved", hiveId);
		state.putString("varroa_mites_hive_no_saved", hiveNo);
		super.onSaveInstanceState(state);
	}

	/**
	 * Opens the tapped test for editing; any exception, such as a null item, is swallowed and the
	 * tap does nothing.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			try {
				final VarroaTest m = (VarroaTest) miteListView.getItemAtPosition(position);
				final Intent intent = new Intent(VarroaMitesActivity.this,
						VarroaMiteActivity.class);
				intent.putExtra("id", m.getId());
				intent.putExtra("hiveid", hiveId);
				intent.putExtra("hiveno", hiveNo);
				startActivity(intent);
			} catch (Exception e) {
			}
		}
	};
}
