/*
 * Drives the team screens of the community area through AppHost and checks what members see:
 * creating and renaming a team, inviting, accepting or cancelling invitations, and the refusals
 * for signed-out members, unpaid members and bad input. The helpers build on each other: dashboard
 * opens the dashboard and waits for it to load, owner signs in a paid member and creates a team
 * there, and invite sends an invitation from that dashboard. Every step that calls the backend is
 * followed by waitFor on a button being enabled again or on expected text, because loading and
 * saving finish asynchronously. Team names end in System.nanoTime(), so each run's team can be
 * told apart on screen.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.UserActivityTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListView;

import com.soltavia.apiarybook.team.model.TeamUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A beekeepers' team: the dashboard, the team, teams, invite and members screens. */
@RunWith(RobolectricTestRunner.class)
public class TeamDashboardActivityTest {

    /** Opens the team dashboard from the community screen, once it has loaded. */
    private static AppHost dashboard() {
        // The team tile leads straight to the dashboard only for a signed-in member; signed out it
        // opens the account screen instead, as signedOutTheTeamStaysClosed shows.
        AppHost host = AppHost.open(CommunityActivity.class).click("community_team_LinearLayout");
        // The details button becomes enabled only once loading has finished, so waiting on it
        // keeps later clicks from reaching a half-loaded screen.
        return host.waitFor(() -> host.view("team_dashboard_details_Button").isEnabled());
    }

    /** A paid member who created a team on the dashboard. */
    private static AppHost owner(String team) throws Exception {
        // The true flag makes this a paid member, unlike the false used in the tests where a
        // subscription is asked for.
        Members.signedIn("Ann", true);
        AppHost host = dashboard().click("team_dashboard_details_Button").type("team_name", team).click("team_save");
        // The save button is enabled again once saving completes; going back before that could
        // leave the dashboard without the new team.
        host.waitFor(() -> host.view("team_save").isEnabled()).back();
        // Returns only after the dashboard has reloaded and shows the new team's name.
        return host.waitFor(() -> host.screenText().contains(team));
    }

    private static AppHost invite(AppHost host, String email) {
        // Works both on a fresh dashboard and on the host returned by an earlier invite call,
        // which refusesInvitationsThatCantBeSent relies on.
        host.click("team_dashboard_invite_Button").type("team_invite_email", email).click("team_send_button");
        // Either outcome ends the wait: leaving the invite screen means the send went through,
        // while an enabled send button with the screen still on top means it was refused, so
        // callers go back before inviting again.
        return host.waitFor(() -> !(host.top() instanceof TeamInviteActivity) || host.view("team_send_button").isEnabled());
    }

    @Test
    public void aTeamNeedsASubscription() throws Exception {
        Members.signedIn("Ann", false);
        AppHost host = AppHost.open(CommunityActivity.class).click("community_team_LinearLayout");
        host.waitFor(() -> Members.subscriptionTip(host));
        assertTrue(Members.subscriptionTip(host));
        // Without a subscription the members button stays disabled, and choosing the teams menu
        // leaves the dashboard on top.
        assertTrue(!host.view("team_dashboard_members_Button").isEnabled());
        assertEquals(TeamDashboardActivity.class, host.menu("action_teams").top().getClass());
    }

    @Test
    public void signedOutTheTeamStaysClosed() {
        AppHost host = AppHost.open(CommunityActivity.class).click("community_team_LinearLayout");
        // With nobody signed in, the team tile opens the account screen; going back shows the
        // dashboard with its actions disabled.
        assertEquals(AccountActivity.class, host.top().getClass());
        host.back();
        assertTrue(!host.view("team_dashboard_details_Button").isEnabled());
        assertTrue(!host.view("team_dashboard_invite_Button").isEnabled());
        assertTrue(Members.subscriptionTip(host.menu("action_teams")));
    }

    @Test
    public void createsAndRenamesMyTeam() throws Exception {
        String team = "Hill keepers " + System.nanoTime();
        AppHost host = owner(team);
        // After creation the details button carries the team_details label.
        assertEquals(string(R.string.team_details), host.<Button>view("team_dashboard_details_Button").getText().toString());

        // The teams list holds one team, so row 0 in the next tap is the team just created.
        host.menu("action_teams").waitFor(() -> host.screenText().contains("1 " + string(R.string.team_no)));
        Members.tap(host, "teams_listView", 0, null).type("team_name", team + " north").click("team_save");
        host.waitFor(() -> host.view("team_save").isEnabled());
        assertEquals(string(R.string.service_saved), AppHost.toast());
        // The first back leaves the edit screen and the second the teams list, ending on the
        // dashboard, which must show the renamed team.
        host.back().back().waitFor(() -> host.screenText().contains(team + " north"));
        assertTrue(host.screenText(), host.screenText().contains(team + " north"));
    }

