/*
 * Hosts a files fragment for one hive inside a toolbar screen that shows a close icon in place of
 * the up arrow. The hive id and number come from the launching intent, or from saved state after
 * recreation. They are handed to the fragment as arguments under the same "hiveid" and "hiveno"
 * keys. The TitleListener callback puts whatever title it receives on the action bar.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class HiveFilesActivity extends AppCompatActivity
        implements TitleListener {

    private String hiveId;
    private String hiveNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hive_files);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);
        Intent intent = getIntent();
        hiveId = intent.getStringExtra("hiveid");
        hiveNo = intent.getStringExtra("hiveno");

        // Saved values win over the intent extras, so the ids survive recreation under the keys
        // written in onSaveInstanceState.
        if (savedInstanceState != null) {
            hiveId = savedInstanceState.getString("hive_files_hive_id_saved");
            hiveNo = savedInstanceState.getString("hive_files_hive_no_saved");
        }

        Fragment fragment = new FilesFragment();
        Bundle arguments = new Bundle();
        arguments.putString("hiveid", hiveId);
        arguments.putString("hiveno", hiveNo);
        fragment.setArguments(arguments);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // replace removes whatever fragment the container already holds before adding this one, so
        // the container keeps a single files fragment each time onCreate runs.
        transaction.replace(R.id.hive_files_container, fragment);
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("hive_files_hive_id_saved", hiveId);
        outState.putString("hive_files_hive_no_saved", hiveNo);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setTitle(String title) {
        getSupportActionBar().setTitle(title);
    }
}
