package com.soltavia.apiarybook;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Dashboard settings screen; preferences come from R.xml.pref_dashboard with no click handling of
 * their own.
 */
public class SettingsDashboardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_dashboard);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.s(true);

        // On recreation the fragment manager restores the fragment, so adding it again would stack
        // a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.b(R.id.fragment, new SettingsDashboardPreferenceFragment());
            transaction.i();
        }
    }

    public static class SettingsDashboardPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            I1(R.xml.pref_dashboard);
            t1(true);
        }

        @Override
        public boolean A0(MenuItem item) {
            int id = item.getItemId();
            // Only the home item is handled here; other items go to the superclass.
            if (id == android.R.id.home) {
                n().finish();
                return true;
            }
            return super.A0(item);
        }
    }
}
