/*
 * Checks the subscription and plans screens against the test backend: a paid account's plan is
 * fetched, shown and kept, an unpaid account is offered the website's plans, and expired access
 * tokens are renewed or lead to sign-in. Tests sign in through Accounts, open a screen, press the
 * info button and use waitFor until the backend's answer shows. WorkManager state is dropped
 * through Accounts after each test.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.Accounts.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.work.WorkManager;

import com.soltavia.apiarybook.util.SubscriptionHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The subscription screen and the plans screen. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @After
    public void dropWorkManager() {
        Accounts.dropWorkManager();
    }

    @Test
    public void refreshShowsThePlanAndKeepsItForTheNextVisit() throws Exception {
        String email = Accounts.account("Pia");
        // The backend marks the account as paid with a plan name, a limit of 50 and an end date;
        // that 50 is what getSubscriptionLimit returns later.
        AppHost.backend().setPaid(email, "Pro", 50, "2099-01-01T00:00:00");
        Accounts.signIn(email);
        WorkManager work = Accounts.workManager();
        AppHost host = AppHost.open(SubscriptionActivity.class).click("subscription_info_Button");
        host.waitFor(() -> host.screenText().contains("Pro, End date: 01/01/2099"));
        assertTrue(host.screenText(), host.screenText().contains("Pro, End date: 01/01/2099"));
        // Besides the text, the refresh stores the plan locally: isActive turns true and the limit
        // is saved.
        assertTrue(SubscriptionHelper.isActive(AppHost.app()));
        assertEquals(50, prefs().getSubscriptionLimit());
        // the weekly check is scheduled
        assertFalse(work.getWorkInfosForUniqueWork("subscription_periodic_work").get().get(0).getState().isFinished());

        host.back();
        assertTrue(AppHost.open(SubscriptionActivity.class).screenText().contains("Pro, End date: 01/01/2099"));
    }

    @Test
    public void withoutPlanTheUserIsOfferedThePlansOfTheWebSite() throws Exception {
        Accounts.signIn(Accounts.account("Bo"));
        AppHost.installApp("org.browser", Intent.ACTION_VIEW, "https");
        AppHost host = AppHost.open(SubscriptionActivity.class).click("subscription_info_Button");
        // The sign button becoming visible marks that the backend answered with no paid plan, and
        // the info button is hidden by then.
        host.waitFor(() -> host.view("subscription_sign_Button").getVisibility() == View.VISIBLE);
        assertTrue(host.screenText(), host.screenText().contains("Basic"));
        assertEquals(View.GONE, host.view("subscription_info_Button").getVisibility());
        host.click("subscription_web_TextView");
        assertEquals("https://www.hivelog.example/prosubscription.html", host.sent().get(0).getDataString());

        host.click("subscription_sign_Button");
        assertEquals(SubscriptionPlansActivity.class, host.top().getClass());
        // The plans list loads asynchronously; the wait ends when its count text shows both plans.
        host.waitFor(() -> host.screenText().contains("2 items"));
        assertTrue(host.screenText(), host.screenText().contains("Year, 29.99 EUR"));
        ListView plans = host.view("subscription_plans_listView");
        // Row 1's action button opens the web sign-in for the yearly plan in the browser, the
        // second sent intent.
        plans.getAdapter().getView(1, null, plans).findViewById(R.id.item_plan_action).performClick();
        assertEquals("https://web.hivelog.example/Auth?code=ProYearly", host.settle().sent().get(1).getDataString());
    }

    /** Each screen renews an expired session: by refresh token, else by the stored password; a refused renewal asks to sign in. */
    @Test
    public void screensRenewAnExpiredSession() throws Exception {
        Accounts.signIn(Accounts.account("Rex"));
        // Only the access token is bad here, so the stored refresh token is used to renew it.
        prefs().setAccessToken("expired");
        AppHost host = AppHost.open(SubscriptionActivity.class).click("subscription_info_Button");
        assertTrue(host.waitFor(() -> host.screenText().contains("Basic")).screenText().contains("Basic"));

        prefs().setAccessToken("expired");
        // With an empty refresh token, renewal falls back to the stored password.
        prefs().setRefreshToken("");
        AppHost plans = AppHost.open(SubscriptionPlansActivity.class);
        assertTrue(plans.waitFor(() -> plans.screenText().contains("2 items")).screenText().contains("2 items"));

        prefs().setAccessToken("expired");
        // A refresh token the backend refuses ends with the login screen on top.
        prefs().setRefreshToken("used");
        AppHost news = AppHost.open(CloudNotificationsActivity.class);
        assertEquals(LoginActivity.class, news.waitFor(() -> news.top() instanceof LoginActivity).top().getClass());
    }
}
