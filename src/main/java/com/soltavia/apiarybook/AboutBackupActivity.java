/*
 * Lets the user ask for a backup or a restore of app data through the static helpers of
 * AndroidBackupAgent, reporting each request with a snackbar. onCreate must run first, since it
 * finds the coordinator layout that both snackbars attach to.
 */
package com.soltavia.apiarybook;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.soltavia.apiarybook.backup.AndroidBackupAgent;
import com.google.android.material.snackbar.Snackbar;

public class AboutBackupActivity extends AppCompatActivity {
    private CoordinatorLayout coordinatorLayout = null;
    private Button requestBackupButton = null;
    private Button restoreBackupButton = null;

    /**
     * The confirmation is shown regardless of what the agent did with the request.
     */
    private void requestBackup(View view) {
        AndroidBackupAgent.requestBackup(this);
        Snackbar.make(coordinatorLayout, R.string.about_backup_requested, Snackbar.LENGTH_LONG).show();
    }

    private void restoreBackup(View view) {
        // A status of 0 is reported as a successful request; any other value, for example -1,
        // shows the no-data message.
        int status = AndroidBackupAgent.requestRestore(this);

        Snackbar.make(coordinatorLayout,
                status != 0 ?
                R.string.about_backup_no_data :
                R.string.about_backup_requested, Snackbar.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_backup);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Snackbars attach to this coordinator so they appear within this screen's layout.
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.about_backup_coordinator);

        requestBackupButton = (Button) findViewById(R.id.about_backup_request);
        requestBackupButton.setOnClickListener((View view) -> requestBackup(view));

        restoreBackupButton = (Button) findViewById(R.id.about_backup_restore);
        restoreBackupButton.setOnClickListener((View view) -> restoreBackup(view));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
