/*
 * Runs a cloud sync for a signed-in user as a background WorkManager job. Each step starts the
 * next from its own network callback: fetch subscription status, then pull remote changes into the
 * local tables, then push pending local logs and record the server's mapping reply. The steps
 * share the `context` and `prefs` fields, which are set in `doWork`, and the local sync
 * transactions held by `SyncDao`. A 401 on the subscription call starts a single token renewal, by
 * refresh token or stored password, which then calls `fetchSubscription` again.
 */
package com.soltavia.apiarybook.sync;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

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
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.AesCrypto;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class CloudSyncWorker extends Worker {
    /**
     * Assigned in `doWork`; every helper that opens `SyncDao` or `ApiaryDatabase` reads it, so no
     * other method may run before `doWork` has set it.
     */
    private Context context;
    /**
     * Created in `doWork` and read by every step and callback for tokens, the last-sync time,
     * subscription fields and the current apiary id.
     */
    private AppPreferences prefs = null;
    /**
     * Set before the first renewal attempt, so a renewal that again ends in a 401 from
     * `fetchSubscription` does not renew a second time, and the retry loop stops after one round
     * within this worker instance.
     */
    private boolean tokenRenewed = false;

    public CloudSyncWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        context = getApplicationContext();
        prefs = new AppPreferences(context);

        // With no stored email no request is sent at all, and the job reports failure.
        if (prefs.getUserEmail().isEmpty())
            return Result.failure();

        if (!NetworkUtils.isNetworkAvailable(context))
            return Result.failure();

        //refresh the subscription status first, the sync starts from its response
        fetchSubscription();
        // Success is returned as soon as the subscription request is enqueued; later steps run in
        // callbacks, and their outcome does not change this result.
        return Result.success();
    }

    private void fetchSubscription() {
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl("https://web.hivesync.example/");
        // Callbacks are posted to the worker's background executor rather than Retrofit's Android
        // default, the main thread, so the database work they start stays off the UI thread.
        retrofitBuilder.callbackExecutor(getBackgroundExecutor());
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());

        ApiService service = retrofitBuilder.build().create(ApiService.class);
        String token = "Bearer " + prefs.getAccessToken();
        Call<SubscriptionStatus> call = service.getSubscriptionInfo(token);
        call.enqueue(new Callback<SubscriptionStatus>() {
            @Override
            public void onResponse(Call<SubscriptionStatus> call, Response<SubscriptionStatus> response) {
                if (response.isSuccessful()) {
                    // Only a 200 starts the sync; any other 2xx status stores nothing and ends the
                    // chain.
                    if (response.code() == 200) {
                        SubscriptionStatus status = response.body();
                        String title = status.getTitle();
                        String subscriptionStatus = status.getStatus();
                        String endDate = status.getEndDate();
                        int limit = status.getLimit();
                        prefs.setSubscriptionTitle(title);
                        prefs.setSubscriptionStatus(subscriptionStatus);
                        prefs.setSubscriptionEndDate(endDate);
                        prefs.setSubscriptionLimit(limit);
                        // Runs before `requestSync`, so whatever `SyncManager.logAllTables`
                        // records on the first load is in place before the pull and push begin.
                        resetLocalDataIfNeeded();
                        requestSync();
                    }
                } else {
                    if (response.code() == 401 && !tokenRenewed) {
                        tokenRenewed = true;
                        try {
                            String refreshToken = prefs.getRefreshToken();
                            // With no refresh token the stored password is decrypted and a full
                            // login is done instead; both paths end by calling `fetchSubscription`
                            // again on success.
                            if (TextUtils.isEmpty(refreshToken)) {
                                String email = prefs.getUserEmail();
                                String password = AesCrypto.decrypt(prefs.getUserPassword());
                                loginWithPassword(email, password);
                            } else {
                                refreshAccessToken(refreshToken);
                            }
                        } catch (Exception ex) {
                            // A decrypt failure or similar error is only logged, and no renewal
                            // request goes out.
                            Log.e("CloudSyncWorker", ex.toString());
                        }
                    }
                    // A 404 clears the stored subscription details and sets the limit to 10, and
                    // no sync follows.
                    if (response.code() == 404) {
                        prefs.setSubscriptionTitle("");
                        prefs.setSubscriptionStatus("");
                        prefs.setSubscriptionEndDate("");
                        prefs.setSubscriptionLimit(10);
                    }
                    int code = response.code();
                }
            }

            @Override
            public void onFailure(Call<SubscriptionStatus> call, Throwable t) {
            }
        });
    }

    /**
     * Records a new sync transaction with status STARTED, the given timestamp and the type code
     * (GET or PUT). Its random UUID code is returned and sent to the server as the transaction
     * key. Each call opens and closes its own `SyncDao`.
     */
    private String queueLocalChange(String lastSyncTime, String code) {
        String key = UUID.randomUUID().toString();
        SyncTransaction transaction = new SyncTransaction();
        transaction.setTransactionDate(lastSyncTime);
        transaction.setCode(key);
        transaction.setStatus(SyncTransaction.STARTED_STATUS);
        transaction.setType(code);

        SyncDao syncDao = new SyncDao(context);
        syncDao.openDatabase();
        syncDao.insertTransaction(transaction);
        syncDao.close();

        return key;
    }

    /**
     * Deletes only the logs in `sentLogs`, by id, so logs written after `getPendingOperations`
     * took its snapshot stay for the next push.
     */
    private void clearSyncLog(List<SyncLog> sentLogs) {
        SyncDao syncDao = new SyncDao(context);
        syncDao.openDatabase();
        for (SyncLog log : sentLogs) {
            syncDao.deleteLog(log.getLogId());
        }
        syncDao.close();
    }

    private List<Apiary> loadApiaries() {
        ApiaryDatabase apiaryDatabase = new ApiaryDatabase(context);
        apiaryDatabase.openDatabase();
        List<Apiary> apiaries = apiaryDatabase.listApiaries();
        apiaryDatabase.close();
        return apiaries;
    }

    /**
     * Formats the stored epoch milliseconds in UTC; for example 1600000000000 becomes
     * "2020-09-13T12:26:40". A stored value of 0 means no sync has finished yet, and the fixed
     * start date is used so the server returns everything after it.
     */
    private String getLastSyncTime() {
        String transactionDate;
        long lastSync = prefs.getCloudLastSync();
        if (lastSync != 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            transactionDate = dateFormat.format(new Date(lastSync));
        } else {
            transactionDate = "2020-01-01T00:00:00";
        }
        return transactionDate;
    }

    /**
     * Pull step: the GET transaction is recorded locally before the request, and its key is sent
     * with the date.
     */
    private void requestSync() {
        String date = getLastSyncTime();
        String key = queueLocalChange(date, SyncTransaction.GET_CODE);
        fetchChanges(key, date);
    }

    private void fetchChanges(String key, String date) {
        // Each phase of the pull may take up to one minute, and the whole call at most five.
        OkHttpClient.Builder okClientBuilder = new OkHttpClient().newBuilder();
        okClientBuilder.connectTimeout(1, TimeUnit.MINUTES);
        okClientBuilder.readTimeout(1, TimeUnit.MINUTES);
        okClientBuilder.writeTimeout(1, TimeUnit.MINUTES);
        okClientBuilder.callTimeout(5, TimeUnit.MINUTES);

        OkHttpClient okClient = okClientBuilder.build();

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl("https://web.hivesync.example/");
        retrofitBuilder.client(okClient);
        retrofitBuilder.callbackExecutor(getBackgroundExecutor());
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());

        ApiService service = retrofitBuilder.build().create(ApiService.class);
        String token = "Bearer " + prefs.getAccessToken();
        Call<SyncResponse> call = service.getSync(token, key, date);
        call.enqueue(new Callback<SyncResponse>() {
            @Override
            public void onResponse(Call<SyncResponse> call, Response<SyncResponse> response) {
                if (response.isSuccessful()) {
                    // Only a 200 is applied; error responses and failures just end the chain,
                    // leaving the GET transaction STARTED.
                    if (response.code() == 200) {
                        try {
                            SyncResponse syncResponse = response.body();
                            String transaction = syncResponse.getTransaction();
                            List<RemoteSyncLog> syncLogs = syncResponse.getSyncLogs();

                            // The order matters: remote rows are written, then the last-sync time
                            // is moved to now, the transaction named in the reply is marked
                            // completed, and only then is the push started. An exception at any
                            // point is logged and stops the chain, so no push happens.
                            applyRemoteChanges(syncLogs);
                            updateSyncTimestamp();
                            saveSyncToken(transaction);
                            pushPendingChanges();

                        } catch (Exception ex) {
                            Log.e("CloudSyncWorker", ex.toString());
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<SyncResponse> call, Throwable t) {
                Log.e("CloudSyncWorker", t.toString());
            }
        });
    }

    /**
     * Maps a remote sync id to the local row id through the mapping table for `tableName`. For
     * example, if apiary sync id "abc" was stored with local row 7, it returns "7". It returns
     * null when there is no mapping.
     */
    private String resolveMappedValue(String tableName, String rowId) {
        SyncDao syncDao = new SyncDao(context);
        syncDao.openDatabase();
        SyncMapping syncMapping = syncDao.findMapping(tableName, null, rowId);
        syncDao.close();
        return (syncMapping != null ? syncMapping.getRowId() : null);
    }

    /**
     * The initial-load flag is cleared right after `logAllTables`, so the full logging runs once,
     * on the first successful subscription check.
     */
    private void resetLocalDataIfNeeded() {
        boolean initialLoad = prefs.getCloudInitialLoad();
        if (initialLoad) {
            SyncManager syncManager = new SyncManager(context);
            syncManager.logAllTables();
            prefs.setCloudInitialLoad(false);
        }
    }

    /**
     * Uses grant type "password". No callback executor is set here, unlike the sync calls, so this
     * callback runs on Retrofit's default executor. New tokens are stored before
     * `fetchSubscription` reads the access token again.
     */
    private void loginWithPassword(String email, String password) {
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl("https://web.hivesync.example/");
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());

        ApiService service = retrofitBuilder.build().create(ApiService.class);
        Call<AuthToken> call = service.loginWithPassword("password", email, password);
        call.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        AuthToken authToken = response.body();
                        try {
                            String accessToken = authToken.getAccessToken();
                            String expires = authToken.getExpires();
                            String refreshToken = authToken.getRefreshToken();
                            prefs.setAccessToken(accessToken);
                            prefs.setAccessTokenExpires(expires);
                            prefs.setRefreshToken(refreshToken);
                            fetchSubscription();
                        } catch (Exception e) {
                            Log.e("CloudSyncWorker", e.toString());
                        }
                    }
                } else {
                    int code = response.code();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
            }
        });
    }

    /**
     * Applies pulled changes. `ApiaryDatabase` and `SyncDao` are opened once for the whole list
     * and closed in the `finally` block, even when an exception escapes to the handler in
     * `fetchChanges`. The writes are not wrapped in a database transaction, so rows applied before
     * a failure remain.
     */
    private void applyRemoteChanges(List<RemoteSyncLog> syncLogs) {
        if (syncLogs != null) {
            ApiaryDatabase apiaryDatabase = new ApiaryDatabase(context);
            apiaryDatabase.openDatabase();

            SyncDao syncDao = new SyncDao(context);
            syncDao.openDatabase();

            try {
            for (RemoteSyncLog log : syncLogs) {
                String tableName = log.getTableName();
                String operation = log.getOperation();
                String syncId = log.getSyncId();
                String syncData = log.getSyncData();
                // The decoded payload is cast to a `JsonObject`, so it must be a JSON object. Each
                // key becomes a column name and each value a string.
                String base64Data = EncodingHelper.decode(syncData);
                String syncDate = log.getSyncDate();
                String userId = log.getUserId();

                ArrayList<String> columns = new ArrayList<>();
                ArrayList<String> values = new ArrayList<>();
                if (!TextUtils.isEmpty(base64Data)) {
                    //id columns hold remote sync ids, so they are mapped
                    //to the local row ids before the values are written
                    JsonObject rootObject = (JsonObject) JsonParser.parseReader(new StringReader(base64Data));
                    Set<Map.Entry<String, JsonElement>> entries = rootObject.entrySet();
                    for (Map.Entry<String, JsonElement> entry : entries) {
                        String key = entry.getKey();
                        // A JSON null is written as an empty string; other values go through
                        // `getAsString`.
                        String value = entry.getValue().isJsonNull() ? "" : entry.getValue().getAsString();
                        // Any column whose name contains "date" is converted with
                        // `DateUtils2.toDisplayDate` before it is stored.
                        if (key.contains("date")) {
                            value = DateUtils2.toDisplayDate(value);
                        }
                        // Columns listed in `ID_TABLE_MAP` hold remote sync ids of another table.
                        // They are replaced by that table's local row id, or by null when no
                        // mapping exists yet. An earlier CREATE in the same list is already
                        // mapped, so list order matters.
                        String id_table = IdTableMap.ID_TABLE_MAP.get(key);
                        if (id_table != null) {
                            value = resolveMappedValue(id_table, value);
                        }
                        columns.add(key);
                        values.add(value);
                    }
                }

                String primaryKey;
                switch (operation) {
                    // An update writes only when a mapping exists, and then refreshes the
                    // mapping's sync date. Local logs for this row are deleted either way, so a
                    // local edit of it is not pushed over the incoming version. The `continue`
                    // skips `onChangeApplied` for updates.
                    case "UPDATE":
                        SyncMapping syncMapping = syncDao.findMapping(tableName, null, syncId);
                        if (syncMapping != null) {
                            apiaryDatabase.updateValues(syncMapping.getRowId(), tableName, columns, values);
                            syncMapping.setSyncDate(syncDate);
                            syncDao.updateMapping(syncMapping);
                        }
                        syncDao.deleteLogs(tableName, null, syncId);
                        continue;
                    case "CREATE":
                        // The new local row id becomes the mapping's row id, which lets later
                        // pulls and `resolveMappedValue` find this row by its sync id.
                        long rowId = apiaryDatabase.insertValues(tableName, columns, values);
                        syncMapping = new SyncMapping();
                        syncMapping.setTableName(tableName);
                        syncMapping.setRowId(Long.toString(rowId));
                        syncMapping.setSyncId(syncId);
                        syncMapping.setSyncDate(syncDate);
                        syncMapping.setUserId(userId);
                        syncDao.insertMapping(syncMapping);
                        primaryKey = Long.toString(rowId);
                        break;
                    case "DELETE":
                        // With a mapping, the mapping and the local row are both removed. Pending
                        // local logs for the row are dropped in every case, and only a matched
                        // delete goes on to `onChangeApplied`.
                        syncMapping = syncDao.findMapping(tableName, null, syncId);
                        if (syncMapping != null) {
                            syncDao.deleteMapping(Integer.parseInt(syncMapping.getId()));
                        }
                        if (syncMapping != null) {
                            apiaryDatabase.deleteFromTable(tableName, syncMapping.getRowId());
                        }
                        syncDao.deleteLogs(tableName, null, syncId);
                        if (syncMapping == null)
                            continue;
                        primaryKey = syncMapping.getRowId();
                        break;
                    default:
                        // Operation names other than UPDATE, CREATE and DELETE are ignored.
                        continue;
                }

                // Reached only for CREATE and for a DELETE that found its mapping, with the local
                // row id of the affected row.
                onChangeApplied(operation, tableName, primaryKey);
            }
            } finally {
                apiaryDatabase.close();
                syncDao.close();
            }
        }
    }

    private void onChangeApplied(String operation, String tableName, String primaryKey) {
        // Only changes to the "apiaries" table affect the current-apiary setting.
        if (TextUtils.equals(tableName, "apiaries"))
            updateApiaryKey(operation, primaryKey);
    }

    /**
     * Applies the server's reply to a push. These rows already exist locally, so the sync-data
     * field carries the local row id and only mappings change. All writes share one `SyncDao`
     * transaction, committed only if the loop finishes. It returns true only then; a null list
     * returns false, so the caller does not finalize the push.
     */
    private boolean applyChanges(List<RemoteSyncLog> syncLogs) {
        boolean success = false;
        if (syncLogs != null) {
            SyncDao syncDao = new SyncDao(context);
            syncDao.openDatabase();
            syncDao.beginTransaction();

            try {
                for (RemoteSyncLog log : syncLogs) {
                    String tableName = log.getTableName();
                    String operation = log.getOperation();
                    String rowId = log.getSyncData();
                    String syncId = log.getSyncId();
                    String userId = log.getUserId();
                    String syncDate = log.getSyncDate();

                    SyncMapping syncMapping;
                    // Other operation names leave the mappings unchanged and do not abort the
                    // transaction.
                    switch (operation) {
                        case "CREATE":
                            syncMapping = new SyncMapping();
                            syncMapping.setTableName(tableName);
                            syncMapping.setRowId(rowId);
                            syncMapping.setSyncId(syncId);
                            syncMapping.setSyncDate(syncDate);
                            syncMapping.setUserId(userId);
                            syncDao.insertMapping(syncMapping);
                            break;
                        case "UPDATE":
                            syncMapping = syncDao.findMapping(tableName, rowId, syncId);
                            if (syncMapping != null) {
                                syncMapping.setSyncDate(syncDate);
                                syncDao.updateMapping(syncMapping);
                            }
                            break;
                        case "DELETE":
                            syncMapping = syncDao.findMapping(tableName, rowId, syncId);
                            if (syncMapping != null) {
                                syncDao.deleteMapping(Integer.parseInt(syncMapping.getId()));
                            }
                            break;
                    }
                }
                syncDao.setTransactionSuccessful();
                success = true;
            } catch (Exception ex) {
                // Any exception leaves the transaction uncommitted, so `endTransaction` rolls back
                // every mapping change from this reply.
                Log.e("CloudSyncWorker", "Error processing");
            } finally {
                syncDao.endTransaction();
            }

            syncDao.close();
        }

        return success;
    }

    private void updateSyncTimestamp() {
        // Wall-clock time of the device; `getLastSyncTime` turns it into the server's date format
        // on the next step or run.
        long currentTime = System.currentTimeMillis();
        prefs.setCloudLastSync(currentTime);
    }

    /**
     * Looks up the local transaction by the code the server returned and marks it COMPLETED.
     */
    private void saveSyncToken(String tranactionCode) {
        SyncDao syncDao = new SyncDao(context);
        syncDao.openDatabase();
        SyncTransaction transaction = syncDao.findTransaction(tranactionCode);
        transaction.setStatus(SyncTransaction.COMPLETED_STATUS);
        syncDao.updateTransaction(transaction);
        syncDao.close();
    }

    private void pushPendingChanges() {
        // Called right after the pull stamped the time, so the PUT transaction carries that fresh
        // timestamp.
        String date = getLastSyncTime();
        String key = queueLocalChange(date, SyncTransaction.PUT_CODE);
        pushChanges(key);
    }

    /**
     * Sends every pending log, even when the list is empty. The timestamp is stamped, the sent
     * logs cleared and the transaction marked only after the server reply has been applied
     * successfully.
     */
    private void pushChanges(String transactionCode) {
        // This snapshot is both sent and later passed to `clearSyncLog`, so only the logs actually
        // sent are deleted.
        List<SyncLog> logs = getPendingOperations();

        OkHttpClient.Builder okClientBuilder = new OkHttpClient().newBuilder();
        // Push phases get five minutes each, longer than the pull's one minute, as the request
        // body carries every pending log.
        okClientBuilder.connectTimeout(5, TimeUnit.MINUTES);
        okClientBuilder.readTimeout(5, TimeUnit.MINUTES);
        okClientBuilder.writeTimeout(5, TimeUnit.MINUTES);
        okClientBuilder.callTimeout(5, TimeUnit.MINUTES);

        OkHttpClient okClient = okClientBuilder.build();

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.client(okClient);
        retrofitBuilder.baseUrl("https://web.hivesync.example/");
        retrofitBuilder.callbackExecutor(getBackgroundExecutor());
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());

        ApiService service = retrofitBuilder.build().create(ApiService.class);
        String token = "Bearer " + prefs.getAccessToken();
        Call<SyncResponse> call = service.syncData(token, transactionCode, logs);
        call.enqueue(new Callback<SyncResponse>() {
            @Override
            public void onResponse(Call<SyncResponse> call, Response<SyncResponse> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        SyncResponse syncResponse = response.body();
                        String tranactionCode = syncResponse.getTransaction();
                        List<RemoteSyncLog> remoteLogs = syncResponse.getSyncLogs();
                        // The timestamp, log cleanup and transaction status change only when the
                        // mapping reply was applied and committed. Otherwise the logs stay and are
                        // sent again on a later push.
                        if (applyChanges(remoteLogs)) {
                            updateSyncTimestamp();
                            clearSyncLog(logs);
                            saveSyncToken(tranactionCode);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<SyncResponse> call, Throwable t) {
            }
        });
    }

    private List<SyncLog> getPendingOperations() {
        SyncDao syncDao = new SyncDao(context);
        syncDao.openDatabase();
        List<SyncLog> syncLogs = syncDao.getAllLogs();
        syncDao.close();
        return syncLogs;
    }

    /**
     * A CREATE makes the new apiary the current one. Deleting the current apiary switches to the
     * first one still listed, or to "0" when none remain. For example, with current id "5", a
     * DELETE of row "5" and apiaries 3 and 9 left, the id becomes "3". The refresh flag is set for
     * every operation that reaches here.
     */
    private void updateApiaryKey(String operation, String rowId) {
        switch (operation) {
            case "CREATE":
                prefs.setCurrentApiaryId(rowId);
                break;
            case "DELETE":
                if (prefs.getCurrentApiaryId().equals(rowId)) {
                    List<Apiary> apiaries = loadApiaries();
                    if (apiaries.size() != 0) {
                        Apiary apiary = apiaries.get(0);
                        String key = apiary.getId();
                        prefs.setCurrentApiaryId(key);
                    } else {
                        prefs.setCurrentApiaryId("0");
                    }
                }
                break;
        }
        prefs.setApiariesRefresh(true);
    }

    /**
     * Uses grant type "refresh_token". The refresh token in the reply replaces the stored one, and
     * `fetchSubscription` then retries with the new access token.
     */
    private void refreshAccessToken(String refreshToken) {
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl("https://web.hivesync.example/");
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());

        ApiService service = retrofitBuilder.build().create(ApiService.class);
        Call<AuthToken> call = service.refreshToken("refresh_token", refreshToken);
        call.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        AuthToken authToken = response.body();
                        try {
                            String accessToken = authToken.getAccessToken();
                            String expires = authToken.getExpires();
                            String refreshToken = authToken.getRefreshToken();
                            prefs.setAccessToken(accessToken);
                            prefs.setAccessTokenExpires(expires);
                            prefs.setRefreshToken(refreshToken);
                            fetchSubscription();
                        } catch (Exception e) {
                            Log.e("CloudSyncWorker", e.toString());
                        }
                    }
                } else {
                    int code = response.code();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
            }
        });
    }
}
