/*
 * Background job that refreshes the cached subscription details in app preferences from the
 * server. doWork checks for a stored email and a network, queues the subscription request and
 * reports success at once; the outcome is handled later in Retrofit callbacks. A 200 reply stores
 * title, status, end date and limit and makes sure the weekly schedule exists. A 401 triggers a
 * token refresh, or a password login when no refresh token is stored, and either path saves the
 * new tokens and then repeats the fetch; a 404 resets the cached plan.
 */
package com.soltavia.apiarybook.subscription;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.subscription.model.SubscriptionStatus;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.util.AesCrypto;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.NetworkUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SubscriptionWorker extends Worker {
    /**
     * Set in doWork before any request is queued, then read and written by the callbacks, so the
     * request methods rely on doWork having run first.
     */
    private AppPreferences prefs = null;

    public SubscriptionWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        prefs = new AppPreferences(context);
        // With no stored email there is no account to check and no credentials for the fallback
        // login.
        if (prefs.getUserEmail().isEmpty())
            return Result.failure();
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return Result.failure();
        }
        // The request is enqueued, not executed, so the result returned next does not reflect the
        // server's answer.
        fetchSubscriptionInfo();
        return Result.success();
    }

    /**
     * Used only when the fetch got a 401 and no refresh token is stored. On a 200 reply it saves
     * the new access token, expiry and refresh token, then repeats the fetch with them.
     */
    private void loginWithCredentials(String email, String password) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.beekeeping.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();
        ApiService service = retrofit.create(ApiService.class);
        Call<AuthToken> call = service.loginWithPassword("password", email, password);
        call.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (response.isSuccessful()) {
                    // Only status 200 is handled; any other success code falls through and changes
                    // nothing.
                    switch (response.code()) {
                        case 200:
                            AuthToken auth = response.body();
                            // A missing body or a failing preference write ends in the catch and
                            // is only logged, so no fetch follows.
                            try {
                                String token = auth.getAccessToken();
                                String expires = auth.getExpires();
                                String refresh = auth.getRefreshToken();
                                prefs.setAccessToken(token);
                                prefs.setAccessTokenExpires(expires);
                                prefs.setRefreshToken(refresh);
                                fetchSubscriptionInfo();
                            } catch (Exception e) {
                                Log.e("SubscriptionWorker", e.toString());
                            }
                            break;
                    }
                } else {
                    int statusCode = response.code();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                Log.e("SubscriptionWorker", t.toString());
            }
        });
    }

    /**
     * Exchanges the stored refresh token for a new token set; the reply handling is the same as in
     * loginWithCredentials, including the repeated fetch once the tokens are saved.
     */
    private void refreshSession(String oldToken) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.beekeeping.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();
        ApiService service = retrofit.create(ApiService.class);
        Call<AuthToken> call = service.refreshToken("refresh_token", oldToken);
        call.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (response.isSuccessful()) {
                    switch (response.code()) {
                        case 200:
                            AuthToken auth = response.body();
                            try {
                                String token = auth.getAccessToken();
                                String expires = auth.getExpires();
                                String refresh = auth.getRefreshToken();
                                prefs.setAccessToken(token);
                                prefs.setAccessTokenExpires(expires);
                                prefs.setRefreshToken(refresh);
                                fetchSubscriptionInfo();
                            } catch (Exception e) {
                                Log.e("SubscriptionWorker", e.toString());
                            }
                            break;
                    }
                } else {
                    int statusCode = response.code();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                Log.e("SubscriptionWorker", t.toString());
            }
        });
    }

    /**
     * Builds a new Retrofit client on each call with the same base URL and Gson converter, then
     * queues the subscription request with the stored access token as a Bearer credential.
     */
    private void fetchSubscriptionInfo() {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.beekeeping.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();
        ApiService service = retrofit.create(ApiService.class);
        Call<SubscriptionStatus> call = service.getSubscriptionInfo("Bearer " + prefs.getAccessToken());
        call.enqueue(new Callback<SubscriptionStatus>() {
            @Override
            public void onResponse(Call<SubscriptionStatus> call, Response<SubscriptionStatus> response) {
                if (response.isSuccessful()) {
                    switch (response.code()) {
                        case 200:
                            SubscriptionStatus subscription = response.body();
                            String title = subscription.getTitle();
                            String status = subscription.getStatus();
                            String end = subscription.getEndDate();
                            int limit = subscription.getLimit();
                            prefs.setSubscriptionTitle(title);
                            prefs.setSubscriptionStatus(status);
                            prefs.setSubscriptionEndDate(end);
                            prefs.setSubscriptionLimit(limit);
                            Context context = getApplicationContext();
                            // The weekly check therefore starts only after one fetch has
                            // succeeded; later successes leave the existing schedule as it is.
                            SubscriptionScheduler subScheduler = new SubscriptionScheduler(context);
                            subScheduler.schedulePeriodic();
                            break;
                    }
                } else {
                    // Rejected access token: the stored refresh token is tried first, and the
                    // stored email with the decrypted stored password is used only when the
                    // refresh token is null or empty.
                    if (response.code() == 401) {
                        try {
                            String token = prefs.getRefreshToken();
                            if (TextUtils.isEmpty(token)) {
                                String email = prefs.getUserEmail();
                                String password = AesCrypto.decrypt(prefs.getUserPassword());
                                loginWithCredentials(email, password);
                            } else {
                                refreshSession(token);
                            }
                        } catch (Exception e) {
                            Log.e("SubscriptionWorker", e.toString());
                        }
                    }
                    // No subscription on the server: the cleared status makes
                    // SubscriptionHelper.isActive return false, and the limit is stored as 10.
                    if (response.code() == 404) {
                        prefs.setSubscriptionTitle("");
                        prefs.setSubscriptionStatus("");
                        prefs.setSubscriptionEndDate("");
                        prefs.setSubscriptionLimit(10);
                    }
                    // A server error is only logged; status codes other than 401, 404 and 500 are
                    // not acted on.
                    if (response.code() == 500) {
                        Log.e("SubscriptionWorker", "Service error");
                    }
                }
            }

            @Override
            public void onFailure(Call<SubscriptionStatus> call, Throwable t) {
                // Network or parsing failures are only logged, and preferences keep their earlier
                // values.
                Log.e("SubscriptionWorker", t.toString());
            }
        });
    }
}
