/*
 * Runs one cloud sync per service instance in the foreground: it checks the account, fetches the
 * subscription, downloads and applies remote changes, then uploads local change logs.
 * onStartCommand starts a worker thread for runSync. After that, each step is an asynchronous
 * Retrofit call whose callback starts the next one: fetchSubscription, pullChanges with
 * requestRemoteChanges, then startUpload with uploadChanges. A 401 on the subscription call
 * triggers one token renewal, which re-enters fetchSubscription. Local SyncTransaction rows track
 * each download and upload, SyncMapping rows tie server sync ids to local row ids, and progress
 * reaches the sync activity through local broadcasts.
 */
package com.soltavia.apiarybook.sync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soltavia.apiarybook.CloudSyncActivity;
import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.Apiary;
import com.soltavia.apiarybook.subscription.model.SubscriptionStatus;
import com.soltavia.apiarybook.sync.db.SyncDao;
import com.soltavia.apiarybook.sync.model.IdTableMap;
import com.soltavia.apiarybook.sync.model.RemoteSyncLog;
import com.soltavia.apiarybook.sync.model.SyncLog;
import com.soltavia.apiarybook.sync.model.SyncMapping;
import com.soltavia.apiarybook.sync.model.SyncResponse;
import com.soltavia.apiarybook.sync.model.SyncTransaction;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.util.AesCrypto;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.DateUtils2;
import com.soltavia.apiarybook.util.EncodingHelper;
import com.soltavia.apiarybook.util.NetworkUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class CloudSyncService extends Service {
    /**
     * Shared by currentTimestamp, getLastSyncTimestamp and saveLastSyncTime; the first two switch
     * it to UTC, so parsing in saveLastSyncTime relies on pullChanges having called
     * currentTimestamp earlier in the same run.
     */
    private SimpleDateFormat timestampFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
    /**
     * Assigned in onCreate; the methods below read it without a null check, so they rely on
     * onCreate having run.
     */
    private AppPreferences settings = null;
    /**
     * Created in onCreate and started in onStartCommand; a Thread object can be started only once,
     * so one service instance runs one sync.
     */
    private Thread syncThread;
    /**
     * Set on the first 401 from fetchSubscription and not cleared in this class, so a service
     * instance tries token renewal at most once; a later 401 takes the generic error branch.
     */
    private boolean tokenRenewed = false;

    /**
     * Looks up the local row id mapped to the given sync id of a table.
     */
    private String findRemoteId(String tableName, String localId) {
        // Each call opens and closes its own SyncDao, so applyRemoteChanges opens one for every
        // reference column of every record; the result is null when no mapping exists.
        String rowId = null;
        SyncDao syncDao = new SyncDao(this);
        syncDao.openDatabase();

        // Same call shape as the UPDATE and DELETE lookups in applyRemoteChanges: table name and
        // sync id, with null in the middle argument.
        SyncMapping mapping = syncDao.findMapping(tableName, null, localId);

        if (mapping != null) {
            rowId = mapping.getRowId();
        }

        syncDao.close();

        return rowId;
    }

    /**
     * Called from Retrofit callbacks on the main thread and from runSync on the worker thread;
     * stopForeground(true) also removes the ongoing notification.
     */
    private void stopSyncing() {
        settings.setCloudInSync(false);
        broadcastAction("hideProgress", null);
        stopForeground(true);
        this.stopSelf();
    }

    /**
     * Flags all records for synchronization,
     * when needed.
     */
    private void prepareSync() {
        // The flag is checked on every run, so the full table logging happens only until the flag
        // is cleared below; the logs it creates are sent later by startUpload.
        if (settings.getCloudInitialLoad()) {
            broadcastShowStatus(getString(R.string.cloud_sync_preparing));

            SyncManager syncManager = new SyncManager(this);
            syncManager.logAllTables();

            // The flag is cleared only after logAllTables returns, so if that call throws, the
            // flag stays set for the next run.
            settings.setCloudInitialLoad(false);
        }
    }

    /**
     * Login using the provided details.
     */
    private void loginWithPassword(String username, String password) {
        // Built without a custom OkHttpClient, so Retrofit's default client and timeouts apply
        // here, unlike the download and upload calls.
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl("https://web.sync-host.example/");
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());

        ApiService apiService = retrofitBuilder.build().create(ApiService.class);
        Call<AuthToken> call = apiService.loginWithPassword("password", username, password);
        call.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                // On Android, Retrofit runs enqueue callbacks on the main thread, which is why
                // Toasts here need no Handler, unlike those in runSync.
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        AuthToken authToken = response.body();
                        try {
                            String accessToken = authToken.getAccessToken();
                            String expiresAt = authToken.getExpires();
                            String refreshToken = authToken.getRefreshToken();

                            // Stored before fetchSubscription runs, because that method reads the
                            // access token from settings when it builds its Authorization header.
                            settings.setAccessToken(accessToken);
                            settings.setAccessTokenExpires(expiresAt);
                            settings.setRefreshToken(refreshToken);

                            fetchSubscription();
                        } catch (Exception e) {
                            Log.e("CloudSyncService", e.toString());
                        }
                    }
                } else {
                    // Bad request (400): ask for a new login.
                    if (response.code() == 400) {
                        broadcastShowLogin();
                    }

                    // Runs for every unsuccessful code, after the login prompt when the code is
                    // 400.
                    stopSyncing();
                    Toast.makeText(CloudSyncService.this, R.string.cloud_sync_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                // A network or conversion failure ends the sync the same way as an error response.
                stopSyncing();
                Toast.makeText(CloudSyncService.this, R.string.cloud_sync_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Applies the changes received from the server to the local database.
     */
    private void applyRemoteChanges(List<RemoteSyncLog> syncLogs) {
        // A null list is skipped entirely; requestRemoteChanges still saves the sync time,
        // completes its transaction and goes on to upload.
        if (syncLogs != null) {
            ApiaryDatabase db = new ApiaryDatabase(this);
            db.openDatabase();

            SyncDao syncDao = new SyncDao(this);
            syncDao.openDatabase();

            // There is no database transaction around the loop: an exception ends it after the
            // finally closes both handles, records earlier in the batch stay applied, and
            // requestRemoteChanges catches the exception and stops the sync.
            try {
            String operation, tableName, identifier, recordJson, syncDate, syncId;

            for (RemoteSyncLog syncLog : syncLogs) {
                tableName = syncLog.getTableName();
                operation = syncLog.getOperation();
                syncId = syncLog.getSyncId();
                // The sync data is decoded into one record's JSON object, whose keys are column
                // names and whose values are column values.
                recordJson = EncodingHelper.decode(syncLog.getSyncData());
                syncDate = syncLog.getSyncDate();
                identifier = null;

                ArrayList<String> columns = new ArrayList<>();
                ArrayList<String> arguments = new ArrayList<>();

                if (!TextUtils.isEmpty(recordJson)) {
                    // The cast throws ClassCastException if the decoded text is not a JSON object;
                    // an empty or null decoded string skips parsing and leaves both lists empty.
                    JsonObject jsonObject = (JsonObject) JsonParser.parseReader(new StringReader(recordJson));
                    String value, key;

                    for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                        key = entry.getKey();
                        // A JSON null becomes an empty string rather than SQL NULL; getAsString
                        // throws for nested objects or arrays, so each value must be a JSON
                        // primitive.
                        value = "";

                        if (!entry.getValue().isJsonNull()) {
                            value = entry.getValue().getAsString();
                        }

                        // Every column whose name contains "date" goes through
                        // DateUtils2.toDisplayDate, including an empty value that came from a JSON
                        // null.
                        if (key.contains("date")) {
                            // The contains check is case-sensitive, so a key spelled "Date" is
                            // left unconverted.
                            value = DateUtils2.toDisplayDate(value);
                        }

                        // Column referencing another table?
                        String remoteId = IdTableMap.ID_TABLE_MAP.get(key);

                        // Replace the sync id by the local row id.
                        if (remoteId != null) {
                            // Mappings are only created by CREATE entries earlier in this loop or
                            // in earlier syncs, so a reference whose target's CREATE comes later
                            // in the same batch resolves to null and is stored as null.
                            value = findRemoteId(remoteId, value);
                        }

                        // Columns keep the JSON key order, and the arguments stay index-aligned
                        // with them for insertValues and updateValues.
                        columns.add(key);
                        arguments.add(value);
                    }
                }

                // A null operation throws NullPointerException here; an unrecognised one matches
                // no case, leaves identifier null and so triggers no notification.
                switch (operation) {
                    case "CREATE":
                        // The new local row id goes into a mapping with the server's sync id, so
                        // later UPDATE and DELETE logs and reference columns can find this row.
                        long rowId = db.insertValues(tableName, columns, arguments);

                        SyncMapping syncMapping = new SyncMapping();
                        syncMapping.setTableName(tableName);
                        syncMapping.setRowId(Long.toString(rowId));
                        syncMapping.setSyncId(syncId);
                        syncMapping.setSyncDate(syncDate);
                        syncMapping.setUserId(syncLog.getUserId());

                        syncDao.insertMapping(syncMapping);
                        identifier = Long.toString(rowId);

                        break;
                    // identifier is never set in this case, so updates never reach
                    // notifyRecordChanged.
                    case "UPDATE":
                        // An UPDATE for a record with no mapping changes no row; only the
                        // deleteLogs call below runs.
                        SyncMapping mapping = syncDao.findMapping(tableName, null, syncId);

                        if (mapping != null) {
                            db.updateValues(mapping.getRowId(), tableName, columns, arguments);

                            mapping.setSyncDate(syncDate);
                            syncDao.updateMapping(mapping);
                        }

                        // Called whether or not a mapping was found, with the same table and sync
                        // id as the lookup.
                        syncDao.deleteLogs(tableName, null, syncId);

                        break;
                    case "DELETE":
                        SyncMapping syncData = syncDao.findMapping(tableName, null, syncId);

                        if (syncData != null) {
                            // The mapping is removed before the row, and the row id is read from
                            // the already loaded syncData, so it is still available afterwards.
                            syncDao.deleteMapping(Integer.parseInt(syncData.getId()));

                            if (syncData != null) {
                                db.deleteFromTable(tableName, syncData.getRowId());
                            }
                        }
                        syncDao.deleteLogs(tableName, null, syncId);

                        if (syncData != null) {
                            // The deleted row id is reported so updateCurrentApiary can compare it
                            // with the current apiary.
                            identifier = syncData.getRowId();
                        }

                        break;
                }

                // Only CREATE, and DELETE with an existing mapping, set identifier, so only those
                // reach notifyRecordChanged.
                if (identifier != null) {
                    notifyRecordChanged(operation, tableName, identifier);
                }
            }
            } finally {
                // Runs on normal completion and on exceptions, so neither database handle is left
                // open.
                db.close();
                syncDao.close();
            }
        }
    }

    /**
     * Handles a changed record; only apiary
     * changes need further handling.
     */
    private void notifyRecordChanged(String operation, String tableName, String identifier) {
        // The table name must match exactly; changes to any other table need no follow-up here.
        if (TextUtils.equals(tableName, "apiaries")) {
            updateCurrentApiary(operation, identifier);
        }
    }

    /**
     * Stores the sync mappings returned by
     * the server after an upload.
     *
     * @return true when all records were stored
     */
    private boolean storeRemoteChanges(List<RemoteSyncLog> syncLogs) {
        // Stays false for a null list or any exception; uploadChanges then reports an error and
        // keeps the pending logs for the next sync.
        boolean completed = false;

        if (syncLogs != null) {
            SyncDao syncDao = new SyncDao(this);
            syncDao.openDatabase();
            // The begin, setTransactionSuccessful and end sequence commits the batch's mapping
            // changes only if the whole loop finishes.
            syncDao.beginTransaction();

            try {
                String operation, tableName, identifier, syncDate, syncId, userId;

                for (RemoteSyncLog syncLog : syncLogs) {
                    tableName = syncLog.getTableName();
                    operation = syncLog.getOperation();
                    syncId = syncLog.getSyncId();
                    // Unlike in applyRemoteChanges, the sync data here is not decoded as a record;
                    // it is used directly as the local row id.
                    identifier = syncLog.getSyncData();
                    userId = syncLog.getUserId();
                    syncDate = syncLog.getSyncDate();

                    switch (operation) {
                        case "CREATE":
                            SyncMapping syncMapping = new SyncMapping();
                            syncMapping.setTableName(tableName);
                            syncMapping.setRowId(identifier);
                            syncMapping.setSyncId(syncId);
                            syncMapping.setSyncDate(syncDate);
                            syncMapping.setUserId(userId);

                            syncDao.insertMapping(syncMapping);
                            break;
                        case "UPDATE":
                            SyncMapping mapping = syncDao.findMapping(tableName, identifier, syncId);

                            if (mapping != null) {
                                mapping.setSyncDate(syncDate);
                                syncDao.updateMapping(mapping);
                            }
                            break;
                        case "DELETE":
                            SyncMapping syncData = syncDao.findMapping(tableName, identifier, syncId);

                            if (syncData != null) {
                                // getId must parse as an int; a NumberFormatException falls into
                                // the catch below and the whole batch is rolled back.
                                syncDao.deleteMapping(Integer.parseInt(syncData.getId()));
                            }

                            break;
                    }
                }

                // Reached only after every log was processed without an exception.
                syncDao.setTransactionSuccessful();
                completed = true;
            } catch (Exception e) {
                // Only a fixed message is logged and the exception detail is dropped; the finally
                // then rolls the batch back.
                Log.e("CloudSyncService", "Error processing");
            } finally {
                syncDao.endTransaction();
            }

            syncDao.close();
        }

        return completed;
    }

    /**
     * Saves the last sync time.
     */
    private void saveLastSyncTime(String lastSync) {
        // Falls back to the device clock when the server date does not match the pattern, so the
        // next download's starting time becomes the local time of this sync.
        long time;
        time = System.currentTimeMillis();

        try {
            // Parsed in the format's current zone, which is UTC once currentTimestamp has run.
            Date date = timestampFormat.parse(lastSync);
            time = date.getTime();
        } catch (ParseException e) {
            // Keep the current time
        }

        settings.setCloudLastSync(time);
    }

    /**
     * Starts upload of all model changes.
     */
    private void startUpload() {
        // Upload all pending changes
        broadcastShowStatus(getString(R.string.cloud_sync_progress));

        String timestamp = currentTimestamp();
        // A new PUT transaction is recorded locally before the upload, and its code is sent as the
        // request's transaction id.
        uploadChanges(createPendingChange(timestamp, SyncTransaction.PUT_CODE));
    }

    /**
     * Executes the upload of all pending changes.
     */
    private void uploadChanges(final String transactionId) {
        // Initialize upload data
        List<SyncLog> pendingItems = loadPendingItems();

        // All four timeouts here are 300 seconds; requestRemoteChanges uses 60 seconds for
        // connect, read and write, with the same 300-second limit for the whole call.
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient().newBuilder();
        okHttpClientBuilder.connectTimeout(300, TimeUnit.SECONDS);
        okHttpClientBuilder.readTimeout(300, TimeUnit.SECONDS);
        okHttpClientBuilder.writeTimeout(300, TimeUnit.SECONDS);
        okHttpClientBuilder.callTimeout(300, TimeUnit.SECONDS);
        OkHttpClient okHttpClient = okHttpClientBuilder.build();

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl("https://web.sync-host.example/");
        retrofitBuilder.client(okHttpClient);
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());

        ApiService apiService = retrofitBuilder.build().create(ApiService.class);
        // All pending logs go in one request, and the same list object is later passed to
        // clearSyncedRecords, so only logs loaded before the request are deleted.
        Call<SyncResponse> call = apiService.syncData(
                "Bearer " + settings.getAccessToken(), transactionId, pendingItems);
        call.enqueue(new Callback<SyncResponse>() {
            @Override
            public void onResponse(Call<SyncResponse> call, Response<SyncResponse> response) {
                if (response.isSuccessful()) {
                    switch (response.code()) {
                        case 200:
                            SyncResponse syncResponse = response.body();
                            // This id comes from the server response and shadows the parameter;
                            // markRecordsSynced looks it up in the local transactions.
                            String transactionId = syncResponse.getTransaction();
                            String lastSync = syncResponse.getLastSyncDate();
                            List<RemoteSyncLog> syncLogs = syncResponse.getSyncLogs();
                            // Mappings are stored first; logs are deleted and the transaction is
                            // completed only if storing succeeded, so a failure leaves everything
                            // queued for the next sync.
                            boolean success = storeRemoteChanges(syncLogs);

                            if (success) {
                                saveLastSyncTime(lastSync);

                                // Clear the records just synced
                                clearSyncedRecords(pendingItems);
                                markRecordsSynced(transactionId);

                                stopSyncing();
                                broadcastShowLastSync();
                                Toast.makeText(
                                        CloudSyncService.this,
                                        R.string.cloud_sync_synced,
                                        Toast.LENGTH_LONG
                                ).show();
                            } else {
                                stopSyncing();
                                Toast.makeText(
                                        CloudSyncService.this,
                                        R.string.cloud_sync_error,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                            break;
                    }
                } else {
                    stopSyncing();
                    Toast.makeText(
                            CloudSyncService.this,
                            R.string.cloud_sync_error,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }

            @Override
            public void onFailure(Call<SyncResponse> call, Throwable t) {
                stopSyncing();
                Toast.makeText(CloudSyncService.this, R.string.cloud_sync_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Loads all pending items queued for synchronization.
     */
    private List<SyncLog> loadPendingItems() {
        List<SyncLog> logs;
        SyncDao syncDao = new SyncDao(this);
        syncDao.openDatabase();
        // Each call opens and closes its own DAO; the result is the list that uploadChanges sends.
        logs = syncDao.getAllLogs();
        syncDao.close();
        return logs;
    }

    /**
     * Main sync method that controls the synchronization process.
     */
    private void runSync() {
        // Runs on syncThread, so Toasts are posted to the main looper; any exception here, such as
        // one from a null email, ends the sync through the catch.
        try {
            if (settings.getUserEmail().isEmpty()) {

                broadcastShowAccount();
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, R.string.cloud_sync_error, Toast.LENGTH_LONG).show());
            } else if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                broadcastShowStatus(getString(R.string.cloud_sync_subscription));
                // Progress stays visible through the asynchronous steps until stopSyncing
                // broadcasts "hideProgress".
                broadcastShowProgress();
                fetchSubscription();
                // This return skips the stopSyncing below: from here the sync continues in
                // Retrofit callbacks, which end it themselves.
                return;
            } else {
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show());
            }
            stopSyncing();
        } catch (Exception e) {
            Log.e("CloudSyncService", e.toString());
            stopSyncing();
        }
    }

    /**
     * Sends a message to the sync activity requesting
     * a handler method execution.
     */
    private void broadcastAction(String action, String status) {
        // Sent locally under the "CLOUD_SYNC" action; status is null for every action except
        // "showStatus".
        Intent intent = new Intent("CLOUD_SYNC");
        intent.putExtra("action", action);
        intent.putExtra("status", status);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Updates the current apiary, in case it
     * was created or deleted.
     */
    private void updateCurrentApiary(String operation, String identifier) {
        // Every created apiary becomes current, so a batch creating apiaries with row ids 5, 6 and
        // 7 leaves 7 as the current id.
        switch (operation) {
            case "CREATE":
                settings.setCurrentApiaryId(identifier);
                break;
            case "DELETE":
                // getCurrentApiaryId must not return null; ids are compared as strings, the same
                // form as the row id passed in from applyRemoteChanges.
                if (this.settings.getCurrentApiaryId().equals(identifier)) {
                    List<Apiary> items = loadApiaryItems();

                    // The deleted row is already gone from the table, so the list holds only the
                    // remaining apiaries; with none left, the id becomes "0".
                    if (items.size() != 0) {
                        Apiary item = items.get(0);
                        settings.setCurrentApiaryId(item.getId());
                    } else {
                        settings.setCurrentApiaryId("0");
                    }
                }

                break;
        }

        // Set after both CREATE and DELETE so the apiary list is reloaded; UPDATE never arrives
        // here.
        this.settings.setApiariesRefresh(true);
    }

    /**
     * Sends a message to the sync activity showing
     * the account information fragment.
     */
    private void broadcastShowAccount() {
        broadcastAction("showAccount", null);
    }

    /**
     * Sends a message to the sync activity
     * for displaying the last sync date.
     */
    private void broadcastShowLastSync() {
        broadcastAction("showLastSync", null);
    }

    /**
     * Sends a message to the activity instance to show the
     * login fragment.
     */
    private void broadcastShowLogin() {
        broadcastAction("showLogin", null);
    }

    /**
     * Shows the ongoing sync notification and moves
     * the service to the foreground.
     */
    private void startForegroundNotification() {
        Intent homeIntent = new Intent(this, CloudSyncActivity.class);
        // Uptime in milliseconds serves as the PendingIntent request code; the int cast keeps only
        // its low 32 bits.
        int requestID = (int) SystemClock.elapsedRealtime();
        PendingIntent pendingIntent;

        // Adding the parent stack means Back from the opened CloudSyncActivity goes to its
        // declared parent instead of leaving the app.
        TaskStackBuilder compatActivity = TaskStackBuilder.create(this);
        compatActivity.addParentStack(CloudSyncActivity.class);
        compatActivity.addNextIntent(homeIntent);
        // Newer Android releases require an explicit mutability flag on PendingIntents;
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing intent.
        pendingIntent = compatActivity.getPendingIntent(requestID,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String description = getString(R.string.cloud_sync_info);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "CLOUD_SYNC_CHANNEL_ID");
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setContentTitle(getString(R.string.app_name));

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(description);

        notificationBuilder.setStyle(bigTextStyle);
        notificationBuilder.setContentText(description);
        notificationBuilder.setOngoing(true);
        // Maximum 100, progress 0 and indeterminate true give an animated bar with no percentage.
        notificationBuilder.setProgress(100, 0, true);
        notificationBuilder.setContentIntent(pendingIntent);

        Notification notification;
        notification = notificationBuilder.build();

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; the channel id must match the one given to
        // the builder, and the channel is created before startForeground posts the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("CLOUD_SYNC_CHANNEL_ID",
                    getString(R.string.cloud_sync),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // This notification id identifies the ongoing notification that stopForeground(true) later
        // removes.
        startForeground(4532, notification);
    }

    /**
     * Sends a message to the sync activity
     * for displaying the progressbar.
     */
    private void broadcastShowProgress() {
        broadcastAction("showProgress", null);
    }

    /**
     * Sends a message to the sync activity
     * for displaying a status message.
     */
    private void broadcastShowStatus(String status) {
        broadcastAction("showStatus", status);
    }

    /**
     * Sends a message to the sync activity
     * for displaying the subscription info.
     */
    private void broadcastShowSubscribeInfo() {
        broadcastAction("showSubscribeInfo", null);
    }

    /**
     * Request new access token by passing refresh
     * token, instead of credentials.
     */
    private void refreshAccessToken(String refreshToken) {
        // Same flow as loginWithPassword, but it sends the stored refresh token instead of
        // credentials; success stores the returned tokens, refresh token included, and calls
        // fetchSubscription again.
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl("https://web.sync-host.example/");
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());

        ApiService apiService = retrofitBuilder.build().create(ApiService.class);
        Call<AuthToken> call = apiService.refreshToken("refresh_token", refreshToken);
        call.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        AuthToken authToken = response.body();
                        try {
                            String accessToken = authToken.getAccessToken();
                            String expiresAt = authToken.getExpires();
                            String refreshToken = authToken.getRefreshToken();

                            settings.setAccessToken(accessToken);
                            settings.setAccessTokenExpires(expiresAt);
                            settings.setRefreshToken(refreshToken);

                            fetchSubscription();
                        } catch (Exception e) {
                            Log.e("CloudSyncService", e.toString());
                        }
                    }
                } else {
                    // Bad request (400): ask for a new login.
                    if (response.code() == 400) {
                        broadcastShowLogin();
                    }

                    stopSyncing();
                    Toast.makeText(CloudSyncService.this, R.string.cloud_sync_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                stopSyncing();
                Toast.makeText(CloudSyncService.this, R.string.cloud_sync_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Loads the subscription status and continues
     * with the download of remote changes.
     */
    private void fetchSubscription() {
        // First network step, called from runSync and again after each successful token renewal.
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl("https://web.sync-host.example/");
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());

        ApiService apiService = retrofitBuilder.build().create(ApiService.class);
        // The access token is read when the call is built, so a token stored by a renewal just
        // before is the one sent.
        Call<SubscriptionStatus> call = apiService.getSubscriptionInfo(
                "Bearer " + settings.getAccessToken());
        call.enqueue(new Callback<SubscriptionStatus>() {
            @Override
            public void onResponse(Call<SubscriptionStatus> call, Response<SubscriptionStatus> response) {
                if (response.isSuccessful()) {
                    switch (response.code()) {
                        case 200:
                            SubscriptionStatus status = response.body();
                            String planTitle = status.getTitle();
                            String planStatus = status.getStatus();
                            String endDate = status.getEndDate();
                            int limit = status.getLimit();

                            settings.setSubscriptionTitle(planTitle);
                            settings.setSubscriptionStatus(planStatus);
                            settings.setSubscriptionEndDate(endDate);
                            settings.setSubscriptionLimit(limit);

                            // prepareSync runs synchronously in this main-thread callback, so all
                            // tables are logged before pullChanges starts the download.
                            prepareSync();
                            pullChanges();
                            break;
                    }
                } else {
                    // Is the access token expired?
                    if (response.code() == 401 && !tokenRenewed) {
                        tokenRenewed = true;
                        // A stored refresh token is preferred; without one, the saved password is
                        // decrypted for a full login. Either path calls fetchSubscription again on
                        // success, and this branch stops the sync only when neither can be started.
                        try {
                            String refreshToken = settings.getRefreshToken();

                            if (TextUtils.isEmpty(refreshToken)) {
                                String username = settings.getUserEmail();
                                String password = AesCrypto.decrypt(settings.getUserPassword());
                                loginWithPassword(username, password);
                            } else {
                                refreshAccessToken(refreshToken);
                            }
                        } catch (Exception e) {
                            Log.e("CloudSyncService", e.toString());
                            stopSyncing();
                            Toast.makeText(CloudSyncService.this, R.string.cloud_sync_error, Toast.LENGTH_LONG).show();
                        }
                    } else if (response.code() == 404) {
                        // A 404 resets the stored subscription to empty values with a limit of 10,
                        // and the sync stops without downloading or uploading.
                        settings.setSubscriptionTitle("");
                        settings.setSubscriptionStatus("");
                        settings.setSubscriptionEndDate("");
                        settings.setSubscriptionLimit(10);
                        stopSyncing();
                        broadcastShowSubscribeInfo();
                    } else {
                        stopSyncing();
                        Toast.makeText(CloudSyncService.this, R.string.cloud_sync_error, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<SubscriptionStatus> call, Throwable t) {
                stopSyncing();
                Toast.makeText(CloudSyncService.this, R.string.cloud_sync_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Marks the sync transaction as completed.
     */
    private void markRecordsSynced(String transactionId) {
        // The transaction is updated directly, so the code passed in must match one stored earlier
        // by createPendingChange.
        SyncDao syncDao = new SyncDao(this);
        syncDao.openDatabase();
        SyncTransaction syncTx = syncDao.findTransaction(transactionId);
        syncTx.setStatus(SyncTransaction.COMPLETED_STATUS);
        syncDao.updateTransaction(syncTx);
        syncDao.close();
    }

    /**
     * Returns current date and time in UTC.
     */
    private String currentTimestamp() {
        long now = System.currentTimeMillis();
        // Setting UTC here also fixes the zone used by later parses in saveLastSyncTime.
        timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return timestampFormat.format(new Date(now));
    }

    /**
     * Creates a new pending sync transaction.
     *
     * @return the code of the new transaction
     */
    private String createPendingChange(String date, String type) {
        // A random UUID gives each transaction its own code; type is GET_CODE for downloads and
        // PUT_CODE for uploads.
        String code = UUID.randomUUID().toString();

        SyncTransaction pendingChange = new SyncTransaction();
        pendingChange.setTransactionDate(date);
        pendingChange.setCode(code);
        pendingChange.setStatus(SyncTransaction.STARTED_STATUS);
        pendingChange.setType(type);

        SyncDao syncDao = new SyncDao(this);
        syncDao.openDatabase();
        syncDao.insertTransaction(pendingChange);
        syncDao.close();

        return code;
    }

    /**
     * Deletes the synced items; changes logged while they were uploading stay for the next sync.
     */
    private void clearSyncedRecords(List<SyncLog> syncedItems) {
        SyncDao syncDao = new SyncDao(this);
        syncDao.openDatabase();
        for (SyncLog log : syncedItems) {
            syncDao.deleteLog(log.getLogId());
        }
        syncDao.close();
    }

    /**
     * Loads all apiaries from local storage.
     */
    private List<Apiary> loadApiaryItems() {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        List<Apiary> items = db.listApiaries();
        db.close();

        return items;
    }

    /**
     * Returns the lastSyncDate or a predefined one if it's the first time.
     */
    private String getLastSyncTimestamp() {
        String lastSync;
        long lastSyncDate = settings.getCloudLastSync();

        // A stored 0 selects the fixed starting timestamp below instead of a saved time.
        if (lastSyncDate != 0) {
            // Formatted in UTC, the same zone currentTimestamp uses, so both timestamps the server
            // receives share one zone.
            timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            lastSync = timestampFormat.format(new Date(lastSyncDate));
        } else {
            // 2020-01-01
            lastSync = "2020-01-01T00:00:00.000";
        }

        return lastSync;
    }

    /**
     * Downloads the remote changes since the last sync.
     */
    private void pullChanges() {
        broadcastShowStatus(getString(R.string.cloud_sync_progress));
        String timestamp = currentTimestamp();
        // The GET transaction is recorded locally before the request; markRecordsSynced later
        // looks up the transaction code that the response returns.
        String txnCode = createPendingChange(timestamp, SyncTransaction.GET_CODE);
        requestRemoteChanges(txnCode, getLastSyncTimestamp());
    }

    /**
     * Sends the request to the server to look for all changes.
     */
    private void requestRemoteChanges(final String txnCode, String lastSyncTimestamp) {
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient().newBuilder();
        // 60 seconds for each of connect, read and write, while the whole call may take up to 300
        // seconds.
        okHttpClientBuilder.connectTimeout(60, TimeUnit.SECONDS);
        okHttpClientBuilder.readTimeout(60, TimeUnit.SECONDS);
        okHttpClientBuilder.writeTimeout(60, TimeUnit.SECONDS);
        okHttpClientBuilder.callTimeout(300, TimeUnit.SECONDS);
        OkHttpClient okHttpClient = okHttpClientBuilder.build();

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl("https://web.sync-host.example/");
        retrofitBuilder.client(okHttpClient);
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());

        ApiService apiService = retrofitBuilder.build().create(ApiService.class);
        Call<SyncResponse> call = apiService.getSync("Bearer " + settings.getAccessToken(), txnCode, lastSyncTimestamp);
        call.enqueue(new Callback<SyncResponse>() {
            @Override
            public void onResponse(Call<SyncResponse> call, Response<SyncResponse> response) {
                if (response.isSuccessful()) {
                    switch (response.code()) {
                        case 200:
                            // If applyRemoteChanges throws, the last-sync time is not saved, so
                            // the next run asks for the same changes again.
                            try {
                                SyncResponse syncResponse = response.body();
                                String transactionId = syncResponse.getTransaction();
                                String lastSync = syncResponse.getLastSyncDate();
                                List<RemoteSyncLog> syncLogs = syncResponse.getSyncLogs();
                                applyRemoteChanges(syncLogs);
                                saveLastSyncTime(lastSync);

                                // The upload starts only after the download transaction is
                                // completed, so remote changes are applied before local logs are
                                // sent; the upload's callback ends the sync.
                                markRecordsSynced(transactionId);

                                // Now sync local to server
                                startUpload();
                            } catch (Exception e) {
                                stopSyncing();
                                Toast.makeText(
                                        CloudSyncService.this,
                                        R.string.cloud_sync_error,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                            break;
                    }
                } else {
                    stopSyncing();
                    Toast.makeText(
                            CloudSyncService.this,
                            R.string.cloud_sync_error,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }

            @Override
            public void onFailure(Call<SyncResponse> call, Throwable t) {
                stopSyncing();
                Toast.makeText(
                        CloudSyncService.this,
                        R.string.cloud_sync_error,
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        // Assigned before the thread is created and started, since runSync reads settings first.
        settings = new AppPreferences(this);

        // Created but not started; onStartCommand starts it after the foreground notification is
        // up.
        syncThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runSync();
            }
        });

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Repeats the flag reset and broadcast from stopSyncing, so both are cleared even when the
        // service is destroyed in the middle of a sync.
        settings.setCloudInSync(false);
        broadcastAction("hideProgress", null);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before the worker starts, so the flag is already true while the sync runs;
        // stopSyncing or onDestroy clear it.
        settings.setCloudInSync(true);
        startForegroundNotification();
        syncThread.start();
        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed, so an interrupted sync waits for the next explicit start.
        return START_NOT_STICKY;
    }
}
