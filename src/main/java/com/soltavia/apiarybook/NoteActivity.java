/*
 * Creates or edits a single note attached to a hive, using a null note id to mean the note is new.
 * The id, hive id and hive number arrive as intent extras, or from saved state after recreation.
 * An existing note is read from the local ApiaryDatabase to fill the date, title and description
 * fields. Saving writes the note locally first and then records the same change with SyncManager
 * under the "notes" table name; a confirmed deletion does the same and then closes the screen.
 * Dates are picked in a DateDialog that reports back through onDateSelected with a control tag.
 */
package com.soltavia.apiarybook;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.dialog.DateDialog;
import com.soltavia.apiarybook.model2.Note;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;

/**
 * Creates, edits and deletes a note of a hive
 */
public class NoteActivity extends AppCompatActivity implements DateDialog.OnDateSelectedListener {
	/**
	 * Preferences that supply the current apiary id stored on each saved note, and that hold the
	 * flag set when the tip dialog is confirmed.
	 */
	private AppPreferences userSession = null; 
	private Button deleteButton;
	private Button saveButton;
	private EditText descriptionField;
	private TextView hiveLabel;
	private TextView dateView;
	private EditText titleField;
	/**
	 * Null until the note exists in the database; after the first insert it holds the generated
	 * id, so later saves update the note instead of inserting it again.
	 */
	private String noteId;
	private String hiveId;
	private String hiveNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		userSession = new AppPreferences(this);

		Intent intent = getIntent();
		noteId = intent.getStringExtra("id");
		hiveId = intent.getStringExtra("hiveid");
		hiveNo = intent.getStringExtra("hiveno");

		// Saved state wins over the extras, using the keys written in onSaveInstanceState.
		if (savedInstanceState != null) {
			noteId = savedInstanceState.getString("note_id_saved");
			hiveId = savedInstanceState.getString("note_hive_id_saved");
			hiveNo = savedInstanceState.getString("note_hive_no_saved");
		}

		Note note;
		if (noteId != null) {
			note = loadLocalNote(noteId);
		} else {
			note = new Note();
		}

		hiveLabel = (TextView) findViewById(R.id.note_hive);
		hiveLabel.setText(hiveNo);

		dateView = (TextView) findViewById(R.id.note_date);
		dateView.setOnClickListener(v -> showDatePicker(v));
		titleField = (EditText) findViewById(R.id.note_title);
		descriptionField = (EditText) findViewById(R.id.note_description);

		dateView.setText(note.getNoteDate());
		// The date shown at save time is restored over the stored one, so a date picked but not
		// yet saved survives recreation; if the key is absent, the loaded note's date is used.
		if (savedInstanceState != null) {
			dateView.setText(savedInstanceState.getString("note_date_saved", note.getNoteDate()));
		}
		titleField.setText(note.getTitle());
		descriptionField.setText(note.getDescription());

		saveButton = (Button) findViewById(R.id.note_button_save);
		saveButton.setOnClickListener(v -> onSaveClicked(v));

		deleteButton = (Button) findViewById(R.id.note_button_delete);
		deleteButton.setOnClickListener(v -> confirmDelete(v));

