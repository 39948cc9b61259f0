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
 * DataChangeListener.setTitle(String).
 */
public class RediscoverActivity extends AppCompatActivity implements DataChangeListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rediscover);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.s(true);

        // Added only on first creation. After recreation the fragment manager restores the
        // fragment itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            Fragment activityFragment = new RediscoverFragment();
            fragmentTransaction.b(R.id.container, activityFragment);
            fragmentTransaction.i();
        }
    }

    @Override
    public void setTitle(String text) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.x(text);
    }
}
