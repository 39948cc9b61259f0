/*
 * Robolectric tests for the help screen. Guide buttons open the in-app web screen, and the update
 * check compares against a version the fake backend publishes. The newsletter dialog checks the
 * address and the network, and link buttons send intents that the test reads back from
 * host.sent(). The links test calls installBrowserAndMail before opening the screen, so apps that
 * handle view and mail intents are registered.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.ApiaryActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /** A browser and a mail app, for the links that check that something can open them. */
    static void installBrowserAndMail() throws Exception {
        // Two browsers cover the https and http schemes, and a mail app covers mailto send-to
        // intents.
        AppHost.installApp("com.android.browser", Intent.ACTION_VIEW, "https");
        AppHost.installApp("com.android.chrome", Intent.ACTION_VIEW, "http");
        AppHost.installApp("com.android.email", Intent.ACTION_SENDTO, "mailto");
    }

    @Test
    public void guidesOpenInTheAppsWebScreen() {
        AppHost host = AppHost.open(HelpActivity.class);
        // Each row holds the button id, the page key used in the URL, and the expected title.
        String[][] guides = {{"help_sugarsyrup_Button", "sugarsyrup", "Sugar syrup"},
                {"help_queenrearing_Button", "queenrearing", text(R.string.help_queen_rearing)},
                {"help_support_Button", "support", text(R.string.help_support)}};
        for (String[] guide : guides) {
            host.click(guide[0]);
            assertEquals(WebActivity.class, host.top().getClass());
            assertEquals(guide[2], host.title());
            // The web view must load the site page named by the key, with .html appended.
            assertEquals("https://www.hivesite.example/" + guide[1] + ".html", shadowOf(host.<WebView>view("web_webview")).getLastLoadedUrl());
            // Navigating up returns to the help screen, so the next button in the loop can be
            // clicked.
            host.nav();
            assertEquals(HelpActivity.class, host.top().getClass());
        }
    }

    @Test
    public void checksWhetherThisIsTheLatestVersion() {
        // The fake backend publishes 6.6 as the latest version, and the toast shown is app_info
        // with that version filled in.
        AppHost.backend().publishVersion("6.6");
        AppHost host = AppHost.open(HelpActivity.class).click("help_update_Button");
        // The check does not answer at once, so the test waits for a toast.
        host.waitFor(() -> AppHost.toast() != null);
        assertEquals(text(R.string.app_info).replace("%1$s", "6.6"), AppHost.toast());

        AppHost.backend().publishVersion("7.0");
        // Waits until the toast no longer mentions 6.6, meaning the new result has replaced it.
        host.click("help_update_Button").waitFor(() -> !AppHost.toast().contains("6.6"));
        assertEquals(text(R.string.app_info_error).replace("%1$s", "7.0"), AppHost.toast());
        // For 7.0 the error toast appears first and no intent has been sent yet. Only after
        // wait(2000) does the screen send the store link.
        assertEquals(0, host.sent().size());
        host.wait(2000);
        assertEquals("market://details?id=com.soltavia.apiarybook", host.sent().get(0).getDataString());
    }

    @Test
    public void subscribesAValidAddressToTheNewsletter() {
        // Called only to set up the fake backend before the screen opens; its result is unused.
        AppHost.backend();
        AppHost host = AppHost.open(HelpActivity.class).click("help_newsletter_Button");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An empty address is refused with its own message.
        assertEquals(text(R.string.newsletter_email_empty), AppHost.toast());
        EditText email = dialog.findViewById(R.id.newsletter_email_EditText);
        email.setText("ann@example.com");
        ConnectivityManager network = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, a well-formed address gets the connection error; the saved
        // network info is restored afterwards.
        shadowOf(network).setActiveNetworkInfo(null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(text(R.string.connection_error), AppHost.toast());
        shadowOf(network).setActiveNetworkInfo(online);
        email.setText("ann.example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An address without an @ is rejected, and the dialog stays open.
        assertEquals(text(R.string.newsletter_email_error), AppHost.toast());
        assertEquals(true, dialog.isShowing());

        // A plus-addressed address is accepted, and the dialog closes once the subscription
        // completes.
        email.setText("ann+bees@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> !dialog.isShowing());
        assertEquals(text(R.string.newsletter_subscribed), AppHost.toast());
    }

    @Test
    public void linksReachTheStoreTheMailAppAndTheWeb() throws Exception {
        installBrowserAndMail();
        AppHost host = AppHost.open(HelpActivity.class);
        // The buttons are clicked in this order, and the sent intents are compared in the same
        // order.
        String[] buttons = {"rate", "feedback", "idea", "issue", "youtube", "facebook", "twitter", "website", "blogger", "terms", "privacy"};
        for (String button : buttons) {
            host.click("help_" + button + "_Button");
        }
        List<String> sent = new ArrayList<>();
        for (Intent intent : host.sent()) {
            // Mail intents are reduced to their first recipient and subject; all other intents to
            // their data URI.
            sent.add(intent.getAction().equals(Intent.ACTION_SENDTO)
                    ? intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + " " + intent.getStringExtra(Intent.EXTRA_SUBJECT) : intent.getDataString());
        }
        // Eleven intents are expected: the store page, three mails with different subjects, then
        // seven web links.
        assertEquals(List.of("market://details?id=com.soltavia.apiarybook", "feedback@contact.example " + text(R.string.title_section_feedback),
                "feedback@contact.example " + text(R.string.help_idea), "feedback@contact.example " + text(R.string.help_issue),
                "https://www.youtube.com/c/ExampleChannel", "https://www.facebook.com/examplepage", "https://twitter.com/ExampleAccount",
                "https://www.hivesite.example/", "https://blog.hivesite.example", "https://web.hivesite.example/Terms",
                "https://web.hivesite.example/Privacy"), sent);
        // Share opens a dialog whose more-options view sends a chooser. The chooser's inner intent
        // carries the store message and its URL, joined by a space.
        host.menu("action_share");
        ShadowDialog.getLatestDialog().findViewById(R.id.share_more_options).performClick();
        Intent shared = host.settle().sent().get(host.sent().size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(text(R.string.about_share_googleplay) + " " + text(R.string.about_share_googleplay_url), shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}
