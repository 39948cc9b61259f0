/*
 * Calls the app's Firebase messaging service directly, built through Robolectric instead of being
 * delivered by Firebase. One test turns a notification push into a shown notification whose tap
 * opens the news screen with the push's title and extra text; the other checks that reporting a
 * new device token while the stored access token is expired leaves a renewed token behind.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.Accounts.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.soltavia.apiarybook.notifications.MessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push messages from Firebase Cloud Messaging. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    @Test
    public void aPushShowsANotificationThatOpensTheNews() {
        Bundle push = new Bundle();
        push.putString("gcm.n.e", "1");
        push.putString("gcm.notification.title", "Swarm season");
        push.putString("gcm.notification.body", "Check your hives");
        // NotificationMessage is a plain data entry, apart from the title and body, that the news
        // page is expected to show.
        push.putString("NotificationMessage", "Add supers before the flow");
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));

        // Finds the notification by id 1234 through Robolectric's notification manager shadow.
        Notification shown = shadowOf(AppHost.app().getSystemService(NotificationManager.class)).getNotification(1234);
        assertEquals("Swarm season", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Check your hives", shown.extras.getString(Notification.EXTRA_TEXT));
        // Starting the notification's saved content intent in a fresh AppHost plays a tap on it.
        AppHost host = new AppHost().start(shadowOf(shown.contentIntent).getSavedIntent());
        assertEquals(NewsActivity.class, host.top().getClass());
        // The page is the HTML last loaded into the news web view, checked for both the title and
        // the data text.
        String page = shadowOf(host.<WebView>view("news_webview")).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Swarm season") && page.contains("Add supers before the flow"));
    }

    @Test
    public void aNewDeviceTokenIsSentRenewingTheSession() throws Exception {
        Accounts.signIn(Accounts.account("Tia"));
        prefs().setAccessToken("expired");
        Robolectric.buildService(MessagingService.class).create().get().onNewToken("device-token-1");
        // This AppHost opens no screen; it only serves to wait until the renewed token is stored.
        AppHost host = new AppHost();
        host.waitFor(() -> !prefs().getAccessToken().equals("expired"));
        assertNotEquals("expired", prefs().getAccessToken());
    }
}
