/*
 * Tests the cloud notifications screen after the backend has published a best practice. The
 * new-practice count saved in preferences must match the count shown, and the list ends with a
 * subscription row. Tapping the first row opens the academy screen and tapping the last row opens
 * the subscription plans.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.Accounts.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cloud notifications screen: what is new online for the user. */
@RunWith(RobolectricTestRunner.class)
public class CloudNotificationsTest {

    @Test
    public void showsWhatIsNewAndOpensIt() throws Exception {
        Accounts.signIn(Accounts.account("Nia"));
        AppHost.backend().publishBestPractice("Spring check", "Look at the brood", "Open every hive on a warm day.");
        AppHost host = AppHost.open(CloudNotificationsActivity.class);
        // The screen loads the news in the background, so the test waits for the practices line to
        // appear.
        host.waitFor(() -> host.screenText().contains("new best practices"));
        int practices = prefs().getBestPractices();
        assertTrue(practices > 0);
        assertTrue(host.screenText(), host.screenText().contains(practices + " new best practices"));
        assertTrue(host.screenText(), host.screenText().contains(host.top().getString(R.string.subscription_sign)));

        Records.tapRow(host, "cloud_notifications_listView", 0);
        assertEquals(AcademyActivity.class, host.top().getClass());
        // the subscription row comes last
        ListView rows = host.back().view("cloud_notifications_listView");
        // The last row is reached by the adapter count, whatever number of news rows come before
        // it.
        Records.tapRow(host, "cloud_notifications_listView", rows.getCount() - 1);
        assertEquals(SubscriptionPlansActivity.class, host.top().getClass());
    }
}
