/*
 * Builds a timeline of the current apiary's records for this month. On each resume it queries
 * eight kinds of records from ApiaryDatabase filtered by the current month number. Each record
 * becomes a Selection with a title, date text, parsed date and icon resource, and the merged list
 * is sorted newest first and copied into the adapter. onResume then writes the count and month
 * name into the header. CSV export and print read the same entries list, and the tip dialog
 * appears on view creation until its OK button has stored a preference flag.
 */
package com.soltavia.apiarybook;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.soltavia.apiarybook.adapter.RediscoverAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.HiveCensus;
import com.soltavia.apiarybook.model2.HiveTransport;
import com.soltavia.apiarybook.model2.Feeding;
import com.soltavia.apiarybook.model2.HarvestRecord;
import com.soltavia.apiarybook.model2.InspectionRecord;
import com.soltavia.apiarybook.model2.Note;
import com.soltavia.apiarybook.model2.Selection;
import com.soltavia.apiarybook.model2.Task;
import com.soltavia.apiarybook.model2.TreatmentRecord;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.DateUtils2;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RediscoverFragment extends Fragment {

	/**
	 * Holds the full month name used in the header text; loadEntries has a separate local of the
	 * same name holding the two-digit month number.
	 */
	private String currentMonth = "";

	private TextView zeroTextView;
	private Button addButton;
	private AppPreferences apiarySettings = null;

	private ListView listView;
	private ArrayAdapter<Selection> adapter;
	/**
	 * Created once in onCreateView, then cleared and refilled in place by each loadEntries call.
	 */
	private List<Selection> entries;

	private TitleListener listener;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.rediscover, menu);
	}      

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_tip) {
			showTip();
			return true;     	
		} else if (id == R.id.action_print) {
			printTimeline();
			return true;
		} else if (id == R.id.action_csv_export) {
			exportCsv();
			return true;
		} else if (id == R.id.action_notifications) {
			Intent intent = new Intent(getActivity(), NotificationsActivity.class);
			startActivity(intent);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}    	
	}
	
	private String[] getColumnHeaders() {
		return new String[] {
				getString(R.string.dashboard_date),
				getString(R.string.item_description)
		};
	}

	/**
	 * Two columns per entry, matching getColumnHeaders: the date text first, then the title.
	 */
	private List<List<String>> buildCsvRows() {
		List<List<String>> rows = new ArrayList<>();
		for (Selection e : entries) {
			List<String> row = new ArrayList<>();
			row.add(e.getDetail());
			row.add(e.getTitle());
			rows.add(row);
		}
		return rows;
	}

	private String getExportTitle() {
		return getString(R.string.rediscover_title);
	}

	private void exportCsv() {
		String title = getExportTitle();
		String[] headers = getColumnHeaders();
		List<List<String>> rows = buildCsvRows();

		File file = CsvFileWriter.writeCsvFile(getActivity(), title, headers, rows);
		if (file != null) {
			FileSharer.shareFile(getActivity(), file);
		} else {
			Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns an empty string when there are no entries, and printTimeline relies on that to show
	 * the zero message instead of printing.
	 */
	private String buildPrintHtml() {
		String html = ""; 
		if( entries.size() != 0 ) { 
			for (Selection e : entries){
				html += e.getDetail() + ": "; 
				html += e.getTitle() + "<br/>";
			}
		}
		return html;
	}

	private void printTimeline() {    	
		try {		  
			String html = buildPrintHtml();
			if( !TextUtils.isEmpty(html) ) {
				Intent intent = new Intent(getActivity(), PrintActivity.class);				
				intent.putExtra("html", html);
				startActivity(intent); // start PrintActivity
			} else {
				Toast.makeText(getActivity(), getString(R.string.timeline_zero), Toast.LENGTH_SHORT).show(); 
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
		if( listener != null ) {
			listener.setTitle( getString(R.string.title_section_rediscover) );
		}
		// loadEntries has to run before the header is built, since the count comes from the list
		// it fills. With four entries the header reads "4 ", the rediscover_no string, " - " and
		// the month name.
		loadEntries();
		//zero
		String noText ;
		if( entries.size() == 0 ) {
			noText = getString(R.string.rediscover_zero);
		} else {
			noText =  entries.size() + " " + getString(R.string.rediscover_no) ;  	
		}		
		zeroTextView.setText( noText + " - " + currentMonth );

	}

	@Override
	public void onDestroy() {
		super.onDestroy();  
	}

	@Override
	public void onDetach() {
		// Cleared here; onResume checks for null before setting the title.
		super.onDetach();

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
		// Without this call the options menu callbacks above would never be invoked.
		setHasOptionsMenu(true);	  
		super.onCreate(savedInstanceState);   	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)    {
		View rootView = inflater.inflate(R.layout.fragment_rediscover, container, false);

		// get the empty text view
		zeroTextView = (TextView) rootView.findViewById(R.id.rediscover_zero);

		// get the add button
		addButton = (Button) rootView.findViewById(R.id.rediscover_button_add);
		addButton.setOnClickListener(v -> onAddClick(v));

		// list data and adapter
		entries = new ArrayList<Selection>();
		adapter = new RediscoverAdapter(getActivity(), R.layout.item_rediscover);

		listView = (ListView) rootView.findViewById(R.id.rediscover_listView);

		listView.setAdapter(adapter);

		// preferences
		apiarySettings = new AppPreferences(getActivity());

		// show tip first time
		if( !apiarySettings.getRediscoverTip() ) {
			showTip();  
		}

		// Computed once per view creation in the device locale, so the header keeps this name
		// across later resumes.
		currentMonth = DateFormat.format("MMMM", Calendar.getInstance()).toString();

		return rootView;
	}

	private void onAddClick(View v) {
		// The add button only explains the screen in a toast; no record is created from here.
		Toast.makeText(getActivity(), getString(R.string.rediscover_desc), Toast.LENGTH_SHORT).show(); 
	}

	private void showTip() {

		AlertDialog.Builder builder = new  AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.rediscover_title);

		builder.setIcon( R.drawable.ic_rediscover) ;

		// dialog layout
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.dialog_tip, null);

		// dialog text
		TextView textEdit = (TextView) dialogLayout.findViewById(R.id.tip_textView);      
		textEdit.setText( getString(R.string.rediscover_tip) );

		builder.setView(dialogLayout);

		// Only the OK button records the flag. Closing the dialog any other way leaves it unset,
		// so the tip shows again the next time the view is created.
		builder.setPositiveButton(R.string.button_ok, (dialog, which) ->
				onRediscoverConfirm(dialog, which));

		builder.create().show();	      

	}

	private void onRediscoverConfirm(DialogInterface Dialog, int which) {
		apiarySettings.setRediscoverTip(true) ;      	
		Dialog.dismiss();  	
	}

	private void loadEntries() {

		// Clearing first stops repeated resumes from piling up copies of the same records.
		entries.clear();
		ApiaryDatabase db = new ApiaryDatabase(getActivity());
		db.openDatabase();

		String apiaryId = apiarySettings.getCurrentApiaryId();
		// A zero-padded month number from 01 to 12, passed to every list query below as its month
		// filter.
		String currentMonth = DateFormat.format("MM", Calendar.getInstance()).toString();

		// Every query filters by the current apiary and this month with its other filters null;
		// the month's argument position differs from method to method.
		List<HiveCensus> beehiveList = db.listBeehives(apiaryId, null, null, currentMonth, "DESC"); 						
		List<Task> tasksList = db.listTodos(apiaryId, null, null, null, null, null, null, currentMonth);
		List<HiveTransport> pastoralList = db.listPastoralTrips(apiaryId, null, null, null, currentMonth);
		List<HarvestRecord> harvestList = db.listHarvests(apiaryId, null, null, null, null, currentMonth);

		List<TreatmentRecord> treatmentList = db.listTreatments(apiaryId, null, null, null, null, currentMonth);
		List<InspectionRecord> veterinaryList = db.listVeterinaryChecks(apiaryId, null, null, null, currentMonth, null);

		List<Note> notesList = db.listNotes(apiaryId, null, null, null, null, currentMonth, "DESC");
		List<Feeding> feedingList = db.listFeedings(apiaryId, null, null, null, null, null, currentMonth, "DESC");

		// The database is closed before any Selection is built, since all the data is already in
		// the lists.
		db.close();

		for (HiveCensus entry : beehiveList){
			Selection selection = new Selection(); 
			String title = getString(R.string.beehive_title) + " " + entry.getInitialNo() + " " + entry.getFinalNo();
			selection.setTitle(title);
			selection.setDetail(entry.getBeehiveDate());
			// The parsed date drives the sort; when it is null the comparator places the entry
			// after all dated ones.
			selection.setDate( DateUtils2.parseDate(entry.getBeehiveDate()) );	
			// setCount receives the drawable resource id for this record kind.
			selection.setCount(R.drawable.ic_item_beehives);

			entries.add(selection);
		}    

		for (HiveTransport entry : pastoralList){
			Selection selection = new Selection(); 
			String title = getString(R.string.pastoral_trip_title) + " " + entry.getDepartureCounty() + " " + entry.getDestinationCounty();
			selection.setTitle(title);
			selection.setDetail( entry.getDepartureDate() );
			selection.setDate( DateUtils2.parseDate(entry.getDepartureDate()) );	
			selection.setCount(R.drawable.ic_item_pastoral_trips);

			entries.add(selection);
		}    

		for (HarvestRecord entry : harvestList){
			Selection selection = new Selection(); 
			String title = getString(R.string.harvest_title) + " " + entry.getDescription();
			selection.setTitle(title);
			selection.setDetail( entry.getHarvestDate() );
			selection.setDate( DateUtils2.parseDate(entry.getHarvestDate()) );	
			selection.setCount(R.drawable.ic_item_harvests);

			entries.add(selection);
		}    
        
		for (TreatmentRecord entry: treatmentList){
			Selection selection = new Selection(); 
			String title = getString(R.string.treatment_title) + " " + entry.getDisease() + " " + entry.getProduct();
			selection.setTitle(title);
			selection.setDetail( entry.getTreatmentDate() );
			selection.setDate( DateUtils2.parseDate(entry.getTreatmentDate()) );	
			selection.setCount(R.drawable.ic_item_treatments);

			entries.add(selection);
		}  

		for (InspectionRecord entry : veterinaryList){
			Selection selection = new Selection(); 
			String title = getString(R.string.veterinary_check_title) + " " + entry.getExamined() + " " + entry.getCondition();
			selection.setTitle(title);
			selection.setDetail( entry.getCheckDate() );
			selection.setDate( DateUtils2.parseDate(entry.getCheckDate()) );	
			selection.setCount(R.drawable.ic_item_veterinary_checks);

			entries.add(selection);
		}
		
		for (Note entry : notesList){
			Selection selection = new Selection(); 
			String title = getString(R.string.note_title) + " " + entry.getTitle();
			selection.setTitle(title);
			selection.setDetail( entry.getNoteDate() );
			selection.setDate( DateUtils2.parseDate(entry.getNoteDate()) );	
			selection.setCount(R.drawable.ic_item_notes);

			entries.add(selection);
		}

		for (Task entry: tasksList){
			Selection selection = new Selection(); 
			String title = getString(R.string.todo_title) + " " + entry.getSubject() ;
			selection.setTitle(title);
			selection.setDetail( entry.getStartDate() );
			selection.setDate( DateUtils2.parseDate(entry.getStartDate()) );	
			selection.setCount(R.drawable.ic_item_todolist);

			entries.add(selection);
		}

		// Food type and feeding unit each use parallel value/title arrays, matched by index as in
		// the other loops.
		String [] foodTitles = getResources().getStringArray(R.array.food_type_titles);
		String [] foodValues = getResources().getStringArray(R.array.food_type_values);        

		String [] feedingUnitTitles = getResources().getStringArray(R.array.feeding_unit_titles);
		List<String> feedingUnitValues=Arrays.asList(getResources().getStringArray(R.array.feeding_unit_values));

		List<String> foodValuesList=Arrays.asList(foodValues);

		for (Feeding entry : feedingList) {
			Selection selection = new Selection(); 			

			// combo fields
			int index;
			// The title text is built as food title, quantity, then unit title. If the food type
			// matches foodValues[1] and the unit matches the first unit value, this gives
			// foodTitles[1] + " " + quantity + " " + feedingUnitTitles[0]. A code not found in its
			// array is left out, so an unknown type leaves only the quantity and unit.
			String food = "";
			index = foodValuesList.indexOf(entry.getFoodType());
			if( index != -1 ) { 
				food = foodTitles [ index ] + " " ;
			}         

			// text fields
			food += entry.getQuantity() ;
			index = feedingUnitValues.indexOf(entry.getUnit());
			if( index != -1 ) {
				food += " " + feedingUnitTitles[ index ] ;	
			}        

			String title = getString(R.string.feeding_title) + " " + food;
			selection.setTitle(title);
			selection.setDetail( entry.getFeedingDate() );
			selection.setDate( DateUtils2.parseDate(entry.getFeedingDate()) );	
			selection.setCount(R.drawable.ic_item_feeding);

			entries.add(selection);
		}

		// newest first; entries without a parsed date go last and keep their order
		Collections.sort(entries, new Comparator<Selection>() {
			@Override
			public int compare(Selection s1, Selection s2) {
				if( s1.getDate() != null && s2.getDate() != null ) {
					return s2.getDate().compareTo(s1.getDate());		        	 
				}
				if( s1.getDate() != null ) {
					return -1;
				}
				if( s2.getDate() != null ) {
					return 1;
				}
				return 0;
			}
		});

		// The adapter is refilled from the sorted list, so the ListView shows the same order that
		// export and print use.
		adapter.clear();
		for (Selection entry : entries){
			adapter.add( entry );
		} 
	}    
}
