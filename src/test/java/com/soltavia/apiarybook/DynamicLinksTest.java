/*
 * Each link path is turned into a view intent for the app's own package, resolved to the activity
 * declared for it, and started; the test then expects the matching screen on top. Opening the
 * links screen with no link at all must stay on that screen and toast dialog_error.
 */
package com.soltavia.apiarybook;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Links from outside the app (e-mails, the web site) that open one of its screens. */
@RunWith(RobolectricTestRunner.class)
public class DynamicLinksTest {

    @Test
    public void aLinkOpensItsScreen() {
        MainActivityTest.addApiary("Hill field");
        // backend() and an existing apiary are set up before any link is opened.
        AppHost.backend();
        Object[][] links = {{"addapiary", ApiaryActivity.class}, {"producttour", ProductTourActivity.class},
            {"membershipcard", CardActivity.class}, {"events", EventsSuggestedActivity.class}, {"doing", DoingActivity.class}};
        for (Object[] link : links) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.apiarybook.example/" + link[0]));
            intent.setPackage(AppHost.app().getPackageName());
            // resolveActivity finds the activity that handles the link, and setClassName makes the
            // intent point straight at it.
            intent.setClassName(AppHost.app(), AppHost.app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
            assertEquals(link[1], new AppHost().start(intent).wait(1000).top().getClass());
        }
        // Opened with no link data, the screen has nothing to route to.
        AppHost host = AppHost.open(DynamicLinksActivity.class).wait(1000);
        assertEquals(DynamicLinksActivity.class, host.top().getClass());
        assertEquals(host.top().getString(R.string.dialog_error), AppHost.toast());
    }
}
