/*
 * Shows the top-level settings screen loaded from pref_settings and sends each entry to its own
 * activity, including SettingsAboutActivity for the about screen. The activity adds the preference
 * fragment only on first creation. The fragment binds one click listener per key, each starting an
 * activity and returning true to mark the click handled. The toolbar's home item, received by the
 * fragment, finishes the host activity.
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

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Added only without saved state, because the fragment manager restores the fragment on
        // recreation and a second add would duplicate it.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment, new SettingsPreferenceFragment());
            transaction.commit();
        }
    }

    public static class SettingsPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_settings);
            // This call lets the fragment receive options items, including the home item handled
            // below.
            setHasOptionsMenu(true);

            // Every key here must exist in pref_settings; findPreference returns null for a
            // missing key, and the listener call would then throw.
            Preference accountPref = findPreference("account");
            accountPref.setOnPreferenceClickListener(preference -> openAccount(preference));

            Preference preferencesPref = findPreference("preferences");
            preferencesPref.setOnPreferenceClickListener(preference -> openPreferences(preference));

            Preference backupSettingsPref = findPreference("backup_settings");
            backupSettingsPref.setOnPreferenceClickListener(preference -> openBackupSettings(preference));

            Preference cloudSyncPref = findPreference("cloud_sync");
            cloudSyncPref.setOnPreferenceClickListener(preference -> openCloudSync(preference));

            // This entry opens SubscriptionActivity, while the about screen's subscription entry
            // opens SubscriptionPlansActivity.
            Preference subscriptionPref = findPreference("subscription");
            subscriptionPref.setOnPreferenceClickListener(preference -> openSubscription(preference));

            Preference aboutPref = findPreference("about");
            aboutPref.setOnPreferenceClickListener(preference -> openAboutScreen(preference));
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

        /**
         * Each opener ignores its preference argument and returns true so the click is treated as
         * handled.
         */
        private boolean openAccount(Preference preference) {
            startActivity(new Intent(getActivity(), AccountActivity.class));
            return true;
        }

        private boolean openPreferences(Preference preference) {
            startActivity(new Intent(getActivity(), SettingsPreferencesActivity.class));
            return true;
        }

        private boolean openBackupSettings(Preference preference) {
            startActivity(new Intent(getActivity(), SettingsBackupActivity.class));
            return true;
        }

        private boolean openCloudSync(Preference preference) {
            startActivity(new Intent(getActivity(), CloudSyncActivity.class));
            return true;
        }

        private boolean openSubscription(Preference preference) {
            startActivity(new Intent(getActivity(), SubscriptionActivity.class));
            return true;
        }

        private boolean openAboutScreen(Preference preference) {
            startActivity(new Intent(getActivity(), SettingsAboutActivity.class));
            return true;
        }
    }
}
