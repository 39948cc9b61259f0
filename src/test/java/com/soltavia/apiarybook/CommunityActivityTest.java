/*
 * Robolectric tests drive the community screens through AppHost. Preference counters feed the
 * hub's "new" lines, help requests are posted and read back from the posts list, and a second
 * signed-in member can message the first. askForHelp is the shared path: it opens the hub, goes to
 * the posts screen, types and sends a request, then waits until the posts screen is back on top.
 * Tests that read the posts list poll with waitFor until the adapter has rows, rather than reading
 * it right after the screen opens.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.UserActivityTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.soltavia.apiarybook.community.model.Post;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The community hub, its help requests and the adopt-a-hive programme. */
@RunWith(RobolectricTestRunner.class)
public class CommunityActivityTest {

    /**
     * Returns only once PostsActivity is the top screen again, so callers check the toast or
     * switch member after the send has gone through.
     */
    private static AppHost askForHelp(String text) {
        AppHost host = AppHost.open(CommunityActivity.class).click("community_help_LinearLayout").click("posts_add_button");
        // The lambda reads host, so host has to be declared in the statement before; this is why
        // the chain is split over two lines.
        return host.type("post_text_EditText", text).click("post_send_Button").waitFor(() -> host.top() instanceof PostsActivity);
    }

    @Test
    public void showsWhatIsNewAndSharesTheApp() {
        // Both counters are set before the hub opens, and the expected lines are the format
        // resources filled with the same numbers as text, "3" and "2".
        Accounts.prefs().setPosts(3);
        Accounts.prefs().setMessages(2);
        AppHost host = AppHost.open(CommunityActivity.class);
        // The first argument is the failure message, so a failing run prints the whole screen
        // text.
        assertTrue(host.screenText(), host.screenText().contains(String.format(string(R.string.help_request_new), "3")));
        assertTrue(host.screenText().contains(String.format(string(R.string.messages_new), "2")));
        assertFalse(host.view("community_mentorship_TextView").isShown());

        host.click("community_share_LinearLayout");
        // The share sheet is looked up by its fragment tag, and its "address" argument has to
        // equal the store link resource.
        Fragment sheet = ((AppCompatActivity) host.top()).getSupportFragmentManager().findFragmentByTag("ShareBottomSheet");
        assertEquals(string(R.string.about_share_googleplay_url), sheet.getArguments().getString("address"));
    }

    @Test
    public void postsAHelpRequest() throws Exception {
        Members.signedIn("Ann", false);
        // Sending before any text is typed must only toast help_request_required.
        AppHost host = AppHost.open(PostsActivity.class).click("posts_add_button").click("post_send_Button");
        assertEquals(string(R.string.help_request_required), AppHost.toast());
        host.click("post_info_ImageView");
        assertEquals(WebActivity.class, host.top().getClass());

        // The nanoTime suffix makes the text unique, so row 0 can be matched to this test's own
        // post.
        String text = "Queenless hive, who has a spare queen? " + System.nanoTime();
        askForHelp(text);
        assertEquals(string(R.string.service_saved), AppHost.toast());
        AppHost posts = AppHost.open(PostsActivity.class);
        posts.waitFor(() -> posts.<ListView>view("posts_listView").getAdapter().getCount() > 0);
        // Row 0 of the list is expected to hold the request that was just sent.
        assertEquals(text, ((Post) posts.<ListView>view("posts_listView").getAdapter().getItem(0)).getDescription());
    }

    @Test
    public void writesToWhoAskedForHelp() throws Exception {
        // Ann's value is kept so her id can be compared with the message screen's participant
        // later.
        String ann = Members.signedIn("Ann", false);
        askForHelp("Who has a spare queen?");
        // Switching to Bob makes Ann's request someone else's post, which is the case the message
        // action is tested on.
        Members.signedIn("Bob", false);
        AppHost host = AppHost.open(CommunityActivity.class).click("community_help_LinearLayout");
        host.waitFor(() -> host.screenText().contains("Who has a spare queen?"));
        assertTrue(host.screenText().contains("Ann Bee"));
        Members.tap(host, "posts_listView", 0, "item_post_message");
        assertEquals(MessageActivity.class, host.top().getClass());
        // The message screen must be addressed to the author of the post, passed in the
        // "participantid" extra.
        assertEquals(Members.idOf(ann), host.top().getIntent().getStringExtra("participantid"));
    }

    @Test
    public void loadsMoreHelpRequestsOnScroll() throws Exception {
        // Bob's token is used to call the API directly, creating eleven posts without the UI: one
        // more than the ten the list first shows.
        String token = Accounts.api().loginWithPassword("password", Accounts.account("Bob"), Accounts.PASSWORD).execute().body().getAccessToken();
        for (int i = 0; i < 11; i++) {
            Post post = new Post();
            post.setText("Request " + i);
            Accounts.api().createPost("Bearer " + token, post).execute();
        }
        Members.signedIn("Ann", false);
        AppHost host = AppHost.open(PostsActivity.class);
        host.waitFor(() -> host.screenText().contains("10 " + string(R.string.practices_no)));
        ListView list = host.view("posts_listView");
        // Selecting row 9, the last row of the first ten, is what the test expects to load more;
        // it then waits until the adapter holds more than ten rows.
        list.setSelection(9);
        host.waitFor(() -> list.getAdapter().getCount() > 10);
        assertTrue(host.screenText(), host.screenText().contains(list.getAdapter().getCount() + " " + string(R.string.practices_no)));
        // Rows 0 and 10 must differ, so the extra rows are new posts, not a repeat of the first
        // page.
        assertNotEquals(((Post) list.getAdapter().getItem(0)).getDescription(), ((Post) list.getAdapter().getItem(10)).getDescription());
    }

    @Test
    public void enrolsInAdoptAHive() throws Exception {
        Members.signedIn("Ann", false);
        AppHost host = AppHost.open(AdoptActivity.class);
        host.waitFor(() -> host.screenText().contains(string(R.string.adopt_not_enrolled)));
        host.click("adopt_enroll").waitFor(() -> host.screenText().contains(string(R.string.adopt_enrolled)));
        assertEquals(string(R.string.adopt_enrolled), AppHost.toast());

        // Opening a fresh screen checks that the enrolment is still shown, not only on the screen
        // where it was made.
        AppHost again = AppHost.open(AdoptActivity.class);
        again.waitFor(() -> again.screenText().contains(string(R.string.adopt_enrolled)));
        assertTrue(again.screenText(), again.screenText().contains(string(R.string.adopt_enrolled)));
    }
}
