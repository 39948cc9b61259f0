package com.soltavia.apiarybook;

import android.content.DialogInterface;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.adapter.TodoAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.Task;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ToDosActivity extends AppCompatActivity {
    private String hiveId;
    private String hiveNo;

    /**
     * Despite its name, this view always gets the caption text, which holds either the to-do count
     * or the zero message.
     */
    private TextView emptyView;
    private Button addButton;

    /**
     * Cleared and refilled by reloadTodos; the list view displays whatever it holds.
     */
    private ArrayAdapter<Task> adapter = null;
    private ListView listView;
    /**
     * Result of the last query; printTodos, buildRows and buildHtml all read it.
     */
    private List<Task> todos;

    /**
     * A null field means no restriction. completedFilter holds the strings "true" or "false", and
     * priorityFilter holds an entry of priority_values. Setting one of the two always clears the
     * other, so at most one is active; searchQuery is independent of both.
     */
    private String searchQuery, completedFilter, priorityFilter;
    /**
     * Parallel arrays: the index of a stored value in priority_values selects its display title in
     * priority_titles, so both resources must list priorities in the same order.
     */
    private String[] priority_titles, priority_values;

    /**
     * Opens the tapped task by id with the hive extras; any exception while reading the item or
     * starting the activity is caught, and the tap then does nothing.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                Task o = (Task) listView.getItemAtPosition(position);
                Intent intent = new Intent(ToDosActivity.this, ToDoActivity.class);
                intent.putExtra("id", o.getId());
                intent.putExtra("hiveid", hiveId);
                intent.putExtra("hiveno", hiveNo);
                startActivity(intent);
            }
            catch (Exception ex) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todos);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        priority_titles = getResources().getStringArray(R.array.todo_priorities_titles);
        priority_values = getResources().getStringArray(R.array.todo_priorities_values);
        Intent intent = getIntent();
        hiveId = intent.getStringExtra("hiveid");
        hiveNo = intent.getStringExtra("hiveno");
        // Saved values replace the intent extras when the activity is recreated.
        if (savedInstanceState != null) {
            hiveId = savedInstanceState.getString("todos_hive_id_saved");
            hiveNo = savedInstanceState.getString("todos_hive_no_saved");
        }
        emptyView = findViewById(R.id.todos_zero);
        addButton = findViewById(R.id.todos_button_add);
        addButton.setOnClickListener(view -> openAddTodo(view));
        // The list is not filled here; onResume runs after onCreate and its reloadTodos fills the
        // adapter.
        todos = new ArrayList<>();
        // Held through the ArrayAdapter<Task> type so reloadTodos can use clear and add.
        adapter = new TodoAdapter(this, R.layout.item_todo);
        listView = findViewById(R.id.todos_listView);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.todos, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Each text change re-queries the database at once. Submit returns true, which consumes
        // the event without any further action.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                return true;
            }
            @Override
            public boolean onQueryTextChange(String query) {
                searchQuery = query;
                reloadTodos();
                return false;
            }
        });
        // Collapsing the search clears the query and reloads, so the unfiltered list comes back.
        // Expand returns true so the view is allowed to open.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchQuery = null;
                reloadTodos();
                return true;
            }
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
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
        }
        // The three completion choices reset priorityFilter, keeping at most one of the two
        // filters active.
        if (id == R.id.action_todos_all) {
            completedFilter = null;
            priorityFilter = null;
            reloadTodos();
            return true;
        }
        if (id == R.id.action_todos_active) {
            completedFilter = "false";
            priorityFilter = null;
            reloadTodos();
            return true;
        }
        if (id == R.id.action_todos_completed) {
            completedFilter = "true";
            priorityFilter = null;
            reloadTodos();
            return true;
        }
        if (id == R.id.action_todos_priority) {
            showPriorityDialog();
            return true;
        }
        if (id == R.id.action_print) {
            printTodos();
            return true;
        }
        if (id == R.id.action_csv_export) {
            exportCsv();
            return true;
        }
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showPriorityDialog() {
        // `which` is the tapped row of the titles list, and the values array is parallel to it, so
        // values[which] is the matching stored priority.
        final String[] values = getResources().getStringArray(R.array.todo_priorities_values);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_priority_title);
        builder.setIcon(R.drawable.ic_todolist);
        builder.setItems(R.array.todo_priorities_titles, (dialog, which) -> onPrioritySelected(values, dialog, which));
        builder.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onPrioritySelected(String[] values, DialogInterface dialog, int which) {
        priorityFilter = values[which];
        completedFilter = null;
        reloadTodos();
    }

    private void openAddTodo(View view) {
        Intent intent = new Intent(this, ToDoActivity.class);
        intent.putExtra("hiveid", hiveId);
        intent.putExtra("hiveno", hiveNo);
        startActivity(intent);
    }

    private void showTipDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.todos_title);
        builder.setIcon(R.drawable.ic_todolist);
        LayoutInflater inflater = getLayoutInflater();
        View customView = inflater.inflate(R.layout.dialog_tip, null);
        TextView tipText = (TextView) customView.findViewById(R.id.tip_textView);
        tipText.setText(getText(R.string.todos_tip));
        builder.setView(customView);
        builder.setPositiveButton(R.string.button_ok, (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void reloadTodos() {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        todos = db.listTodos(null, hiveId, searchQuery, completedFilter, priorityFilter, null, null, null);
        db.close();
        adapter.clear();
        for (Task todo : todos) {
            adapter.add(todo);
        }
        // Caption: hive number, active filters, then the number of to-dos
        String caption = hiveNo + " - ";
        if (completedFilter != null) {
            if (completedFilter.equals("true")) {
                caption += getString(R.string.todo_completed);
            }
            if (completedFilter.equals("false")) {
                caption += getString(R.string.todo_active);
            }
            caption += " - ";
        }
        if (priorityFilter != null) {
            // indexOf returns -1 for a value missing from priority_values, and the priority part
            // is then left out of the caption.
            int index = Arrays.asList(priority_values).indexOf(priorityFilter);
            if (index != -1) {
                caption += priority_titles[index] + " - ";
            }
        }
        caption += (todos.size() == 0) ? getString(R.string.todos_zero) : todos.size() + " " + getString(R.string.todos_no);
        emptyView.setText(caption);
    }

    private void printTodos() {
        try {
            String html = buildHtml();
            if (!todos.isEmpty() && !TextUtils.isEmpty(html)) {
                Intent intent = new Intent(this, PrintActivity.class);
                intent.putExtra("html", html);
                startActivity(intent);
            }
            else {
                Toast toast = Toast.makeText(this, getString(R.string.todos_zero), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
        catch (Exception ex) {
            Toast toast = Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    private String getExportTitle() {
        return getString(R.string.todos_title);
    }

    /**
     * Order must match the cell order produced by buildRows.
     */
    private String[] getColumnTitles() {
        return new String[] {
                getString(R.string.todo_startdate),
                getString(R.string.todo_duedate),
                getString(R.string.todo_subject),
                getString(R.string.todo_priority),
                getString(R.string.todo_description)
        };
    }

    /**
     * One row per loaded task. The stored priority is mapped to its title, and a value not found
     * in priority_values gives an empty cell.
     */
    private List<List<String>> buildRows() {
        List<List<String>> rows = new ArrayList<>();
        List<String> values = Arrays.asList(priority_values);
        for (Task todo : todos) {
            List<String> row = new ArrayList<>();
            row.add(todo.getStartDate());
            row.add(todo.getDueDate());
            row.add(todo.getSubject());
            int index = values.indexOf(todo.getPriority());
            row.add(index != -1 ? priority_titles[index] : "");
            row.add(todo.getDescription());
            rows.add(row);
        }
        return rows;
    }

    /**
     * Subject and description pass through String.valueOf, so a null becomes "null", and then
     * through htmlEncode. Dates and priority titles are inserted without encoding. Each task ends
     * with a line break.
     */
    private String buildHtml() {
        String html = "";
        List<String> values = Arrays.asList(priority_values);
        html += "<b>" + getString(R.string.title_section_todos) + "</b><br/>";
        for (Task todo : todos) {
            html += "- ";
            html += getString(R.string.todo_startdate) + ": " + todo.getStartDate() + "; ";
            html += getString(R.string.todo_duedate) + ": " + todo.getDueDate() + "; ";
            html += getString(R.string.todo_subject) + ": " + TextUtils.htmlEncode(String.valueOf(todo.getSubject())) + "; ";
            int index = values.indexOf(todo.getPriority());
            if (index != -1) {
                html += getString(R.string.todo_priority) + ": " + priority_titles[index] + "; ";
            }
            html += getString(R.string.todo_completed) + ": " + todo.getCompleted() + "; ";
            html += getString(R.string.todo_description) + ": " + TextUtils.htmlEncode(String.valueOf(todo.getDescription())) + "<br/>";
        }
        return html;
    }

    private void exportCsv() {
        // A null file from CsvFileWriter is treated as a failed write and shown as a long error
        // toast.
        File file = CsvFileWriter.writeCsvFile(this, getExportTitle(), getColumnTitles(), buildRows());
        if (file != null) {
            FileSharer.shareFile(this, file);
        }
        else {
            Toast toast = Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadTodos();
    }

    /**
     * Keys must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("todos_hive_id_saved", hiveId);
        savedInstanceState.putString("todos_hive_no_saved", hiveNo);
        super.onSaveInstanceState(savedInstanceState);
    }
}
