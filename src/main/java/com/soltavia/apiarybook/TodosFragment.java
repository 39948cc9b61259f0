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

import com.soltavia.apiarybook.adapter.TodoTypeAdapter;
import com.soltavia.apiarybook.model2.ForageSiteExtra;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;
import com.soltavia.apiarybook.database.ApiaryDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TodosFragment extends Fragment {

	private TitleListener listener;

	/**
	 * Replaced on every loadTodos call; the print and export builders iterate this list, not the
	 * adapter.
	 */
	private List<ForageSiteExtra> todos;
	private ArrayAdapter<ForageSiteExtra> adapter;
	private ListView listView;
	private Button addButton;
	private TextView emptyView;

	private AppPreferences prefs = null;

	/**
	 * priorityTitles and priorityValues are parallel arrays: index i of the values array is shown
	 * as index i of the titles array.
	 */
	private String[] priorityTitles;
	private String[] priorityValues;
	/**
	 * Null means no search; set by the SearchView on each text change and cleared when the search
	 * item collapses.
	 */
	private String searchQuery;
	/**
	 * Null means no status filter; otherwise the string "true" (completed) or "false" (active),
	 * passed as-is to the database query.
	 */
	private String filterStatus;
	/**
	 * Choosing a status from the menu clears this, and choosing a priority clears filterStatus, so
	 * at most one of the two is set at a time.
	 */
	private String filterPriority;

	/**
	 * Header order must match the column order built in buildTodoRows, or CSV columns get the
	 * wrong titles.
	 */
	private String[] getTodoHeaders() {
		return new String[]{
				getString(R.string.todo_startdate),
				getString(R.string.todo_duedate),
				getString(R.string.todo_subject),
				getString(R.string.todo_priority),
				getString(R.string.todo_description),
				getString(R.string.hive_title)
		};
	}

	private List<List<String>> buildTodoRows() {
		List<List<String>> rows = new ArrayList<>();
		List<String> priorities = Arrays.asList(priorityValues);
		for (ForageSiteExtra t : todos) {
			List<String> cols = new ArrayList<>();
			cols.add(t.getStartDate()); //0
			cols.add(t.getDueDate()); //1
			cols.add(t.getSubject()); //2
			// Priority
			int prIndex = priorities.indexOf(t.getPriority());
			// Maps the stored priority value to its title. For example, a value equal to
			// priorityValues[1] writes priorityTitles[1]. An unknown value writes an empty string
			// so the row keeps six columns.
			if (prIndex != -1) cols.add(priorityTitles[prIndex]);
			else cols.add("");
			cols.add(t.getDescription()); //4
			cols.add(t.getNotes()); //5
			rows.add(cols);
		}
		return rows;
	}


	private String buildPrintHtml() {
		String html = "";
		List<String> priorities = Arrays.asList(priorityValues);
		// Title
		html = "<b>" + getString(R.string.title_section_todos) + "</b><br/>";
		for (ForageSiteExtra t : todos) {
			// Print selected columns
			html += "- ";
			// Start date
			html += getString(R.string.todo_startdate) + ": " + t.getStartDate() + "; ";
			// Due date
			html += getString(R.string.todo_duedate) + ": " + t.getDueDate() + "; ";
			// Subject
			html += getString(R.string.todo_subject) + ": " + TextUtils.htmlEncode(String.valueOf(t.getSubject())) + "; ";
			// Priority
			int prIndex = priorities.indexOf(t.getPriority());
			// The priority part is left out entirely when the value is not found in
			// priorityValues.
			if (prIndex != -1)
				html += getString(R.string.todo_priority) + ": " + priorityTitles[prIndex] + "; ";
			// Completed
			html += getString(R.string.todo_completed) + ": " + t.getCompleted() + "; ";
			// Description
			html += getString(R.string.todo_description) + ": " + TextUtils.htmlEncode(String.valueOf(t.getDescription())) + "<br/>";
		}
		return html;
	}

	/**
	 * Writes the current rows to a CSV file and opens the share flow. If the writer returns null,
	 * an error toast is shown instead.
	 */
	private void exportCsv() {
		String title = getExportTitle();
		String[] header = getTodoHeaders();
		List<List<String>> rows = buildTodoRows();
		File f = CsvFileWriter.writeCsvFile(getActivity(), title, header, rows);
		if (f != null) FileSharer.shareFile(getActivity(), f);
		else Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
	}


	// OnItemListener
	private AdapterView.OnItemClickListener todoClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
		                        long id) {
			// Any exception, such as a failed cast or launch, is swallowed, so the tap simply does
			// nothing.
			try {
				ForageSiteExtra t = (ForageSiteExtra) listView.getItemAtPosition(position);
				// Start new activity
				Intent intent = new Intent(getActivity(), ToDoActivity.class);
				intent.putExtra("id", t.getId());
				intent.putExtra("hiveid", t.getHiveId());
				intent.putExtra("hiveno", t.getNotes());
				startActivity(intent);
			} catch (Exception e) {
				// Omit exceptions
			}
		}

	};

	// Get export title
	private String getExportTitle() {
		return getString(R.string.todos_title);
	}

	// OnClickListener
	private void onAddClick(View view) {
		// Start new activity
		Intent intent = new Intent(getActivity(), ToDoActivity.class);
		this.startActivity(intent);
	}

	private void onTipOk(DialogInterface dialog, int id) {
		// Persisting the flag stops onCreateView from showing the tip on later views.
		prefs.setTodosTip(true);
		dialog.dismiss();
	}

	private void onPriorityChosen(String[] priorityValues, DialogInterface dialog, int id) {
		// id is the tapped row's index in the titles array, which lines up with the same index in
		// the values array.
		String value = priorityValues[id];
		filterStatus = null;
		filterPriority = value;
		loadTodos();
	}

	// Print
	private void printTodos() {
		try {
			// Get content
			String content = buildPrintHtml();
			// Start print activity
			if (!TextUtils.isEmpty(content) && !todos.isEmpty()) {
				Intent intent = new Intent(getActivity(), PrintActivity.class);
				intent.putExtra("html", content);
				this.startActivity(intent);
			}
			else Toast.makeText(getActivity(), getString(R.string.todos_zero), Toast.LENGTH_SHORT).show();
		} catch (Exception ex) {
			Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
		}
	}

	// Load todos
	private void loadTodos() {
		// Get selected apiary ID
		String apiaryid = prefs.getCurrentApiaryId();
		// Load todos
		ApiaryDatabase database = new ApiaryDatabase(getActivity());
		// A fresh database object is opened and closed on every load; the query runs synchronously
		// on the calling thread.
		database.openDatabase();
		todos = database.listTodosWithHive(apiaryid, searchQuery, filterStatus, filterPriority, null);
		database.close();
		adapter.clear();
		for (ForageSiteExtra t : todos)
			adapter.add(t);
		// Update text
		String text = "";
		// Filter status
		if (filterStatus != null) {
			// A status other than "true" or "false" adds no label but still appends the separator.
			if (filterStatus.equals("true"))
				text += getString(R.string.todo_completed);
			if (filterStatus.equals("false"))
				text += getString(R.string.todo_active);
			text +=  " - ";
		}
		// Filter priority
		if (filterPriority != null) {
			int prIndex = Arrays.asList(priorityValues).indexOf(filterPriority);
			if (prIndex != -1)
				text += priorityTitles[prIndex] + " - ";
		}
		// Number of todos
		if (todos.size() == 0)
			text += getString(R.string.todos_zero);
		else text += todos.size() + " " + getString(R.string.todos_no);
		emptyView.setText(text);
	}

	private void showTip() {
		// Create dialog builder
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.todos_title);
		builder.setIcon(R.drawable.ic_todolist);
		// Set view
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_tip, null);
		// Set text
		TextView textView = (TextView) view.findViewById(R.id.tip_textView);
		textView.setText(getString(R.string.todos_tip));
		// Add view
		builder.setView(view);
		builder.setPositiveButton(R.string.button_ok, (dialog, id) -> onTipOk(dialog, id));
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showPriorityDialog() {
		// Reads the values array again into a local that hides the field; the lambda captures this
		// copy.
		String[] priorityValues = getResources().getStringArray(R.array.todo_priorities_values);
		// Show select priority dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_priority_title);
		builder.setIcon(R.drawable.ic_todolist);
		builder.setItems(R.array.todo_priorities_titles, (dialog, id) -> onPriorityChosen(priorityValues, dialog, id));
		builder.setNegativeButton(R.string.dialog_cancel, (dialog, id) -> dialog.dismiss());
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.action_tip) {
			showTip();
			return true;
		} else if (itemId == R.id.action_todos_all) {
			// Each status item resets the priority filter, then reloads immediately.
			filterStatus = null;
			filterPriority = null;
			loadTodos();
			return true;
		} else if (itemId == R.id.action_todos_active) {
			filterStatus = "false";
			filterPriority = null;
			loadTodos();
			return true;
		} else if (itemId == R.id.action_todos_completed) {
			filterStatus = "true";
			filterPriority = null;
			loadTodos();
			return true;
		} else if (itemId == R.id.action_todos_priority) {
			showPriorityDialog();
			return true;
		} else if (itemId == R.id.action_print) {
			printTodos();
			return true;
		} else if (itemId == R.id.action_notifications) {
			Intent intent = new Intent(getActivity(), NotificationsActivity.class);
			this.startActivity(intent);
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
		super.onResume();
		if (listener != null)
			listener.setTitle(getString(R.string.title_section_todos));
		loadTodos();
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
		// Without this call onCreateOptionsMenu is never invoked and the filter, print and export
		// items do not appear.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		menuInflater.inflate(R.menu.todos, menu);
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
				loadTodos();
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
				loadTodos();
				return true;
			}
		});
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_todos, container, false);
		// Load priorities
		priorityTitles = getResources().getStringArray(R.array.todo_priorities_titles);
		priorityValues = getResources().getStringArray(R.array.todo_priorities_values);
		// Find controls
		emptyView = (TextView) v.findViewById(R.id.todos_zero);
		addButton = (Button) v.findViewById(R.id.todos_button_add);
		addButton.setOnClickListener(this::onAddClick);
		todos = new ArrayList<>();
		// Create adapter
		adapter = new TodoTypeAdapter(getActivity(), R.layout.item_todo);
		// Assign adapter to list
		listView = (ListView) v.findViewById(R.id.todos_listView);
		listView.setOnItemClickListener(todoClickListener);
		listView.setAdapter(adapter);
		// Preferences
		prefs = new AppPreferences(getActivity());
		// Check if show tip
		if (!prefs.getTodosTip())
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
		// Cleared so a later onResume without an attached host skips the title update.
		listener = null;
	}
}
