/*
 * Checks what SplashActivity starts: the dashboard with or without the welcome-back banner
 * depending on the stored last-open time, nothing when it is left early, and the news screen when
 * opened with notification extras. It also checks the heading NewsActivity puts above a message.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.ApiaryActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.soltavia.apiarybook.util.AppPreferences;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void welcomesTheBeekeeperBackAfterAWeekAway() {
        MainActivityTest.addApiary("Hill");
        AppPreferences prefs = new AppPreferences(AppHost.app());
        // Six days away keeps the banner hidden while nine days shows it, so the threshold lies
        // between them.
        prefs.setAppLastOpen(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6));
        AppHost host = AppHost.launch().wait(2000);
        assertEquals(View.GONE, host.view("dashboard_welcomeback_LinearLayout").getVisibility());

        // The first launch wrote the current time, so the last-open time is set back again before
        // relaunching.
        prefs.setAppLastOpen(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(9));
        host = AppHost.launch().wait(2000);
        assertEquals(View.VISIBLE, host.view("dashboard_welcomeback_LinearLayout").getVisibility());
        // Each launch stores the current time as the last open.
        assertTrue(System.currentTimeMillis() - prefs.getAppLastOpen() < TimeUnit.MINUTES.toMillis(1));
    }

    @Test
    public void leftBeforeItsDelayTheSplashOpensNothing() {
        MainActivityTest.addApiary("Hill");
        // back is pressed before wait lets the splash delay pass, so nothing is started and no
        // activity is left on top.
        assertNull(AppHost.launch().back().wait(2000).top());
    }

    @Test
    public void aNotificationOpensTheNewsAboveTheDashboard() throws Exception {
        MainActivityTest.addApiary("Hill");
        HelpActivityTest.installBrowserAndMail();
        Intent tap = new Intent(AppHost.app(), SplashActivity.class)
                .putExtra("NotificationTitle", "Spring meeting").putExtra("NotificationMessage", "<p>See <a href=\"https://bees.example/m\">the plan</a></p>");
        AppHost host = new AppHost().start(tap).wait(2000);
        assertEquals(NewsActivity.class, host.top().getClass());
        WebView page = host.view("news_webview");
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h3>Spring meeting</h3><p>See <a href=\"https://bees.example/m\">the plan</a></p>"));

        // Simulates following the link inside the page, which sends a view intent for it, the
        // first entry in sent().
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://bees.example/m");
        host.menu("action_youtube");
        assertEquals("https://bees.example/m", host.settle().sent().get(0).getDataString());
        assertEquals("https://www.youtube.com/c/Hivejournal", host.sent().get(1).getDataString());
        // Back from the news screen lands on MainActivity, which the notification start placed
        // below it.
        assertEquals(MainActivity.class, host.back().top().getClass());
    }

    @Test
    public void aNewsMessageWithoutTitleIsHeadedWithTheAppName() {
        AppHost host = AppHost.open(NewsActivity.class, "message", "Hives ready");
        String html = shadowOf(host.<WebView>view("news_webview")).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h3>" + text(R.string.app_name) + "</h3>Hives ready"));
    }
}
