/*
 * Uploads the SQLite database and, when it can be found, the preferences XML to the backup service
 * as one multipart request, renewing the session once if the server answers 401. doWork checks for
 * a stored account email and an available network, starts uploadBackup, then blocks on the done
 * latch, because every request is asynchronous through Retrofit callbacks. The callback branches
 * end either in finish, which records the outcome and releases the latch, or in a further request.
 * After a 401, refreshSession or loginWithPassword stores the new tokens and calls uploadBackup
 * again.
 */
package com.soltavia.apiarybook.backup;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.util.AesCrypto;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.NetworkUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 *  Worker implementation for periodic backup to cloud
 */
public class CloudBackupWorker extends Worker {

    private AppPreferences prefs;
    /**
     * The count is one, so the first finish call releases doWork; a later call only overwrites
     * uploaded.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Written on the callback thread and read by doWork after the latch opens.
     */
    private volatile boolean uploaded = false;
    /**
     * Set on the first 401, so a second 401 after renewal fails the run instead of starting
     * another renewal.
     */
    private boolean tokenRenewed = false;

    public CloudBackupWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private void finish(boolean ok) {
        uploaded = ok;
        done.countDown();
    }

    private void loginWithStoredPassword() {
        try {
            String email = prefs.getUserEmail();
            // The stored password is kept encrypted; if decryption or the call setup throws, the
            // run ends as failed.
            String password = AesCrypto.decrypt(prefs.getUserPassword());
            loginWithPassword(email, password);
        } catch (Exception e) {
            Log.e("CloudBackupWorker", e.toString());
            finish(false);
        }
    }

    private void loginWithPassword(String email, String password) {

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.backup-service.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();
        ApiService apiService = retrofit.create(ApiService.class);

        Call<AuthToken> call = apiService.loginWithPassword("password", email, password);
        call.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (response.isSuccessful()) {
                    // isSuccessful covers all 2xx codes; any other 2xx code ends the run as failed
                    // without storing tokens.
                    if (response.code() == 200) {
                        // A null body throws inside the try and ends the run as failed.
                        AuthToken token = response.body();
                        try {
                            String accessToken = token.getAccessToken();
                            String expires = token.getExpires();
                            String refreshToken = token.getRefreshToken();
                            prefs.setAccessToken(accessToken);
                            prefs.setAccessTokenExpires(expires);
                            prefs.setRefreshToken(refreshToken);

                            // The new access token is saved first, because uploadBackup reads it
                            // from prefs.
                            uploadBackup();
                        } catch (Exception e) {
                            Log.e("CloudBackupWorker", e.toString());
                            finish(false);
                        }
                    } else {
                        finish(false);
                    }
                } else {
                    response.code();
                    finish(false);
                }
            }
            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                finish(false);
            }
        });
    }

    private void refreshSession(String refreshToken) {

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.backup-service.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();
        ApiService apiService = retrofit.create(ApiService.class);

        Call<AuthToken> call = apiService.refreshToken("refresh_token", refreshToken);
        call.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        AuthToken token = response.body();
                        try {
                            String accessToken = token.getAccessToken();
                            String expires = token.getExpires();
                            String refreshToken = token.getRefreshToken();
                            prefs.setAccessToken(accessToken);
                            prefs.setAccessTokenExpires(expires);
                            prefs.setRefreshToken(refreshToken);

                            uploadBackup();
                        } catch (Exception e) {
                            Log.e("CloudBackupWorker", e.toString());
                            finish(false);
                        }
                    } else {
                        finish(false);
                    }
                } else {
                    int code = response.code();
                    // A rejected refresh token falls back to a full login with the stored email
                    // and password.
                    loginWithStoredPassword();
                }
            }
            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                // A network failure on refresh also falls back to a full login.
                loginWithStoredPassword();
            }
        });
    }

    @Override
    public Result doWork() {

        Context context = getApplicationContext();
        prefs = new AppPreferences(context);

        // if no user account configured
        String email = prefs.getUserEmail();
        // No account email means there is nothing to upload to; failure is returned, so
        // WorkManager does not retry.
        if (email.isEmpty()) {
            return Result.failure();
        }

        // if network unavailable
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return Result.failure();
        }

        // continue to upload backup files
        uploadBackup();

        try {
            // Blocks until a callback calls finish. Every path through uploadBackup, refresh and
            // login is meant to reach it.
            done.await();
        } catch (InterruptedException e) {
            return Result.retry();
        }
        // A failed upload returns retry rather than failure, so WorkManager schedules the run
        // again with backoff.
        return uploaded ? Result.success() : Result.retry();
    }

    public void uploadBackup() {

        Context context = getApplicationContext();

        List<MultipartBody.Part> parts = new ArrayList<>();

        // add sqlite database to the list of parts
        final File originalDB = context.getDatabasePath("ApiaryBook.db");
        // The file is read when the request is sent, not here, so the upload carries the database
        // as it is at send time.
        RequestBody requestFile =
                RequestBody.create(MediaType.parse("application/x-sqlite3"), originalDB);
        MultipartBody.Part body = MultipartBody.Part.createFormData("db", originalDB.getName(), requestFile);
        parts.add(body);

        // add preference to the list of parts
        File filePref = null;

        final Class<?> ctxClass = context.getClass();

        Method getSharedPrefsFile = null;
        try {
            // The method is looked up by reflection on the context's runtime class; if the lookup
            // or the call fails, filePref stays null and only the database is sent.
            getSharedPrefsFile = ctxClass.getMethod("getSharedPrefsFile", String.class);

            filePref = (File)getSharedPrefsFile.invoke(context, "com.soltavia.apiarybook_preferences");

        } catch (Exception e) {
            Log.e("CloudBackupWorker", "File com.soltavia.apiarybook_preferences get error");
        }
        if (filePref != null) {
            requestFile =
                    RequestBody.create(MediaType.parse("text/xml"), filePref);

            body = MultipartBody.Part.createFormData("pref", filePref.getName(), requestFile);
            parts.add(body);
        }

        // define retrofit builder
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.backup-service.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();
        ApiService apiService = retrofit.create(ApiService.class);

        // The access token is read from prefs on every call, so a retry after renewal picks up the
        // newly saved token.
        Call<ResponseBody> call = apiService.uploadBackup("Bearer " + prefs.getAccessToken(), parts);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // Only a 200 records the backup time, but every 2xx counts as success. For
                    // example, a 201 finishes as uploaded without updating the last-backup time.
                    if (response.code() == 200) {
                        // set backup date to preferences
                        long milliseconds = System.currentTimeMillis();
                        prefs.setCloudLastBackup(milliseconds);
                    }
                    finish(true);
                } else if (response.code() == 401 && !tokenRenewed) {
                    tokenRenewed = true;

                    try {
                        // refresh access token and then upload again
                        String refreshToken = prefs.getRefreshToken();
                        // Without a refresh token, the session is renewed by logging in with the
                        // stored credentials.
                        if (TextUtils.isEmpty(refreshToken)) {
                            // use stored credentials to obtain token
                            String email = prefs.getUserEmail();
                            String password = AesCrypto.decrypt(prefs.getUserPassword());
                            loginWithPassword(email, password);
                        } else {
                            refreshSession(refreshToken);
                        }
                    } catch (Exception e) {
                        Log.e("CloudBackupWorker", e.toString());
                        finish(false);
                    }
                } else {
                    finish(false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("CloudBackupWorker", t.toString());
                finish(false);
            }
        });
    }
}
