/*
 * Shows the mentorship hub: a badge with the stored count of new mentors, and four buttons that
 * each send the user onward. Every button first sends a user with no stored email to
 * AccountActivity. After that the profile button opens MentorshipMentorActivity directly. Search,
 * messages and mentor list also need SubscriptionHelper.isActive, and show a subscription tip
 * dialog when it is false.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.dialog.SubscriptionTipDialog;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.SubscriptionHelper;

public class MentorshipDashboardActivity extends AppCompatActivity
{
    private Button profileButton;
    private Button searchButton;
    private Button messagesButton;
    private Button mentorListButton;
    private TextView mentorsBadge;
    private AppPreferences session = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mentorship_dashboard);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Enables the toolbar up arrow, whose click arrives in onOptionsItemSelected as
        // android.R.id.home and finishes the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        session = new AppPreferences(MentorshipDashboardActivity.this);
        mentorsBadge = (TextView) findViewById(R.id.mentorship_mentors_TextView);
        // The badge is filled and made visible only for a non-zero count; for zero its visibility
        // is left as the layout sets it. For 3 the mentorship_new string is formatted with "3".
        int mentors = session.getMentors();
        if (mentors != 0)
        {
            mentorsBadge.setText(String.format(getString(R.string.mentorship_new), "" + mentors));
            mentorsBadge.setVisibility(View.VISIBLE);
        }
        profileButton = (Button) findViewById(R.id.mentorship_profile);
        profileButton.setOnClickListener(view -> openProfile(view));
        searchButton = (Button) findViewById(R.id.mentorship_search);
        searchButton.setOnClickListener(view -> openSearch(view));
        messagesButton = (Button) findViewById(R.id.mentorship_messages);
        messagesButton.setOnClickListener(view -> openMessages(view));
        mentorListButton = (Button) findViewById(R.id.mentorship_list);
        mentorListButton.setOnClickListener(view -> openMentorList(view));
    }

    private void openProfile(View view)
    {
        if (session.getUserEmail().isEmpty())
            openScreen(AccountActivity.class);
        else
            startActivity(new Intent(this, MentorshipMentorActivity.class));
    }

    private void openSearch(View view)
    {
        if (session.getUserEmail().isEmpty())
            openScreen(AccountActivity.class);
        else if (SubscriptionHelper.isActive(this))
            startActivity(new Intent(this, MentorshipsActivity.class));
        else
            showSubscriptionDialog();
    }

    private void openMessages(View view)
    {
        if (session.getUserEmail().isEmpty())
            openScreen(AccountActivity.class);
        else if (SubscriptionHelper.isActive(this))
            startActivity(new Intent(this, MessagesActivity.class));
        else
            showSubscriptionDialog();
    }

    /**
     * Even with sign-in and an active subscription this only shows an available-soon toast; no
     * screen is opened.
     */
    private void openMentorList(View view)
    {
        if (session.getUserEmail().isEmpty())
            openScreen(AccountActivity.class);
        else if (SubscriptionHelper.isActive(this))
            Toast.makeText(this, getString(R.string.available_soon), Toast.LENGTH_LONG).show();
        else
            showSubscriptionDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows SubscriptionTipDialog through the fragment manager under a fixed tag; any exception
     * thrown while showing it is only logged, so the click then has no visible effect.
     */
    private void showSubscriptionDialog()
    {
        try
        {
            SubscriptionTipDialog dialog = new SubscriptionTipDialog();
            dialog.show(getSupportFragmentManager(), "SubscriptionDialogFragment");
        }
        catch (Exception ex)
        {
            Log.e("MentorshipDashboardActi", ex.toString());
        }
    }
    
    /**
     * Starts the given activity class with no extras; used here for the sign-in redirect.
     */
    private void openScreen(Class screen)
    {
        Intent intent = new Intent(MentorshipDashboardActivity.this, screen);
        startActivity(intent);
    }
}
