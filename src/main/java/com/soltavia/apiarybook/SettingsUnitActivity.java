/*
 * Lets the user pick a weather unit and a sugar syrup measurement from single-choice dialogs and
 * stores the choice in AppPreferences. On creation the fragment loads parallel value and title
 * string arrays, caches the two preferences and fills their summaries from the stored values. A
 * click opens a dialog that preselects the stored value. Tapping an item only records the pending
 * value in a field, and only the OK button writes it and refreshes the summary. Each title array
 * shown in a dialog must keep the same order as its value array, because a dialog position is used
 * directly as an index into the value array.
 */
package com.soltavia.apiarybook;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.soltavia.apiarybook.util.AppPreferences;

import java.util.Arrays;

public class SettingsUnitActivity extends AppCompatActivity {

    public static class SettingsUnitPreferenceFragment extends PreferenceFragmentCompat {
        /**
         * Values and titles are parallel arrays: the value at an index is what gets stored, the
         * title at the same index is what the user sees.
         */
        private String[] sugarSyrupMeasurementTitles;
        private String[] sugarSyrupMeasurementValues;
        private String[] weatherUnitTitles;
        private String[] weatherUnitValues;
        /**
         * Pending choices: reset to the stored value when a dialog opens or a summary refreshes,
         * overwritten by each item tap, and written out only on OK.
         */
        private String selectedWeatherUnit = null;
        private String selectedSugarSyrupMeasurement = null;
        private Preference weatherUnitPreference = null;
        private Preference sugarSyrupPreference = null;
        private AppPreferences appPreferences = null;

        private boolean onWeatherUnitPreferenceClick(Preference preference) {
            showWeatherUnitDialog();
            return true;
        }

        private boolean onSugarSyrupPreferenceClick(Preference preference) {
            showSugarSyrupDialog();
            return true;
        }

        private void onSugarSyrupItemChosen(DialogInterface dialogInterface, int i) {
            // The position i comes from the dialog list built from the title array, so it picks
            // the right value only because both arrays share order; position 1, for example,
            // selects the second value.
            this.selectedSugarSyrupMeasurement = this.sugarSyrupMeasurementValues[i];
        }

        private void onSugarSyrupConfirmed(DialogInterface dialogInterface, int i) {
            // Writes whatever is pending; if the user presses OK without tapping an item, this is
            // the value read when the dialog opened, so the stored setting is rewritten unchanged.
            this.appPreferences.setMeasurementSystem(this.selectedSugarSyrupMeasurement);
            refreshSugarSyrupSummary();
        }

        private void onWeatherUnitItemChosen(DialogInterface dialogInterface, int i) {
            this.selectedWeatherUnit = this.weatherUnitValues[i];
        }

        private void onWeatherUnitConfirmed(DialogInterface dialogInterface, int i) {
            this.appPreferences.setWeatherUnit(this.selectedWeatherUnit);
            refreshWeatherUnitSummary();
        }

        /**
         * Also resets the pending value to the stored one. The stored value is looked up in the
         * value array and the title at the same index becomes the summary; for a stored value not
         * in the array, indexOf gives -1 and the summary is left as it was.
         */
        private void refreshSugarSyrupSummary() {
            String measurementSystem = this.appPreferences.getMeasurementSystem();
            this.selectedSugarSyrupMeasurement = measurementSystem;
            int indexOf = Arrays.asList(this.sugarSyrupMeasurementValues).indexOf(measurementSystem);
            if (indexOf == -1) {
                return;
            }
            this.sugarSyrupPreference.setSummary(this.sugarSyrupMeasurementTitles[indexOf]);
        }

        /**
         * Same lookup as the sugar syrup summary, applied to the weather unit arrays and
         * preference.
         */
        private void refreshWeatherUnitSummary() {
            String weatherUnit = this.appPreferences.getWeatherUnit();
            this.selectedWeatherUnit = weatherUnit;
            int indexOf = Arrays.asList(this.weatherUnitValues).indexOf(weatherUnit);
            if (indexOf == -1) {
                return;
            }
            this.weatherUnitPreference.setSummary(this.weatherUnitTitles[indexOf]);
        }

