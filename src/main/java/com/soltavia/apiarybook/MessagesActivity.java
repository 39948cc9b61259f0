/*
 * Lists the user's conversations, each given as one Message, and opens the tapped one in
 * MessageActivity with its participant and conversation ids. onCreate and the refresh button both
 * go through checkSessionAndLoad. It opens the account screen when no email is stored, and
 * otherwise clears tokenRenewed and calls loadConversations. On the first 401 the tokens are
 * renewed with the refresh token or by password login, saved to preferences, and the list is
 * loaded again. A second 401 in the same load ends in an error toast.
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

import com.soltavia.apiarybook.adapter.MessageAdapter;
import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.messaging.Message;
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

public class MessagesActivity extends AppCompatActivity {
    // Log
    private static final String LOG_TAG = "MessagesActivity";

    // Views
    private TextView errorText;
    private Button refreshButton;
    private ListView conversationListView;

    // Data management
    private List<Message> conversations;
    /**
     * Filled by loadConversations. Item clicks read rows back from the list view, which is backed
     * by this adapter.
     */
    private ArrayAdapter<Message> conversationAdapter;

    /**
     * Created in onCreate before checkSessionAndLoad reads the stored email from it.
     */
    private AppPreferences session = null;
    /**
     * Cleared by checkSessionAndLoad and set on the first 401, limiting each user-started load to
     * one token renewal.
     */
    private boolean tokenRenewed = false;

    /* Load conversations list and send request to API */
    private void loadConversations() {
        // Disables refresh and shows the loading text. This runs again on the reload after
        // renewal.
        showLoading();
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl("https://api.service.example/");
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = retrofitBuilder.build();
        ApiService apiService = retrofit.create(ApiService.class);
        String token = "Bearer " + session.getAccessToken();
        // Unlike the single-conversation fetch, this call passes no participant id, only the
        // bearer token.
        Call<List<Message>> call = apiService.getMessages(token);
        call.enqueue(new Callback<List<Message>>() {
            @Override
            public void onResponse(Call<List<Message>> call, Response<List<Message>> response) {
                // On a first 401 the loading state stays on while the tokens are renewed. Both
                // renewal paths reload the conversations when they succeed, so no pending action is
                // needed here.
                if  (!response.isSuccessful()) {
                    // Example: the first 401 sets tokenRenewed and starts renewal. If the reload
                    // gets 401 again, the else branch shows the error.
                    if (response.code() == 401 && !tokenRenewed) { //Unauthorized
                        tokenRenewed = true;
                        try {
                            final String refreshToken = session.getRefreshToken();
                            // An empty or missing refresh token falls back to logging in with the
                            // saved email and decrypted password.
                            if(TextUtils.isEmpty(refreshToken))
                            {
                                String userName = session.getUserEmail();
                                String password = AesCrypto.decrypt(session.getUserPassword());
                                loginWithPassword(userName, password);
                            }
                            else
                            {
                                refreshToken(refreshToken);
                            }
                        } catch (Exception ex) {
                            Log.e(LOG_TAG, ex.toString());
                            hideLoading();
                            Toast.makeText(MessagesActivity.this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        hideLoading();
                        Toast.makeText(MessagesActivity.this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
                    }

                    return;
                }
                // Only a 200 fills the list. The adapter is cleared first, so each load replaces
                // the rows.
                if (response.code() == 200) {
                    hideLoading();
                    conversationAdapter.clear();
                    conversations = response.body();
                    if (conversations != null) {
                        if (conversations.size() == 0) {
                            errorText.setText(getString(R.string.messages_zero));
                        } else {
                            // Example: 4 conversations show "4 " followed by the messages_no
                            // string. This is written after hideLoading emptied the status view.
                            String txtCount = conversations.size() + " " + getString(R.string.messages_no);
                            errorText.setText(txtCount);
                        }
                        for (Message c : conversations) {
                            conversationAdapter.add(c);
                        }
                    }
                    conversationAdapter.notifyDataSetChanged();
                }
            }
            @Override
            public void onFailure(Call<List<Message>> call, Throwable t) {
                hideLoading();
                Toast.makeText(MessagesActivity.this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only the refresh button exists on this screen, so only it is re-enabled.
     */
    private void hideLoading() {
        refreshButton.setEnabled(true);
        errorText.setText("");
    }

    private void onRefreshClick(View view) {
        checkSessionAndLoad();
    }

    /* This listener is used when conversations are clicked for opening the conversation */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // Reads the Message at the tapped row and passes its ids under the extra keys
                // MessageActivity reads in onCreate.
                Message message = (Message) conversationListView.getItemAtPosition(position);
                Intent intent = new Intent(MessagesActivity.this, MessageActivity.class);
                intent.putExtra("participantid", message.getParticipantId());
                intent.putExtra("conversationid", message.getConversationId());
                startActivity(intent);
            } catch (Exception ex) {
            }
        }
    };

    /* Send request to API to create new authentication token.
     * Receive and save to preferences API response with details.
     * Load content.
     */
    private void loginWithPassword(String username, String password) {
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl("https://api.service.example/");
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = retrofitBuilder.build();
        ApiService apiService = retrofit.create(ApiService.class);
        // Sends a password grant. On 200 the three token values are saved and the list is
        // reloaded.
        Call<AuthToken> call = apiService.loginWithPassword("password", username, password);
        call.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (!response.isSuccessful()) {
                    // A 400 opens the login screen on top. The error toast still shows and loading
                    // is cleared.
                    if (response.code() == 400) { //Bad Request
                        openActivity(LoginActivity.class);
                    }
                    hideLoading();
                    Toast toast = Toast.makeText(MessagesActivity.this, R.string.service_error, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                if (response.code() == 200) {
                    final AuthToken authToken = response.body();
                    try {
                        final String accessToken = authToken.getAccessToken();
                        final String expiryDate = authToken.getExpires();
                        final String refreshToken = authToken.getRefreshToken();
                        session.setAccessToken(accessToken);
                        session.setAccessTokenExpires(expiryDate);
                        session.setRefreshToken(refreshToken);
                        // Reloads with the new access token. tokenRenewed stays true, so a further
                        // 401 is not renewed again.
                        loadConversations();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.toString());
                    }
                }
            }
            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                hideLoading();
                Toast toast = Toast.makeText(MessagesActivity.this, R.string.service_error, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * Gate for every user-started load. An empty stored email counts as no account and opens the
     * account screen instead of loading.
     */
    private void checkSessionAndLoad() {
        try {
            String userName = session.getUserEmail();
            if (userName.isEmpty()) {
                openActivity(AccountActivity.class);
            } else {
                if(NetworkUtils.isNetworkAvailable(getApplicationContext()))
                {
                    // Resetting the guard here lets each user-started load renew the token once.
                    tokenRenewed = false;
                    loadConversations();
                }
                else
                {
                    // Offline, no request starts and the refresh button keeps its state.
                    Toast.makeText(MessagesActivity.this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.toString());
        }
    }

    /**
     * Paired with hideLoading. Every request path that ends in a response or failure re-enables
     * the button.
     */
    private void showLoading() {
        refreshButton.setEnabled(false);
        errorText.setText(getString(R.string.action_loading));
    }

    private void openActivity(Class activity) {
        Intent intent = new Intent(this, activity);
        startActivity(intent);
    }

    /* Send request to API to refresh the authentication token.
     * Receive and save to preferences API response with details.
     * Send fetch content request
     */
    private void refreshToken(String refreshToken) {
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl("https://api.service.example/");
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = retrofitBuilder.build();
        ApiService apiService = retrofit.create(ApiService.class);
        // Sends the refresh grant type with the refresh token and no bearer header.
        Call<AuthToken> call = apiService.refreshToken("refresh_token", refreshToken);
        call.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (!response.isSuccessful()) {
                    // A 400 opens the login screen. Other failures only show the error.
                    if (response.code() == 400) { //Bad Request
                        openActivity(LoginActivity.class);
                    }
                    hideLoading();
                    Toast toast = Toast.makeText(MessagesActivity.this, R.string.service_error, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                if (response.code() == 200) {
                    final AuthToken authToken = response.body();
                    try {
                        final String accessToken = authToken.getAccessToken();
                        final String expiryDate = authToken.getExpires();
                        final String refreshToken = authToken.getRefreshToken();
                        session.setAccessToken(accessToken);
                        session.setAccessTokenExpires(expiryDate);
                        session.setRefreshToken(refreshToken);
                        // Reloads after saving the new tokens. This is the same outcome as a
                        // successful password login.
                        loadConversations();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.toString());
                    }
                }
            }
            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                hideLoading();
                Toast toast = Toast.makeText(MessagesActivity.this, R.string.service_error, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        session = new AppPreferences(this);
        errorText = (TextView) findViewById(R.id.messages_list_error);
        refreshButton = (Button) findViewById(R.id.messages_refresh_button);
        refreshButton.setOnClickListener(self -> onRefreshClick(self));
        conversations = new ArrayList<>();
        conversationAdapter = new MessageAdapter(this,  R.layout.item_messages);
        conversationListView = (ListView)findViewById(R.id.messages_listView);
        // Rows become clickable here. Each click opens the conversation under that row.
        conversationListView.setOnItemClickListener(itemClickListener);
        conversationListView.setAdapter(conversationAdapter);

        // Loads on every creation, including after rotation, subject to the stored-email check.
        checkSessionAndLoad();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish(); //go back
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
