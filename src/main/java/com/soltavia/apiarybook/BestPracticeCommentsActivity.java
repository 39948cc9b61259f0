/*
 * Shows the comments for one best practice and lets the user post a new one, using Retrofit calls
 * to the web service. A load or a send records the pending request in pendingAction and clears
 * tokenRenewed, then loadComments or postComment sends it with the access token stored in session.
 * A first 401 sets tokenRenewed and renews the token, by refresh token if one is stored or else by
 * a password login. On success the new tokens are written to session and the recorded request runs
 * once more. The best practice id comes from the launching intent or the saved state and goes with
 * both comment requests.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.adapter.CommentAdapter;
import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.model.Comment;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.util.AesCrypto;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.DateUtils2;
import com.soltavia.apiarybook.util.KeyboardUtils;
import com.soltavia.apiarybook.util.NetworkUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.ArrayList;
import java.util.List;

public class BestPracticeCommentsActivity extends AppCompatActivity {

    /**
     * Preference store used by every request: read for the access token, refresh token, user email
     * and saved password, and written with the new tokens after a renewal. It is created in
     * onCreate before the first load.
     */
    private AppPreferences session = null;

    private ListView listView;

    /**
     * Backs the ListView; loadComments clears and refills it from the server, and postComment
     * appends the posted comment to it.
     */
    private ArrayAdapter<Comment> adapter;

    /**
     * Holds the last list body received; each successful load replaces it, and it becomes null
     * when a 200 reply has no body.
     */
    private List<Comment> comments;

    private Button refreshButton;

    private ImageButton sendButton;

    /**
     * Id of the best practice whose comments are shown; it is sent with both the GET and the POST
     * request.
     */
    private String bestPracticeId;

    /**
     * Status line under the list, which shows the loading text, the comment count or nothing.
     */
    private TextView listErrorText;

    private EditText commentEditText;

    /**
     * Which request the renewal callbacks retry once new tokens are stored, either
     * PENDING_ACTION_GET or PENDING_ACTION_POST.
     */
    private String pendingAction;

    /**
     * Set once the token has been renewed for the pending action, so a 401 after the renewal ends
     * the request instead of renewing again.
     */
    private boolean tokenRenewed;

    // Constants

    private static final String TAG = "BestPracticeComments";

    private static final String SERVER_ROOT = "https://service.hivejournal.example/";

    /**
     * Bundle key under which onSaveInstanceState keeps bestPracticeId across recreation.
     */
    private static final String BEST_PRACTICE_COMMENTS_ID_SAVED = "best_practice_comments_id_saved";

    /**
     * Intent extra key under which the caller passes the best practice id.
     */
    private static final String KEY_ID = "id";

    /**
     * The renewal callbacks switch on these two values, so any other value in pendingAction runs
     * no retry.
     */
    private static final String PENDING_ACTION_GET = "get";
    private static final String PENDING_ACTION_POST = "post";

    // Overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_best_practice_comments);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        session = new AppPreferences(this);

        // The intent supplies the id on first start; a saved state, when present, overrides it so
        // a recreated activity keeps the id it had.
        bestPracticeId = getIntent().getStringExtra(KEY_ID);

        if (savedInstanceState != null) {
            bestPracticeId = savedInstanceState.getString(BEST_PRACTICE_COMMENTS_ID_SAVED);
        }

        listErrorText = findViewById(R.id.best_practice_comments_list_error);
        commentEditText = findViewById(R.id.best_practice_comment_EditText);

        refreshButton = findViewById(R.id.best_practice_comments_refresh_button);
        refreshButton.setOnClickListener(view -> onRefreshClick(view));

        sendButton = findViewById(R.id.best_practice_comment_ImageButton);
        sendButton.setOnClickListener(view -> onSendClick(view));

        comments = new ArrayList<Comment>();
        // Rows are added to the adapter itself with adapter.add, so the comments field is not what
        // the ListView reads.
        adapter = new CommentAdapter(this, R.layout.item_comment);
        listView = findViewById(R.id.best_practice_comments_listView);
        listView.setAdapter(adapter);

        // The first load runs on creation; without a network it only shows a toast and the list
        // stays empty.
        reloadComments();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            // Finishing returns to whichever screen started this one instead of starting a parent
            // activity.
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keep the best practice id in case the activity is recreated
        savedInstanceState.putString(BEST_PRACTICE_COMMENTS_ID_SAVED, bestPracticeId);

        super.onSaveInstanceState(savedInstanceState);
    }

    // Events

    private void onRefreshClick(View view) {
        reloadComments();
    }

    private void onSendClick(View view) {
        submitComment();
    }

    // Methods

    private void submitComment() {
        // The keyboard is hidden before the empty check, so it closes whether or not the comment
        // is sent.
        KeyboardUtils.hideKeyboard(this);

        String comment = commentEditText.getText().toString();

        // TextUtils.isEmpty only tests for null or zero length, so a comment made only of spaces
        // passes and is sent.
        if (TextUtils.isEmpty(comment)) {
            Toast.makeText(this, getString(R.string.comment_required), Toast.LENGTH_SHORT).show();

            // Do not instantiate API or display progress bar

            return;
        }

        // Call the web service
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            // Connection is not available

            Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
        } else {
            // Connection is available

            pendingAction = PENDING_ACTION_POST;
            // Cleared so the first 401 of this new send can start one token renewal.
            tokenRenewed = false;

            // postComment reads the edit text again when it builds the request, so a retry after
            // renewal sends the text as it stands at that moment.
            postComment();
        }
    }


    private void showLoading() {
        // Refresh stays disabled while a request runs; hideLoading enables it again and blanks the
        // status line, so loadComments must set the count after calling hideLoading.
        refreshButton.setEnabled(false);
        listErrorText.setText(getString(R.string.action_loading));
    }

    private void hideLoading() {
        refreshButton.setEnabled(true);
        listErrorText.setText("");
    }

    private void reloadComments() {
        // Call the web service
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            // Connection is not available

            Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
        } else {
            // Connection is available

            pendingAction = PENDING_ACTION_GET;
            // Same reset as for a send, so a fresh load gets its own single renewal.
            tokenRenewed = false;

            loadComments();
        }
    }

    private void openActivity(Class<?> cls) {
        // Starts the given screen on top of this one without finishing this activity.
        Intent i = new Intent(this, cls);

        startActivity(i);
    }

    // Auth token

    private void refreshAccessToken(String refershToken) {
        // A new Retrofit client and ApiService are built for each call, with Gson mapping the JSON
        // reply onto AuthToken.
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(SERVER_ROOT);
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();

        ApiService apiService = retrofit.create(ApiService.class);

        final String action = pendingAction;
        // Token request with grant type "refresh_token" and the stored refresh token; a 200 reply
        // carries a new access token, its expiry and a new refresh token.
        Call<AuthToken> call = apiService.refreshToken("refresh_token", refershToken);
        call.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                // isSuccessful covers every 2xx code, but only a 200 stores tokens and retries;
                // other 2xx codes do nothing further.
                if (response.isSuccessful()) {
                    // Request successful (status code 200, 201)

                    if (response.code() == 200) {
                        // If the body is null the getters below throw; the catch only logs it and
                        // no retry runs.
                        AuthToken authToken = response.body();

                        try {
                            // Access token
                            String accessToken = authToken.getAccessToken();
                            // Expiry date
                            String expiryDate = authToken.getExpires();
                            // Refresh token
                            String refreshToken = authToken.getRefreshToken();

                            // The new tokens must be stored before the retry, because loadComments
                            // and postComment read the access token from session when they build
                            // the request. The action was copied when the renewal started, so one
                            // of the two cases runs.
                            session.setAccessToken(accessToken);
                            session.setAccessTokenExpires(expiryDate);
                            session.setRefreshToken(refreshToken);

                            // Next action
                            switch (action)
                            {
                                case PENDING_ACTION_GET:

                                    // The retry shows the loading state again and builds its
                                    // request with the new access token.
                                    loadComments();

                                    break;
                                case PENDING_ACTION_POST:

                                    // tokenRenewed stays true during this resend, so another 401
                                    // ends with an error message instead of a second renewal.
                                    postComment();

                                    break;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                } else {
                    // Error response, no access to resource?

                    if (response.code() == 400) {
                        // Bad request

                        openActivity(LoginActivity.class);
                    }

                    // Runs for every non-2xx reply, including the 400 that opened the login
                    // screen, so the refresh button is usable again.
                    hideLoading();

                    Toast.makeText(BestPracticeCommentsActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                // A network or conversion failure ends the loading state, and the pending request
                // is not retried.
                hideLoading();

                Toast.makeText(BestPracticeCommentsActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Follows the same flow as refreshAccessToken but with grant type "password", the stored user
     * email and the decrypted password; a 200 stores the tokens and retries the copied action.
     */
    private void loginWithPassword(String userLogin, String password) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(SERVER_ROOT);
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();

        ApiService apiService = retrofit.create(ApiService.class);

        final String action = pendingAction;
        // The password arrives already decrypted from the 401 branch of loadComments or
        // postComment.
        Call<AuthToken> call = apiService.loginWithPassword("password", userLogin, password);
        call.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (response.isSuccessful()) {
                    // Request successful (status code 200, 201)

                    if (response.code() == 200) {
                        AuthToken authToken = response.body();

                        try {
                            // Access token
                            String accessToken = authToken.getAccessToken();
                            // Expiry date
                            String expiryDate = authToken.getExpires();
                            // Refresh token
                            String refreshToken = authToken.getRefreshToken();

                            // As in refreshAccessToken, the tokens are stored before the switch so
                            // the retried request reads the new access token.
                            session.setAccessToken(accessToken);
                            session.setAccessTokenExpires(expiryDate);
                            session.setRefreshToken(refreshToken);

                            // Next action
                            switch (action)
                            {
                                case PENDING_ACTION_GET:

                                    loadComments();

                                    break;
                                case PENDING_ACTION_POST:

                                    postComment();

                                    break;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                } else {
                    // Error response, no access to resource?

                    if (response.code() == 400) {
                        // Bad request

                        openActivity(LoginActivity.class);
                    }

                    // Every non-2xx login reply ends the loading state, including the 400 that
                    // opened the login screen.
                    hideLoading();

                    Toast.makeText(BestPracticeCommentsActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                // A failed login call ends the loading state, and the pending request is not
                // retried.
                hideLoading();

                Toast.makeText(BestPracticeCommentsActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    // Web service

    private void loadComments() {
        // The loading state is cleared by the 200 branch, by every error other than 401 and by
        // onFailure. A 401 leaves it on while the token is renewed and the request is retried.
        showLoading();

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(SERVER_ROOT);
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();

        ApiService apiService = retrofit.create(ApiService.class);

        // The Authorization header is "Bearer " followed by the current access token; the reply is
        // parsed as a JSON list of comments.
        Call<List<Comment>> call = apiService.getBestPracticeComments("Bearer " + session.getAccessToken(), bestPracticeId);
        call.enqueue(new Callback<List<Comment>>() {
            @Override
            public void onResponse(Call<List<Comment>> call, Response<List<Comment>> response) {
                if (response.isSuccessful()) {
                    // Request successful (status code 200, 201)

                    if (response.code() == 200) {
                        hideLoading();

                        // The list is cleared only once a 200 arrives, so an error reply or a
                        // failure keeps the previous comments on screen.
                        adapter.clear();

                        comments = response.body();

                        // A 200 with no body leaves the list empty and the status line blank,
                        // since hideLoading has already cleared it.
                        if (comments != null) {
                            if (comments.size() == 0) {
                                listErrorText.setText(getString(R.string.practices_zero));
                            }
                            else {
                                // For example, three comments give "3 " followed by the
                                // practices_no text.
                                listErrorText.setText(comments.size() + " " + getString(R.string.practices_no));
                            }

                            for (Comment comment : comments)
                            {
                                adapter.add(comment);
                            }
                        }

                        // After a 200 the list is redrawn whether or not any rows were added.
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Error response, no access to resource?

                    if (response.code() == 401 && !tokenRenewed) {
                        // Unauthorized

                        tokenRenewed = true;
                        // Recorded for the renewal callbacks, which run loadComments again.
                        pendingAction = PENDING_ACTION_GET;

                        try {
                            // Check if a refresh token exists
                            String refreshToken = session.getRefreshToken();

                            // With no refresh token stored, the saved password is decrypted and a
                            // full login is made. A decrypt failure ends the loading state with an
                            // error message.
                            if (TextUtils.isEmpty(refreshToken)) {
                                // Authenticate with the user name and password

                                String userLogin = session.getUserEmail();
                                // A failure in decrypt is thrown into the catch below, so no login
                                // is attempted.
                                String password = AesCrypto.decrypt(session.getUserPassword());

                                loginWithPassword(userLogin, password);
                            } else {
                                // Refresh access token

                                refreshAccessToken(refreshToken);
                            }
                        } catch (Exception e) {
                            // Reached only when the renewal cannot start; once a renewal call is
                            // queued, its own callbacks end the loading state.
                            Log.e(TAG, e.toString());

                            hideLoading();

                            Toast.makeText(BestPracticeCommentsActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Entry not found, other error or a 401 again after the renewal

                        hideLoading();

                        // Also reached by a 401 that comes after a renewal, since tokenRenewed is
                        // still true then.
                        Toast.makeText(BestPracticeCommentsActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Comment>> call, Throwable t) {
                // Network or parsing failure; the previous list stays as it was.
                Log.e(TAG, t.toString());

                hideLoading();

                Toast.makeText(BestPracticeCommentsActivity.this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void postComment() {
        // On a 401 the loading state stays on while the token is renewed, and the retried
        // postComment shows it again.
        showLoading();

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(SERVER_ROOT);
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();

        ApiService apiService = retrofit.create(ApiService.class);

        // The text is read when the request is built, so a retry after renewal sends what the
        // field holds at that moment.
        String comment = commentEditText.getText().toString();

        Comment c = new Comment();
        c.setText(comment);

        // Sends the comment text in the request body together with the best practice id and the
        // bearer token.
        Call<Void> call = apiService.commentOnBestPractice("Bearer " + session.getAccessToken(), bestPracticeId, c);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    // Request successful (status code 200, 201)

                    if (response.code() == 200 || response.code() == 201) {
                        hideLoading();

                        // Add the new comment to the list
                        Comment c = new Comment();
                        // The local copy carries only the text and today's date; any other fields
                        // set by the server appear only after the next reload.
                        c.setText(comment);
                        c.setCreateDate(DateUtils2.getTodayIso());

                        adapter.add(c);
                        adapter.notifyDataSetChanged();

                        // Clear the entry control
                        commentEditText.setText("");

                        // The edit text is cleared before this toast, so the same comment is not
                        // sent again by a second tap.
                        Toast.makeText(BestPracticeCommentsActivity.this, R.string.service_saved, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Error response, no access to resource?

                    if (response.code() == 401 && !tokenRenewed) {
                        // Unauthorized

                        tokenRenewed = true;
                        // Recorded so the renewal callbacks call postComment, which resends the
                        // text then in the field.
                        pendingAction = PENDING_ACTION_POST;

                        try {
                            // Check if a refresh token exists
                            String refreshToken = session.getRefreshToken();

                            if (TextUtils.isEmpty(refreshToken)) {
                                // Authenticate with the user name and password

                                String userLogin = session.getUserEmail();
                                // A decrypt failure skips the login and falls into the catch
                                // below.
                                String password = AesCrypto.decrypt(session.getUserPassword());

                                loginWithPassword(userLogin, password);
                            } else {
                                // Refresh access token

                                refreshAccessToken(refreshToken);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());

                            hideLoading();

                            Toast.makeText(BestPracticeCommentsActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Entry not found, other error or a 401 again after the renewal

                        hideLoading();

                        // Also reached by a 401 after renewal; the typed comment stays in the
                        // field so it can be sent again.
                        Toast.makeText(BestPracticeCommentsActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // The comment is not added locally, and the edit text keeps its contents.
                Log.e(TAG, t.toString());

                hideLoading();

                Toast.makeText(BestPracticeCommentsActivity.this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
