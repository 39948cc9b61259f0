/*
 * Shows the signed-in user a list of items built from counts fetched from the server, and opens
 * the screen that matches a tapped item. onCreate wires the views and calls refresh, which checks
 * the login and the network before fetchCounts sends an authenticated request. A 200 reply goes to
 * buildNotificationList, which saves the counts to preferences and refills the adapter. On a 401,
 * the access token is renewed once, through refreshToken or loginWithPassword, and both then call
 * fetchCounts again. The tokenRenewed flag, reset by refresh, limits each refresh to one renewal,
 * and showLoading and hideLoading toggle the button and the status text around each request.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.adapter.CloudNotificationAdapter;
import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.model2.DataRecord;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.user.model.UserStats;
import com.soltavia.apiarybook.util.AesCrypto;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.NetworkUtils;
import com.soltavia.apiarybook.util.SubscriptionHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CloudNotificationsActivity extends AppCompatActivity {

    // Properties
    private AppPreferences session = null;
    // Set once the token is renewed for this refresh, so a 401 after the renewal ends it
    private boolean tokenRenewed;
    // Controls
    private TextView errorText;
    /**
     * Disabled by showLoading while a request is in flight and enabled again by hideLoading, so
     * only one fetch chain can be started from the button at a time.
     */
    private Button refreshButton;
    private ListView listView;
    /**
     * Holds the rows shown in the list; buildNotificationList clears it and adds rows again after
     * each successful fetch.
     */
    private ArrayAdapter<DataRecord> adapter;
    // Listener - ListView
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // Routes a tap by comparing the row's first text with localized titles; a row whose text
        // matches none of them opens nothing, and any exception, such as a null first text, is
        // swallowed so the tap has no effect.
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            try {
                @SuppressWarnings("unchecked")
                DataRecord item = (DataRecord) listView.getItemAtPosition(position);
                // Open the screen matching the selected item
                if (item.getFirstText().equals(getString(R.string.practices_title))) {
                    // The checks are separate ifs, not else-ifs, so every comparison runs; if two
                    // of these titles held the same text, both screens would open.
                    openActivity(AcademyActivity.class);
                }
                if (item.getFirstText().equals(getString(R.string.help_request_title))) {
                    openActivity(PostsActivity.class);
                }
                if (item.getFirstText().equals(getString(R.string.mentorship_title))) {
                    openActivity(MentorshipDashboardActivity.class);
                }
                if (item.getFirstText().equals(getString(R.string.mentorship_profile_show))) {
                    openActivity(MentorshipMentorActivity.class);
                }
                if (item.getFirstText().equals(getString(R.string.subscription_title))) {
                    openActivity(SubscriptionPlansActivity.class);
                }
                if (item.getFirstText().equals(getString(R.string.messages_title))) {
                    openActivity(MessagesActivity.class);
                }
            } catch (Exception _e) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: session, errorText, refreshButton and the adapter must all be set
        // before refresh runs, because showLoading and buildNotificationList use them.
        super.onCreate(savedInstanceState);
        // Set content
        setContentView(R.layout.activity_cloud_notifications);
        // Setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Setup the action bar
        ActionBar actionBar = getSupportActionBar();
        // After setSupportActionBar with the toolbar, getSupportActionBar returns that bar;
        // enabling home-as-up shows the arrow handled in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Get session instance
        session = new AppPreferences(this);
        // Get error text
        errorText = findViewById(R.id.cloud_notifications_list_error);
        // Get refresh button
        refreshButton = findViewById(R.id.cloud_notifications_refresh_button);
        // A manual refresh goes through refresh, so tokenRenewed is reset and the new round may
        // renew the token once more.
        refreshButton.setOnClickListener(view -> onRefreshClicked(view));
        // Create adapter
        adapter = new CloudNotificationAdapter(this, R.layout.item_cloud_notification);
        // Get list view
        listView = (ListView) findViewById(R.id.cloud_notifications_listView);
        // Update list view
        listView.setOnItemClickListener(itemClickListener);
        // Assign adapter
        listView.setAdapter(adapter);
        // Refresh
        refresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen and returns to the previous one.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new Retrofit client on each call and sends the stored access token as a bearer
     * header; it is called from refresh and again after each successful token renewal.
     */
    private void fetchCounts() {
        // Update UI
        showLoading();
        // Build request
        Retrofit.Builder _builder = new Retrofit.Builder();
        _builder.baseUrl("https://web.hivesync.example/");
        _builder.addConverterFactory(GsonConverterFactory.create());
        ApiService authApi = _builder.build().create(ApiService.class);
        // Set authorization header
        String accessToken = session.getAccessToken();
        // The positional %1$s puts the token after the scheme, so a stored token abc becomes the
        // header value "Bearer abc".
        String authHeader = String.format("Bearer %1$s", accessToken);
        // Make the request
        Call<UserStats> call = authApi.getUserInfo(authHeader);
        // The call runs asynchronously; on Android, Retrofit delivers these callbacks on the main
        // thread, so they can update views directly.
        call.enqueue(new Callback<UserStats>() {
            @Override
            public void onResponse(Call<UserStats> call, Response<UserStats> response) {
                if (response.isSuccessful()) {
                    // isSuccessful covers any 2xx code, but only a 200 reaches the list; any other
                    // 2xx code takes neither branch.
                    if (response.code() == 200) {
                        // Update UI
                        hideLoading();
                        // Read JSON
                        UserStats info = response.body();
                        // Build notification list
                        buildNotificationList(info);
                    }
                } else {
                    // Unauthorized: renew the access token
                    if (response.code() == 401 && !tokenRenewed) {
                        // Set before the renewal starts, so if the retried fetchCounts gets a 401
                        // again, the else branch shows the error instead of renewing again without
                        // end.
                        tokenRenewed = true;
                        try {
                            String token = session.getRefreshToken();
                            // TextUtils.isEmpty is true for null or "", so with no stored refresh
                            // token the stored email and decrypted password are used for a
                            // password login instead; a failure in reading or decrypting ends in
                            // the catch below.
                            if (TextUtils.isEmpty(token)) {
                                String email = session.getUserEmail();
                                String password = AesCrypto.decrypt(session.getUserPassword());
                                loginWithPassword(email, password);
                            } else {
                                refreshToken(token);
                            }
                        } catch (Exception _e) {
                            // A failure to read or decrypt the credentials is logged and shown, and
                            // refresh is enabled again.
                            Log.e("CloudNotificationsActiv", _e.toString());
                            // Update UI
                            hideLoading();
                            // Display error
                            Toast.makeText(CloudNotificationsActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Update UI
                        hideLoading();
                        // Display error
                        Toast.makeText(CloudNotificationsActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Reached when no HTTP response arrives, for example with no connection or an
            // unreadable reply body; the loading state is cleared so the user can refresh again.
            @Override
            public void onFailure(Call<UserStats> call, Throwable _t) {
                // Update UI
                hideLoading();
                // Display error
                Toast.makeText(CloudNotificationsActivity.this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Enables refresh again and clears the status text that showLoading set.
     */
    private void hideLoading() {
        refreshButton.setEnabled(true);
        errorText.setText("");
    }

    private void onRefreshClicked(View v) {
        // Refresh
        refresh();
    }

    /**
     * Sends grant type "password" with the stored email and decrypted password; on a 200 it stores
     * the new tokens and calls fetchCounts, which runs with tokenRenewed already true, so a second
     * 401 ends with the error toast.
     */
    private void loginWithPassword(String userEmail, String userPassword) {
        // Build request
        Retrofit.Builder _builder = new Retrofit.Builder();
        _builder.baseUrl("https://web.hivesync.example/");
        _builder.addConverterFactory(GsonConverterFactory.create());
        ApiService authApi = _builder.build().create(ApiService.class);
        // Make the request
        String grantType = "password";
        Call<AuthToken> call = authApi.loginWithPassword(grantType, userEmail, userPassword);
        call.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        // Read JSON
                        AuthToken token = response.body();
                        // A null body or missing field throws here; the exception is only logged,
                        // and no retry is made.
                        try {
                            // Get token elements
                            String accessToken = token.getAccessToken();
                            String accessTokenExpires = token.getExpires();
                            String refreshToken = token.getRefreshToken();
                            // Set token
                            session.setAccessToken(accessToken);
                            session.setAccessTokenExpires(accessTokenExpires);
                            session.setRefreshToken(refreshToken);
                            // Fetch counts
                            fetchCounts();
                        } catch (Exception _e) {
                            Log.e("CloudNotificationsActiv", _e.toString());
                        }
                    }
                } else {
                    // A 400 also opens the login screen; for every non-2xx reply the loading state
                    // is cleared and the error toast is shown.
                    if (response.code() == 400) {
                        // Open login activity
                        openActivity(LoginActivity.class);
                    }
                    // Update UI
                    hideLoading();
                    // Display error
                    Toast.makeText(CloudNotificationsActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable _t) {
                // Update UI
                hideLoading();
                // Display error
                Toast.makeText(CloudNotificationsActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Entry point for the screen and the refresh button; an empty stored email counts as not
     * logged in and opens the account screen without any request.
     */
    private void refresh() {
        try {
            // Check if user is logged in
            if (session.getUserEmail().isEmpty()) {
                // Open account activity
                openActivity(AccountActivity.class);
            } else {
                // Check if there is network
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    // Fetch counts
                    tokenRenewed = false;
                    // tokenRenewed is reset only here, just before a user-started fetch, so the
                    // retries made by the renewal calls keep it set.
                    fetchCounts();
                } else {
                    // Display error
                    Toast.makeText(CloudNotificationsActivity.this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception _e) {
            Log.e("CloudNotificationsActiv", _e.toString());
        }
    }

    /**
     * Disables the refresh button and shows the loading text until hideLoading runs in one of the
     * callbacks.
     */
    private void showLoading() {
        refreshButton.setEnabled(false);
        errorText.setText(getString(R.string.action_loading));
    }

    /**
     * Starts the given screen with a plain explicit intent, without extras or flags, so this
     * screen stays on the back stack.
     */
    private void openActivity(Class cls) {
        // Open activity
        Intent intent = new Intent(CloudNotificationsActivity.this, cls);
        startActivity(intent);
    }

    /**
     * Sends grant type "refresh_token" with the stored refresh token; the success and error
     * handling are the same as in loginWithPassword.
     */
    private void refreshToken(String refreshToken1) {
        // Build request
        Retrofit.Builder _builder = new Retrofit.Builder();
        _builder.baseUrl("https://web.hivesync.example/");
        _builder.addConverterFactory(GsonConverterFactory.create());
        ApiService authApi = _builder.build().create(ApiService.class);
        // Make the request
        String grantType = "refresh_token";
        Call<AuthToken> call = authApi.refreshToken(grantType, refreshToken1);
        call.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        // Read JSON
                        AuthToken token = response.body();
                        try {
                            // Get token elements
                            String accessToken = token.getAccessToken();
                            String accessTokenExpires = token.getExpires();
                            String refreshToken = token.getRefreshToken();
                            // Set token
                            session.setAccessToken(accessToken);
                            session.setAccessTokenExpires(accessTokenExpires);
                            // The refresh token from the reply replaces the stored one, so the
                            // next renewal uses it.
                            session.setRefreshToken(refreshToken);
                            // Fetch counts
                            fetchCounts();
                        } catch (Exception _e) {
                            Log.e("CloudNotificationsActiv", _e.toString());
                        }
                    }
                } else {
                    if (response.code() == 400) {
                        // Open login activity
                        openActivity(LoginActivity.class);
                    }
                    // Update UI
                    hideLoading();
                    // Display error
                    Toast.makeText(CloudNotificationsActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable _t) {
                // Update UI
                hideLoading();
                // Display error
                Toast.makeText(CloudNotificationsActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A null body leaves the list unchanged. Otherwise each of the four counts is saved, and a row
     * is added for each count that is not zero, in a fixed order: practices, posts, mentors,
     * messages. Then come the mentorship row when that flag is true and the subscription row when
     * no subscription is active. If no row was added, a single placeholder row is shown. Example:
     * practices 3, the other counts 0, mentorship false and an active subscription give one row,
     * the practices title with practices_new formatted with "3".
     */
    private void buildNotificationList(UserStats info) {
        // Check if exists
        if (info != null) {
            // Get info
            int practices = info.getBestPractices();
            int mentors = info.getMentors();
            int messages = info.getMessages();
            int posts = info.getPosts();
            boolean mentorship = info.getMentorship();
            // Save values
            session.setBestPractices(practices);
            session.setMentors(mentors);
            session.setMessages(messages);
            session.setPosts(posts);
            // Clear adapter
            adapter.clear();
            // Check if anything new
            if (practices != 0) {
                // Create item
                DataRecord item = new DataRecord();
                item.setFirstText(getString(R.string.practices_title));
                // Set information
                String secondText = String.format(getString(R.string.practices_new), practices + "");
                item.setSecondText(secondText);
                // setNumber receives a drawable resource id here, not a count.
                item.setNumber(R.drawable.ic_item_inspections);
                // Add item
                adapter.add(item);
            }
            // Check if anything new
            if (posts != 0) {
                // Create item
                DataRecord item = new DataRecord();
                item.setFirstText(getString(R.string.help_request_title));
                // Set information
                String secondText = String.format(getString(R.string.help_request_new), posts + "");
                item.setSecondText(secondText);
                item.setNumber(R.drawable.ic_item_label);
                // Add item
                adapter.add(item);
            }
            // Check if anything new
            if (mentors != 0) {
                // Create item
                DataRecord item = new DataRecord();
                item.setFirstText(getString(R.string.mentorship_title));
                // Set information
                String secondText = String.format(getString(R.string.mentorship_new), mentors + "");
                item.setSecondText(secondText);
                item.setNumber(R.drawable.ic_item_veterinary_checks);
                // Add item
                adapter.add(item);
            }
            // Check if anything new
            if (messages != 0) {
                // Create item
                DataRecord item = new DataRecord();
                item.setFirstText(getString(R.string.messages_title));
                // Set information
                String secondText = String.format(getString(R.string.messages_new), messages + "");
                item.setSecondText(secondText);
                item.setNumber(R.drawable.ic_item_notes);
                // Add item
                adapter.add(item);
            }
            // Check mentorship status
            if (mentorship) {
                // Create item
                DataRecord item = new DataRecord();
                item.setFirstText(getString(R.string.mentorship_profile_show));
                item.setSecondText(getString(R.string.mentorship_profile_info));
                item.setNumber(R.drawable.ic_item_todolist);
                // Add item
                adapter.add(item);
            }
            // Check subscription status
            if (!SubscriptionHelper.isActive(this)) {
                // Create item
                DataRecord item = new DataRecord();
                item.setFirstText(getString(R.string.subscription_title));
                item.setSecondText(getString(R.string.subscription_sign));
                item.setNumber(R.drawable.ic_item_apiaries);
                // Add item
                adapter.add(item);
            }
            // Check adapter count
            if (adapter.getCount() == 0) {
                // Create item
                DataRecord item = new DataRecord();
                // The placeholder title is not one of the texts compared in the click listener, so
                // tapping this row opens nothing.
                item.setFirstText(getString(R.string.assistant_title));
                item.setSecondText(getString(R.string.assistant_zero));
                item.setNumber(R.drawable.ic_item_apiaries);
                // Add item
                adapter.add(item);
            }
            // Update list
            adapter.notifyDataSetChanged();
        }
    }

}
