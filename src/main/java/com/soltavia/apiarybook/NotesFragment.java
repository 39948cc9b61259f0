/*
 * Shows the current apiary's notes in a list, reloads them from ApiaryDatabase on every resume and
 * on each change to the search text, and lets the user add, open, print or export them.
 * onCreateView must run first, because it creates the adapter, the count label and the preferences
 * that loadNotes reads. The loaded list in notes is shared state: the adapter is refilled from it,
 * and the print and CSV actions read the same list, so they act on exactly the notes shown, search
 * filter included. The hosting activity must implement TitleListener, which is given the section
 * title on each resume.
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

import com.soltavia.apiarybook.adapter.NoteAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.ExtendedNote;
import com.soltavia.apiarybook.model2.Note;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NotesFragment extends Fragment {
    
    /**
     * Created in onCreateView; holds the current apiary id and whether the tip dialog has already
     * been acknowledged.
     */
    private AppPreferences preferences = null;
    
    // Notes
    private List<ExtendedNote> notes;
    /**
     * Mirrors notes: loadNotes clears and refills it, so the list view shows the same items that
     * print and export use.
     */
    private ArrayAdapter<ExtendedNote> adapter;
    
    // Views
    private TextView emptyView;
    private Button addButton;
    private ListView listView;
    
    /**
     * Opens the tapped note in NoteActivity, passing its id, its hive id and its extra info value
     * under the hiveno key. Any exception from the lookup or the launch is caught, so the tap then
     * does nothing.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
  
            try {
                ExtendedNote note = (ExtendedNote) listView.getItemAtPosition(position);

                //Opens the note in edit mode
                Intent intent = new Intent(getContext(), NoteActivity.class);
                intent.putExtra("id", note.getId());
                intent.putExtra("hiveid", note.getHiveId());
                intent.putExtra("hiveno", note.getExtraInfo());
                startActivity(intent);
                
            } catch (Exception e) {}            
        }
    };
    
    // Current search filter
    private String query;
    
    // callback to activity
    private TitleListener titleListener;
    
    /**
     * Column headings for the CSV export; their order must match the four values that getRows adds
     * to each row.
     */
    private String[] getHeaders() {
        String[] headers = {
                getString(R.string.note_date),
                getString(R.string.note_title_),
                getString(R.string.note_description),
                getString(R.string.hive_title)};
        return headers;
    }

    /**
     * Builds one CSV row per loaded note, in list order; an empty list gives zero rows and leaves
     * only the headers.
     */
    private List<List<String>> getRows() {
        List<List<String>> rows = new ArrayList<>();
        for (ExtendedNote note: this.notes) {
            List<String> row = new ArrayList<>();
            row.add(note.getNoteDate());
            row.add(note.getTitle());
            row.add(note.getDescription());
            row.add(note.getExtraInfo()); //Hive name
            rows.add(row);
        }
        return rows;
    }

    /**
     * Builds the print markup: a bold section heading, then one line per note with date, title and
     * description joined by semicolons. Unlike the CSV rows, it leaves out the hive.
     */
    private String buildHtml() {
        String result = "<b>" +  this.getString(R.string.title_section_notes) + "</b><br/>";
        for (Note note: this.notes) {
            result += "- ";
            result += getString(R.string.note_date) + ": " + note.getNoteDate() + "; ";
            result += getString(R.string.note_title_) + ": " + note.getTitle() + "; ";
            result += getString(R.string.note_description) + ": " + note.getDescription() + "<br/>";
        }
        return result;
    }
    
    /**
     * Writes the loaded notes to a CSV file titled from the notes title string and hands the file
     * to FileSharer; a null result from CsvFileWriter is reported with the generic error toast
     * instead.
     */
    private void exportCsv() {

        String title = getExportTitle();
        String[] headers = getHeaders();
        List<List<String>> rows = getRows();

        File file = CsvFileWriter.writeCsvFile(this.getContext(), title, headers, rows);
        if (file != null) {
            FileSharer.shareFile(getContext(), file);
        } else
            Toast.makeText(this.getContext(),
                    getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
    }
    
    private String getExportTitle() {
        return getString(R.string.notes_title);
    }
    
    private void onAddClicked(View view) {
        Intent intent = new Intent(this.getContext(), NoteActivity.class);
        startActivity(intent);
    }
    
    /**
     * Records that the tip was seen, so onCreateView stops showing it on its own; the menu's tip
     * action can still open it.
     */
    private void onTipOkClicked(DialogInterface dialogInterface, int i) {
        preferences.setNotesTip(true);
        dialogInterface.dismiss();
    }
    
    /**
     * Sends the built markup to PrintActivity. The heading is always present, so the markup is
     * never empty, and the size of notes decides the branch: with zero notes only the notes_zero
     * toast appears. Any exception shows the error toast instead.
     */
    private void printNotes() {
        try {
            String html = buildHtml();
            if (!this.notes.isEmpty() && !TextUtils.isEmpty(html)) {
                Intent intent = new Intent(getContext(), PrintActivity.class);
                intent.putExtra("html", html);
                startActivity(intent);
            }
            else Toast.makeText(getContext(), getString(R.string.notes_zero), Toast.LENGTH_SHORT).show();
        }
        catch (Exception e) {
            Toast.makeText(getContext(), getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces notes with the current apiary's notes that match query (null when no search is
     * active), then refills the adapter and sets the count label. It uses preferences, adapter and
     * emptyView from onCreateView, so it must not run before the view exists.
     */
    private void loadNotes() {
        
        String apiaryId = preferences.getCurrentApiaryId();
        
        ApiaryDatabase database = new ApiaryDatabase(getContext());
        database.openDatabase();
        this.notes = database.listNotesWithHive(apiaryId, query, null);
        // The database is opened and closed within this one call; no connection is kept between
        // reloads.
        database.close();
        
        adapter.clear();
        for (ExtendedNote note : this.notes) {
            adapter.add(note);
        }
        
        // For example, three notes give "3 " followed by the notes_no text; zero notes give the
        // notes_zero text alone.
        String message = "";
        if (this.notes.size() == 0)
            message += getString(R.string.notes_zero);
        else message += this.notes.size() + " " +
                getString(R.string.notes_no);
        emptyView.setText(message);
    }
    
    /**
     * Only the OK button sets the seen flag, so a dialog dismissed another way reappears the next
     * time the view is created.
     */
    private void showTipDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setTitle(R.string.notes_title);
        builder.setIcon(R.drawable.ic_notes);
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_tip, null);
        TextView tipText = view.findViewById(R.id.tip_textView);
        tipText.setText(getString(R.string.notes_tip));
        builder.setView(view);
        builder.setPositiveButton(R.string.button_ok, (dialog, which) -> onTipOkClicked(dialog, which));
        builder.create().show();
    }
    
    /**
     * Handles the tip, print and CSV export items; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_tip) {
            showTipDialog();
            return true;
        }
        if (id == R.id.action_print) {
            printNotes();
            return true;
        }
        if (id == R.id.action_csv_export) {
            exportCsv();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    public NotesFragment() {
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onResume() {
        // Reloading here picks up notes added or edited in NoteActivity when the user comes back,
        // and keeps the current search filter.
        super.onResume();
        if (this.titleListener != null)
            this.titleListener.setTitle(getString(R.string.title_section_notes));
        loadNotes();
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TitleListener) {
            titleListener = (TitleListener) context;
        }
        else
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true); // Anuncia que o fragmet tem um menu de opção personalizado para o fragmento
        super.onCreate(savedInstanceState);
    }
    
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Infla menu personalizado para este fragmento
        inflater.inflate(R.menu.notes, menu);
        // Each text change stores the text in query and reloads from the database. Submitting is
        // consumed with no further action. Collapsing the search clears query and reloads the full
        // list. Both expand listeners return true, which lets the item expand and collapse.
        MenuItem menuItemSearch = menu.findItem(R.id.action_search);
        
        // Handles search action
        SearchView sv = (SearchView) menu.findItem(R.id.action_search).getActionView();
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                return true;
            }
            
            @Override
            public boolean onQueryTextChange(String text) {
                query = text;
                loadNotes();
                return false;
            }
        });
        menuItemSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }
            
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                query = null;
                loadNotes();
                return true;
            }
        });
        
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.fragment_notes, container, false);

        emptyView = view.findViewById(R.id.notes_zero);

        addButton = view.findViewById(R.id.notes_button_add);
        addButton.setOnClickListener(v-> onAddClicked(v));
        
        // Starting with an empty list lets print and export work before the first load has run.
        notes = new ArrayList<>();

        adapter = new NoteAdapter(getContext(),
                R.layout.item_note);
        
        listView = view.findViewById(R.id.notes_listView);
        listView.setOnItemClickListener(this.itemClickListener);
        listView.setAdapter(adapter);
        
        preferences = new AppPreferences(getContext());
        // Shown on each view creation until the tip's OK button has been pressed.
        if (!preferences.getNotesTip()) showTipDialog();
        
        return view;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to the activity after detaching; onResume
        // checks for null before using it.
        this.titleListener = null;
    }
}
