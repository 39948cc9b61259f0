/*
 * Robolectric tests of the about screen, driven through AppHost against its test backend. They
 * cover the version check shown as a toast both on opening and from the update menu item, the
 * address each menu item and the two tappable views open, and the rate item on a device where no
 * app handles store links.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.ApiaryActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void checksTheVersionOnOpeningAndOnRequest() {
        // With no version published, the check made on opening must end in the dialog_error toast.
        AppHost.backend().publishVersion(null);
        AppHost host = AppHost.open(AboutActivity.class).waitFor(() -> AppHost.toast() != null);
        assertEquals(text(R.string.dialog_error), AppHost.toast());

        AppHost.backend().publishVersion("6.6");
        // Waits until the toast changes from the earlier error, so the assertion below sees the
        // answer to this request.
        host.menu("action_update").waitFor(() -> !AppHost.toast().equals(text(R.string.dialog_error)));
        assertEquals(text(R.string.app_info).replace("%1$s", "6.6"), AppHost.toast());
        // Even after the wait the version check has sent no intent, so it only reports by toast.
        assertEquals(0, host.wait(2000).sent().size());
    }

    @Test
    public void linksReachTheStoreAndTheWeb() throws Exception {
        HelpActivityTest.installBrowserAndMail();
        AppHost host = AppHost.open(AboutActivity.class);
        // The expected list below follows this tap order, with the image and the developed-by text
        // last.
        for (String item : new String[] {"action_rate", "action_website", "action_blogger", "action_facebook", "action_youtube", "action_twitter"}) {
            host.menu(item);
        }
        host.click("about_imageView").click("about_developedby_textView");
        List<String> sent = new ArrayList<>();
        for (Intent intent : host.sent()) {
            sent.add(intent.getDataString());
        }
        assertEquals(List.of("market://details?id=com.soltavia.apiarybook", "https://www.hive-journal.example/", "http://blog.hive-journal.example",
                "https://www.facebook.com/hivejournal", "https://www.youtube.com/c/HiveJournal", "https://twitter.com/HiveJournal",
                "https://www.hive-journal.example/", "https://www.facebook.com/example.developer"), sent);
    }

    @Test
    public void rateWithoutAStoreAppKeepsTheScreen() {
        // as on a phone with no app for market: links
        shadowOf(AppHost.app()).checkActivities(true);
        AppHost host = AppHost.open(AboutActivity.class).menu("action_rate");
        assertEquals(AboutActivity.class, host.top().getClass());
    }
}
