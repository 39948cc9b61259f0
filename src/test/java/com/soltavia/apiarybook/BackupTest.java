/*
 * Tests the backup and restore screens, both to the cloud and to the device's shared storage. Most
 * tests follow one pattern: add "Hill field", back up, add "Valley", then restore and check that
 * only "Hill field" is left. The restore helper confirms the dialog, waits for the button to be
 * enabled again and expects the app to move to FinishActivity. Other tests cover an expired
 * session, the storage-permission paths and the refusal to restore while cloud sync keeps the
 * book.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.Accounts.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.soltavia.apiarybook.model2.Apiary;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Backups of the record book to the cloud and to the device's storage, and restoring them. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * Runs before each test, so the local backup finds shared storage reported as mounted; it
     * writes under ApiaryBook/Backup there.
     */
    @Before
    public void mountStorage() {
        // as on a phone with its shared storage in place
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Reads the Snackbar's own text view by id; String.valueOf turns a null text into "null"
     * rather than throwing inside an assertion.
     */
    static String snackbar(AppHost host) {
        return String.valueOf(host.<TextView>view("snackbar_text").getText());
    }

    /**
     * Returns the apiary names in the database's listing order, so a restore can be checked by
     * comparing against an exact list.
     */
    private static List<String> apiaries() {
        return Records.db(db -> db.listApiaries()).stream().map(Apiary::getApiary).collect(Collectors.toList());
    }

    /** Confirms the restore; the app closes after it, to start anew on the restored book. */
    private static void restore(AppHost host, String button) {
        // The button becoming enabled again is the only sign the background restore has ended; the
        // snackbar is read only after that.
        Records.confirm(host.click(button));
        host.waitFor(() -> host.view(button).isEnabled());
        assertEquals("Restore completed", snackbar(host));
        // After a two-second wait the top screen must be FinishActivity, the screen that closes
        // the app.
        assertEquals(FinishActivity.class, host.wait(2000).top().getClass());
    }

    @Test
    public void cloudBackupComesBackOnRestore() throws Exception {
        MainActivityTest.addApiary("Hill field");
        Accounts.signIn(Accounts.account("Cas"));
        AppHost host = AppHost.open(CloudBackupActivity.class);
        // Before any backup the label reads n/a; after a backup it shows a time instead.
        assertEquals("Last backup: n/a", host.<TextView>view("cloud_backup_last").getText().toString());
        // The backup runs in the background; a nonzero last-backup time in preferences is the
        // signal that it has finished.
        host.click("cloud_backup_request").waitFor(() -> prefs().getCloudLastBackup() > 0);
        assertEquals("Backup completed", snackbar(host));
        assertFalse(host.<TextView>view("cloud_backup_last").getText().toString().contains("n/a"));

        // "Valley" is added after the backup, so the restore must drop it and leave only "Hill
        // field".
        MainActivityTest.addApiary("Valley");
        restore(AppHost.open(CloudRestoreActivity.class), "cloud_restore_request");
        assertEquals(List.of("Hill field"), apiaries());
    }

    @Test
    public void cloudRestoreWithoutABackupEndsWithAnError() throws Exception {
        Accounts.signIn(Accounts.account("Dee"));
        AppHost host = AppHost.open(CloudRestoreActivity.class);
        // Dee has never backed up, so the restore fails; the button re-enabling marks the end of
        // that failed run.
        Records.confirm(host.click("cloud_restore_request")).waitFor(() -> host.view("cloud_restore_request").isEnabled());
        assertEquals(host.top().getString(R.string.backuprestore_restore_error), snackbar(host));
    }

    @Test
    public void cloudRestoreRenewsAnExpiredTokenOnce() throws Exception {
        MainActivityTest.addApiary("Hill field");
        Accounts.signIn(Accounts.account("Eli"));
        AppHost.open(CloudBackupActivity.class).click("cloud_backup_request").waitFor(() -> prefs().getCloudLastBackup() > 0);
        // Overwriting the saved access token with an invalid value forces the restore to renew the
        // session first; the helper's assertions show it still completes.
        prefs().setAccessToken("expired");
        restore(AppHost.open(CloudRestoreActivity.class), "cloud_restore_request");
    }

    @Test
    public void localBackupAsksForStorageAndComesBackOnRestore() throws Exception {
        MainActivityTest.addApiary("Hill field");
        AppHost host = AppHost.open(LocalBackupActivity.class).click("local_backup_request");
        // The first tap only asks for write-storage permission and does not back up yet.
        ShadowActivity.PermissionsRequest asked = shadowOf(host.top()).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // The grant is recorded for the app and then delivered to the screen by hand, as the
        // system would do after the user's answer.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        // All three files must be present in the backup folder: the database, its .crypt companion
        // and the shared preferences file.
        File folder = new File(Environment.getExternalStorageDirectory(), "ApiaryBook/Backup");
        for (String file : new String[] {"ApiaryBook.db", "ApiaryBook.db.crypt", "com.soltavia.apiarybook_preferences.xml"}) {
            assertTrue(file, new File(folder, file).isFile());
        }
        assertTrue(prefs().getLocalLastBackup() > 0);
        assertEquals("Backup completed", snackbar(host));

        MainActivityTest.addApiary("Valley");
        restore(AppHost.open(LocalRestoreActivity.class), "local_restore_request");
        assertEquals(List.of("Hill field"), apiaries());
    }

    @Test
    public void restoresAreRefusedWhileCloudSyncKeepsTheBook() throws Exception {
        // With this member signed in and cloud sync keeping the book, both restore buttons show
        // the cloud-sync message instead of restoring.
        Members.signedIn("Sue", true);
        String refused = AppHost.app().getString(R.string.cloud_sync_use);
        assertEquals(refused, snackbar(AppHost.open(CloudRestoreActivity.class).click("cloud_restore_request")));
        AppHost host = AppHost.open(LocalRestoreActivity.class).click("local_restore_request");
        assertEquals(refused, snackbar(host));
        // No confirmation dialog is opened, so no restore can start.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class, host.click("local_restore_skip").top().getClass());
        // nor is the subscriber offered a plan among the news
        AppHost news = AppHost.open(CloudNotificationsActivity.class);
        // The refresh button is disabled while the news load, so the screen text is read only
        // after it is enabled again.
        news.waitFor(() -> news.view("cloud_notifications_refresh_button").isEnabled());
        assertFalse(news.screenText(), news.screenText().contains(news.top().getString(R.string.subscription_sign)));
    }

    @Test
    public void localBackupExplainsWhyItNeedsStorage() {
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        AppHost host = AppHost.open(LocalBackupActivity.class).click("local_backup_request");
        // A denial while no rationale is due is treated as final: confirming the dialog that
        // follows sends the user to the app's settings screen.
        host.top().onRequestPermissionsResult(122, new String[] {storage}, new int[] {PackageManager.PERMISSION_DENIED});
        // refused for good: the user is sent to the app's settings
        Records.confirm(host);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, host.sent().get(host.sent().size() - 1).getAction());

        // Once a rationale is due, a tap first shows the explanation dialog, and confirming it
        // asks for the permission again.
        shadowOf(AppHost.app().getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        host.click("local_backup_request");
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
        Records.confirm(host);
        assertEquals(storage, shadowOf(host.top()).getLastRequestedPermission().requestedPermissions[0]);
        host.top().onRequestPermissionsResult(122, new String[] {storage}, new int[] {PackageManager.PERMISSION_DENIED});
        // A second denial ends with the not-granted snackbar.
        assertEquals(host.top().getString(R.string.permissions_not_granted), snackbar(host.settle()));
        // The last-backup time stays 0 because no backup was written.
        assertEquals(0, prefs().getLocalLastBackup());
    }
}
