/*
 * Lets the user pick an activity from a spinner, add a free-text description and share the two as
 * plain text through the system share chooser. The options menu offers a tip dialog, and the
 * toolbar's navigation button, shown as a close icon, finishes the screen.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.util.KeyboardUtils;

public class DoingActivity extends AppCompatActivity {

    private Spinner activitySpinner;
    private EditText descriptionField;
    private Button shareButton;

    /**
     * Hides the keyboard first so it does not stay open over the chooser. The shared text is the
     * selected item's text, a space, then the description, so "X" and "Y" give "X Y".
     */
    private void shareDoing(View view) {

        KeyboardUtils.hideKeyboard(this);
        try {
            Intent share_intent = new Intent();
            share_intent.setAction(Intent.ACTION_SEND);
            share_intent.setType("text/plain");
            share_intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.doing));
            // getSelectedItem returns null when nothing is selected. The resulting exception is
            // caught below and shown as the share-error toast.
            share_intent.putExtra(Intent.EXTRA_TEXT,
                    activitySpinner.getSelectedItem().toString() + " " +
                            descriptionField.getText());
            // createChooser makes the system show the app picker on every share instead of reusing
            // a default app.
            startActivity(Intent.createChooser(share_intent, getResources().getText(R.string.share_to)));
        } catch (Exception ex) {
            Toast.makeText(this, this.getString(R.string.dashboard_share_error),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void showTip() {
        AlertDialog.Builder dialog =
                new AlertDialog.Builder(this);
        dialog.setTitle(R.string.doing_info);
        dialog.setIcon(R.drawable.ic_feedback);

        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_tip, null);
        TextView tipView = (TextView)dialogLayout.findViewById(R.id.tip_textView);
        // Uses getText, not getString, so any styling in the tip resource is kept.
        tipView.setText(this.getText(R.string.doing_tip));
        dialog.setView(dialogLayout);

        //On click (ok) listener
        dialog.setPositiveButton(R.string.button_ok, (dialogInterface, i) -> dialogInterface.dismiss());
        AlertDialog dl = dialog.create();
        dl.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_doing);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Replaces the usual up arrow with a close icon; pressing it still reaches
        // android.R.id.home and finishes.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);

        this.activitySpinner = (Spinner)findViewById(R.id.doing_activity);
        this.descriptionField = (EditText)findViewById(R.id.doing_description);
        this.shareButton = (Button)findViewById(R.id.doing_button_share);
        shareButton.setOnClickListener(view -> shareDoing(view));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu.
        getMenuInflater().inflate(R.menu.doing, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_tip) {
            showTip();
            return true;
        }

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
