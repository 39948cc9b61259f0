/*
 * Shows the backup settings screen loaded from pref_backup. Each entry opens an in-app screen for
 * local or cloud backup and restore, except one that opens the system privacy settings. The
 * activity adds the fragment only on first creation. The fragment binds one listener per key, each
 * starting an activity and returning true to mark the click handled, and it finishes the host
 * activity on the toolbar's home item.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsBackupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_backup);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Added only without saved state; on recreation the fragment manager restores the existing
        // fragment, and adding again would duplicate it.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment, new SettingsBackupPreferenceFragment());
            transaction.commit();
        }
    }

    public static class SettingsBackupPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_backup);
            // Lets this fragment receive options items such as the home item.
            setHasOptionsMenu(true);

            // Each key must exist in pref_backup; for a missing key findPreference returns null,
            // and setting the listener would throw.
            Preference backupAboutPref = findPreference("backup_about");
            backupAboutPref.setOnPreferenceClickListener(preference -> openAboutBackup(preference));

            Preference backupConfigurePref = findPreference("backup_configure");
            backupConfigurePref.setOnPreferenceClickListener(preference -> openPrivacySettings(preference));

            Preference backupLocalPref = findPreference("backup_local");
            backupLocalPref.setOnPreferenceClickListener(preference -> openLocalBackup(preference));

            Preference restoreLocalPref = findPreference("restore_local");
            restoreLocalPref.setOnPreferenceClickListener(preference -> openLocalRestore(preference));

            Preference backupCloudPref = findPreference("backup_cloud");
            backupCloudPref.setOnPreferenceClickListener(preference -> openCloudBackup(preference));

            Preference restoreCloudPref = findPreference("restore_cloud");
            restoreCloudPref.setOnPreferenceClickListener(preference -> openCloudRestore(preference));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                getActivity().finish();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        private boolean openAboutBackup(Preference preference) {
            startActivity(new Intent(getActivity(), AboutBackupActivity.class));
            return true;
        }

        private boolean openPrivacySettings(Preference preference) {
            // This is the one implicit intent here, aimed at the system privacy settings screen.
            // startActivity throws ActivityNotFoundException if no screen handles that action.
            startActivity(new Intent(android.provider.Settings.ACTION_PRIVACY_SETTINGS));
            return true;
        }

        /**
         * The other openers target explicit in-app activities, ignore the preference argument and
         * return true to consume the click.
         */
        private boolean openLocalBackup(Preference preference) {
            startActivity(new Intent(getActivity(), LocalBackupActivity.class));
            return true;
        }

        private boolean openLocalRestore(Preference preference) {
            startActivity(new Intent(getActivity(), LocalRestoreActivity.class));
            return true;
        }

        private boolean openCloudBackup(Preference preference) {
            startActivity(new Intent(getActivity(), CloudBackupActivity.class));
            return true;
        }

        private boolean openCloudRestore(Preference preference) {
            startActivity(new Intent(getActivity(), CloudRestoreActivity.class));
            return true;
        }
    }
}
