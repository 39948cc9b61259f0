/*
 * Edits one to-do task tied to a hive. Opened with an id extra, it loads the task from the local
 * database; without one, it starts a blank task. Saving writes the task locally and records a
 * create or update entry through SyncManager. Deleting removes the local row and records a delete
 * entry. The two date views are filled by DateDialog, whose callback carries a control tag that
 * setDateText uses to choose the start or due view. The ids, the hive number and both date texts
 * survive recreation through onSaveInstanceState.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.dialog.DateDialog;
import com.soltavia.apiarybook.model2.Task;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;

import java.util.Arrays;

public class ToDoActivity extends AppCompatActivity implements DateDialog.OnDateSelectedListener {

    /**
     * A null id means the task has not been saved yet. The first save sets it, so a later save
     * updates instead of inserting.
     */
    private String todoId;
    private String hiveId;
    private String hiveNo;

    private TextView hiveTextView;
    private TextView startDateView;
    private TextView dueDateView;
    private EditText subjectField;
    private EditText descriptionField;
    private CheckBox completedCheckBox;
    private Spinner prioritySpinner;
    private Button saveButton;
    private Button deleteButton;

    /**
     * Stored priority values. Spinner positions index into this array, so the spinner entries must
     * line up with it by position.
     */
    private String[] priorities;

    private AppPreferences session = null;
    private CoordinatorLayout coordinatorLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todo);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        session = new AppPreferences(this);

        Intent intent = getIntent();
        todoId = intent.getStringExtra("id");
        hiveId = intent.getStringExtra("hiveid");
        hiveNo = intent.getStringExtra("hiveno");

        if (savedInstanceState != null) {
            todoId = savedInstanceState.getString("todo_id_saved");
            hiveId = savedInstanceState.getString("todo_hive_id_saved");
            hiveNo = savedInstanceState.getString("todo_hive_no_saved");
        }

        Task todo;
        if (todoId != null) {
            todo = loadTodoLocally(todoId);
        } else {
            todo = new Task();

        }

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.todo_coordinator);

        priorities = getResources().getStringArray(R.array.todo_priorities_values);

        hiveTextView = findViewById(R.id.todo_hive);
        hiveTextView.setText(hiveNo);

        startDateView = findViewById(R.id.todo_startdate);
        startDateView.setOnClickListener(this::showStartDatePicker);

        dueDateView = findViewById(R.id.todo_duedate);
        dueDateView.setOnClickListener(this::showDueDatePicker);

        subjectField = findViewById(R.id.todo_subject);
        descriptionField = findViewById(R.id.todo_description);
        completedCheckBox = findViewById(R.id.todo_completed);
        prioritySpinner = findViewById(R.id.todo_priorities_spinner);

        startDateView.setText(todo.getStartDate());
        dueDateView.setText(todo.getDueDate());
        // Restored dates replace the loaded ones so that picked but unsaved dates survive
        // recreation. A missing key falls back to the task's value.
        if (savedInstanceState != null) {
            startDateView.setText(savedInstanceState.getString("todo_start_date_saved", todo.getStartDate()));
            dueDateView.setText(savedInstanceState.getString("todo_due_date_saved", todo.getDueDate()));
        }
        subjectField.setText(todo.getSubject());
        descriptionField.setText(todo.getDescription());
        // completed is stored as text. parseBoolean gives true only for "true" in any letter case;
        // null or any other text gives false.
        completedCheckBox.setChecked(Boolean.parseBoolean(todo.getCompleted()));

        String priority = todo.getPriority();
        // A priority that is not among the values, such as a blank task's, gives -1 and leaves the
        // spinner at its default position.
        int priorityIndex = Arrays.asList(priorities).indexOf(priority);
        if (priorityIndex != -1) {
            prioritySpinner.setSelection(priorityIndex);
        }

        saveButton = findViewById(R.id.todo_button_save);
        saveButton.setOnClickListener(this::onSaveClicked);

        deleteButton = findViewById(R.id.todo_button_delete);
        deleteButton.setOnClickListener(this::onDeleteClicked);

        // Only an existing task can be deleted, and onDeleteClicked checks the same condition
        // again.
        if (todoId != null)
            deleteButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDateSelected(String dateText, String controlAsText) {
        setDateText(dateText, controlAsText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.todo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_tip) {
            showTipDialog();
            return true;
        }

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Subject, description, completed and priority are not put here, so this method does not
        // carry them.
        savedInstanceState.putString("todo_id_saved", todoId);
        savedInstanceState.putString("todo_hive_id_saved", hiveId);
        savedInstanceState.putString("todo_hive_no_saved", hiveNo);
        savedInstanceState.putString("todo_start_date_saved", startDateView.getText().toString());
        savedInstanceState.putString("todo_due_date_saved", dueDateView.getText().toString());

        super.onSaveInstanceState(savedInstanceState);
    }

    private void showStartDatePicker(View view) {
        DateDialog datePickerFragment = new DateDialog();

        Bundle args = new Bundle();
        // The current text is passed so the picker can start from it. Both pickers use the
        // fragment tag "datePicker", and only the control tag tells the results apart.
        args.putString("dateAsText", startDateView.getText().toString());
        args.putString("controlAsText", "startDate");

        datePickerFragment.setArguments(args);

        datePickerFragment.show(getSupportFragmentManager(), "datePicker");
    }

    private void showDueDatePicker(View view) {
        DateDialog datePickerFragment = new DateDialog();

        Bundle args = new Bundle();
        args.putString("dateAsText", dueDateView.getText().toString());
        args.putString("controlAsText", "dueDate");

        datePickerFragment.setArguments(args);

        datePickerFragment.show(getSupportFragmentManager(), "datePicker");
    }

    private void onSaveClicked(View view) {
        KeyboardUtils.hideKeyboard(this);

        String startDate = startDateView.getText().toString();
        // Only the start date is required; an empty due date is saved as empty text. For example,
        // an empty start date shows action_not_date and nothing is written.
        if (TextUtils.isEmpty(startDate)) {
            Toast.makeText(this, getString(R.string.action_not_date),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        saveTodo();
    }

    /**
     * Builds a new Task entirely from the views instead of editing the loaded one. The apiary id
     * comes from the current apiary in session, not from the intent.
     */
    private void saveTodo() {
        Task item = new Task();
        item.setId(todoId);
        item.setStartDate(startDateView.getText().toString());
        item.setDueDate(dueDateView.getText().toString());
        item.setSubject(subjectField.getText().toString());
        item.setDescription(descriptionField.getText().toString());
        item.setCompleted(Boolean.toString(completedCheckBox.isChecked()));
        item.setPriority(priorities[prioritySpinner.getSelectedItemPosition()]);
        item.setHiveId(hiveId);
        item.setApiaryId(session.getCurrentApiaryId());

        int textResource;
        if (todoId == null) {
            item = insertTodo(item);

            todoId = item.getId();
            textResource = R.string.dialog_saved;

            uploadNewTodo(item);

        } else {
            textResource = R.string.dialog_updated;

            updateTodoLocally(item);

            updateRemoteTodo(item);
        }

        // dialog_saved follows an insert and dialog_updated follows an update. The activity stays
        // open either way.
        com.google.android.material.snackbar.Snackbar.make(coordinatorLayout, textResource,
                com.google.android.material.snackbar.Snackbar.LENGTH_SHORT).show();

    }

    private void onDeleteClicked(View view) {
        if (todoId == null)
            return;

        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.dialog_sure));
        builder.setPositiveButton(getString(R.string.dialog_yes), this::onDeleteConfirmed);
        builder.setNegativeButton(getString(R.string.dialog_no), (dialog, which) -> {
            dialog.dismiss();
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Removes the local row first, then records the delete, then closes the dialog and the screen.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        deleteLocalTodo(todoId);

        deleteRemoteTodo(todoId);

        dialog.dismiss();

        finish();
    }

    private void showTipDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder.setTitle(R.string.todo_title);
        builder.setIcon(R.drawable.ic_todolist);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_tip, null);
        TextView textView = dialogView.findViewById(R.id.tip_textView);
        textView.setText(getText(R.string.todo_tip));

        builder.setView(dialogView);

        builder.setPositiveButton(R.string.button_ok, this::onTipConfirmed);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onTipConfirmed(DialogInterface dialog, int which) {
        // Records that the tip was acknowledged; only the OK button sets this.
        session.setTodoTip(true);

        dialog.dismiss();
    }

    private Task loadTodoLocally(String id) {
        // Each database helper opens its own connection and closes it after a single operation.
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();

        Task item = db.findTodo(id);
        db.close();

        return item;
    }

    private Task insertTodo(Task item) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();

        Task savedItem = db.insertTodo(item);

        db.close();

        return savedItem;
    }

    private void updateTodoLocally(Task item) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();

        db.updateTodo(item);

        db.close();
    }

    private void deleteLocalTodo(String id) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();

        // The id must be decimal integer text, because Integer.parseInt throws on anything else
        // and nothing here catches it.
        db.deleteTodo(Integer.parseInt(id));

        db.close();
    }

    private void deleteRemoteTodo(String id) {

        SyncManager manager = new SyncManager(this);
        manager.logDelete("todos", id);
    }

    private void uploadNewTodo(Task item) {
        SyncManager manager = new SyncManager(this);
        manager.logCreate("todos", todoId, item);
    }

    private void updateRemoteTodo(Task item) {

        SyncManager manager = new SyncManager(this);
        manager.logUpdate("todos", todoId, item);
    }

    /**
     * Only the tags "startDate" and "dueDate" change a view; any other tag is ignored.
     */
    private void setDateText(String value, String control) {

        if (control.equals("startDate")) {
            startDateView.setText(value);
        }

        if (control.equals("dueDate")) {
            dueDateView.setText(value);
        }
    }
}
