/*
 * Shows a hub screen with three tappable sections that each start another activity. The practices
 * section is gated: with no stored email it sends the user to the account screen, with an email
 * but no active subscription it shows a subscription dialog, and otherwise it opens the best
 * practices screen. onCreate also shows a badge with the count of new practices read from stored
 * preferences when that count is not zero.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.dialog.SubscriptionTipDialog;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.SubscriptionHelper;

public class AcademyActivity extends AppCompatActivity {
    private LinearLayout practicesLayout = null;
    private TextView bestPracticesTextView = null;
    private LinearLayout toolsLayout = null;
    private LinearLayout cardLayout = null;

    private AppPreferences userPreferences = null;

    /**
     * Sign-in is checked before the subscription, so a signed-out user always lands on the account
     * screen; an empty email is the signed-out marker that logout stores.
     */
    private void openPractices(View view) {
        Class<?> cls;
        String userEmail = userPreferences.getUserEmail();

        if (userEmail.isEmpty())
            cls = AccountActivity.class;
        else if (!SubscriptionHelper.isActive(this)) {
            showSubscriptionDialog();
            return;
        } else
            cls = BestPracticesActivity.class;

        openActivity(cls);
    }

    private void openTools(View view) {
        openActivity(SugarSyrupActivity.class);
    }

    private void openCard(View view) {
        openActivity(CardActivity.class);
    }

    private void showSubscriptionDialog() {
        try {
            // Showing a dialog fragment can throw, for instance after the activity has saved its
            // state; the error is then only logged and no dialog appears.
            SubscriptionTipDialog dialogFragment = new SubscriptionTipDialog();
            dialogFragment.show(getSupportFragmentManager(), "SubscriptionDialogFragment");
        } catch (Exception e) {
            Log.e("AcademyActivity", e.toString());
        }
    }

    private void openActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_academy);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The up button shows a close icon instead of the back arrow.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);

        userPreferences = new AppPreferences(this);

        practicesLayout = (LinearLayout) findViewById(R.id.academy_practices_LinearLayout);
        practicesLayout.setOnClickListener((View view) -> openPractices(view));

        bestPracticesTextView = (TextView) findViewById(R.id.academy_bestpractices_TextView);
        // The badge stays hidden at 0; a count of 3 is turned into the string "3" for the format's
        // placeholder and the badge is shown.
        int bestPractices = userPreferences.getBestPractices();
        if (bestPractices != 0) {
            bestPracticesTextView.setText(String.format(getString(R.string.practices_new), "" + bestPractices));
            bestPracticesTextView.setVisibility(View.VISIBLE);
        }

        toolsLayout = (LinearLayout) findViewById(R.id.academy_tools_LinearLayout);
        toolsLayout.setOnClickListener((View view) -> openTools(view));

        cardLayout = (LinearLayout) findViewById(R.id.academy_card_LinearLayout);
        cardLayout.setOnClickListener((View view) -> openCard(view));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