        private void showSugarSyrupDialog() {
            String measurementSystem = this.appPreferences.getMeasurementSystem();
            this.selectedSugarSyrupMeasurement = measurementSystem;
            // indexOf gives -1 for a stored value missing from the array, which the single-choice
            // list takes as no item checked.
            int indexOf = Arrays.asList(this.sugarSyrupMeasurementValues).indexOf(measurementSystem);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.sugar_syrup_measurement);
            builder.setIcon(R.drawable.ic_feeding);
            // Items come from the title array resource, while the chosen position is mapped
            // through the value array loaded in onCreatePreferences.
            builder.setSingleChoiceItems(R.array.sugar_syrup_measurement_titles, indexOf, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    SettingsUnitActivity.SettingsUnitPreferenceFragment.this.onSugarSyrupItemChosen(dialogInterface, i);
                }
            });
            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    SettingsUnitActivity.SettingsUnitPreferenceFragment.this.onSugarSyrupConfirmed(dialogInterface, i);
                }
            });
            builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Cancelling keeps the stored value unchanged.
                }
            });
            builder.create().show();
        }

        private void showWeatherUnitDialog() {
            String weatherUnit = this.appPreferences.getWeatherUnit();
            this.selectedWeatherUnit = weatherUnit;
            // Same preselection as the sugar syrup dialog: the stored unit's index, or -1 so that
            // no item is checked.
            int indexOf = Arrays.asList(this.weatherUnitValues).indexOf(weatherUnit);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_weather_unit_title);
            builder.setIcon(R.drawable.ic_weather);
            builder.setSingleChoiceItems(R.array.weather_unit_titles, indexOf, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    SettingsUnitActivity.SettingsUnitPreferenceFragment.this.onWeatherUnitItemChosen(dialogInterface, i);
                }
            });
            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    SettingsUnitActivity.SettingsUnitPreferenceFragment.this.onWeatherUnitConfirmed(dialogInterface, i);
                }
            });
            builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Cancelling keeps the stored value unchanged.
                }
            });
            builder.create().show();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem menuItem) {
            // Only the fixed item id finishes the host activity; any other item goes to the
            // superclass.
            if (menuItem.getItemId() != 16908332) {
                return super.onOptionsItemSelected(menuItem);
            }
            getActivity().finish();
            return true;
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String str) {
            addPreferencesFromResource(R.xml.pref_unit);
            setHasOptionsMenu(true);
            // Must be set before the refresh calls at the end of this method, and every dialog and
            // summary method reads from it.
            this.appPreferences = new AppPreferences(getActivity());
            // All four arrays must be loaded before a summary refresh or a dialog opens, since
            // both index into them.
            this.weatherUnitValues = getResources().getStringArray(R.array.weather_unit_values);
            this.weatherUnitTitles = getResources().getStringArray(R.array.weather_unit_titles);
            this.sugarSyrupMeasurementValues = getResources().getStringArray(R.array.sugar_syrup_measurement_values);
            this.sugarSyrupMeasurementTitles = getResources().getStringArray(R.array.sugar_syrup_measurement_titles);
            // Kept in a field so the confirm handlers can update this preference's summary later;
            // a missing key here would make the next call throw.
            Preference weatherPreference = findPreference("weather");
            this.weatherUnitPreference = weatherPreference;
            weatherPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return SettingsUnitActivity.SettingsUnitPreferenceFragment.this.onWeatherUnitPreferenceClick(preference);
                }
            });
            Preference sugarSyrupPref = findPreference("sugarsyrup");
            this.sugarSyrupPreference = sugarSyrupPref;
            sugarSyrupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return SettingsUnitActivity.SettingsUnitPreferenceFragment.this.onSugarSyrupPreferenceClick(preference);
                }
            });
            // Fills both summaries from the stored values and primes the pending choices before
            // any dialog opens.
            refreshWeatherUnitSummary();
            refreshSugarSyrupSummary();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_settings_unit);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On recreation the restored fragment is reused instead of adding a second one on top of
        // it.
        if (bundle != null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment, new SettingsUnitPreferenceFragment());
        transaction.commit();
    }
}
