/*
 * Hosts a preference screen loaded from pref_about whose entries each open another activity. The
 * activity adds the fragment only on first creation. The fragment looks up each entry by key and
 * attaches a click listener that starts the matching activity and returns true to mark the click
 * handled. Pressing the toolbar's home item in the fragment finishes the host activity.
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

public class SettingsAboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Added only without saved state. After recreation the fragment manager restores the
        // existing fragment, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment, new SettingsAboutPreferenceFragment());
            transaction.commit();
        }
    }

    public static class SettingsAboutPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_about);
            // Opting into the options menu lets this fragment receive the toolbar's home item in
            // onOptionsItemSelected.
            setHasOptionsMenu(true);

            // Every key used here must exist in pref_about; findPreference returns null for a
            // missing key, and the next call would then throw.
            Preference languagesPref = findPreference("languages");
            languagesPref.setOnPreferenceClickListener(preference -> openLanguages(preference));

            Preference aboutPref = findPreference("about");
            aboutPref.setOnPreferenceClickListener(preference -> openAbout(preference));

            Preference helpPref = findPreference("help");
            helpPref.setOnPreferenceClickListener(preference -> openHelp(preference));

            Preference productTourPref = findPreference("producttour");
            productTourPref.setOnPreferenceClickListener(preference -> openProductTour(preference));

            Preference mindTheBeesPref = findPreference("mindthebees");
            mindTheBeesPref.setOnPreferenceClickListener(preference -> openMindTheBees(preference));

            // This entry leads to SubscriptionPlansActivity, while the subscription entry in the
            // main settings leads to SubscriptionActivity.
            Preference subscriptionPref = findPreference("subscription");
            subscriptionPref.setOnPreferenceClickListener(preference -> openSubscription(preference));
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
         * Each opener ignores its preference argument and returns true so the click counts as
         * handled.
         */
        private boolean openLanguages(Preference preference) {
            startActivity(new Intent(getActivity(), AboutLanguagesActivity.class));
            return true;
        }

        private boolean openAbout(Preference preference) {
            startActivity(new Intent(getActivity(), AboutActivity.class));
            return true;
        }

        private boolean openHelp(Preference preference) {
            startActivity(new Intent(getActivity(), HelpActivity.class));
            return true;
        }

        private boolean openProductTour(Preference preference) {
            startActivity(new Intent(getActivity(), ProductTourActivity.class));
            return true;
        }

        private boolean openMindTheBees(Preference preference) {
            startActivity(new Intent(getActivity(), MindTheBeesActivity.class));
            return true;
        }

        private boolean openSubscription(Preference preference) {
            startActivity(new Intent(getActivity(), SubscriptionPlansActivity.class));
            return true;
        }
    }
}
