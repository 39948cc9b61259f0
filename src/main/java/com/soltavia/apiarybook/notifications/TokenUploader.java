/*
 * Uploads an FCM device token to the web API using the stored bearer access token, and recovers
 * from one 401. uploadToken remembers the token, skips the upload when offline or when no email is
 * stored, and posts the token. On a 401 it refreshes the session with the stored refresh token, or
 * logs in with the stored email and decrypted password. A successful refresh or login saves the
 * new tokens in AppPreferences and calls uploadToken again with the remembered token. A rejected
 * refresh clears the refresh token and falls back to login.
 */
package com.soltavia.apiarybook.notifications;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.util.AesCrypto;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.NetworkUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TokenUploader {
    /**
     * The token from the latest uploadToken call, kept so the asynchronous login and refresh
     * callbacks can retry with it.
     */
    private String pendingToken;
    private Context context;
    /**
     * Holds the email, encrypted password, access token, expiry and refresh token that every
     * method here reads or writes.
     */
    private AppPreferences sessionStore;
    /**
     * Set on the first 401 and never reset, so one instance recovers only once: upload, 401,
     * refresh, upload, and a second 401 ends the chain.
     */
    private boolean tokenRenewed = false;

    public TokenUploader(Context c){
        context = c;
        sessionStore = new AppPreferences(c);
    }

    /**
     * Only when the response is successful with code 200 is the session stored and the
     * upload retried; every other outcome is just logged.
     */
    private void login(String email, String password){

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.hivekeeper.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();

        ApiService service = retrofit.create(ApiService.class);

        Call<AuthToken> response = service.loginWithPassword("password", email, password);
        response.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {

                String error = "";
                if (response.isSuccessful()) {
                    // isSuccessful covers every 2xx code, but only 200 is handled; a reply such as
                    // 204 does nothing.
                    if (response.code() == 200) {
                        AuthToken responseData = response.body();
                        try {
                            // A null body makes these calls throw, and the catch below logs the
                            // error instead of crashing.
                            String tokenData = responseData.getAccessToken();
                            String tokenExp = responseData.getExpires();
                            String refreshToken = responseData.getRefreshToken();

                            // The new values are saved before the retry, so uploadToken reads the
                            // fresh access token.
                            sessionStore.setAccessToken(tokenData);
                            sessionStore.setAccessTokenExpires(tokenExp);
                            sessionStore.setRefreshToken(refreshToken);
                            // Now, really upload the token
                            uploadToken(pendingToken);

                        } catch (Exception ex) {
                            error = ex.toString();
                            Log.e("MessagingCloud", error);
                        }
                    }
                }
                else{
                    // Any non-2xx status, including a rejected password, is only logged with a
                    // generic message, and no retry follows.
                    int sc = response.code();
                    error = context.getString(R.string.account_register_error);
                    Log.e("MessagingCloud", error);
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                // Network and conversion failures end here with a log line only.
                Log.e("MessagingCloud", t.toString());
            }
        });
    }

    /**
     * Exchanges the stored refresh token for a new session and then retries the upload; if the
     * server rejects the refresh, it falls back to password login.
     */
    private void refreshSession(String refreshToken){

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.hivekeeper.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();

        ApiService service = retrofit.create(ApiService.class);

        Call<AuthToken> response = service.refreshToken("refresh_token", refreshToken);
        response.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {

                String error = "";
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        AuthToken responseData = response.body();
                        try {
                            String tokenData = responseData.getAccessToken();
                            String tokenExp = responseData.getExpires();
                            // This local hides the parameter; the value saved is the new refresh
                            // token from the response.
                            String refreshToken = responseData.getRefreshToken();

                            sessionStore.setAccessToken(tokenData);
                            sessionStore.setAccessTokenExpires(tokenExp);
                            sessionStore.setRefreshToken(refreshToken);
                            // Now, really upload the token
                            uploadToken(pendingToken);

                        } catch (Exception ex) {
                            error = ex.toString();
                            Log.e("MessagingCloud", error);
                        }
                    }
                }
                else{
                    int sc = response.code();
                    error = context.getString(R.string.account_register_error);
                    Log.e("MessagingCloud", error);
                    // The refresh token was not accepted, so drop it and sign in with the stored
                    // email and password instead.
                    sessionStore.setRefreshToken("");
                    // If decrypt throws, login is never called; the refresh token has already been
                    // cleared, so the next recovery on a new uploader goes straight to password
                    // login.
                    try {
                        login(sessionStore.getUserEmail(), AesCrypto.decrypt(sessionStore.getUserPassword()));
                    } catch (Exception ex) {
                        Log.e("MessagingCloud", ex.toString());
                    }
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                // Network and conversion failures are only logged, and the upload is not retried.
                Log.e("MessagingCloud", t.toString());
            }
        });
    }

    /* This will try to upload the given device token to the web
     * If token can't be sent because the session is not authorized, this will try to do it automatically
     * by using the stored credentials in local repo, using refreshToken for session refresh or
     * basic authentication for new session (but both only as last chance to achieve the goal of
     * uploading the device FCM token to push notifications services hosted in the web)
     * @param token Device token to upload to web
     */
    public void uploadToken(String token) {

        // The token is stored before the early returns, so pendingToken always holds the newest
        // token, even when nothing is sent.
        pendingToken = token;
        // When offline the token is neither sent nor queued; a later call has to upload it again.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return;
        }

        String login = sessionStore.getUserEmail();
        // With no stored email there are no credentials to recover a session with, so the upload
        // is skipped.
        if (login.isEmpty()) {
            return;
        }

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.hivekeeper.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();

        ApiService service = retrofit.create(ApiService.class);

        // The stored access token goes in the Authorization header; if the server answers 401, the
        // branch below renews the session.
        Call<Void> response = service.registerFcmToken("Bearer " + sessionStore.getAccessToken(), token);
        response.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

                String error = "";
                if (response.isSuccessful()) {
                    // Success is only logged, at error level, using the OK button text as the
                    // message.
                    if (response.code() == 200) {
                        error = context.getString(R.string.button_ok);
                        Log.e("MessagingCloud", error);
                    }
                }
                // Unauthorized, could try session refresh
                else if (response.code() == 401 && !tokenRenewed) {
                    tokenRenewed = true;
                    try {
                        String refreshToken = sessionStore.getRefreshToken();
                        // An empty refresh token, whether never stored or cleared after a rejected
                        // refresh, leads straight to password login.
                        if (TextUtils.isEmpty(refreshToken)) {
                            String email = sessionStore.getUserEmail();
                            String pass = AesCrypto.decrypt(sessionStore.getUserPassword());
                            login(email, pass);
                        }
                        else {
                            refreshSession(refreshToken);
                        }
                    }
                    catch (Exception ex) {
                        error = ex.toString();
                        Log.e("MessagingCloud", error);
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // Network failures are logged, and no retry or recovery is attempted.
                Log.e("MessagingCloud", t.toString());
            }
        });
    }
}
