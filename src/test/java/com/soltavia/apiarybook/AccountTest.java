/*
 * Robolectric tests of the account flows against the AppHost test backend: registering, signing in
 * and signing out, and the cloud screens that need both an account and a network. Accounts sets up
 * a test WorkManager and test accounts, and runs named unique work on demand, so each test can
 * check the background work (cloud backup, the subscription check and its weekly repeat) that
 * signing in schedules and signing out cancels. The helper toast waits for one exact message so
 * that a stale toast can't pass an assertion.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.Accounts.PASSWORD;
import static com.soltavia.apiarybook.Accounts.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.soltavia.apiarybook.util.AesCrypto;
import com.soltavia.apiarybook.util.SubscriptionHelper;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Signing in, registering and signing out (account, login and register screens). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Runs after each test, so work scheduled by one test can't leak into the next.
     */
    @After
    public void dropWorkManager() {
        Accounts.dropWorkManager();
    }

    @Test
    public void registeringSignsInAndBacksUpToTheCloud() throws Exception {
        // Adds an apiary so the database holds a record before it is backed up.
        MainActivityTest.addApiary("Hill field");
        Accounts.workManager();
        AppHost.backend();
        AppHost host = AppHost.open(AccountActivity.class).click("account_register");
        // A unique address, so the backend doesn't refuse it as already taken.
        String email = "reg" + System.nanoTime() + "@example.com";
        host.type("register_name", "Ann").type("register_surname", "Bee").type("register_email", email)
                .type("register_password", PASSWORD).type("register_password_confirm", PASSWORD);
        host.<CheckBox>view("register_confirm").setChecked(true);
        host.click("register_button").waitFor(() -> host.top() instanceof AccountActivity);
        assertTrue(host.screenText(), host.screenText().contains(email));
        // The password is stored encrypted in the preferences, and decrypting it gives back the
        // typed one.
        assertEquals(PASSWORD, AesCrypto.decrypt(prefs().getUserPassword()));

        // the backup scheduled after sign-in uploads the database
        assertEquals(WorkInfo.State.SUCCEEDED, Accounts.run("cloud_backup_unique_work"));
        host.waitFor(() -> prefs().getCloudLastBackup() > 0);
        assertTrue(prefs().getCloudLastBackup() > 0);
        // The backend now serves the uploaded database to this account's bearer token.
        assertEquals(200, Accounts.api().downloadBackup("Bearer " + prefs().getAccessToken(), "ApiaryBook.db").execute().code());
    }

    /** Taps the button and returns the toast it shows. */
    private static String toast(AppHost host, String button, int expected) {
        // Waits until the toast equals the expected message, not merely until some toast appears.
        host.click(button).waitFor(() -> host.top().getString(expected).equals(AppHost.toast()));
        return AppHost.toast();
    }

    @Test
    public void registerChecksTheFormAndRefusesATakenEmail() throws Exception {
        String taken = Accounts.account("Tom");
        AppHost host = AppHost.open(RegisterActivity.class);
        // Each step fills in the field whose message was just shown; for example "ann@bee" lacks a
        // top-level part, so email_valid comes next.
        String[][] steps = {{"register_name", "Ann"}, {"register_surname", "Bee"}, {"register_email", "ann@bee"},
            {"register_email", taken}, {"register_password", "12345"}, {"register_password", PASSWORD},
            {"register_password_confirm", PASSWORD}};
        // Eight messages against seven steps: the last tap finds the form complete but the terms
        // box unchecked, giving register_confirm.
        int[] messages = {R.string.account_name_required, R.string.account_surname_required, R.string.account_email_required,
            R.string.account_email_valid, R.string.account_password_required, R.string.account_password_length,
            R.string.account_password_match, R.string.account_register_confirm};
        // Trace: empty form gives name_required, after the name surname_required, after the
        // surname email_required, and so on until register_confirm.
        for (int i = 0; i < messages.length; i++) {
            assertEquals(host.top().getString(messages[i]), toast(host, "register_button", messages[i]));
            if (i < steps.length) {
                host.type(steps[i][0], steps[i][1]);
            }
        }
        host.<CheckBox>view("register_confirm").setChecked(true);
        // With everything valid, the taken address reaches the backend, whose refusal is shown
        // under account_register_exists.
        host.click("register_button").waitFor(() -> AppHost.toast().contains(host.top().getString(R.string.account_register_exists)));
        assertEquals("Registration failed - An account with this email already exists", AppHost.toast());
        // A refused registration stores no account.
        assertEquals("", prefs().getUserEmail());
    }

    @Test
    public void loginChecksTheFormAndRefusesAWrongPassword() throws Exception {
        String email = Accounts.account("Lia");
        // A browser for https links is needed so the forgot-password tap can start a view intent.
        AppHost.installApp("org.browser", Intent.ACTION_VIEW, "https");
        AppHost host = AppHost.open(LoginActivity.class);
        assertEquals("Email is required", toast(host, "login_button", R.string.account_email_required));
        host.type("login_email", "lia@");
        assertEquals(host.top().getString(R.string.account_email_valid), toast(host, "login_button", R.string.account_email_valid));
        host.type("login_email", email);
        assertEquals("Password is required", toast(host, "login_button", R.string.account_password_required));
        host.type("login_password", "wrong1");
        assertEquals("Sign-in failed, check your email and password", toast(host, "login_button", R.string.account_login_error));
        assertEquals("", prefs().getUserEmail());
        // The button is enabled again after the failed sign-in.
        assertTrue(host.view("login_button").isEnabled());

        host.click("login_forgot");
        assertEquals("https://web.hivelog.example/Account/ForgotPassword", host.sent().get(0).getDataString());
        host.click("login_register");
        assertEquals(RegisterActivity.class, host.top().getClass());
        assertEquals(null, host.back().top());
    }

    @Test
    public void loginFetchesTheSubscriptionAndLogoutForgetsTheAccount() throws Exception {
        String email = Accounts.account("Lou");
        // Gives this account a paid "Pro" plan with a limit of 50.
        AppHost.backend().setPaid(email, "Pro", 50, "2099-01-01T00:00:00");
        WorkManager work = Accounts.workManager();
        AppHost host = AppHost.open(AccountActivity.class).click("account_login");
        host.type("login_email", email).type("login_password", PASSWORD).click("login_button");
        host.waitFor(() -> host.top() instanceof AccountActivity);
        assertTrue(host.screenText(), host.screenText().contains("Signed in as " + email));
        assertEquals(View.GONE, host.view("account_login").getVisibility());
        // Running the one-time subscription work after sign-in stores the plan and makes the
        // subscription active.
        assertEquals(WorkInfo.State.SUCCEEDED, Accounts.run("subscription_unique_work"));
        host.waitFor(() -> SubscriptionHelper.isActive(AppHost.app()));
        assertEquals("Pro", prefs().getSubscriptionTitle());

        // Signing in also schedules the repeating subscription check under its own unique name.
        host.waitFor(() -> periodic(work) != null);
        // the weekly check runs at once the first time: its answer is in before signing out
        AppHost.backend().setPaid(email, "Pro", 60, "2099-01-01T00:00:00");
        // The repeated check picks up the new limit of 60.
        host.waitFor(() -> prefs().getSubscriptionLimit() == 60);
        assertEquals(UserActivity.class, host.click("account_manage").top().getClass());
        host.back();
        // Signing out cancels the repeating check and clears the email, the token and the plan,
        // and the limit falls back to 10.
        host.click("account_logout").waitFor(() -> periodic(work) == WorkInfo.State.CANCELLED);
        assertEquals(WorkInfo.State.CANCELLED, periodic(work));
        assertEquals("", prefs().getUserEmail());
        assertEquals("", prefs().getAccessToken());
        assertFalse(SubscriptionHelper.isActive(AppHost.app()));
        assertEquals(10, prefs().getSubscriptionLimit());
        assertEquals(View.VISIBLE, host.view("account_login").getVisibility());
        assertFalse(host.screenText().contains(email));
    }

    /**
     * State of the first work under the periodic unique name, or null before any is enqueued;
     * get() throws checked exceptions, so they are wrapped to let this run inside waitFor lambdas.
     */
    private static WorkInfo.State periodic(WorkManager work) {
        try {
            List<WorkInfo> infos = work.getWorkInfosForUniqueWork("subscription_periodic_work").get();
            return infos.isEmpty() ? null : infos.get(0).getState();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the screen and taps its button, confirming the restore; returns what the user is told, if anything. */
    private static String use(AppHost host, Object[] screen) {
        // A null button marks screens that act as soon as they open.
        if (screen[1] != null) {
            host.click((String) screen[1]);
        }
        // Restore asks for confirmation before going on.
        if (host.top() instanceof CloudRestoreActivity) {
            Records.confirm(host);
        }
        // The backup and restore screens report through a snackbar, while the others use a toast.
        return host.top() instanceof CloudBackupActivity || host.top() instanceof CloudRestoreActivity
                ? BackupTest.snackbar(host) : AppHost.toast();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cloudScreensNeedAnAccountAndANetwork() {
        Object[][] screens = {{CloudBackupActivity.class, "cloud_backup_request"}, {CloudRestoreActivity.class, "cloud_restore_request"},
            {CloudSyncActivity.class, "cloud_sync_request"}, {SubscriptionActivity.class, "subscription_info_Button"},
            {SubscriptionPlansActivity.class, null}, {CloudNotificationsActivity.class, null}};
        // With no email stored, every screen ends on the account screen.
        for (Object[] screen : screens) {
            AppHost host = AppHost.open((Class<? extends Activity>) screen[0]);
            use(host, screen);
            assertEquals(screen[0].toString(), AccountActivity.class, host.top().getClass());
        }
        prefs().setUserEmail("ann@example.com");
        // An email is stored and the network removed, so the account check passes and each screen
        // must stop at the network check and stay open.
        shadowOf(AppHost.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        for (Object[] screen : screens) {
            // Resets the toast so a message from the previous screen can't be read as this one's.
            ShadowToast.reset();
            AppHost host = AppHost.open((Class<? extends Activity>) screen[0]);
            assertEquals(screen[0].toString(), "No internet connection", use(host, screen));
            assertEquals(screen[0], host.top().getClass());
        }
    }
}
