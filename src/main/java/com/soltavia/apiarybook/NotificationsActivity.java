/*
 * Hosts a preference screen built from R.xml.pref_notification below a toolbar with an up arrow.
 * onCreate adds the fragment to the R.id.fragment container only on first creation. The nested
 * fragment opts into options menu callbacks and closes the hosting activity when up is pressed,
 * since the activity itself does not override onOptionsItemSelected.
 */
package com.soltavia.apiarybook;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Notification settings screen; preferences come from R.xml.pref_notification, whose switches
 * SchedulingJobService reads on each daily run.
 */
public class NotificationsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the fragment, so adding it again would stack
        // a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment, new NotificationsPreferenceFragment());
            transaction.commit();
        }
    }

    public static class NotificationsPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_notification);
            // Without this the fragment would not receive onOptionsItemSelected, and up would
            // reach no handler that finishes the screen.
            setHasOptionsMenu(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // While attached, getActivity is the hosting NotificationsActivity, so finishing
                // it closes the whole settings screen.
                getActivity().finish();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
