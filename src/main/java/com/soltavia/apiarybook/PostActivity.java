/*
 * Lets a signed-in user write a text post and send it to the community web service, retrying once
 * after renewing an expired token. A send click goes through submitPost, which checks for text, a
 * stored user email and a network connection. sendPost then builds a Post and enqueues it with a
 * bearer token read from the shared AppPreferences store. A first 401 sets tokenRenewed and hands
 * off to refreshToken or loginWithPassword, whose success callbacks save the new tokens and call
 * sendPost again. showProgress and resetSendState bracket each attempt by disabling and
 * re-enabling the send button and showing or hiding the progress label.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.community.model.Post;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.util.AesCrypto;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;
import com.soltavia.apiarybook.util.NetworkUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PostActivity extends AppCompatActivity
{

    /**
     * showProgress makes this visible and resetSendState hides it, so it serves as the in-progress
     * label for a send rather than as an error display.
     */
    private TextView errorText;
    private EditText textInput;
    private Button sendButton;
    private ImageView infoImage;
    /**
     * Holds the user email, the encrypted password and the access, expiry and refresh tokens.
     * Requests read it at call time, and the token callbacks overwrite it.
     */
    private AppPreferences accountStore = null;
    /**
     * Limits token renewal to once per user-initiated send. submitPost clears it, the first 401
     * sets it, and a 401 on the retried send then falls into the error branch instead of renewing
     * again.
     */
    private boolean tokenRenewed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Replaces the up arrow with a close icon. Pressing it reaches the android.R.id.home case
        // below, which finishes without sending.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);

        // Created before the click listeners are attached, because submitPost and every callback
        // read from it.
        accountStore = new AppPreferences(this);

        errorText = (TextView) findViewById(R.id.post_error_TextView);
        textInput = (EditText) findViewById(R.id.post_text_EditText);
        sendButton = (Button) findViewById(R.id.post_send_Button);
        // Every click goes through submitPost, so validation always runs before any network call.
        sendButton.setOnClickListener(view -> onSendClicked(view));

        infoImage = (ImageView) findViewById(R.id.post_info_ImageView);
        infoImage.setOnClickListener(view -> onInfoClicked(view));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home)
        {
            // Closing discards the typed text; nothing is stored.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void onSendClicked(View view)
    {
        submitPost();
    }

    private void onInfoClicked(View view)
    {
        // Opens the in-app WebActivity on the community help page, with the tip string as the
        // page's "info" extra.
        openWebPage("https://www.hivelog.example/communityhelp.html", getString(R.string.help_request_tip));
    }

    // Calls OAuth service to request token
    private void loginWithPassword(String user, String pass)
    {
        // Each request method builds its own Retrofit instance with the same base URL and Gson
        // converter; the endpoint paths come from ApiService.
        String baseUrl = "https://web.hivelog.example/";

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(baseUrl);
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();
        ApiService service = retrofit.create(ApiService.class);

        // The password grant exchanges the stored email and decrypted password for a new access
        // token and refresh token.
        String grantType = "password";

        // Retrofit runs the request in the background and delivers the callback on the Android
        // main thread, so the view and toast calls inside it are allowed.
        service.loginWithPassword(grantType, user, pass).enqueue(new Callback<AuthToken>()
        {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response)
            {
                if (response.isSuccessful())
                {
                    int statusCode = response.code();
                    if (statusCode == 200)
                    {
                        AuthToken authToken = response.body();

                        // The body is read inside the try, so a missing body or a failing store
                        // write is logged instead of escaping the callback.
                        try
                        {
                            String token = authToken.getAccessToken();
                            String tokenExpires = authToken.getExpires();
                            String refreshToken = authToken.getRefreshToken();

                            // Update the app-level store with the values returned
                            accountStore.setAccessToken(token);
                            accountStore.setAccessTokenExpires(tokenExpires);
                            accountStore.setRefreshToken(refreshToken);

                            // This second attempt runs with tokenRenewed already true, so another
                            // 401 ends in the error branch instead of starting another renewal.
                            sendPost();
                        } catch (Exception ex)
                        {
                            Log.e("PostActivity", ex.toString());
                        }

                    }
                } else
                {
                    int statusCode = response.code();
                    // A 400 from the token endpoint sends the user to LoginActivity. Every
                    // non-success code also re-enables sending and shows the service error toast.
                    if (statusCode == 400)
                    {
                        openActivity(LoginActivity.class);
                    }
                    resetSendState();
                    Toast.makeText(PostActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable throwable)
            {
                resetSendState();
                Toast.makeText(PostActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Undoes showProgress. It is called on each final outcome of a send so the user can try again.
     */
    private void resetSendState()
    {
        sendButton.setEnabled(true);
        errorText.setVisibility(View.INVISIBLE);
    }

    /**
     * Passes both values to WebActivity as the extras "url" and "info".
     */
    private void openWebPage(String url, String page)
    {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("info", page);
        startActivity(intent);
    }

    /**
     * Entry point for a user send. Checks run in order: empty text shows a toast, a missing email
     * opens AccountActivity, no network shows a toast, and only then is the post sent.
     */
    private void submitPost()
    {
        // Hides the keyboard before any check runs, whichever branch is taken.
        KeyboardUtils.hideKeyboard(this);

        // TextUtils.isEmpty only tests for zero length. For example, "  " has length 2 and passes
        // this check.
        if (TextUtils.isEmpty(textInput.getText().toString()))
        {
            Toast.makeText(this, getString(R.string.help_request_required), Toast.LENGTH_SHORT).show();
        } else
        {
            // An empty stored email means no account exists yet. AccountActivity opens instead and
            // nothing is sent.
            if (accountStore.getUserEmail().isEmpty())
            {
                openActivity(AccountActivity.class);
            } else
            {
                if (NetworkUtils.isNetworkAvailable(getApplicationContext()))
                {
                    // Cleared here so each click gets its own single renewal.
                    tokenRenewed = false;
                    sendPost();
                } else
                {
                    Toast.makeText(PostActivity.this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Reads the input text on every call, so a retry after renewal sends whatever the field holds
     * at that moment. showProgress runs before the request, and resetSendState runs on each
     * outcome except a first 401.
     */
    private void sendPost()
    {
        // Create Post object from current control values
        String bear;
        String text = textInput.getText().toString();
        Post post = new Post();
        post.setText(text);

        showProgress();

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.hivelog.example/");
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();
        ApiService service = retrofit.create(ApiService.class);

        // The token is read at call time, so a retry picks up the token that the renewal callback
        // has just stored. For example, a stored "abc" gives the header "Bearer abc".
        bear = "Bearer " + accountStore.getAccessToken();
        Call<Void> postCall = service.createPost(bear, post);
        postCall.enqueue(new Callback<Void>()
        {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response)
            {
                if (response.isSuccessful())
                {
                    int responseCode = response.code();
                    if (responseCode == 200)
                    {
                        resetSendState();
                        Toast.makeText(PostActivity.this, R.string.service_saved, Toast.LENGTH_LONG).show();
                        // Only a 200 closes the screen and returns to the activity that opened it.
                        PostActivity.this.finish();
                    }
                } else
                {
                    int statusCode = response.code();
                    // The first 401 does not reset the send state. The button stays disabled until
                    // the renewal either resends or reports an error.
                    if (statusCode == 401 && !tokenRenewed) // Unauthorized
                    {
                        // Set before renewal starts, so the retried sendPost sees it as true if it
                        // also gets a 401.
                        tokenRenewed = true;
                        try
                        {
                            // Refresh the token by trying to retrieve it using token or username/pass
                            String refreshToken = accountStore.getRefreshToken();
                            if (TextUtils.isEmpty(refreshToken))
                            {
                                String user = accountStore.getUserEmail();
                                String pass = accountStore.getUserPassword();
                                // The password is kept encrypted in the store and decrypted only
                                // for this request. A decrypt failure is caught below and
                                // reported.
                                String password = AesCrypto.decrypt(pass);
                                loginWithPassword(user, password);
                            } else
                            {
                                refreshToken(refreshToken);
                            }
                        } catch (Exception ex)
                        {
                            Log.e("PostActivity", ex.toString());
                            resetSendState();
                            Toast.makeText(PostActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                        }
                    }
                    // Any other error, or a repeated 401, re-enables sending here. Recovery for a
                    // first 401 is handled by the token callbacks.
                    else
                    {
                        resetSendState();
                        Toast.makeText(PostActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t)
            {
                // Reached when no HTTP response arrives, for example a network or conversion
                // error. Sending is re-enabled here.
                Log.e("PostActivity", t.toString());
                resetSendState();
                Toast.makeText(PostActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Disables the button so that a second click cannot start a parallel send while one is in
     * flight.
     */
    private void showProgress()
    {
        sendButton.setEnabled(false);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the target with no extras, leaving this activity on the back stack underneath it.
     */
    private void openActivity(Class toOpen)
    {
        Intent intent = new Intent(this, toOpen);
        startActivity(intent);
    }

    /**
     * Renews the access token with the refresh_token grant. Its response handling matches
     * loginWithPassword: on a 200 it stores the tokens and resends, and on an error it re-enables
     * sending.
     */
    private void refreshToken(String refreshToken)
    {
        String baseUrl = "https://web.hivelog.example/";

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(baseUrl);
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();
        ApiService service = retrofit.create(ApiService.class);

        String grantType = "refresh_token";
        service.refreshToken(grantType, refreshToken).enqueue(new Callback<AuthToken>()
        {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response)
            {
                if (response.isSuccessful())
                {
                    int statusCode = response.code();
                    if (statusCode == 200)
                    {
                        AuthToken authToken = response.body();
                        try
                        {
                            String accessToken = authToken.getAccessToken();
                            String tokenExpires = authToken.getExpires();
                            String refreshToken = authToken.getRefreshToken();

                            // Update the app-level store with the values returned
                            accountStore.setAccessToken(accessToken);
                            accountStore.setAccessTokenExpires(tokenExpires);
                            // The stored refresh token is replaced with whatever the server
                            // returns in this response.
                            accountStore.setRefreshToken(refreshToken);

                            // Retry call once token updated
                            sendPost();
                        } catch (Exception ex)
                        {
                            Log.e("PostActivity", ex.toString());
                        }
                    }
                } else
                {
                    int statusCode = response.code();
                    if (statusCode == 400)
                    {
                        // A 400 sends the user to LoginActivity, as in loginWithPassword.
                        openActivity(LoginActivity.class);
                    }
                    resetSendState();
                    Toast.makeText(PostActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable throwable)
            {
                resetSendState();
                Toast.makeText(PostActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

}
