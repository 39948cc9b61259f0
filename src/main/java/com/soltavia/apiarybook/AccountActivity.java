/*
 * Lets the user sign in, register, sign out or skip, and opens terms and privacy pages. onCreate
 * wires the views and picks the warning text from the "skip" intent extra; the signed-out layout
 * is the default. onResume switches to the signed-in layout whenever a stored email exists, so
 * returning from login or registration updates the screen. logout clears stored credentials,
 * subscription data and counters, cancels the periodic subscription work and switches the layout
 * back.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.subscription.SubscriptionScheduler;
import com.soltavia.apiarybook.util.AppPreferences;

/*
Implements and manages the user account options
 */

public class AccountActivity extends AppCompatActivity {
    private TextView warningTextView = null;
    private TextView introTextView = null;
    private TextView manageTextView = null;
    private Button loginButton = null;
    private Button registerButton = null;
    private Button logoutButton = null;
    private Button skipButton = null;
    private TextView termsTextView = null;
    private TextView privacyTextView = null;

    private LinearLayout skipWarningLayout = null;

    private AppPreferences userPreferences = null;

    /**
     * Despite its name, this only cancels the periodic work of SubscriptionScheduler; no screen is
     * opened.
     */
    private void openSubscriptionManager() {
        SubscriptionScheduler mScheduler = new SubscriptionScheduler(this);
        mScheduler.cancelPeriodic();
    }

    private void openUser(View view) {
        openActivity(UserActivity.class);
    }

    private void openLogin(View view) {
        openActivity(LoginActivity.class);
    }

    private void openRegister(View view) {
        openActivity(RegisterActivity.class);
    }

    /**
     * Empty strings are the signed-out state, since onResume and the academy screen test the email
     * with isEmpty; the limit goes back to 10 and the counters to 0, which also hides the academy
     * badge.
     */
    private void logout(View view) {
        userPreferences.setUserEmail("");
        userPreferences.setUserPassword("");
        userPreferences.setAccessToken("");
        userPreferences.setAccessTokenExpires("");
        userPreferences.setRefreshToken("");
        userPreferences.setCloudLastBackup(0L);
        userPreferences.setSubscriptionTitle("");
        userPreferences.setSubscriptionStatus("");
        userPreferences.setSubscriptionEndDate("");
        userPreferences.setSubscriptionLimit(10);
        userPreferences.setBestPractices(0);
        userPreferences.setMentors(0);
        userPreferences.setMessages(0);
        userPreferences.setPosts(0);

        openSubscriptionManager();

        // Reverses what onResume does for a signed-in user, since onResume never switches back to
        // the signed-out layout itself.
        loginButton.setVisibility(View.VISIBLE);
        registerButton.setVisibility(View.VISIBLE);
        logoutButton.setVisibility(View.GONE);
        introTextView.setText(getString(R.string.account_intro));
        manageTextView.setVisibility(View.GONE);
        skipWarningLayout.setVisibility(View.VISIBLE);
    }

    private void skipLogin(View view) {
        finish();
    }

    private void openTerms(View view) {
        openUrl("https://web.hive-journal.example/Terms");
    }

    private void openPrivacy(View view) {
        openUrl("https://web.hive-journal.example/Privacy");
    }

    private void openUrl(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        if (intent.resolveActivity(getPackageManager()) != null)
            startActivity(intent);
    }

    private void openActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        userPreferences = new AppPreferences(this);

        warningTextView = (TextView) findViewById(R.id.account_warning);
        skipWarningLayout = (LinearLayout) findViewById(R.id.account_skip_warning);

        // Only the values "explore" and "use" change the warning; any other value, or no extra,
        // leaves the layout's own text.
        String skip = getIntent().getStringExtra("skip");
        if ( skip != null) {
            switch (skip) {
                case "explore":
                    warningTextView.setText(getString(R.string.account_warning_explore));
                    break;
                case "use":
                    warningTextView.setText(getString(R.string.account_warning_use));
                    break;
            }
        }

        introTextView = (TextView) findViewById(R.id.account_intro);

        manageTextView = (TextView) findViewById(R.id.account_manage);
        // OR-ing the underline flag keeps the paint flags already set.
        manageTextView.setPaintFlags(manageTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        manageTextView.setOnClickListener((View view) -> openUser(view));

        loginButton = (Button) findViewById(R.id.account_login);
        loginButton.setOnClickListener((View view) -> openLogin(view));

        registerButton = (Button) findViewById(R.id.account_register);
        registerButton.setOnClickListener((View view) -> openRegister(view));

        logoutButton = (Button) findViewById(R.id.account_logout);
        logoutButton.setOnClickListener((View view) -> logout(view));

        skipButton = (Button) findViewById(R.id.account_skip);
        skipButton.setOnClickListener((View view) -> skipLogin(view));

        termsTextView = (TextView) findViewById(R.id.account_terms);
        termsTextView.setPaintFlags(termsTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        termsTextView.setOnClickListener((View view) -> openTerms(view));

        privacyTextView = (TextView) findViewById(R.id.account_privacy);
        privacyTextView.setPaintFlags(privacyTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyTextView.setOnClickListener((View view) -> openPrivacy(view));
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

    @Override
    public void onResume() {
        super.onResume();

        // Runs on each return to the screen, so a sign-in finished in another activity shows up
        // here without recreating this one.
        String userEmail = userPreferences.getUserEmail();

        if ( !userEmail.isEmpty() ) {
            String userSigned = String.format(getString(R.string.account_signed), userEmail);

            loginButton.setVisibility(View.GONE);
            registerButton.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
            introTextView.setText(userSigned);
            manageTextView.setVisibility(View.VISIBLE);
            skipWarningLayout.setVisibility(View.GONE);
        }
    }
}
