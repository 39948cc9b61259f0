/*
 * Lists best-practice articles from the web service and opens the detail screen for the tapped
 * one. A load first checks for a saved user email and opens the account screen when there is none,
 * then checks the network, clears tokenRenewed and calls loadPractices. A first 401 renews the
 * access token by refresh token or, without one, by a password login. The renewal callbacks store
 * the new tokens in session and call loadPractices again, and a later 401 only shows an error.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.adapter.BestPracticeAdapter;
import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.model.Article;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.util.AesCrypto;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.NetworkUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.ArrayList;
import java.util.List;

public class BestPracticesActivity extends AppCompatActivity {

    /**
     * Preference store holding the user email, saved password and tokens; it is read when each
     * request is built and written after a renewal.
     */
    private AppPreferences session = null;

    private ListView listView;

    /**
     * Backs the ListView; loadPractices clears and refills it, and the click listener reads
     * articles from it by position.
     */
    private ArrayAdapter<Article> adapter;

    /**
     * Holds the last list body received; a 200 reply with no body sets it to null.
     */
    private List<Article> practices;

    private Button refreshButton;

    private TextView listErrorText;

    /**
     * Allows one renewal for each load started by loadPracticesIfSignedIn; the renewal callbacks
     * leave it true, so their retry cannot renew again.
     */
    private boolean tokenRenewed = false;

    // Constants

    private static final String TAG = "BestPracticesActivity";

    private static final String SERVER_ROOT = "https://service.hivejournal.example/";

    // Overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_best_practices);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // This works only after setSupportActionBar has made the toolbar the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        session = new AppPreferences(this);

        listErrorText = findViewById(R.id.best_practices_list_error);

        refreshButton = findViewById(R.id.best_practices_refresh_button);
        refreshButton.setOnClickListener(view -> onRefreshClick(view));

        practices = new ArrayList<Article>();
        adapter = new BestPracticeAdapter(this, R.layout.item_best_practice);
        listView = findViewById(R.id.best_practices_listView);
        // The item listener is set before the adapter, and both stay in place for the life of the
        // activity.
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);

        // The first load runs on creation, after the views it updates have been found.
        loadPracticesIfSignedIn();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Events

    private AdapterView.OnItemClickListener itemClickListener = new ListView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Any exception while reading the article or starting the screen is caught and
            // ignored, so the tap has no effect.
            try {
                // Retrieve the selected article
                Article p = (Article)listView.getItemAtPosition(position);

                // Display best practice activity
                Intent intent = new Intent(BestPracticesActivity.this, BestPracticeActivity.class);

                // Add the intent parameters
                intent.putExtra("id", p.getId());

                // Start the best practice activity
                startActivity(intent);
            } catch (Exception e) {
            }
        }

    };

    private void onRefreshClick(View view) {
        // Refresh goes through the same sign-in and network checks as the first load.
        loadPracticesIfSignedIn();
    }

    // Methods

    private void showLoading() {
        // Disables refresh while a request runs; hideLoading enables it again and blanks the
        // status line.
        refreshButton.setEnabled(false);
        listErrorText.setText(getString(R.string.action_loading));
    }

    private void hideLoading() {
        refreshButton.setEnabled(true);
        listErrorText.setText("");
    }

    private void loadPracticesIfSignedIn() {
        // If getUserEmail returns null, isEmpty throws and the catch below only logs it, so
        // nothing loads.
        try {
            // Check if a user login exists, otherwise show the account screen
            if (session.getUserEmail().isEmpty()) {
                // With no saved email the account screen opens and no request is sent.
                openActivity(com.soltavia.apiarybook.AccountActivity.class);
            } else {
                // Call the web service

                if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    // Connection is not available

                    Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
                else {
                    // Connection is available

                    tokenRenewed = false;
                    // Cleared so a first 401 on this load can start one token renewal.
                    loadPractices();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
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

        // Token request with grant type "refresh_token"; a 200 reply carries a new access token,
        // its expiry and a new refresh token.
        Call<AuthToken> call = apiService.refreshToken("refresh_token", refershToken);
        call.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                // Only a 200 stores tokens and reloads; other 2xx codes do nothing further.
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

                            // The tokens are stored before loadPractices, which reads the access
                            // token from session when it builds the request.
                            session.setAccessToken(accessToken);
                            session.setAccessTokenExpires(expiryDate);
                            session.setRefreshToken(refreshToken);

                            // The retry runs with tokenRenewed still true, so another 401 shows an
                            // error instead of renewing again.
                            loadPractices();
                        } catch (Exception e) {
                            // A null body or another error while storing is only logged, and no
                            // reload follows.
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
                    // screen, so refresh is usable again.
                    hideLoading();

                    Toast.makeText(BestPracticesActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                hideLoading();

                Toast.makeText(BestPracticesActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same flow as refreshAccessToken but with grant type "password", the stored user email and
     * the decrypted password.
     */
    private void loginWithPassword(String userLogin, String password) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(SERVER_ROOT);
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();

        ApiService apiService = retrofit.create(ApiService.class);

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

                            session.setAccessToken(accessToken);
                            session.setAccessTokenExpires(expiryDate);
                            session.setRefreshToken(refreshToken);

                            // Reloads with the newly stored access token.
                            loadPractices();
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

                    Toast.makeText(BestPracticesActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                // A failed login call ends the loading state without retrying the load.
                hideLoading();

                Toast.makeText(BestPracticesActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    // Web service

    private void loadPractices() {
        // The loading state is cleared by the 200 branch, by any other error reply and by
        // onFailure. A first 401 leaves it on while the token is renewed.
        showLoading();

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(SERVER_ROOT);
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();

        ApiService apiService = retrofit.create(ApiService.class);

        // The Authorization header is "Bearer " followed by the current access token; the reply is
        // parsed as a JSON list of articles.
        Call<List<Article>> call = apiService.getBestPractices("Bearer " + session.getAccessToken());
        call.enqueue(new Callback<List<Article>>() {
            @Override
            public void onResponse(Call<List<Article>> call, Response<List<Article>> response) {
                if (response.isSuccessful()) {
                    // Request successful (status code 200, 201)

                    if (response.code() == 200) {
                        hideLoading();

                        // The list is cleared only once a 200 arrives, so an error keeps the
                        // previous articles on screen.
                        adapter.clear();

                        practices = response.body();

                        // A 200 with no body leaves the list empty and the status line blank.
                        if (practices != null) {
                            if (practices.size() == 0) {
                                listErrorText.setText(getString(R.string.practices_zero));
                            }
                            else {
                                // For example, twelve articles give "12 " followed by the
                                // practices_no text.
                                listErrorText.setText(practices.size() + " " + getString(R.string.practices_no));
                            }

                            for (Article practice : practices)
                            {
                                adapter.add(practice);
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

                        // Only the renewal is started here; its callbacks run loadPractices again
                        // or end the loading state.
                        try {
                            // Check if a refresh token exists
                            String refreshToken = session.getRefreshToken();

                            // With no refresh token stored, the saved password is decrypted and a
                            // full login is made. A decrypt failure ends the loading state with an
                            // error message.
                            if (TextUtils.isEmpty(refreshToken)) {
                                // Authenticate with the user name and password

                                String userLogin = session.getUserEmail();
                                // A decrypt failure is thrown into the catch below, so no login is
                                // attempted.
                                String password = AesCrypto.decrypt(session.getUserPassword());

                                loginWithPassword(userLogin, password);
                            } else {
                                // Refresh access token

                                refreshAccessToken(refreshToken);
                            }
                        } catch (Exception e) {
                            // Reached only when the renewal cannot start, since a queued renewal
                            // handles its own errors.
                            Log.e(TAG, e.toString());

                            hideLoading();

                            Toast.makeText(BestPracticesActivity.this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Entry not found or other error

                        hideLoading();

                        // Also reached by a 401 after a renewal, since tokenRenewed is still true
                        // then.
                        Toast.makeText(BestPracticesActivity.this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Article>> call, Throwable t) {
                // Network or parsing failure; the previous list stays on screen.
                hideLoading();

                Toast.makeText(BestPracticesActivity.this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
