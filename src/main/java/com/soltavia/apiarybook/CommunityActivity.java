/*
 * Acts as a hub for community features. Each row opens its own screen through openScreen, except
 * the share row, which shows a ShareSheet bottom sheet filled with a subject, text and link from
 * string resources. Counts of new posts, mentorship items and messages are read from
 * AppPreferences once in onCreate and shown as labels only when non-zero, so returning from a
 * sub-screen does not refresh them. The screen loads no other data; it only reads stored
 * preference values and starts other activities.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.dialog.ShareSheet;
import com.soltavia.apiarybook.util.AppPreferences;

public class CommunityActivity extends AppCompatActivity {

    /**
     * Source of the three counts shown as labels; assigned in onCreate before they are read.
     */
    private AppPreferences userPrefs = null;

    private LinearLayout profileLayout;
    private LinearLayout teamLayout;
    private LinearLayout mentorshipLayout;
    private LinearLayout eventsLayout;
    private LinearLayout contactsLayout;
    private LinearLayout messagesLayout;
    private LinearLayout shareLayout;
    private LinearLayout usersLayout;
    private LinearLayout helpLayout;

    private TextView postsText;
    private TextView mentorshipText;
    private TextView messagesText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_community);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The home button is drawn as a close icon; onOptionsItemSelected finishes the activity
        // when it is pressed, returning to the previous screen.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);

        userPrefs = new AppPreferences(this);

        postsText = findViewById(R.id.community_posts_TextView);
        mentorshipText = findViewById(R.id.community_mentorship_TextView);
        messagesText = findViewById(R.id.community_messages_TextView);

        profileLayout = findViewById(R.id.community_profile_LinearLayout);
        profileLayout.setOnClickListener((view) -> onProfileClicked(view));

        teamLayout = findViewById(R.id.community_team_LinearLayout);
        teamLayout.setOnClickListener((view) -> onTeamClicked(view));

        mentorshipLayout = findViewById(R.id.community_mentorship_LinearLayout);
        mentorshipLayout.setOnClickListener((view) -> onMentorshipClicked(view));

        eventsLayout = findViewById(R.id.community_events_suggested_LinearLayout);
        eventsLayout.setOnClickListener((view) -> onEventsClicked(view));

        contactsLayout = findViewById(R.id.community_contacts_LinearLayout);
        contactsLayout.setOnClickListener((view) -> onContactsClicked(view));

        messagesLayout = findViewById(R.id.community_messages_LinearLayout);
        messagesLayout.setOnClickListener((view) -> onMessagesClicked(view));

        shareLayout = findViewById(R.id.community_share_LinearLayout);
        shareLayout.setOnClickListener((view) -> onShareClicked(view));

        usersLayout = findViewById(R.id.community_users_LinearLayout);
        usersLayout.setOnClickListener((view) -> onUsersClicked(view));

        helpLayout = findViewById(R.id.community_help_LinearLayout);
        helpLayout.setOnClickListener((view) -> onHelpClicked(view));

        // A count of 0 leaves the label as the layout defines it. A count of 3, for example,
        // becomes the string "3", is formatted into the help_request_new text, and the label is
        // made visible. Mentors and messages follow the same pattern below.
        int postsValue = userPrefs.getPosts();
        if (postsValue != 0) {
            String postsNumberText = "" + postsValue;
            String helpText = String.format(getString(R.string.help_request_new), postsNumberText);
            postsText.setText(helpText);
            postsText.setVisibility(View.VISIBLE);
        }

        int mentorsValue = userPrefs.getMentors();
        if (mentorsValue != 0) {
            String mentorsNumberText = "" + mentorsValue;
            String mentorsText = String.format(getString(R.string.mentorship_new), mentorsNumberText);
            mentorshipText.setText(mentorsText);
            mentorshipText.setVisibility(View.VISIBLE);
        }

        int messagesValue = userPrefs.getMessages();
        if (messagesValue != 0) {
            String messagesNumberText = "" + messagesValue;
            String newMessagesText = String.format(getString(R.string.messages_new), messagesNumberText);
            messagesText.setText(newMessagesText);
            messagesText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each row handler ignores the clicked view and only picks the target screen; all of them
     * except share go through openScreen.
     */
    private void onProfileClicked(View view) {
        openScreen(UserActivity.class);
    }

    private void onTeamClicked(View view) {
        openScreen(TeamDashboardActivity.class);
    }

    private void onMentorshipClicked(View view) {
        openScreen(MentorshipDashboardActivity.class);
    }

    private void onEventsClicked(View view) {
        openScreen(EventsSuggestedActivity.class);
    }

    private void onContactsClicked(View view) {
        openScreen(ContactsActivity.class);
    }

    private void onMessagesClicked(View view) {
        openScreen(MessagesActivity.class);
    }

    private void onShareClicked(View view) {
        shareApp();
    }

    private void onUsersClicked(View view) {
        openScreen(UsersActivity.class);
    }

    /**
     * The help row leads to PostsActivity, which matches the posts count shown in the help label.
     */
    private void onHelpClicked(View view) {
        openScreen(PostsActivity.class);
    }

    /**
     * Fills the sheet's arguments bundle with three string resources under the keys subject, text
     * and address, then shows it under the tag ShareBottomSheet. Passing them as fragment
     * arguments means the fragment manager restores them if the sheet is recreated.
     */
    private void shareApp() {
        String subject = getString(R.string.about_share_subject);
        String textValue = getString(R.string.about_share_googleplay);
        String addressValue = getString(R.string.about_share_googleplay_url);

        ShareSheet shareSheet = new ShareSheet();

        Bundle shareArguments = new Bundle();
        shareArguments.putString("subject", subject);
        shareArguments.putString("text", textValue);
        shareArguments.putString("address", addressValue);

        shareSheet.setArguments(shareArguments);
        shareSheet.show(getSupportFragmentManager(), "ShareBottomSheet");
    }

    /**
     * Starts the given activity class with an explicit intent and no extras; this screen stays on
     * the back stack underneath it.
     */
    private void openScreen(Class screen) {
        Intent screenIntent = new Intent(this, screen);
        startActivity(screenIntent);
    }
}
