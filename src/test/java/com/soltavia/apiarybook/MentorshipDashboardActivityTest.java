/*
 * Drives the mentorship screens through AppHost against the test backend: saving my own mentor
 * profile and its form checks, the sign-in and subscription gates on search, messages and the
 * mentor list, paging through other members' offers, and opening one offer to write to its mentor.
 * Offers by other members are created straight through the API as their own accounts, so the
 * member signed in on the phone meets them only through the screens. Lists and forms fill in
 * asynchronously, so values are waited for before they are compared.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.UserActivityTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.soltavia.apiarybook.mentorship.Mentorship;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Mentorship: the dashboard, my mentor profile, the mentor list and one mentor's offer. */
@RunWith(RobolectricTestRunner.class)
public class MentorshipDashboardActivityTest {

    /**
     * Reads what an editable field holds now, by view id.
     */
    private static String text(AppHost host, String id) {
        return host.<EditText>view(id).getText().toString();
    }

    /** A member who offers mentoring from another phone. */
    private static void mentor(String name, String topics) throws Exception {
        // Logs the new account in over the API with the shared password, so the offer belongs to
        // that account and not to whoever is signed in on the phone.
        String email = Accounts.account(name);
        String token = Accounts.api().loginWithPassword("password", email, Accounts.PASSWORD).execute().body().getAccessToken();
        Mentorship offer = new Mentorship();
        offer.setAbout("Keeping bees for 20 years");
        offer.setTopics(topics);
        // Checking for 200 stops the test here if the backend refused the offer, rather than later
        // when a list comes up short.
        assertEquals(200, Accounts.api().createMentorship("Bearer " + token, offer).execute().code());
    }

    @Test
    public void offersMyMentoring() throws Exception {
        // An unpaid member is enough to reach and save one's own profile.
        Members.signedIn("Ann", false);
        AppHost host = AppHost.open(CommunityActivity.class).click("community_mentorship_LinearLayout").click("mentorship_profile");
        // Both fields start empty, so the first save shows the about error; once about is filled,
        // the next save shows the topics error, so the two checks must run in this order.
        host.waitFor(() -> host.view("mentorship_save_button").isEnabled()).click("mentorship_save_button");
        assertEquals(string(R.string.mentorship_about_error), AppHost.toast());
        host.type("mentorship_about", "Keeping bees since 1999").click("mentorship_save_button");
        assertEquals(string(R.string.mentorship_topics_error), AppHost.toast());

        // With both fields filled the save goes through and the screen returns to the dashboard;
        // reopening the profile loads the saved offer again, which is why the topics field is
        // awaited before comparing.
        host.type("mentorship_topics", "Queens, swarms").click("mentorship_save_button");
        host.waitFor(() -> host.top() instanceof MentorshipDashboardActivity).click("mentorship_profile");
        host.waitFor(() -> text(host, "mentorship_topics").length() > 0);
        assertEquals("Queens, swarms", text(host, "mentorship_topics"));
        assertEquals("Keeping bees since 1999", text(host, "mentorship_about"));
    }

    @Test
    public void aNewMentorProfileIsSavedOnceAnExpiredTokenIsRenewed() throws Exception {
        Members.signedIn("Ann", false);
        AppHost host = AppHost.open(MentorshipDashboardActivity.class).click("mentorship_profile");
        host.waitFor(() -> host.view("mentorship_save_button").isEnabled());
        // Storing an access token the backend rejects makes the save meet an expired session; the
        // test passes only if the token is renewed and the save still ends on the dashboard with
        // the saved toast.
        Accounts.prefs().setAccessToken("expired");
        host.type("mentorship_about", "Keeping bees since 1999").type("mentorship_topics", "Queens, swarms").click("mentorship_save_button");
        host.waitFor(() -> host.top() instanceof MentorshipDashboardActivity);
        assertEquals(string(R.string.service_saved), AppHost.toast());
    }

    @Test
    public void searchAndMessagesNeedASubscription() throws Exception {
        // With no one signed in, search sends the user to the account screen instead.
        AppHost host = AppHost.open(MentorshipDashboardActivity.class).click("mentorship_search");
        assertEquals(AccountActivity.class, host.top().getClass());

        Members.signedIn("Ann", false);
        // For an unpaid member all three buttons show the subscription tip fragment instead of
        // opening their screens.
        for (String button : new String[] {"mentorship_search", "mentorship_messages", "mentorship_list"}) {
            AppHost unpaid = AppHost.open(MentorshipDashboardActivity.class).click(button);
            assertTrue(button, Members.subscriptionTip(unpaid));
        }

        // A paid member gets through: messages opens the conversations screen, while the list
        // button only shows the available-soon toast.
        Members.signedIn("Cid", true);
        assertEquals(MessagesActivity.class, AppHost.open(MentorshipDashboardActivity.class).click("mentorship_messages").top().getClass());
        AppHost.open(MentorshipDashboardActivity.class).click("mentorship_list");
        assertEquals(string(R.string.available_soon), AppHost.toast());
    }

    @Test
    public void browsesMentorsPageByPage() throws Exception {
        // Eleven offers are one more than the first page, whose count label reads 10.
        for (int i = 0; i < 11; i++) {
            mentor("Mentor" + i, "Topic " + i);
        }
        Members.signedIn("Ann", true);
        AppHost host = AppHost.open(MentorshipDashboardActivity.class).click("mentorship_search");
        host.waitFor(() -> host.screenText().contains("10 " + string(R.string.mentorship_no)));
        ListView list = host.view("mentorships_listView");
        // Selecting row 9, the last of the first page, makes the screen load the next page; the
        // label must follow the grown adapter, and the eleventh item must differ from the first so
        // the page was not simply repeated.
        list.setSelection(9);
        host.waitFor(() -> list.getAdapter().getCount() > 10);
        assertTrue(host.screenText(), host.screenText().contains(list.getAdapter().getCount() + " " + string(R.string.mentorship_no)));
        assertNotEquals(((Mentorship) list.getAdapter().getItem(0)).getId(), ((Mentorship) list.getAdapter().getItem(10)).getId());

        // Refresh drops the later pages and reloads only the first ten.
        host.click("mentorships_refresh_button").waitFor(() -> host.screenText().contains("10 " + string(R.string.mentorship_no)));
        assertEquals(10, list.getAdapter().getCount());
    }

    @Test
    public void readsAMentorsOfferAndWritesToThem() throws Exception {
        // Mia's offer makes sure the list is not empty; the test then checks whatever row comes
        // first rather than assuming it is hers.
        mentor("Mia", "Queens");
        Members.signedIn("Ann", true);
        AppHost host = AppHost.open(MentorshipsActivity.class);
        host.waitFor(() -> host.<ListView>view("mentorships_listView").getAdapter().getCount() > 0);
        Mentorship first = (Mentorship) host.<ListView>view("mentorships_listView").getAdapter().getItem(0);
        Members.tap(host, "mentorships_listView", 0, null).waitFor(() -> text(host, "mentorship_topics").length() > 0);
        assertEquals(first.getName(), host.<android.widget.TextView>view("mentorship_name").getText().toString());
        assertEquals(first.getTopics(), text(host, "mentorship_topics"));

        // The message button opens a conversation addressed by the offer's user id, passed as the
        // participantid extra.
        host.click("mentorship_message");
        assertEquals(MessageActivity.class, host.top().getClass());
        assertEquals(first.getUserId(), host.top().getIntent().getStringExtra("participantid"));
    }
}
