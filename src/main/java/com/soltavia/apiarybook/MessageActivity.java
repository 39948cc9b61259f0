/*
 * Shows the messages exchanged with one participant and lets the user post new ones, building a
 * fresh Retrofit client for every request. onCreate reads the participant and conversation ids
 * from the launching intent or from saved state, wires the two buttons and starts loadMessages.
 * loadMessages and sendMessage each record the pending request in pendingAction and clear
 * tokenRenewed before calling fetchMessages or postMessage. On a first 401 from either request,
 * the stored refresh token is exchanged for new tokens, or the saved email and decrypted password
 * are used to log in. The new tokens are saved to preferences and the pending request is repeated
 * once.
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

import com.soltavia.apiarybook.adapter.MessageAdapter;
import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.messaging.Message;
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

import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends AppCompatActivity {

    // Log and actions
    private static final String LOG_TAG = "MessageActivity";
    /**
     * Holds "get" or "post", set just before a user-started request. The renewal callbacks switch
     * on it to decide which request to repeat.
     */
    private String pendingAction;
    /**
     * Set on the first 401 and cleared only when a user action starts a new request. A repeated
     * request that gets 401 again therefore shows the service error instead of renewing a second
     * time.
     */
    private boolean tokenRenewed = false;

    // Views
    private TextView errorText;
    private Button refreshButton;
    private EditText messageInput;
    private ImageButton sendButton;
    private ListView messageListView;

    // Data management
    private List<Message> messages;
    /**
     * Starts from the intent or saved state and is then replaced by the id on a posted message or
     * on the first fetched message. It is sent with every new message and survives recreation
     * through onSaveInstanceState.
     */
    private String conversationId;
    /**
     * Picks whose conversation is fetched, and is attached to every posted message.
     */
    private String participantId;
    private ArrayAdapter<Message> messageAdapter;

    /**
     * Created in onCreate before the first load. It holds the tokens and credentials that the
     * request and renewal methods read and write.
     */
    private AppPreferences session = null;

    /* Save message and send to API */
    private void postMessage() {
        // Disables both buttons until a callback calls hideLoading, so a second post can't start
        // while this one is in flight.
        showLoading();
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl("https://api.service.example/");
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = retrofitBuilder.build();
        ApiService apiService = retrofit.create(ApiService.class);
        // The access token is read at call time, so a post repeated after renewal sends the newly
        // saved token.
        String token = "Bearer " + session.getAccessToken();
        // The message is built from the current input text and the ids held by the activity. The
        // input is cleared only once the server returns the saved message, so a failed post keeps
        // the text.
        String content = messageInput.getText().toString();
        final Message message = new Message();
        message.setConversationId(conversationId);
        message.setContent(content);
        message.setParticipantId(participantId);
        Call<Message> call = apiService.sendMessage(token, message);
        call.enqueue(new Callback<Message>() {
            @Override
            public void onResponse(Call<Message> call, Response<Message> response)
            {
                // On a first 401 the loading state stays on while the tokens are renewed. The
                // renewal callback then repeats the pending post, which calls showLoading again.
                if  (!response.isSuccessful()) {
                    // Example: the first post gets 401 while tokenRenewed is false, so renewal
                    // starts. If the repeated post gets 401 again, tokenRenewed is true and the
                    // else branch shows the error.
                    if (response.code() == 401 && !tokenRenewed) { //Unauthorized
                        tokenRenewed = true;
                        try {
                            final String refreshToken = session.getRefreshToken();
                            // Without a stored refresh token, the saved email and decrypted
                            // password are used for a full login. Either path ends by repeating
                            // the post when it succeeds.
                            if(TextUtils.isEmpty(refreshToken))
                            {
                                String userName = session.getUserEmail();
                                String password = AesCrypto.decrypt(session.getUserPassword());
                                loginWithPassword(userName, password);
                            }
                            else
                            {
                                refreshTokenAndRetry(refreshToken);
                            }
                        } catch (Exception ex) {
                            // Any exception while reading the stored values or starting renewal
                            // lands here. It clears the loading state so the buttons work again.
                            Log.e(LOG_TAG, ex.toString());
                            hideLoading();
                            Toast.makeText(MessageActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                        }
                    }
                    else //Not Found and other errors
                    {
                        hideLoading();
                        Toast toast = Toast.makeText(MessageActivity.this, R.string.service_error, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    return;
                }
                // Only a 200 response updates the list and the input.
                if (response.code() == 200) {
                    hideLoading();
                    Toast toast;
                    final Message message = response.body();
                    if (message != null) {
                        // Adopts the conversation id the server returns, so the next post joins
                        // the same conversation even if the screen opened without one.
                        conversationId = message.getConversationId();
                        // Appends the returned message rather than reloading the whole
                        // conversation.
                        messageAdapter.add(message);
                        messageAdapter.notifyDataSetChanged();
                        messageInput.setText("");
                        toast = Toast.makeText(MessageActivity.this, R.string.service_saved, Toast.LENGTH_LONG);
                    } else {
                        toast = Toast.makeText(MessageActivity.this, R.string.service_error, Toast.LENGTH_LONG);
                    }
                    toast.show();
                }
            }
            @Override
            public void onFailure(Call<Message> call, Throwable t)
            {
                // A transport or conversion failure gets no renewal attempt; it only clears
                // loading and shows a short error.
                Log.e(LOG_TAG, t.toString());
                hideLoading();
                Toast.makeText(MessageActivity.this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /* Load messages list and send request to API */
    private void loadMessages() {
        // Connectivity is checked first. Without it no request starts and the buttons are left as
        // they are.
        if(NetworkUtils.isNetworkAvailable(getApplicationContext()))
        {
            // Marks the fetch as the request to repeat after renewal, and resets the one-renewal
            // guard for this user action.
            pendingAction = "get";
            tokenRenewed = false;
            fetchMessages();
        }
        else
        {
            Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /* Send message */
    private void sendMessage() {
        // The keyboard is hidden before any check, so it closes even when the input is empty or
        // there is no network.
        KeyboardUtils.hideKeyboard(this);
        // TextUtils.isEmpty is true only for null or zero length, so input made only of spaces
        // passes and is sent.
        if (TextUtils.isEmpty(messageInput.getText().toString())) {
            Toast.makeText(this, getString(R.string.comment_required), Toast.LENGTH_SHORT).show();
            return;
        }
        if(NetworkUtils.isNetworkAvailable(getApplicationContext()))
        {
            pendingAction = "post";
            tokenRenewed = false;
            // pendingAction and tokenRenewed must be set before this call, because the 401
            // handling reads both.
            postMessage();
        }
        else
        {
            Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The status view shows both the loading text and the message count, so this overwrites any
     * count shown before.
     */
    private void showLoading() {
        sendButton.setEnabled(false);
        refreshButton.setEnabled(false);
        errorText.setText(getString(R.string.action_loading));
    }

    /**
     * Starts the given activity on top without finishing this one.
     */
    private void openActivity(Class activity) {
        Intent intent = new Intent(this, activity);
        startActivity(intent);
    }

    /* Send request to API to refresh the authentication token.
     * Receive and save to preferences API response with details.
     * Check status code and send fetch content request or post content request
     */
    private void refreshTokenAndRetry(String refreshToken) {
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl("https://api.service.example/");
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = retrofitBuilder.build();
        ApiService apiService = retrofit.create(ApiService.class);
        // Sends the refresh grant type with the refresh token. No bearer header is sent here, so
        // an expired access token doesn't block renewal.
        Call<AuthToken> call = apiService.refreshToken("refresh_token", refreshToken);
        call.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (!response.isSuccessful()) {
                    // On 400 the login screen is opened on top. Loading is still cleared and the
                    // error shown, as for any other failure.
                    if (response.code() == 400) { //Bad Request
                        openActivity(LoginActivity.class);
                    }
                    hideLoading();
                    Toast toast = Toast.makeText(MessageActivity.this, R.string.service_error, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                if (response.code() == 200) {
                    final AuthToken authToken = response.body();
                    try {
                        final String accessToken = authToken.getAccessToken();
                        final String expiryDate = authToken.getExpires();
                        final String refreshToken = authToken.getRefreshToken();
                        // All three values are saved before the repeat, so the repeated request
                        // builds its header from the new access token.
                        session.setAccessToken(accessToken);
                        session.setAccessTokenExpires(expiryDate);
                        session.setRefreshToken(refreshToken);
                        // Repeats only the request recorded in pendingAction. tokenRenewed stays
                        // true, so another 401 ends in the error toast.
                        switch (pendingAction) {
                            case "get":
                                fetchMessages();
                                break;
                            case "post":
                                postMessage();
                                break;
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.toString());
                    }
                }
            }
            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                // A failed renewal leaves the pending request unsent and re-enables the buttons.
                hideLoading();
                Toast toast = Toast.makeText(MessageActivity.this, R.string.service_error, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /* Send request to API to fetch messages
     * Receive and update list of messages
     */
    private void fetchMessages() {
        showLoading();
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl("https://api.service.example/");
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = retrofitBuilder.build();
        ApiService apiService = retrofit.create(ApiService.class);
        String token = "Bearer " + session.getAccessToken();
        // The conversation is requested by participantId, not by conversationId.
        Call<List<Message>> call = apiService.getConversation(token, participantId);
        call.enqueue(new Callback<List<Message>>() {
            @Override
            public void onResponse(Call<List<Message>> call, Response<List<Message>> response) {
                if  (!response.isSuccessful()) {
                    // Same one-time renewal as in postMessage. pendingAction is "get" on this
                    // path, so the renewal callback calls this method again.
                    if (response.code() == 401 && !tokenRenewed) { //Unauthorized
                        tokenRenewed = true;
                        try {
                            final String refreshToken = session.getRefreshToken();
                            if(TextUtils.isEmpty(refreshToken))
                            {
                                String userName = session.getUserEmail();
                                String password = AesCrypto.decrypt(session.getUserPassword());
                                loginWithPassword(userName, password);
                            }
                            else
                            {
                                refreshTokenAndRetry(refreshToken);
                            }
                        } catch (Exception ex) {
                            Log.e(LOG_TAG, ex.toString());
                            hideLoading();
                            Toast.makeText(MessageActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                        }
                    } else { //Not Found and other errors
                        hideLoading();
                        Toast.makeText(MessageActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                if (response.code() == 200) {
                    hideLoading();
                    // The adapter is cleared before refilling, so a refresh replaces the rows
                    // instead of appending. A null body leaves the list empty.
                    messageAdapter.clear();
                    messages = response.body();
                    if (messages != null) {
                        if (messages.size() == 0) {
                            errorText.setText(getString(R.string.messages_zero));
                        } else {
                            // Example: 3 messages show "3 " followed by the messages_no string.
                            // This is set after hideLoading cleared the status, so the count stays
                            // visible.
                            String txtCount = messages.size() + " " + getString(R.string.messages_no);
                            errorText.setText(txtCount);
                        }
                        for (Message cmt : messages) {
                            messageAdapter.add(cmt);
                        }
                        if (messages.size() > 0)
                        {
                            // Takes the conversation id from the first fetched message, so a later
                            // post goes to the conversation the list shows.
                            conversationId = messages.get(0).getConversationId();
                        }
                    }
                    messageAdapter.notifyDataSetChanged();
                    // Scrolls toward position getCount, the end of the refilled list.
                    messageListView.smoothScrollToPosition(messageAdapter.getCount());
                }
            }
            @Override
            public void onFailure(Call<List<Message>> call, Throwable t) {
                Log.e(LOG_TAG, t.toString());
                hideLoading();
                Toast.makeText(MessageActivity.this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Re-enables both buttons and empties the status text. Success paths call it before writing a
     * count, and error paths call it before the toast.
     */
    private void hideLoading() {
        sendButton.setEnabled(true);
        refreshButton.setEnabled(true);
        errorText.setText("");
    }

    private void onRefreshClick(View view) {
        loadMessages();
    }

    private void onSendClick(View view) {
        sendMessage();
    }

    /* Send request to API to create new authentication token.
     * Receive and save to preferences API response with details.
     * Send fetch content request or post content request.
     */
    private void loginWithPassword(String username, String password) {
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl("https://api.service.example/");
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = retrofitBuilder.build();
        ApiService apiService = retrofit.create(ApiService.class);
        // Sends a password grant with the stored email and decrypted password. A 200 is handled
        // like a refresh: the tokens are saved and the pending request is repeated.
        Call<AuthToken> call = apiService.loginWithPassword("password", username, password);
        call.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (!response.isSuccessful()) {
                    // A 400 opens the login screen. The error is shown and loading cleared either
                    // way.
                    if (response.code() == 400) { //Bad Request
                        openActivity(LoginActivity.class);
                    }
                    hideLoading();
                    Toast toast = Toast.makeText(MessageActivity.this, R.string.service_error, Toast.LENGTH_LONG);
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
                        switch (pendingAction) {
                            case "get":
                                fetchMessages();
                                break;
                            case "post":
                                postMessage();
                                break;
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.toString());
                    }
                }
            }
            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                hideLoading();
                Toast toast = Toast.makeText(MessageActivity.this, R.string.service_error, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        session = new AppPreferences(this);
        Intent intent = getIntent();
        // These extra keys match the ones the conversation list puts on its intent when a row is
        // tapped.
        participantId = intent.getStringExtra("participantid");
        conversationId = intent.getStringExtra("conversationid");

        // After recreation the saved ids replace the intent ones, which keeps a conversation id
        // learned from an earlier post or fetch.
        if (savedInstanceState != null)
        { // saved
            conversationId = savedInstanceState.getString("conversation_id_saved");
            participantId = savedInstanceState.getString("participant_id_saved");
        }

        errorText = (TextView) findViewById(R.id.message_list_error);
        messageInput = (EditText) findViewById(R.id.message_EditText);

        refreshButton = (Button) findViewById(R.id.message_refresh_button);
        // The view reference is passed through unused; the handlers ignore it.
        refreshButton.setOnClickListener(self -> onRefreshClick(self));
        sendButton = (ImageButton) findViewById(R.id.message_ImageButton);
        sendButton.setOnClickListener(self -> onSendClick(self));

        messages = new ArrayList<>();
        // The adapter starts empty and is only filled by fetch and post callbacks; the messages
        // list is replaced by each fetch body.
        messageAdapter = new MessageAdapter(this,  R.layout.item_message);
        messageListView = (ListView)findViewById(R.id.messages_listView);
        messageListView.setAdapter(messageAdapter);
        // Runs on every creation, including after rotation, so the conversation is fetched again
        // each time.
        loadMessages();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish(); //go back
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Stores both ids under the keys that onCreate reads back before the views are set up.
        savedInstanceState.putString("participant_id_saved", participantId);
        savedInstanceState.putString("conversation_id_saved", conversationId);
        super.onSaveInstanceState(savedInstanceState);
    }
}
