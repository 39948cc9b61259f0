/*
 * Shows a top-level settings screen whose four entries each open a separate settings activity. The
 * activity sets up its toolbar with an up arrow and, on a first creation only, adds the preference
 * fragment into the fragment container. On recreation the fragment manager restores the existing
 * fragment, so none is added twice. The fragment inflates its entries from an XML resource, looks
 * each one up by key and attaches a click listener that starts the matching activity and reports
 * the click as handled.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsPreferencesActivity extends AppCompatActivity {

    public static class SettingsPreferencesPreferenceFragment extends PreferenceFragmentCompat {
        /**
         * Each open method ignores its argument, starts its target activity from the host activity
         * and returns true so the preference library treats the click as consumed.
         */
        private boolean openNotificationsSettings(Preference preference) {
            Intent intent = new Intent(getActivity(), NotificationsActivity.class);
            startActivity(intent);
            return true;
        }

        private boolean openDashboardSettings(Preference preference) {
            Intent intent = new Intent(getActivity(), SettingsDashboardActivity.class);
            startActivity(intent);
            return true;
        }

        private boolean openAppSettings(Preference preference) {
            Intent intent = new Intent(getActivity(), SettingsAppActivity.class);
            startActivity(intent);
            return true;
        }

        private boolean openUnitSettings(Preference preference) {
            Intent intent = new Intent(getActivity(), SettingsUnitActivity.class);
            startActivity(intent);
            return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem menuItem) {
            // Only the single fixed item id closes the host activity; every other item is passed
            // on to the superclass unchanged.
            if (menuItem.getItemId() != 16908332) {
                return super.onOptionsItemSelected(menuItem);
            }
            getActivity().finish();
            return true;
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String str) {
            addPreferencesFromResource(R.xml.pref_preferences);
            // Needed so this fragment receives options item callbacks at all, including the one
            // that finishes the host activity.
            setHasOptionsMenu(true);
            // findPreference returns null when a key is absent from the XML, so each of these four
            // keys must exist in that resource or the listener call throws.
            findPreference("notifications").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return SettingsPreferencesActivity.SettingsPreferencesPreferenceFragment.this.openNotificationsSettings(preference);
                }
            });
            findPreference("dashboard").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return SettingsPreferencesActivity.SettingsPreferencesPreferenceFragment.this.openDashboardSettings(preference);
                }
            });
            findPreference("app").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return SettingsPreferencesActivity.SettingsPreferencesPreferenceFragment.this.openAppSettings(preference);
                }
            });
            findPreference("unit").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return SettingsPreferencesActivity.SettingsPreferencesPreferenceFragment.this.openUnitSettings(preference);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_settings_preferences);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A non-null bundle means the activity is being recreated and the fragment manager has
        // already restored the fragment into the container.
        if (bundle != null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment, new SettingsPreferencesPreferenceFragment());
        transaction.commit();
    }
}
