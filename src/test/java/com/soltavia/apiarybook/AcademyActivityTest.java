/*
 * Robolectric tests of the academy screen and its best practices, run against the AppHost test
 * backend with members signed in through Members. They check where each academy tile leads
 * depending on sign-in and subscription, reading, liking and sharing an article, and writing a
 * comment that then shows in the comment list and the article's counts. Articles are published to
 * the backend first and then found on screen by their title or id.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.UserActivityTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.soltavia.apiarybook.model.Article;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The academy and its best practices: the list, one article and its comments. */
@RunWith(RobolectricTestRunner.class)
public class AcademyActivityTest {

    /**
     * The info line sums up likes and comments, and the tests poll it to tell when an article has
     * loaded or changed.
     */
    private static String info(AppHost host) {
        return host.<TextView>view("best_practice_info").getText().toString();
    }

    @Test
    public void bestPracticesNeedASignedInSubscriber() throws Exception {
        // The number of new practices, shown on the tile through practices_new.
        Accounts.prefs().setBestPractices(4);
        AppHost host = AppHost.open(AcademyActivity.class);
        assertTrue(host.screenText().contains(String.format(string(R.string.practices_new), "4")));
        // Not signed in, the practices tile sends the user to the account screen, while the tools
        // and card tiles open without an account.
        assertEquals(AccountActivity.class, host.click("academy_practices_LinearLayout").top().getClass());
        assertEquals(SugarSyrupActivity.class, host.back().click("academy_tools_LinearLayout").top().getClass());
        assertEquals(CardActivity.class, host.back().click("academy_card_LinearLayout").top().getClass());

        // With false the practices tile shows the subscription tip; with true as the second
        // argument it opens the list.
        Members.signedIn("Ann", false);
        AppHost unpaid = AppHost.open(AcademyActivity.class).click("academy_practices_LinearLayout");
        assertTrue(Members.subscriptionTip(unpaid));
        Members.signedIn("Cid", true);
        assertEquals(BestPracticesActivity.class, AppHost.open(AcademyActivity.class).click("academy_practices_LinearLayout").top().getClass());
    }

    @Test
    public void readsAndLikesABestPractice() throws Exception {
        // nanoTime makes the title unique, so a row left by another test can't match.
        String title = "Spring inspection " + System.nanoTime();
        AppHost.backend().publishBestPractice(title, "Check the brood", "Look for eggs and queen cells");
        Members.signedIn("Ann", true);
        AppHost host = AppHost.open(AcademyActivity.class).click("academy_practices_LinearLayout");
        ListView list = host.view("best_practices_listView");
        host.waitFor(() -> list.getAdapter().getCount() > 0);
        // The header shows the row count followed by practices_no.
        assertTrue(host.screenText().contains(list.getAdapter().getCount() + " " + string(R.string.practices_no)));
        int row = 0;
        // Finds the row of the article published above, since other articles may come before it.
        while (!((Article) list.getAdapter().getItem(row)).getTitle().equals(title)) {
            row++;
        }
        Members.tap(host, "best_practices_listView", row, null).waitFor(() -> info(host).length() > 0);
        assertEquals("Look for eggs and queen cells", host.<EditText>view("best_practice_details").getText().toString());
        // An article with no likes and no comments shows only comment_first.
        assertEquals(string(R.string.comment_first), info(host));

        // After one like the line reads "1 " plus action_likes, followed by comment_first because
        // there are still no comments.
        host.click("best_practice_like").waitFor(() -> info(host).startsWith("1 "));
        assertEquals("1 " + string(R.string.action_likes) + ", " + string(R.string.comment_first), info(host));
        host.click("best_practice_share");
        assertTrue(((androidx.appcompat.app.AppCompatActivity) host.top()).getSupportFragmentManager().findFragmentByTag("ShareBottomSheet") != null);
    }

    @Test
    public void commentsOnABestPractice() throws Exception {
        // The backend returns the new article's id, which opens the article screen directly
        // through the "id" extra.
        String id = AppHost.backend().publishBestPractice("Winter feeding", "Fondant", "Put fondant on the frames");
        Members.signedIn("Ann", true);
        AppHost host = AppHost.open(BestPracticeActivity.class, "id", id);
        host.waitFor(() -> info(host).length() > 0).click("best_practice_comment");
        // A new article's comment list starts with practices_zero.
        host.waitFor(() -> host.screenText().contains(string(R.string.practices_zero)));
        host.click("best_practice_comment_ImageButton");
        // Sending an empty comment is refused with the comment_required toast.
        assertEquals(string(R.string.comment_required), AppHost.toast());

        host.type("best_practice_comment_EditText", "Works well for us").click("best_practice_comment_ImageButton");
        // The field is cleared only after the comment is saved, so the toast and the list can be
        // checked once it is empty.
        host.waitFor(() -> host.<EditText>view("best_practice_comment_EditText").length() == 0);
        assertEquals(string(R.string.service_saved), AppHost.toast());
        assertTrue(host.screenText().contains("Works well for us"));
        host.click("best_practice_comments_refresh_button").waitFor(() -> host.screenText().contains("1 " + string(R.string.practices_no)));
        // The refreshed info line shows only the comment count, as nobody has liked this article.
        host.back().click("best_practice_refresh").waitFor(() -> info(host).equals("1 " + string(R.string.action_comments)));
        assertEquals("1 " + string(R.string.action_comments), info(host));
    }
}
