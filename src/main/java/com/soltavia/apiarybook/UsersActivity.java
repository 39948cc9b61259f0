/*
 * Shows a searchable list of user profiles fetched from a remote service, and renews the sign-in
 * when the service rejects a request. onCreate wires the refresh button and list adapter, then
 * calls checkAccountAndLoad. That method opens AccountActivity when no email is stored; otherwise,
 * when the network is up, it clears the renewal flag and calls loadUsers. loadUsers sends a bearer
 * request with the current filter and limit, and a first 401 starts one renewal, by refresh token
 * or by stored credentials, whose success saves new tokens and calls loadUsers again. The search
 * view sets the filter from text of four or more characters, and collapsing it restores "all".
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.adapter.UserAdapter;
import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.dialog.SubscriptionTipDialog;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.user.model.UserProfile;
import com.soltavia.apiarybook.util.AesCrypto;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.NetworkUtils;
import com.soltavia.apiarybook.util.SubscriptionHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.ArrayList;
import java.util.List;

public class UsersActivity extends AppCompatActivity {

    /**
     * Search filter sent with every request; it starts as "all", is replaced by search text of at
     * least four characters, and goes back to "all" when the search view collapses.
     */
    private String filter = "all";
    /**
     * Limit passed with each search request; nothing in this class changes it.
     */
    private int limit = 10;

    /**
     * Status line that shows the loading text, then the user count or the zero message, and is
     * emptied by resetLoadingState.
     */
    private TextView errorView;
    private Button refreshButton;

    /**
     * Replaced by the response body on each successful load, so it can become null when the body
     * is empty.
     */
    private List<UserProfile> users;
    private ArrayAdapter<UserProfile> adapter;
    private ListView listView;

    /**
     * Created in onCreate; loadUsers, the renewal calls and checkAccountAndLoad all read tokens or
     * credentials from it, so it must exist before any load starts.
     */
    private AppPreferences session = null;

    /* Latest users request; an older one is cancelled when a new one starts. */
    private Call<List<UserProfile>> usersCall = null;
    /**
     * Limits renewal to once per load started by checkAccountAndLoad: it is set on the first 401
     * and cleared only there, so the reload that login or refresh triggers cannot renew again.
     */
    private boolean tokenRenewed = false;

    /* Load users */
    private void loadUsers() {
        // Disables the refresh button while the request runs, but search typing can still start
        // new loads, which is why an older call is cancelled below.
        showLoading();
        // Service configuration.
        Retrofit.Builder builder = new Retrofit.Builder();
        // A new Retrofit instance with a Gson converter is built on every call; loginWithPassword
        // and refreshToken repeat the same setup.
        builder.baseUrl("https://web.apiarybook.com/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();
        // Create service.
        ApiService service = retrofit.create(ApiService.class);
        // Get users.
        Call<List<UserProfile>> getUsersCallback = service.searchUsers("Bearer " + session.getAccessToken(), filter, limit);
        // Cancels the previous request so that a slower, older response cannot fill the list with
        // results for an outdated filter. The cancelled call ends in onFailure, which returns
        // early.
        if (usersCall != null) {
            usersCall.cancel();
        }
        usersCall = getUsersCallback;
        // Execute the request.
        getUsersCallback.enqueue(new Callback<List<UserProfile>>() {
            @Override
            public void onResponse(Call<List<UserProfile>> call, Response<List<UserProfile>> response) {
                // isSuccessful accepts any 2xx code, but only 200 updates the list; another 2xx
                // code, such as 204, leaves the list and loading state as they were.
                if (response.isSuccessful()) {
                    // Success
                    if (response.code() == 200) {
                        // resetLoadingState empties the status text first, and the count or zero
                        // message set below then replaces it.
                        resetLoadingState();
                        // The adapter is cleared before the body is read, so a null body leaves
                        // the list empty.
                        adapter.clear();
                        users = response.body();
                        if (users != null) {
                            if(users.size() == 0) {
                                errorView.setText(getString(R.string.practices_zero));
                            } else {
                                // For example, a body with 3 profiles gives "3 " followed by the
                                // practices_no string.
                                String countText = users.size() + " " + getString(R.string.practices_no);
                                errorView.setText(countText);
                            }
                            // Add users.
                            for (UserProfile user : users) {
                                adapter.add(user);
                            }
                        }
                        // Called once after every profile has been added, so the list redraws a
                        // single time.
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Try refresh token.
                    if (response.code() == 401 && !tokenRenewed) {
                        // Set before the retry starts, so that a second 401 from the reload goes
                        // to the error branch instead of looping.
                        tokenRenewed = true;
                        // A first 401 resets the loading state here only if the retry cannot start;
                        // otherwise the login or refresh callback resets it. On success, that
                        // callback calls loadUsers again with the new token.
                        try {
                            String refreshToken = session.getRefreshToken();
                            // If not refresh token try to login.
                            if (TextUtils.isEmpty(refreshToken)) {
                                String username = session.getUserEmail();
                                // The stored password is kept encrypted and is decrypted only
                                // here; a decryption failure is caught below.
                                String password = AesCrypto.decrypt(session.getUserPassword());
                                loginWithPassword(username, password);
                            } else {
                                // Refresh token and try again.
                                refreshToken(refreshToken);
                            }
                        } catch (Exception ex) {
                            // End the load.
                            Log.e("UsersActivity", ex.toString());
                            // Covers failures in reading the session, decrypting or starting the
                            // retry; the button is re-enabled because no callback will run.
                            resetLoadingState();
                        }
                    } else {
                        // Error
                        // Any other error, or a 401 again after the renewal, ends the load with an
                        // error message.
                        resetLoadingState();
                        // Shows the error toast on every status that is neither 200 nor a first
                        // 401.
                        Toast.makeText(UsersActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                    }
                }
            }
            @Override
            public void onFailure(Call<List<UserProfile>> call, Throwable throwable) {
                // A call cancelled by a newer loadUsers ends silently, leaving the newer call to
                // reset the loading state.
                if (call.isCanceled()) {
                    return;
                }
                // Network or conversion failures log the error, re-enable the button and show a
                // short error toast.
                Log.e("UsersActivity", throwable.toString());
                resetLoadingState();
                Toast.makeText(UsersActivity.this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /* Reset loading state */
    private void resetLoadingState() {
        // Re-enables refresh and clears the status text; callers that want a count set it after
        // this call.
        refreshButton.setEnabled(true);
        errorView.setText("");
    }

    /* User clicks refresh */
    private void onRefreshClicked(View v) {
        // Check account and get users.
        checkAccountAndLoad();
    }

    /* Login */
    private void loginWithPassword(String username, String password) {
        // HTTP request to log in.
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.apiarybook.com/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();
        // Create service.
        ApiService service = retrofit.create(ApiService.class);
        // Sends "password" as the first argument, the OAuth-style grant type, together with the
        // stored email and decrypted password.
        Call<AuthToken> loginWithpasswordCallback = service.loginWithPassword("password", username, password);
        loginWithpasswordCallback.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (response.isSuccessful()) {
                    // Success
                    if (response.code() == 200) {
                        // Get the access token and save into preferences.
                        AuthToken authToken = response.body();
                        try {
                            // The new tokens are saved before loadUsers runs, because loadUsers
                            // builds its Authorization header from session.getAccessToken.
                            String accessToken = authToken.getAccessToken();
                            String accessTokenExpires = authToken.getExpires();
                            String refreshToken = authToken.getRefreshToken();
                            session.setAccessToken(accessToken);
                            session.setAccessTokenExpires(accessTokenExpires);
                            session.setRefreshToken(refreshToken);
                            // Get users.
                            loadUsers();
                        } catch (Exception e) {
                            Log.e("UsersActivity", e.toString());
                        }
                    }
                } else {
                    // Error
                    if (response.code() == 400) {
                        // Reset app.
                        openActivity(LoginActivity.class);
                    }
                    // A 400 also opens LoginActivity; every unsuccessful status re-enables the
                    // button and shows the error toast.
                    resetLoadingState();
                    Toast.makeText(UsersActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(Call<AuthToken> call, Throwable throwable) {
                // Transport failures end the renewal with the error toast, and users are not
                // loaded again.
                resetLoadingState();
                Toast.makeText(UsersActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /* Check Account and load users */
    private void checkAccountAndLoad() {
        // Any exception in these checks is logged and no load starts; for instance, a null email
        // would throw on isEmpty and end up here.
        try {
            // Check if user has an account.
            if (session.getUserEmail().isEmpty()) {
                // Open account to login.
                openActivity(AccountActivity.class);
            } else {
                // Check connection.
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    // Load users
                    tokenRenewed = false;
                    // Clearing the flag first gives each load started by the user one renewal
                    // attempt.
                    loadUsers();
                } else {
                    // With no network nothing is requested, and the loading state is never set.
                    Toast.makeText(UsersActivity.this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e)
        {
            Log.e("UsersActivity", e.toString());
        }
    }

    /* Show loading */
    private void showLoading() {
        // Change button state.
        refreshButton.setEnabled(false);
        // Loading text
        errorView.setText(getString(R.string.action_loading));
    }

    /* Open subscription dialog */
    private void showSubscriptionDialog() {
        // Show dialog.
        try
        {
            // Failures while showing the subscription dialog are only logged.
            SubscriptionTipDialog dialog = new SubscriptionTipDialog();
            // Show DialogFragment
            dialog.show(getSupportFragmentManager(), "SubscriptionDialogFragment");
        } catch (Exception e){
            Log.e("UsersActivity", e.toString());
        }
    }

    /* Open activity */
    private void openActivity(Class activityClass) {
        // Starts the given activity without finishing this one, so the back button returns here.
        Intent activity = new Intent(UsersActivity.this, activityClass);
        startActivity(activity);
    }

    /* Refresh token */
    private void refreshToken(String refreshToken) {
        // HTTP request to refresh token.
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.apiarybook.com/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();
        // Create service.
        ApiService service = retrofit.create(ApiService.class);
        // Sends "refresh_token" as the grant type with the stored refresh token.
        Call<AuthToken> refreshTokenCallback = service.refreshToken("refresh_token", refreshToken);
        refreshTokenCallback.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (response.isSuccessful()) {
                    // Success
                    if (response.code() == 200) {
                        // Get the access token and save into session.
                        AuthToken authToken = response.body();
                        try {
                            String accessToken = authToken.getAccessToken();
                            String accessTokenExpires = authToken.getExpires();
                            // The response's refresh token replaces the stored one, so later
                            // renewals use the newest value.
                            String newRefreshToken = authToken.getRefreshToken();
                            session.setAccessToken(accessToken);
                            session.setAccessTokenExpires(accessTokenExpires);
                            session.setRefreshToken(newRefreshToken);
                            // Get users.
                            loadUsers();
                        } catch (Exception e) {
                            Log.e("UsersActivity", e.toString());
                        }
                    }
                } else {
                    // Error
                    if (response.code() == 400) {
                        // Reset user.
                        openActivity(LoginActivity.class);
                    }
                    // As with login, a 400 opens LoginActivity, and every failure resets the
                    // loading state and shows the error toast.
                    resetLoadingState();
                    Toast.makeText(UsersActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(Call<AuthToken> call, Throwable throwable) {
                resetLoadingState();
                Toast.makeText(UsersActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /* Create view */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The order matters: the session, status view, button and adapter must all exist before
        // checkAccountAndLoad runs at the end.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);
        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was just installed as the
        // action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Preferences
        session = new AppPreferences(UsersActivity.this);
        // Initialize controls.
        errorView = (TextView) findViewById(R.id.users_error);
        // Refresh button
        refreshButton = (Button) findViewById(R.id.users_button_refresh);
        // Manual refresh goes through the same account and network checks as the first load.
        refreshButton.setOnClickListener(view -> onRefreshClicked(view));
        // Initialize lists.
        users = new ArrayList<>();
        // Initialize adapter.
        adapter = new UserAdapter(UsersActivity.this, R.layout.item_user);
        // List view for users.
        listView = (ListView) findViewById(R.id.users_listView);
        // The adapter is attached before the first load, so adapter.add in loadUsers fills the
        // visible list.
        listView.setAdapter(adapter);
        // Check account and get users.
        checkAccountAndLoad();
    }

    /* Create options menu */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu inflation happens after onCreate, so the first load does not depend on the search
        // view.
        getMenuInflater().inflate(R.menu.users, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        // This is the same item as searchItem; its action view is the SearchView that drives the
        // filter.
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting is consumed with no action, because searches already run as the text
                // changes.
                return true;
            }
            @Override
            public boolean onQueryTextChange(String filterText) {
                // Every change of four or more characters starts a new load that cancels the
                // pending one; for example, typing "hive" and then "hives" sends two requests.
                // Shorter text, including clearing the field, shows a toast on each change.
                if(filterText.length() >= 4)
                {
                    // Perform search from 4 characters.
                    filter = filterText;
                    // Check account and load users.
                    checkAccountAndLoad();
                } else {
                    Toast.makeText(UsersActivity.this, getString(R.string.community_search_error), Toast.LENGTH_SHORT).show();
                }
                // Returning false leaves the SearchView to its default handling of the change.
                return false;
            }
        });

        // Collapsing the search resets the filter to "all" and reloads the full list.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item)
            {
                // Reset filter
                filter = "all";
                // Check account and load users.
                checkAccountAndLoad();
                return true;
            }
            @Override
            public boolean onMenuItemActionExpand(MenuItem item)
            {
                // Returning true allows the search view to expand.
                return true;
            }
        }
        );

        return true;
    }

    /* Options item select */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The toolbar's up arrow closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Expects the clicked view's tag to hold a UserProfile. With an active subscription it opens
     * MessageActivity for that profile; otherwise it shows the subscription dialog. Any exception,
     * such as a missing or wrong tag, is swallowed.
     */
    public void requestMessage(View v)
    {
        try
        {
            // Check subscription.
            if(SubscriptionHelper.isActive(UsersActivity.this))
            {
                // Get profile id
                UserProfile profile = (UserProfile) v.getTag();
                // Intent to open the message activity.
                Intent activity = new Intent(this, MessageActivity.class);
                // The profile id is passed under the "participantid" extra.
                activity.putExtra("participantid", profile.getId());
                startActivity(activity);

            } else {
                // Show subscription dialog.
                showSubscriptionDialog();
            }
        } catch (Exception ex) {
            // Nothing.
        }

    }

}
