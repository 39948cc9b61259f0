/*
 * Lists the notes of one hive from the local ApiaryDatabase, with live search, CSV export and
 * printing. The list is reloaded in onResume, so notes added, changed or deleted in NoteActivity
 * appear on return. It is also reloaded whenever the search text changes or the search view
 * collapses. The add button opens NoteActivity with only the hive id and number, while tapping a
 * row also passes the note id, so that screen edits the note instead of creating one. Export and
 * print both read the notes field, so they cover exactly the rows currently listed, search filter
 * included.
 */
package com.soltavia.apiarybook;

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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.adapter.NoteAdapter2;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.Note;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Notes list
 */
public class NotesActivity extends AppCompatActivity {
	private ListView notesList;
	private String hiveId;
	private String hiveNo;
	private TextView emptyView;
	private Button addButton;
	/**
	 * Last list loaded by reloadNotes; the adapter shows the same notes, and export and print read
	 * from this field.
	 */
	private List<Note> notes;
	private ArrayAdapter<Note> notesAdapter;
	/**
	 * Passed to listNotes as the search argument; it is null when there is no search text and is
	 * set back to null when the search view collapses.
	 */
	private String searchQuery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notes);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		hiveId = intent.getStringExtra("hiveid");
		hiveNo = intent.getStringExtra("hiveno");

		if (savedInstanceState != null) {
			hiveId = savedInstanceState.getString("notes_hive_id_saved");
			hiveNo = savedInstanceState.getString("notes_hive_no_saved");
		}

		emptyView = (TextView) findViewById(R.id.notes_zero);
		addButton = (Button) findViewById(R.id.notes_button_add);
		addButton.setOnClickListener(v -> openAddNote(v));

		// The list and adapter both start empty; the first rows arrive when onResume calls
		// reloadNotes.
		notes = new ArrayList<Note>();
		notesAdapter = new NoteAdapter2(this, R.layout.item_note);

		notesList = (ListView) findViewById(R.id.notes_listView);
		notesList.setOnItemClickListener(onItemClickListener);
		notesList.setAdapter(notesAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.notes, menu);

		MenuItem menuItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String query) {
				// Every text change queries the database again, so the list follows each
				// keystroke.
				searchQuery = query;
				reloadNotes();
				return false;
			}
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting is consumed with no further action, because the list already matches
				// the typed text.
				return true;
			}
		});

		menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			// Returning true lets the search view expand; on collapse, the query is cleared and
			// the full list is reloaded.
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				searchQuery = null;
				reloadNotes();
				return true;
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_tip) {
			showTipDialog();
			return true;
		} else if (id == R.id.action_print) {
			printNotes();
			return true;
		} else if (id == R.id.action_csv_export) {
			exportCsv();
			return true;
		} else if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		reloadNotes();
	}

	private String[] getColumnHeaders() {
		// Column order must match the order in buildCsvRows: date, title, description.
		return new String[]{
				getString(R.string.note_date),
				getString(R.string.note_title_),
				getString(R.string.note_description),
		};
	}

	private List<List<String>> buildCsvRows() {
		List<List<String>> csvData = new ArrayList<List<String>>();
		for (Note note : notes) {
			List<String> row = new ArrayList<String>();
			row.add(note.getNoteDate());
			row.add(note.getTitle());
			row.add(note.getDescription());
			csvData.add(row);
		}
		return csvData;
	}

	private String getExportTitle() {
		return getString(R.string.notes_title);
	}

	private void exportCsv() {
		File csvFile = CsvFileWriter.writeCsvFile(this, getExportTitle(), getColumnHeaders(), buildCsvRows());
		// A null file means the CSV could not be written, which is reported with an error message
		// instead of sharing.
		if (csvFile != null) {
			FileSharer.shareFile(this, csvFile);
		} else {
			Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
		}
	}

	private void showTipDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.notes_title);
		builder.setIcon(R.drawable.ic_notes);
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_tip, null);

		TextView tipView = (TextView) dialogView.findViewById(R.id.tip_textView);
		tipView.setText(getText(R.string.notes_tip));
		builder.setView(dialogView);

		builder.setPositiveButton(R.string.button_ok, (dialog, which) -> dialog.dismiss());

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void printNotes() {
		Intent intent;

		try {
			String message = buildHtmlNotes();

			// An empty list shows the no-notes message instead of opening PrintActivity; any
			// exception while building the page or starting the activity is shown as a generic
			// error.
			if (!notes.isEmpty() && !TextUtils.isEmpty(message)) {
				intent = new Intent(this, PrintActivity.class);
				intent.putExtra("html", message);
				startActivity(intent);
			} else {
				Toast.makeText(this, getString(R.string.notes_zero), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
		}
	}

	private void openAddNote(View v) {
		Intent intent = new Intent(this, NoteActivity.class);
		intent.putExtra("hiveid", hiveId);
		intent.putExtra("hiveno", hiveNo);
		startActivity(intent);
	}

	private void reloadNotes() {
		ApiaryDatabase db = new ApiaryDatabase(this);
		db.openDatabase();
		// Loads notes by hive id and current search text in descending order; the other arguments
		// are left null.
		notes = db.listNotes(null, hiveId, searchQuery, null, null, null, "DESC");
		db.close();

		notesAdapter.clear();
		for (final Note note : notes) {
			notesAdapter.add(note);
		}

		// Builds the header line: for example, hive number 7 with 3 notes gives "7 - 3 " followed
		// by the notes_no string, and with no notes gives "7 - " followed by the notes_zero
		// string.
		String text = hiveNo + " - ";
		if (notes.size() == 0) {
			text += getString(R.string.notes_zero);
		} else {
			text += notes.size() + " " + getString(R.string.notes_no);
		}
		emptyView.setText(text);
	}

	/**
	 * Created along with the activity, but reads notesList only when a row is tapped; any
	 * exception is swallowed, and the tap then does nothing.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				Note note = (Note) notesList.getItemAtPosition(position);

				Intent intent = new Intent(NotesActivity.this, NoteActivity.class);
				intent.putExtra("id", note.getId());
				intent.putExtra("hiveid", hiveId);
				intent.putExtra("hiveno", hiveNo);
				startActivity(intent);
			} catch (Exception e) {
			}
		}
	};

	private String buildHtmlNotes() {
		// Produces one line per note after a bold heading, with values inserted as they are
		// stored.
		String html = "<b>" + getString(R.string.title_section_notes) + "</b><br/>";

		for (final Note mNote : notes) {
			html += "- ";
			html += getString(R.string.note_date) + ": " + mNote.getNoteDate() + "; ";
			html += getString(R.string.note_title_) + ": " + mNote.getTitle() + "; ";
			html += getString(R.string.note_description) + ": " + mNote.getDescription() + "<br/>";
		}

		return html;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Only the hive id and number are kept, so the search query starts empty again after
		// recreation.
		bundle.putString("notes_hive_id_saved", hiveId);
		bundle.putString("notes_hive_no_saved", hiveNo);

		super.onSaveInstanceState(bundle);
	}
}
