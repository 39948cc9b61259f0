/*
 * Shows a toolbar with up navigation and places a RediscoverFragment in the container view.
 */
package com.soltavia.apiarybook;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Hosts RediscoverFragment, which sets the toolbar title through
 * TitleListener.setTitle(String).
 */
public class RediscoverActivity extends AppCompatActivity implements TitleListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rediscover);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, and adding it again would put a second copy in the container.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            Fragment activityFragment = new RediscoverFragment();
            fragmentTransaction.add(R.id.container, activityFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void setTitle(String text) {
        // Writes straight to the support action bar that onCreate installed from the toolbar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(text);
    }
}
