/*
 * Lists one hive's status records under a summary line and opens the tapped record in
 * HiveHistoryActivity. The list is reloaded from the database in onResume, so records saved or
 * deleted in the editor appear on return. A tip dialog is shown at start until the user confirms
 * it with OK, which stores a flag in AppPreferences; the menu can show the tip again at any time.
 * The hive id and number come from the intent or, after recreation, from saved state.
 */
package com.soltavia.apiarybook;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.adapter.HiveHistoryAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.HiveStatus;
import com.soltavia.apiarybook.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class HiveHistoriesActivity extends AppCompatActivity {

    private ListView listView;
    private TextView summaryView;
    private List<HiveStatus> histories;
    private ArrayAdapter<HiveStatus> adapter;
    private String hiveId;
    private String hiveNo;
    private AppPreferences tipPreferences = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hive_histories);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tipPreferences = new AppPreferences(this);
        Intent intent = getIntent();
        hiveId = intent.getStringExtra("hiveid");
        hiveNo = intent.getStringExtra("hiveno");

        if (savedInstanceState != null) {
            hiveId = savedInstanceState.getString("hive_histories_hive_id_saved");
            hiveNo = savedInstanceState.getString("hive_histories_hive_no_saved");
        }

        // Only the OK button sets the flag, so closing the tip any other way shows it again on the
        // next start.
        if (tipPreferences.getHivesHistoryTip() == false) {
            showTipDialog();
        }

        summaryView = (TextView)findViewById(R.id.hive_histories_zero);
        // The adapter starts empty and is not filled here; onResume, which follows onCreate in the
        // lifecycle, loads the rows.
        histories = new ArrayList<HiveStatus>();
        adapter = new HiveHistoryAdapter(this, R.layout.item_hive_history);
        listView = (ListView)findViewById(R.id.hive_histories_listView);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
    }

    /**
     * Built in a field initializer, so it already exists when onCreate attaches it to the list.
     * The tapped record's id and hive id, plus this screen's hive number, are passed to the
     * editor. Any failure while building or starting the intent is swallowed, and the tap then
     * does nothing.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            try {
                HiveStatus history = (HiveStatus) listView.getItemAtPosition(position);
                Intent intent = new Intent(HiveHistoriesActivity.this, HiveHistoryActivity.class);
                intent.putExtra("id", history.getId());
                intent.putExtra("hiveid", history.getHiveId());
                intent.putExtra("hiveno", hiveNo);
                startActivity(intent);
            }
            catch (Exception ignored) {
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        refreshHistories();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.hive_histories, menu);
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

    private void showTipDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.hive_histories_title);
        builder.setIcon(R.drawable.ic_hives);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_tip, null);
        TextView textView = (TextView)dialogView.findViewById(R.id.tip_textView);
        textView.setText(getText(R.string.hive_histories_tip));
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.button_ok, (dialog, id) -> dismissTip(dialog, id));

        Dialog dialog = builder.create();
        dialog.show();
    }

    private void dismissTip(DialogInterface dialog, int which) {
        tipPreferences.setHivesHistoryTip(true);
        dialog.dismiss();
    }

    private void refreshHistories() {
        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();
        // Passes "DESC" as the ordering. The adapter is then cleared and refilled, so repeated
        // resumes don't duplicate rows.
        histories = database.listHiveHistory(hiveId, "DESC");
        database.close();
        adapter.clear();
        for (HiveStatus history: histories) {
            adapter.add(history);
        }
        // For three records the summary reads "<hive number> - 3 <count label>"; with none it
        // shows the zero text.
        if (histories.size() == 0) {
            summaryView.setText(hiveNo + " - " + getString(R.string.hive_histories_zero));
        }
        else {
            summaryView.setText(hiveNo + " - " + histories.size() + " " + getString(R.string.hive_histories_no));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are distinct from those of the other hive screens, and onCreate reads them
        // back over the intent extras.
        outState.putString("hive_histories_hive_id_saved", hiveId);
        outState.putString("hive_histories_hive_no_saved", hiveNo);
        super.onSaveInstanceState(outState);
    }

}