    @Test
    public void aNewTeamSavedAgainIsUpdated() throws Exception {
        Members.signedIn("Ann", true);
        String team = "Hill keepers " + System.nanoTime();
        AppHost host = dashboard().click("team_dashboard_details_Button").type("team_name", team).click("team_save");
        // Saving again without leaving the screen must update the team created by the first save
        // rather than add another; the dashboard then shows the second name.
        host.waitFor(() -> host.view("team_save").isEnabled()).type("team_name", team + " south").click("team_save");
        host.waitFor(() -> host.view("team_save").isEnabled());
        assertEquals(string(R.string.service_saved), AppHost.toast());
        host.back().waitFor(() -> host.screenText().contains(team + " south"));
        assertTrue(host.screenText(), host.screenText().contains(team + " south"));
    }

    @Test
    public void invitesAMemberWhoAccepts() throws Exception {
        String bob = Accounts.account("Bob");
        String team = "Hill keepers " + System.nanoTime();
        AppHost host = invite(owner(team), bob);
        assertEquals(string(R.string.team_email_sent), AppHost.toast());
        // After sending, the dashboard shows team_send_to filled in with the invited address, and
        // the members list counts two: the owner and the pending invitee.
        host.waitFor(() -> host.screenText().contains(String.format(string(R.string.team_send_to), bob)));
        host.click("team_dashboard_members_Button").waitFor(() -> host.screenText().contains("2 " + string(R.string.team_members)));

        // The invitee needs a paid subscription as well, or the dashboard would hold back the team
        // features as in aTeamNeedsASubscription.
        AppHost.backend().setPaid(bob, "Pro", 50, "2099-01-01T00:00:00");
        Accounts.signIn(bob);
        AppHost invited = dashboard();
        // Signed in as the invitee, the dashboard names the team the invitation came from.
        assertTrue(invited.screenText().contains(String.format(string(R.string.team_from), team)));
        invited.click("team_dashboard_members_Button").waitFor(() -> invited.screenText().contains("2 " + string(R.string.team_members)));
        // Row 0 is the owner and row 1 the invitee; the invitee tapping the row action accepts, so
        // the count stays at two and the role reads Member.
        Members.tap(invited, "team_users_listView", 1, "item_team_user_action");
        invited.waitFor(() -> invited.screenText().contains("2 " + string(R.string.team_members)));
        TeamUser me = (TeamUser) invited.<ListView>view("team_users_listView").getAdapter().getItem(1);
        assertEquals("Member", me.getTeamRole().getRole());

        // a member is messaged from the list
        Members.tap(invited, "team_users_listView", 0, "item_team_user_message");
        assertEquals(MessageActivity.class, invited.top().getClass());
    }

    @Test
    public void cancelsAnInvitation() throws Exception {
        String bob = Accounts.account("Bob");
        AppHost host = invite(owner("Hill keepers " + System.nanoTime()), bob);
        host.click("team_dashboard_members_Button").waitFor(() -> host.screenText().contains("2 " + string(R.string.team_members)));
        // The same row action, tapped by the owner on the pending invitee, withdraws the
        // invitation, and the count drops from two to one.
        Members.tap(host, "team_users_listView", 1, "item_team_user_action");
        host.waitFor(() -> host.screenText().contains("1 " + string(R.string.team_members)));
        assertTrue(host.screenText(), host.screenText().contains("1 " + string(R.string.team_members)));
    }

    @Test
    public void membersOfATeamThatIsGoneCanBeLoadedAgain() throws Exception {
        Members.signedIn("Ann", false);
        // Opens the members screen directly with a team id the backend does not know, so loading
        // fails with the service error toast and the refresh button is left enabled for another
        // try.
        AppHost host = AppHost.open(TeamUsersActivity.class, "teamid", "gone");
        host.waitFor(() -> host.view("team_users_refresh_button").isEnabled());
        assertTrue(host.view("team_users_refresh_button").isEnabled());
        assertEquals(string(R.string.service_error), AppHost.toast());
    }

    @Test
    public void refusesInvitationsThatCantBeSent() throws Exception {
        String bob = Accounts.account("Bob");
        AppHost host = owner("Hill keepers " + System.nanoTime());
        // A bare name with no domain is refused as an invalid email before anything is sent, and
        // the invite screen stays open.
        host.click("team_dashboard_invite_Button").type("team_invite_email", "bob").click("team_send_button");
        assertEquals(string(R.string.account_email_valid), AppHost.toast());
        // A well-formed address that belongs to no account passes the format check but is reported
        // as not found.
        invite(host.back(), "nobody" + System.nanoTime() + "@example.com");
        assertEquals(string(R.string.team_email_notfound), AppHost.toast());
        // The first invite of the second account succeeds and returns to the dashboard, so the
        // next invite of the same address needs no back and is refused as already invited.
        invite(invite(host.back(), bob), bob);
        assertEquals(string(R.string.team_already_invited), AppHost.toast());
    }
}
