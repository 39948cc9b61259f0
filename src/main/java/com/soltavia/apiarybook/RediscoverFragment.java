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

/**
 * Collects this month's records of eight kinds for the current apiary, turns each one into a
 * Selection row and shows them in a single list sorted by date.
 */
public class RediscoverFragment extends Fragment {

	/**
	 * Full month name, set when the view is created and used only in the count label.
	 */
	private String currentMonth = "";

	private TextView zeroTextView;
	private Button addButton;
	private AppPreferences apiarySettings = null;

	private ListView listView;
	private ArrayAdapter<Selection> adapter;
	private List<Selection> entries;

	private TitleListener listener;

	@Override
	public void p0(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.rediscover, menu);
	}      

	@Override
	public boolean A0(MenuItem item) {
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
			Intent intent = new Intent(n(), NotificationsActivity.class);
			D1(intent);
			return true;
		} else {
			return super.A0(item);
		}    	
	}
	
	private String[] getColumnHeaders() {
		return new String[] {
				P(R.string.dashboard_date),
				P(R.string.item_description)
		};
	}

	private List<List<String>> buildCsvRows() {
		List<List<String>> rows = new ArrayList<>();
		for (Selection e : entries) {
			List<String> row = new ArrayList<>();
			row.add(e.getDate());
			row.add(e.getDescription());
			rows.add(row);
		}
		return rows;
	}

	private String getExportTitle() {
		return P(R.string.rediscover_title);
	}

	private void exportCsv() {
		String title = getExportTitle();
		String[] headers = getColumnHeaders();
		List<List<String>> rows = buildCsvRows();

		File file = CsvFileWriter.writeCsvFile(n(), title, headers, rows);
		if (file != null) {
			FileSharer.shareFile(n(), file);
		} else {
			Toast.makeText(n(), P(R.string.dialog_error), Toast.LENGTH_LONG).show();
		}
	}

	private String buildPrintHtml() {
		// An empty list gives "", which makes printTimeline show the timeline_zero toast instead
		// of opening the print screen.
		String html = ""; 
		if( entries.size() != 0 ) { 
			for (Selection e : entries){
				html += e.getDate() + ": "; 
				html += e.getDescription() + "<br/>";
			}
		}
		return html;
	}

	private void printTimeline() {    	
		try {		  
			String html = buildPrintHtml();
			if( !TextUtils.isEmpty(html) ) {
				Intent intent = new Intent(n(), PrintActivity.class);				
				intent.putExtra("html", html);
				D1(intent); // start PrintActivity
			} else {
				Toast.makeText(n(), P(R.string.timeline_zero), Toast.LENGTH_SHORT).show(); 
			}
		} catch( Exception e) {
			Toast.makeText(n(), P(R.string.dialog_error), Toast.LENGTH_SHORT).show();
		}    	
	}

	@Override
	public void C0() {
		super.C0();  	
	}

	@Override
	public void G0() {
		super.G0();
		if( listener != null ) {
			listener.setTitle( P(R.string.title_section_rediscover) );
		}
		// The label is set after loading. With 2 entries in March it reads "2 " + rediscover_no +
		// " - March".
		loadEntries();
		//zero
		String noText ;
		if( entries.size() == 0 ) {
			noText = P(R.string.rediscover_zero);
		} else {
			noText =  entries.size() + " " + P(R.string.rediscover_no) ;  	
		}		
		zeroTextView.setText( noText + " - " + currentMonth );

	}

	@Override
	public void r0() {
		super.r0();  
	}

	@Override
	public void u0() {
		super.u0();

		// Cleared here; G0 checks for null before setting the title.
		listener = null;
	}

	@Override
	public void j0(Context context) {
		super.j0(context);  	
		if (context instanceof TitleListener) {
			listener = (TitleListener) context;
		} else {      
			// The host must implement TitleListener; any other context fails attachment with a
			// RuntimeException.
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void m0(Bundle savedInstanceState) {
		t1(true);	  
		super.m0(savedInstanceState);   	
	}

	@Override
	public View q0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)    {
		View rootView = inflater.inflate(R.layout.fragment_rediscover, container, false);

		// get the empty text view
		zeroTextView = (TextView) rootView.findViewById(R.id.rediscover_zero);

		// get the add button
		addButton = (Button) rootView.findViewById(R.id.rediscover_button_add);
		addButton.setOnClickListener(v -> onAddClick(v));

		// list data and adapter
		entries = new ArrayList<Selection>();
		adapter = new RediscoverAdapter(n(), R.layout.item_rediscover);

		listView = (ListView) rootView.findViewById(R.id.rediscover_listView);

		listView.setAdapter(adapter);

		// preferences
		apiarySettings = new AppPreferences(n());

		// show tip first time
		if( !apiarySettings.isRediscoverTipShown() ) {
			showTip();  
		}

		currentMonth = DateFormat.format("MMMM", Calendar.getInstance()).toString();

		return rootView;
	}

	private void onAddClick(View v) {
		// This screen adds nothing; the button only shows a hint toast.
		Toast.makeText(n(), P(R.string.rediscover_desc), Toast.LENGTH_SHORT).show(); 
	}

	private void showTip() {

		AlertDialog.Builder builder = new  AlertDialog.Builder(n());
		builder.w(R.string.rediscover_title);

		builder.f( R.drawable.ic_rediscover) ;

		// dialog layout
		LayoutInflater inflater = n().getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.dialog_tip, null);

		// dialog text
		TextView textEdit = (TextView) dialogLayout.findViewById(R.id.tip_textView);      
		textEdit.setText( P(R.string.rediscover_tip) );

		builder.y(dialogLayout);

		builder.r(R.string.button_ok, (dialog, which) ->
				onRediscoverConfirm(dialog, which));

		builder.a().show();	      

	}

	/**
	 * This is the only place the tip flag gets stored.
	 */
	private void onRediscoverConfirm(DialogInterface Dialog, int which) {
		apiarySettings.setRediscoverTipShown(true) ;      	
		Dialog.dismiss();  	
	}

	private void loadEntries() {

		// Cleared first because this runs on every resume; without it rows would pile up.
		entries.clear();
		ApiaryDatabase db = new ApiaryDatabase(n());
		db.open();

		String apiaryId = apiarySettings.getApiaryId();
		// This local hides the field. It holds the two-digit month, e.g. "03", used as the query
		// month filter, while the field holds the month name.
		String currentMonth = DateFormat.format("MM", Calendar.getInstance()).toString();

		List<HiveCensus> beehiveList = db.getBeehives(apiaryId, null, null, currentMonth, "DESC"); 						
		List<Task> tasksList = db.getTodos(apiaryId, null, null, null, null, null, null, currentMonth);
		List<HiveTransport> pastoralList = db.getPastoralTrips(apiaryId, null, null, null, currentMonth);
		List<HarvestRecord> harvestList = db.getHarvests(apiaryId, null, null, null, null, currentMonth);

		List<TreatmentRecord> treatmentList = db.getTreatments(apiaryId, null, null, null, null, currentMonth);
		List<InspectionRecord> veterinaryList = db.getVeterinaryChecks(apiaryId, null, null, null, currentMonth, null);

		List<Note> notesList = db.getNotes(apiaryId, null, null, null, null, currentMonth, "DESC");
		List<Feeding> feedingList = db.getFeedings(apiaryId, null, null, null, null, null, currentMonth, "DESC");

		// All queries run before the database is closed; rows are built from the returned lists
		// afterwards.
		db.close();

		// Each kind gets its own title prefix from a string resource, its own icon, and a sort
		// date parsed from its date string.
		for (HiveCensus entry : beehiveList){
			Selection selection = new Selection(); 
			String title = P(R.string.beehive_title) + " " + entry.getCode() + " " + entry.getName();
			selection.setDescription(title);
			selection.setDate(entry.getDate());
			selection.setSortDate( DateUtils2.parseDate(entry.getDate()) );	
			selection.setIcon(R.drawable.ic_item_beehives);

			entries.add(selection);
		}    

		for (HiveTransport entry : pastoralList){
			Selection selection = new Selection(); 
			String title = P(R.string.pastoral_trip_title) + " " + entry.getName() + " " + entry.getDescription();
			selection.setDescription(title);
			selection.setDate( entry.getDate() );
			selection.setSortDate( DateUtils2.parseDate(entry.getDate()) );	
			selection.setIcon(R.drawable.ic_item_pastoral_trips);

			entries.add(selection);
		}    

		for (HarvestRecord entry : harvestList){
			Selection selection = new Selection(); 
			String title = P(R.string.harvest_title) + " " + entry.getDescription();
			selection.setDescription(title);
			selection.setDate( entry.getDate() );
			selection.setSortDate( DateUtils2.parseDate(entry.getDate()) );	
			selection.setIcon(R.drawable.ic_item_harvests);

			entries.add(selection);
		}    
        
		for (TreatmentRecord entry: treatmentList){
			Selection selection = new Selection(); 
			String title = P(R.string.treatment_title) + " " + entry.getName() + " " + entry.getDescription();
			selection.setDescription(title);
			selection.setDate( entry.getDate() );
			selection.setSortDate( DateUtils2.parseDate(entry.getDate()) );	
			selection.setIcon(R.drawable.ic_item_treatments);

			entries.add(selection);
		}  

		for (InspectionRecord entry : veterinaryList){
			Selection selection = new Selection(); 
			String title = P(R.string.veterinary_check_title) + " " + entry.getName() + " " + entry.getDescription();
			selection.setDescription(title);
			selection.setDate( entry.getDate() );
			selection.setSortDate( DateUtils2.parseDate(entry.getDate()) );	
			selection.setIcon(R.drawable.ic_item_veterinary_checks);

			entries.add(selection);
		}
		
		for (Note entry : notesList){
			Selection selection = new Selection(); 
			String title = P(R.string.note_title) + " " + entry.getText();
			selection.setDescription(title);
			selection.setDate( entry.getDate() );
			selection.setSortDate( DateUtils2.parseDate(entry.getDate()) );	
			selection.setIcon(R.drawable.ic_item_notes);

			entries.add(selection);
		}

		for (Task entry: tasksList){
			Selection selection = new Selection(); 
			String title = P(R.string.todo_title) + " " + entry.getText() ;
			selection.setDescription(title);
			selection.setDate( entry.getDate() );
			selection.setSortDate( DateUtils2.parseDate(entry.getDate()) );	
			selection.setIcon(R.drawable.ic_item_todolist);

			entries.add(selection);
		}

		// Food type and unit are stored values, shown through parallel title arrays. A value with
		// no match is left out rather than failing. For example, a known food, quantity 5 and an
		// unknown unit give "<food title> 5".
		String [] foodTitles = J().getStringArray(R.array.food_type_titles);
		String [] foodValues = J().getStringArray(R.array.food_type_values);        

		String [] feedingUnitTitles = J().getStringArray(R.array.feeding_unit_titles);
		List<String> feedingUnitValues=Arrays.asList(J().getStringArray(R.array.feeding_unit_values));

		List<String> foodValuesList=Arrays.asList(foodValues);

		for (Feeding entry : feedingList) {
			Selection selection = new Selection(); 			

			// combo fields
			int index;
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

			String title = P(R.string.feeding_title) + " " + food;
			selection.setDescription(title);
			selection.setDate( entry.getDate() );
			selection.setSortDate( DateUtils2.parseDate(entry.getDate()) );	
			selection.setIcon(R.drawable.ic_item_feeding);

			entries.add(selection);
		}

		// newest first; entries without a parsed date keep their order
		Collections.sort(entries, new Comparator<Selection>() {
			@Override
			public int compare(Selection s1, Selection s2) {
				// Reversing the operands puts later dates first. Collections.sort is stable, so
				// pairs that compare equal keep the order they were added in: beehives, trips,
				// harvests, treatments, checks, notes, tasks, feedings.
				if( s1.getSortDate() != null && s2.getSortDate() != null ) {
					return s2.getSortDate().compareTo(s1.getSortDate());		        	 
				}
				return 0;
			}
		});

		// The adapter is filled only after sorting, so the list shows the sorted order.
		adapter.clear();
		for (Selection entry : entries){
			adapter.add( entry );
		} 
	}    
}
