/*
 * Displays two texts taken from the launching intent, one per view, under a toolbar whose up arrow
 * finishes the screen and returns to the caller.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows one item of the assistant: what was found in the apiary ("info") and the advice for it
 * ("advice"), both passed by AssistantFragment.
 */
public class AssistantActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assistant);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        TextView infoView = findViewById(R.id.assistant_info);
        // getStringExtra yields null for a missing extra, and setText(null) leaves the view empty,
        // so a caller that omits either text gets a blank area rather than a crash.
        infoView.setText(intent.getStringExtra("info"));

        TextView adviceView = findViewById(R.id.assistant_advice);
        adviceView.setText(intent.getStringExtra("advice"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
