/*
 * Tests cloud sync end to end: the sync screen starts CloudSyncService, and the test runs that
 * service by hand. Changes from another device are sent straight to the backend as SyncLog rows
 * built by change(). The first test checks a full round trip, a delete from another device and a
 * reinstall that pulls the whole book back. The other tests cover an apiary added while the upload
 * is underway, a lost connection, and a user without a subscription. A paid plan is set on the
 * backend in the two tests whose sync is expected to succeed.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.Accounts.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.appcompat.app.AppCompatActivity;

import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.model2.Apiary;
import com.soltavia.apiarybook.model2.HiveRecord;
import com.soltavia.apiarybook.sync.CloudSyncService;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.sync.db.SyncDao;
import com.soltavia.apiarybook.sync.model.SyncLog;
import com.soltavia.apiarybook.util.EncodingHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Cloud sync: the sync screen and the service it starts. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    /** Taps sync on the cloud sync screen and runs the service it starts until the sync ends. */
    private static AppHost sync() {
        AppHost host = AppHost.open(CloudSyncActivity.class).click("cloud_sync_request");
        // Robolectric records started services without running them, so the intent is taken from
        // the app and the service is built and started with it.
        Intent started = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(CloudSyncService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(CloudSyncService.class, started).create().startCommand(0, 1);
        // The in-sync flag in preferences going false is the signal that the run has ended.
        return host.waitFor(() -> !prefs().getCloudInSync());
    }

    /** A change logged by another device of the user. */
    private static SyncLog change(String operation, String syncId, String row) {
        SyncLog log = new SyncLog();
        log.setTableName("apiaries");
        log.setOperation(operation);
        log.setRowId("7");
        log.setSyncId(syncId);
        // Row data is a JSON object passed through EncodingHelper; a delete carries no data. Every
        // change uses row id "7".
        log.setRowData(row == null ? null : EncodingHelper.encode(row));
        return log;
    }

    /** A request the server has read waits for the server, which the test holds. */
    private static boolean aRequestWaitsAtTheServer() {
        // Scans every live thread for one that is BLOCKED on a monitor while a method named serve
        // is on its stack; this is the request the test holds by locking the backend.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState() == Thread.State.BLOCKED
                && Arrays.stream(t.getValue()).anyMatch(frame -> frame.getMethodName().equals("serve")));
    }

    private static List<String> apiaries() {
        return Records.db(db -> db.listApiaries()).stream().map(Apiary::getApiary).sorted().collect(Collectors.toList());
    }

    @Test
    public void syncUploadsTheBookAndAppliesOtherDevicesChanges() throws Exception {
        String hill = MainActivityTest.addApiary("Hill field").getId();
        HiveRecord hive = new HiveRecord();
        hive.setHiveNo("H1");
        hive.setHiveDate("15/06/2024");
        hive.setApiaryId(hill);
        Records.db(db -> db.insertHive(hive));
        String email = Accounts.account("Syd");
        // A paid plan that runs until 2099 lets the sync run instead of offering a subscription.
        AppHost.backend().setPaid(email, "Pro", 50, "2099-01-01T00:00:00");
        String bearer = Accounts.signIn(email);
        ApiService other = Accounts.api();
        // Acts as a second device sending a CREATE; the backend returns the stored log, and its
        // sync id is used later to delete the same apiary.
        String valley = other.syncData(bearer, "t1", List.of(change("CREATE", null, "{\"apiary\":\"Valley\",\"address\":\"River\"}")))
                .execute().body().getSyncLogs().get(0).getSyncId();

        AppHost host = sync();
        assertEquals(host.top().getString(R.string.cloud_sync_synced), AppHost.toast());
        assertEquals(List.of("Hill field", "Valley"), apiaries());
        // After the pull, the current apiary is the one that arrived from the other device.
        assertEquals("Valley", Records.db(db -> db.findApiary(prefs().getCurrentApiaryId())).getApiary());
        // A sync time is recorded, and the screen no longer shows the n/a placeholder.
        assertTrue(host.screenText(), prefs().getCloudLastSync() > 0 && !host.screenText().contains(host.top().getString(R.string.info_na)));

        // the other device deletes its apiary: the current one falls back to the first left
        other.syncData(bearer, "t2", List.of(change("DELETE", valley, null))).execute();
        sync();
        assertEquals(List.of("Hill field"), apiaries());
        assertEquals(hill, prefs().getCurrentApiaryId());

        // an apiary added on the apiary screen is logged and goes up too: a new install gets the whole book back
        AppHost.open(ApiaryActivity.class).type("apiary_name", "Meadow").click("apiary_button_save");
        sync();
        // Dropping both databases and the last-sync time acts as a fresh install, so the next sync
        // has to pull everything that was uploaded.
        AppHost.app().deleteDatabase("ApiaryBook.db");
        AppHost.app().deleteDatabase("ApiaryBookSync.db");
        prefs().setCloudLastSync(0);
        sync();
        assertEquals(List.of("Hill field", "Meadow"), apiaries());
        // The restored hive keeps its date, and its apiaryid leads to "Hill field" in the rebuilt
        // database.
        Map<String, String> restored = Records.db(db -> db.listTable("hives")).get(0);
        assertEquals("15/06/2024", restored.get("hivedate"));
        assertEquals("Hill field", Records.db(db -> db.findApiary(restored.get("apiaryid"))).getApiary());
    }

    @Test
    public void aChangeMadeWhileTheUploadIsUnderwayWaitsForTheNextSync() throws Exception {
        String email = Accounts.account("Kai");
        AppHost.backend().setPaid(email, "Pro", 50, "2099-01-01T00:00:00");
        Accounts.signIn(email);
        // once the pull is applied the server is held; when the upload has reached it, an apiary is added here
        String[] meadow = {null};
        Thread beekeeper = new Thread(() -> {
            try {
                // A nonzero last-sync time means the pull has been applied and the upload comes
                // next.
                while (prefs().getCloudLastSync() == 0) {
                    Thread.sleep(1);
                }
                // Holding the backend's monitor keeps the server from answering; the loop polls
                // for up to about 2000 ms for the upload to reach it, then adds the apiary while
                // the upload is still waiting.
                synchronized (AppHost.backend()) {
                    for (int i = 0; i < 2000 && !aRequestWaitsAtTheServer(); i++) {
                        Thread.sleep(1);
                    }
                    Apiary apiary = MainActivityTest.addApiary("Meadow");
                    meadow[0] = apiary.getId();
                    // Logs the create as the apiary screen's save would, so it enters the pending
                    // sync log during the upload.
                    new SyncManager(AppHost.app()).logCreate("apiaries", meadow[0], apiary);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        beekeeper.start();
        sync();
        beekeeper.join();
        SyncDao dao = new SyncDao(AppHost.app());
        dao.openDatabase();
        List<SyncLog> left = dao.getAllLogs();
        dao.close();
        // Only the log written during the upload is left: the logs that were uploaded are cleared,
        // while the Meadow log waits for the next sync.
        assertEquals(1, left.size());
        assertEquals(meadow[0], left.get(0).getRowId());
    }

    @Test
    public void syncThatLosesTheConnectionEndsWithAMessage() throws Exception {
        Accounts.signIn(Accounts.account("Ola"));
        AppHost host = AppHost.open(CloudSyncActivity.class).click("cloud_sync_request");
        Intent started = shadowOf(AppHost.app()).getNextStartedService();
        // the connection drops before the service starts its run
        shadowOf(AppHost.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Robolectric.buildService(CloudSyncService.class, started).create().startCommand(0, 1);
        host.waitFor(() -> !prefs().getCloudInSync()).settle();
        assertEquals(host.top().getString(R.string.connection_error), AppHost.toast());
        // After the failed run the sync button is enabled again for a retry.
        assertTrue(host.view("cloud_sync_request").isEnabled());
    }

    @Test
    public void syncWithoutSubscriptionOffersOne() throws Exception {
        Accounts.signIn(Accounts.account("Una"));
        // a session that has since expired is renewed first
        prefs().setAccessToken("expired");
        AppHost host = sync();
        // Without a paid plan, the run ends by showing the subscription dialog and storing a limit
        // of 10.
        assertNotNull(((AppCompatActivity) host.top()).getSupportFragmentManager().findFragmentByTag("SubscriptionDialogFragment"));
        assertEquals(10, prefs().getSubscriptionLimit());
        assertTrue(host.view("cloud_sync_request").isEnabled());
    }
}