		// Deleting is offered only for a note that already has an id.
		if (noteId != null) {
			deleteButton.setVisibility(View.VISIBLE);
		}
	}

	private void onSaveClicked(View view) {
		KeyboardUtils.hideKeyboard(this);

		// The date is the one required field: an empty date shows a message and nothing is saved,
		// while title and description may be empty.
		if (TextUtils.isEmpty(dateView.getText().toString())) {
			Toast.makeText(this, getString(R.string.action_not_date), Toast.LENGTH_SHORT).show();
			return;
		}

		saveNote();
	}

	private void confirmDelete(View view) {
		if (noteId != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.app_name));
			builder.setMessage(getString(R.string.dialog_sure));
			builder.setPositiveButton(getString(R.string.dialog_yes), (dialog, which) -> onDeleteConfirmed(dialog, which));
			builder.setNegativeButton(getString(R.string.dialog_no), (dialog, which) -> dialog.dismiss());

			AlertDialog deleteDialog = builder.create();
			deleteDialog.show();
		}
	}

	private void saveNote() {
		// A new Note is built from the fields rather than reusing the loaded one, so its id is the
		// current noteId, which is null for a new note.
		Note note = new Note();
		note.setId(noteId);
		note.setNoteDate(dateView.getText().toString());
		note.setTitle(titleField.getText().toString());
		note.setDescription(descriptionField.getText().toString());
		note.setHiveId(hiveId);
		note.setApiaryId(userSession.getCurrentApiaryId());

		int message;

		if (noteId == null) {
			Note newNote = insertLocalNote(note);
			// noteId must be set before syncCreateNote, which logs the record under the noteId
			// field rather than under the note's own id.
			noteId = newNote.getId();
			syncCreateNote(newNote);
			message = R.string.dialog_saved;
		} else {
			updateLocalNote(note);
			syncUpdateNote(note);
			message = R.string.dialog_updated;
		}

		Toast.makeText(this, getString(message), Toast.LENGTH_SHORT).show();
	}

	private void showDatePicker(View v) {
		DateDialog datePickerDialog = new DateDialog();

		Bundle bundle = new Bundle();
		// The current text seeds the picker, and the "noteDate" tag comes back through
		// onDateSelected so that applyDateSelection knows which view to update.
		bundle.putString("dateAsText", dateView.getText().toString());
		bundle.putString("controlAsText", "noteDate");
		datePickerDialog.setArguments(bundle);

		datePickerDialog.show(getSupportFragmentManager(), "datePicker");
	}

	private void onDeleteConfirmed(DialogInterface dialog, int which) {
		// The local row is removed before the deletion is logged for sync, and then the screen
		// closes because the note no longer exists.
		deleteLocalNote(noteId);
		syncDeleteNote(noteId);

		dialog.dismiss();
		finish();
	}

	private void syncCreateNote(Note note) {
		SyncManager syncManager = new SyncManager(this);
		syncManager.logCreate("notes", noteId, note);
	}

	private Note loadLocalNote(String note_id) {
		// Each database helper opens its own connection and closes it before returning.
		ApiaryDatabase db = new ApiaryDatabase(this);
		db.openDatabase();
		Note note = db.findNote(note_id);
		db.close();
		return note;
	}

	private Note insertLocalNote(Note note) {
		ApiaryDatabase db = new ApiaryDatabase(this);
		db.openDatabase();
		Note newNote = db.insertNote(note);
		db.close();
		return newNote;
	}

	@Override
	public void onDateSelected(String date, String control) {
		applyDateSelection(date, control);
	}

	private void syncUpdateNote(Note note) {
		SyncManager syncManager = new SyncManager(this);
		syncManager.logUpdate("notes", noteId, note);
	}

	private void updateLocalNote(Note note) {
		ApiaryDatabase db = new ApiaryDatabase(this);
		db.openDatabase();
		db.updateNote(note);
		db.close();
	}

	private void applyDateSelection(String date, String control) {
		// Only the "noteDate" tag is handled; dates sent for any other control are ignored.
		if (control.equals("noteDate")) {
			dateView.setText(date);
		}
	}

	private void syncDeleteNote(String note_id) {
        SyncManager syncManager = new SyncManager(this);
        syncManager.logDelete("notes", note_id);
    }

    private void deleteLocalNote(String note_id) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        // The stored id is parsed as an integer here, so noteId must hold a numeric string or
        // parseInt throws NumberFormatException.
        db.deleteNote(Integer.parseInt(note_id));
        db.close();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.note, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_tip) {
			showTipDialog();
			return true;
		} else if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void showTipDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.note_title);
		builder.setIcon(R.drawable.ic_notes);
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_tip, null);

		TextView tipView = (TextView) dialogView.findViewById(R.id.tip_textView);
		tipView.setText(getText(R.string.note_tip));
		builder.setView(dialogView);

		builder.setPositiveButton(R.string.button_ok, (dialog, which) -> onTipConfirmed(dialog, which));

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void onTipConfirmed(DialogInterface dialog, int whichButton) {
		// Sets the note-tip preference to true when the user taps OK; closing the dialog any other
		// way leaves the preference unchanged.
		userSession.setNoteTip(Boolean.TRUE);
		dialog.dismiss();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		bundle.putString("note_id_saved", noteId);
		bundle.putString("note_hive_id_saved", hiveId);
		bundle.putString("note_hive_no_saved", hiveNo);
		// The date is saved as displayed text; title and description are not put in the bundle.
		bundle.putString("note_date_saved", dateView.getText().toString());

		super.onSaveInstanceState(bundle);
	}
}
