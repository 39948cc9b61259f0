/*
 * Checks how the online community screens react when nobody is signed in, when the access token
 * has expired but can be renewed, and when renewal is refused. screens pairs each screen class
 * with a regular expression its loaded text must match, plus any intent extras, and load opens one
 * screen and waits until it shows that text or the login screen. Tokens are set through
 * Accounts.prefs() before each load, so every screen starts from the expired state.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.UserActivityTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the online community screens deal with a missing account and an expired access token. */
@RunWith(RobolectricTestRunner.class)
public class TokenRenewalTest {

    /** Screens that load as they open, with what they show once loaded (a pattern) and their intent's extras. */
    private static Object[][] screens() throws Exception {
        // The published practice and the second account's id supply the extras for the screens
        // that open on a single practice or conversation.
        String practice = AppHost.backend().publishBestPractice("Swarm control", "Split early", "Make a split in May");
        String bob = Members.idOf(Accounts.account("Bob"));
        return new Object[][] {
            {UserActivity.class, "Ann Bee"},
            {UserProfileActivity.class, "Bee"},
            {UsersActivity.class, string(R.string.practices_no) + "|" + string(R.string.practices_zero)},
            {MessagesActivity.class, string(R.string.messages_zero)},
            {PostsActivity.class, string(R.string.practices_no) + "|" + string(R.string.practices_zero)},
            {BestPracticesActivity.class, string(R.string.practices_no) + "|" + string(R.string.practices_zero)},
            {TeamsActivity.class, string(R.string.team_zero)},
            {MentorshipsActivity.class, string(R.string.mentorship_no) + "|" + string(R.string.mentorship_zero)},
            {AdoptActivity.class, string(R.string.adopt_not_enrolled)},
            {MessageActivity.class, string(R.string.messages_zero), "participantid", bob},
            {BestPracticeActivity.class, string(R.string.comment_first), "id", practice},
            {BestPracticeCommentsActivity.class, string(R.string.practices_zero), "id", practice},
        };
    }

    @SuppressWarnings("unchecked")
    private static AppHost load(Object[] screen) {
        // Copies the row from index 2 on into a String array, turning its key and value pairs into
        // the open call's extras; a row with two entries gives an empty array.
        String[] extras = java.util.Arrays.copyOfRange(screen, 2, screen.length, String[].class);
        AppHost host = AppHost.open((Class<? extends Activity>) screen[0], extras);
        // The pattern is wrapped as (?s).*(pattern).*, so a pipe inside it acts as alternation and
        // the dot also matches line breaks in the screen text.
        return host.waitFor(() -> host.top() instanceof LoginActivity || host.screenText().matches("(?s).*(" + screen[1] + ").*"));
    }

    @Test
    public void signedOutMembersAreSentToTheAccountScreen() {
        for (Class<? extends Activity> screen : java.util.List.of(UserActivity.class, UserProfileActivity.class, UserShortBioActivity.class,
                UserSocialLinksActivity.class, UserPublicActivity.class, UsersActivity.class, TeamDashboardActivity.class, TeamsActivity.class,
                TeamUsersActivity.class, MessagesActivity.class, MentorshipsActivity.class, PostsActivity.class, BestPracticesActivity.class,
                AdoptActivity.class)) {
            // The simple class name is the failure message, naming the screen that did not lead to
            // the account screen.
            assertEquals(screen.getSimpleName(), AccountActivity.class, AppHost.open(screen).top().getClass());
        }
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheScreenLoads() throws Exception {
        Members.signedIn("Ann", false);
        for (Object[] screen : screens()) {
            // with the refresh token, else with the stored email and password
            for (String refresh : new String[] {Accounts.prefs().getRefreshToken(), ""}) {
                Accounts.prefs().setAccessToken("expired");
                Accounts.prefs().setRefreshToken(refresh);
                AppHost host = load(screen);
                // Both the class and the expected text must match, so ending on the login screen
                // fails this check.
                assertTrue(screen[0] + " " + refresh + "\n" + host.screenText(), host.top().getClass() == screen[0]
                        && host.screenText().matches("(?s).*(" + screen[1] + ").*"));
            }
        }
    }

    @Test
    public void aRefusedRenewalAsksToSignInAgain() throws Exception {
        Members.signedIn("Ann", false);
        for (Object[] screen : screens()) {
            Accounts.prefs().setAccessToken("expired");
            // A refresh token the backend refuses must end on the login screen for every screen
            // listed.
            Accounts.prefs().setRefreshToken("used");
            assertEquals(screen[0].toString(), LoginActivity.class, load(screen).top().getClass());
        }
    }
}
