/*
 * Tests the member list and its search, the subscription gate on starting a conversation, and
 * sending and answering messages, all through AppHost screens against the test backend. Accounts
 * are made through Accounts and switched by signing in on the same phone, so one test can play
 * both sides of a conversation. Lists fill in after network calls, so row counts are read from the
 * adapters and waited for.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.UserActivityTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Finding other members and writing to them: the users, conversations and conversation screens. */
@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {

    /**
     * Counts the adapter's rows, including those not on screen.
     */
    private static int rows(AppHost host, String listId) {
        return host.<ListView>view(listId).getAdapter().getCount();
    }

    @Test
    public void listsAndSearchesMembers() throws Exception {
        // A name built from nanoTime modulo 100000 is unlikely to match an earlier account, so
        // searching for it should find exactly one row.
        String name = "Quill" + System.nanoTime() % 100000;
        Accounts.account(name);
        Members.signedIn("Ann", false);
        AppHost host = AppHost.open(CommunityActivity.class).click("community_users_LinearLayout");
        host.waitFor(() -> rows(host, "users_listView") > 0);
        int all = rows(host, "users_listView");
        // The unfiltered list shows at most one page of ten members.
        assertTrue(all > 0 && all <= 10);

        // A two-letter query is refused with the search error toast; the full name in lower case
        // then narrows the list to the one new member, whose row shows the name followed by Bee.
        Members.search(host, "qu");
        assertEquals(string(R.string.community_search_error), AppHost.toast());
        Members.search(host, name.toLowerCase()).waitFor(() -> rows(host, "users_listView") == 1);
        assertTrue(host.screenText(), host.screenText().contains(name + " Bee"));
        // Collapsing the search view drops the filter, and the list returns to the count it had
        // before searching.
        host.<androidx.appcompat.widget.Toolbar>view("toolbar").getMenu().findItem(R.id.action_search).collapseActionView();
        host.waitFor(() -> rows(host, "users_listView") == all);
        assertEquals(all, rows(host, "users_listView"));
    }

    @Test
    public void messagingAMemberNeedsASubscription() throws Exception {
        String name = "Quill" + System.nanoTime() % 100000;
        String bob = Accounts.account(name);
        Members.signedIn("Ann", false);
        AppHost host = AppHost.open(UsersActivity.class);
        Members.search(host, name).waitFor(() -> rows(host, "users_listView") == 1);
        // Taps the row's message view rather than the row itself.
        Members.tap(host, "users_listView", 0, "item_user_message");
        assertTrue(Members.subscriptionTip(host));

        // A paid member gets the conversation screen, addressed to the backend id of the searched
        // account.
        Members.signedIn("Cid", true);
        AppHost paid = AppHost.open(UsersActivity.class);
        Members.search(paid, name).waitFor(() -> rows(paid, "users_listView") == 1);
        Members.tap(paid, "users_listView", 0, "item_user_message");
        assertEquals(MessageActivity.class, paid.top().getClass());
        assertEquals(Members.idOf(bob), paid.top().getIntent().getStringExtra("participantid"));
    }

    @Test
    public void sendsAMessage() throws Exception {
        String bob = Accounts.account("Bob");
        Members.signedIn("Ann", true);
        // Opens the conversation directly with the other member's backend id; an empty
        // conversation shows the zero-messages text.
        AppHost host = AppHost.open(MessageActivity.class, "participantid", Members.idOf(bob));
        host.waitFor(() -> host.screenText().contains(string(R.string.messages_zero)));
        // Sending an empty field is stopped by the comment-required toast.
        host.click("message_ImageButton");
        assertEquals(string(R.string.comment_required), AppHost.toast());

        // A sent message shows the saved toast, clears the field and appears on the screen.
        host.type("message_EditText", "Swarm in your garden!").click("message_ImageButton");
        host.waitFor(() -> string(R.string.service_saved).equals(AppHost.toast()));
        assertEquals(0, host.<EditText>view("message_EditText").length());
        assertTrue(host.screenText(), host.screenText().contains("Swarm in your garden!"));
    }

    @Test
    public void aRefusedMessageLeavesTheScreenReadyToSendAgain() throws Exception {
        String bob = Accounts.account("Bob");
        Members.signedIn("Ann", true);
        AppHost host = AppHost.open(MessageActivity.class, "participantid", Members.idOf(bob));
        // A lone space gets past the empty check but ends in the service error toast; the send
        // button must then be enabled again so the member can retry.
        host.waitFor(() -> host.view("message_ImageButton").isEnabled()).type("message_EditText", " ").click("message_ImageButton");
        host.waitFor(() -> string(R.string.service_error).equals(AppHost.toast()));
        assertTrue(host.view("message_ImageButton").isEnabled());
    }

    @Test
    public void readsAndAnswersMyConversations() throws Exception {
        // Ann writes to Bob first; signing Bob in on the same phone then lets the test read that
        // conversation from his side.
        String bob = Accounts.account("Bob");
        Members.signedIn("Ann", true);
        AppHost ann = AppHost.open(MessageActivity.class, "participantid", Members.idOf(bob));
        ann.waitFor(() -> ann.view("message_ImageButton").isEnabled()).type("message_EditText", "Swarm in your garden!").click("message_ImageButton");
        ann.waitFor(() -> string(R.string.service_saved).equals(AppHost.toast()));

        Accounts.signIn(bob);
        AppHost host = AppHost.open(CommunityActivity.class).click("community_messages_LinearLayout");
        host.waitFor(() -> rows(host, "messages_listView") == 1);
        assertTrue(host.screenText(), host.screenText().contains("Swarm in your garden!"));
        Members.tap(host, "messages_listView", 0, null).waitFor(() -> host.screenText().contains("1 " + string(R.string.messages_no)));
        assertTrue(host.screenText(), host.screenText().contains("Swarm in your garden!"));

        // The emptied field marks Bob's reply as sent; after going back and refreshing, the list
        // still holds one conversation, now showing Coming!.
        host.type("message_EditText", "Coming!").click("message_ImageButton");
        host.waitFor(() -> host.<EditText>view("message_EditText").length() == 0).back().click("messages_refresh_button");
        host.waitFor(() -> host.screenText().contains("Coming!"));
        assertEquals(1, rows(host, "messages_listView"));
    }
}
