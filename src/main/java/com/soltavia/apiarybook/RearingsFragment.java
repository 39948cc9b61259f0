/*
 * Shows the current apiary's rearing entries in a list. It reloads them from ApiaryDatabase on
 * each resume, on every change of the search text and when the search view collapses. loadRearings
 * replaces the entries field and refills the adapter, so CSV export and print both work on the
 * last loaded list, search filter included. Stored type and start codes are turned into display
 * titles through parallel value/title string arrays read in onCreateView. The host context must
 * implement TitleListener or onAttach throws, and tapping a row opens the details screen with that
 * row's id.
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.soltavia.apiarybook.adapter.RearingAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.Activity2;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RearingsFragment extends Fragment {

	private Button addButton;
	private TextView zeroTextView;
	/**
	 * Stays null until onCreateView, and loadRearings dereferences it, so loadRearings can only
	 * run once the view has been created.
	 */
	private AppPreferences apiarySettings = null;

	/**
	 * Parallel to typeValues: the title at index i is shown for a stored type equal to
	 * typeValues[i].
	 */
	private String [] typeTitles;
	private String [] typeValues;

	/**
	 * Same pairing as the type arrays, here for the start field: startTitles[i] displays
	 * startValues[i].
	 */
	private String [] startTitles;
	private String [] startValues;

	private ListView listView;
	private ArrayAdapter<Activity2> adapter;
	/**
	 * Replaced, not refilled, by each loadRearings call; export and print read this list rather
	 * than the adapter.
	 */
	private List<Activity2> entries; 
	/**
	 * Null means no text filter; the value goes straight into listRearings on every reload.
	 */
	private String searchQuery;

	private TitleListener listener;

	// options menu with search
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.rearings, menu);

		final MenuItem searchItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();      
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {          
			@Override          
			public boolean onQueryTextSubmit(String s) {              
				// Submitting needs no extra work, because each keystroke has already reloaded the
				// filtered list.
				return true;          
			}           

			@Override          
			public boolean onQueryTextChange(String s) {              
				// Every change of the text runs a fresh database query; returning false leaves the
				// default handling to SearchView.
				searchQuery = s;	      
				loadRearings();
				return false;          
			}      
		});

		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Clearing the query on collapse brings back the full list; without it the last
				// filter would stay in force with no search box visible.
				searchQuery = null;	  
				loadRearings();
				return true;
			}
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}
		});
		super.onCreateOptionsMenu(menu, inflater);
	}      

	// options item selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();

		if (itemId == R.id.action_tip) {
			showTip();
			return true;     	
		} else if (itemId == R.id.action_calendar) {
			openCalendar();
			return true;     	
		} else if (itemId == R.id.action_print) {
			printRearings();
			return true;
		} else if (itemId == R.id.action_csv_export) {
			exportCsv();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}     
	}

	private String[] getColumnHeaders() {
		return new String[] {
				getString(R.string.rearing_date),
				getString(R.string.rearing_type),
				getString(R.string.rearing_name),
				getString(R.string.rearing_start),
				getString(R.string.rearing_notes)
		};
	}

	/**
	 * One row per loaded entry, in the same column order as getColumnHeaders: date, type title,
	 * name, start title, notes. A code missing from its value array makes indexOf return -1, and
	 * the raw stored code is written instead of a title.
	 */
	private List<List<String>> buildCsvRows() {
		List<List<String>> rows = new ArrayList<>();
		List<String> typeValuesList = Arrays.asList(typeValues);
		List<String> startValuesList = Arrays.asList(startValues);

		for (Activity2 entry : entries) {
			List<String> row = new ArrayList<>();
			row.add(entry.getStartDate());
			int typeIndex = typeValuesList.indexOf(entry.getType());
			row.add(typeIndex >= 0 ? typeTitles[typeIndex] : entry.getType());
			row.add(entry.getName());
			int startIndex = startValuesList.indexOf(entry.getStartDay());
			row.add(startIndex >= 0 ? startTitles[startIndex] : entry.getStartDay());
			row.add(entry.getNotes());
			rows.add(row);
		}
		return rows;
	}

	private String getExportTitle() {
		return getString(R.string.rearings_title);
	}

	private void exportCsv() {
		String title = getExportTitle();
		String[] headers = getColumnHeaders();
		List<List<String>> rows = buildCsvRows();

		// A null file means the CSV could not be written, so an error toast is shown instead of
		// the share sheet.
		File file = CsvFileWriter.writeCsvFile(getActivity(), title, headers, rows);
		if (file != null) {
			FileSharer.shareFile(getActivity(), file);
		} else {
			Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The bold heading is always added, so the result is never empty even with no entries. Each
	 * entry becomes one "- " line of label: value pairs, with codes mapped to titles as in the CSV
	 * rows.
	 */
	private String buildPrintHtml() {
		List<String> typeValuesList = Arrays.asList(typeValues);
		List<String> startValuesList = Arrays.asList(startValues);

		String html = "<b>" + getString(R.string.title_section_rearings) + "</b><br/>";
		for (Activity2 entry : entries) {
			html += "- ";
			int typeIndex = typeValuesList.indexOf(entry.getType());
			html += getString(R.string.rearing_type) + ": " + (typeIndex >= 0 ? typeTitles[typeIndex] : entry.getType()) + "; ";
			html += getString(R.string.rearing_date) + ": " + entry.getStartDate() + "; ";
			html += getString(R.string.rearing_name) + ": " + entry.getName() + "; ";
			int startIndex = startValuesList.indexOf(entry.getStartDay());
			html += getString(R.string.rearing_start) + ": " + (startIndex >= 0 ? startTitles[startIndex] : entry.getStartDay()) + "; ";
			html += getString(R.string.rearing_notes) + ": " + entry.getNotes() + "<br/>";
		}
		return html;
	}

	private void printRearings() {
		try {
			String html = buildPrintHtml();
			// Because the HTML always contains the heading, the entries.isEmpty check is what
			// actually catches an empty list and shows the zero message.
			if( !entries.isEmpty() && !TextUtils.isEmpty(html) ) {
				Intent intent = new Intent(getActivity(), PrintActivity.class);				
				intent.putExtra("html", html);
				startActivity(intent);
			} else {
				Toast.makeText(getActivity(), getString(R.string.rearings_zero), Toast.LENGTH_SHORT).show(); 
			}
		} catch( Exception e) {
			Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_SHORT).show(); 
		}
	}

	@Override
	public void onPause() {
		super.onPause(); 	  
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is null after onDetach, so the title is set only while attached.
		if( listener != null ) {
			listener.setTitle( getString(R.string.title_section_rearings) );
		}		  
		// Reloading on every resume keeps the list in step with the database whenever the fragment
		// comes back into view.
		loadRearings();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();  
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared here; onResume checks for null before setting the title.
		listener = null;	
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);  
		// The host must implement TitleListener; any other context stops the attach with a
		// RuntimeException.
		if (context instanceof TitleListener) {
			listener = (TitleListener) context;
		} else {      
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this call onCreateOptionsMenu and onOptionsItemSelected would never be invoked.
		setHasOptionsMenu(true);    
		super.onCreate(savedInstanceState);   
	}  

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_rearings, container, false);

		// The title and value arrays must be read before any load, export or print, since
		// buildCsvRows and buildPrintHtml index into them.
		typeTitles = getResources().getStringArray(R.array.rearing_type_titles);
		typeValues = getResources().getStringArray(R.array.rearing_type_values);

		startTitles = getResources().getStringArray(R.array.rearing_start_titles);
		startValues = getResources().getStringArray(R.array.rearing_start_values);

		// get the empty text view
		zeroTextView = (TextView) rootView.findViewById(R.id.rearings_zero);

		// get the add button
		addButton = (Button) rootView.findViewById(R.id.rearings_button_add);
		addButton.setOnClickListener(v -> onAddClick(v));

		// list data and adapter
		entries = new ArrayList<Activity2>();
		// The adapter, not entries, feeds the ListView; loadRearings copies entries into it on
		// each reload.
		adapter = new RearingAdapter(getActivity(), R.layout.item_rearing);

		listView = (ListView) rootView.findViewById(R.id.rearings_listView);

		listView.setOnItemClickListener(itemClickListener);
		listView.setAdapter(adapter);

		// preferences
		apiarySettings = new AppPreferences(getActivity());

		return rootView;
	}

	private void onAddClick(View v) {
		Intent intent = new Intent(getActivity(), RearingActivity.class);
		startActivity(intent);  
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View item,   int position, long rowid) {
			try {
				// The clicked row is the Activity2 held by the adapter; its id is sent as the "id"
				// extra for the details screen.
				Activity2 row = (Activity2) listView.getItemAtPosition(position);	       	
				Intent intent = new Intent(getActivity(), RearingDetailsActivity.class );//edit
				intent.putExtra("id", row.getId());
				startActivity(intent); 
			} catch (Exception e) { }
		}      
	};

	private void openCalendar() {
		Intent intent = new Intent(getActivity(), RearingsCalendarActivity.class);
		startActivity(intent);    	
	}

	private void showTip() {
		AlertDialog.Builder builder = new  AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.rearings_title);
		builder.setIcon( R.drawable.ic_queens) ;

		// dialog layout
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.dialog_tip, null);

		// data text
		TextView textEdit = (TextView) dialogLayout.findViewById(R.id.tip_textView);      
		textEdit.setText( getString(R.string.rearings_tip) );

		builder.setView(dialogLayout);

		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface Dialog, int which) {
				Dialog.dismiss();
			}
		});

		builder.create().show();	
	}

	/**
	 * Queries rearings for the stored current apiary with the active search text, in "DESC" order
	 * and with the remaining filters null. The database is opened and closed within each call.
	 */
	private void loadRearings() {

		String apiaryId = apiarySettings.getCurrentApiaryId();

		ApiaryDatabase db = new ApiaryDatabase(getActivity());
		db.openDatabase();
		entries = db.listRearings(apiaryId, searchQuery, null, null, null, "DESC");
		db.close();

		// Clearing first keeps repeated reloads from stacking duplicate rows in the list.
		adapter.clear();
		for (Activity2 entry : entries){
			adapter.add(entry);
		}
		

		//zero
		String noText ;
		// The header shows either the zero message or a count; for example, three entries give "3
		// " followed by the rearings_no string.
		if( entries.size() == 0 ) {
			noText = getString(R.string.rearings_zero);
		} else {
			noText =  entries.size() + " " + getString(R.string.rearings_no) ;  	
		}
		zeroTextView.setText( noText );
	}
}
