/*
 * Runs as a WorkManager job that fetches the signed-in user's activity counts from the web service
 * and broadcasts the nonzero ones inside the app. doWork loads preferences into the shared session
 * field, checks that an email is stored and a network is available, then calls fetchUserInfo. A
 * 401 reply starts one renewal: refreshToken if a refresh token is stored, otherwise
 * loginWithPassword with the decrypted stored password; refreshToken falls back to password login
 * on client errors. Each successful renewal stores the new tokens and calls fetchUserInfo again,
 * and the tokenRenewed flag stops a second 401 from starting another round.
 */
package com.soltavia.apiarybook.user;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.user.model.UserStats;
import com.soltavia.apiarybook.util.AesCrypto;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.NetworkUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UserWorker extends Worker {

    /**
     * Preferences store that every request and callback reads; doWork assigns it, so the request
     * methods need doWork to have run first or they dereference null.
     */
    private AppPreferences session = null;
    /**
     * Set on the first 401 and never cleared, so each worker instance tries token renewal at most
     * once and a 401 after renewal ends the chain instead of looping.
     */
    private boolean tokenRenewed = false;

    public UserWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /*
    * Get user details
    */
    private void fetchUserInfo() {
        // Each call builds a fresh Retrofit client against the service base URL, with Gson
        // converting JSON bodies into the model classes.
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://service.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();
        ApiService ur = retrofit.create(ApiService.class);

        // Reads the access token at call time, so a retry after renewal picks up the token the
        // renewal callback just stored.
        String token = session.getAccessToken();
        String authorization = "Bearer "+token;
        // enqueue runs the request asynchronously, so this method returns before any reply and
        // results reach the app only through broadcasts.
        ur.getUserInfo(authorization).enqueue(new Callback<UserStats>() {
            @Override
            public void onResponse(Call<UserStats> call, Response<UserStats> response) {
                if (response.isSuccessful()) {
                    // Only a 200 is handled among successful codes; another 2xx such as 204
                    // broadcasts nothing.
                    switch (response.code()) {
                        case 200:
                            UserStats stats = response.body();
                            if(stats != null) {
                                int bestPractices = stats.getBestPractices();
                                int mentors = stats.getMentors();
                                // A zero count is not broadcast, so receivers get one intent per
                                // key and only for keys with something to show, e.g. bestPractices
                                // 3 and mentors 0 yields a single intent.
                                if(bestPractices != 0) {
                                    sendUserInfoBroadcast("bestPractices", bestPractices);
                                }
                                if(mentors != 0) {
                                    sendUserInfoBroadcast("mentors", mentors);
                                }
                            }
                            break;

                    }
                } else {
                    switch (response.code()) {
                        case 401:
                            // A second 401 in this worker stops here without renewing again.
                            if (tokenRenewed) {
                                break;
                            }
                            tokenRenewed = true;
                            try {
                                String refreshToken = session.getRefreshToken();
                                // With no stored refresh token, the password grant is used
                                // instead, after decrypting the password kept in preferences.
                                if (TextUtils.isEmpty(refreshToken)) {
                                    String email = session.getUserEmail();
                                    String pass = session.getUserPassword();
                                    String password = AesCrypto.decrypt(pass);
                                    loginWithPassword(email, password);
                                } else {
                                    refreshToken(refreshToken);
                                }
                            } catch (Exception e) {
                                Log.e("UserWorker", e.toString());
                            }
                            break;
                    }
                    // Checked after the 401 switch; a 500 is only logged.
                    switch (response.code()) {
                        case 500:
                            Log.e("UserWorker", "Service error");
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Call<UserStats> call, Throwable t) {
                // Network or parsing failures are logged and dropped; they never change the
                // worker's result.
                Log.e("UserWorker", t.toString());
            }

        });

    }



    /*
     * Log in user by password.
     */
    private void loginWithPassword(String email, String password) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://service.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();

        ApiService ur = retrofit.create(ApiService.class);
        // Password grant: the grant type, email and plain password go to the login endpoint.
        String grantType = "password";
        ur.loginWithPassword(grantType, email, password).enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (response.isSuccessful()) {
                    switch (response.code()) {
                        case 200:
                            AuthToken token = response.body();
                            try {
                                // A null body makes these getters throw, which the catch below
                                // logs.
                                String _token = token.getAccessToken();
                                String _expires = token.getExpires();
                                String _refreshToken = token.getRefreshToken();
                                // All three values are stored before fetchUserInfo so the retried
                                // request reads the new access token from session.
                                session.setAccessToken(_token);
                                session.setAccessTokenExpires(_expires);
                                session.setRefreshToken(_refreshToken);

                                // Retries the user info request; tokenRenewed is already true, so
                                // a further 401 stops there.
                                fetchUserInfo();

                            } catch (Exception e) {
                                Log.e("UserWorker", e.toString());
                            }
                            break;
                    }
                } else {
                    switch (response.code()) {
                        case 500:
                            break;
                    }
                    switch (response.code()) {
                        case 500:
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                Log.e("UserWorker", t.toString());
            }

        });

    }

    /*
    * Broadcast user info
    */
    private void sendUserInfoBroadcast(String key, int value) {
        Context ctx = this.getApplicationContext();
        // Local broadcast with action USER_INFO carrying a string key and an int value; only
        // receivers in this app registered for that action get it.
        Intent intent = new Intent("USER_INFO");
        intent.putExtra("key", key);
        intent.putExtra("value", value);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /*
    * Refresh access token for getting user details
    */
    private void refreshToken(String refresh) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://service.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();

        ApiService ur = retrofit.create(ApiService.class);
        // Refresh grant that exchanges the stored refresh token for a new token set.
        ur.refreshToken("refresh_token", refresh).enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (response.isSuccessful()) {
                    switch (response.code()) {
                        case 200:
                            AuthToken token = response.body();
                            try {
                                String _token = token.getAccessToken();
                                String _expires = token.getExpires();
                                String _refreshToken = token.getRefreshToken();
                                session.setAccessToken(_token);
                                session.setAccessTokenExpires(_expires);
                                // Overwrites the stored refresh token with the value from this
                                // reply before retrying the fetch.
                                session.setRefreshToken(_refreshToken);

                                fetchUserInfo();

                            } catch (Exception e) {
                                Log.e("UserWorker", e.toString());
                            }
                            break;

                    }
                } else {
                    // A client error means the refresh was refused, so the stored password is used
                    // to log in again; e.g. 400 leads to loginWithPassword while 503 does nothing.
                    if (response.code() < 500) {
                        try {
                            String email = session.getUserEmail();
                            String password = AesCrypto.decrypt(session.getUserPassword());
                            loginWithPassword(email, password);
                        } catch (Exception e) {
                            Log.e("UserWorker", e.toString());
                        }
                    }
                    switch (response.code()) {
                        case 500:
                            break;
                    }
                    switch (response.code()) {
                        case 500:
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                Log.e("UserWorker", t.toString());
            }

        });
    }

    @NonNull
    @Override
    public Result doWork() {
        final Context ctx = this.getApplicationContext();
        // session must be assigned here, before fetchUserInfo, because every request and callback
        // reads it.
        session = new AppPreferences(ctx);
        String email = session.getUserEmail();

        if(email.isEmpty()) {
            return Result.failure(); //user isn't loged in so no point to try to get user info
        }

        // Without a connection the job fails at once instead of enqueuing a request that would
        // only reach onFailure.
        if(!NetworkUtils.isNetworkAvailable(ctx)) {
            return Result.failure();
        }

        fetchUserInfo();

        // Success only means the request was enqueued; the outcome of the fetch and of any renewal
        // never changes this result.
        return Result.success();
    }
}
