package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.dialog.ShareSheet;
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

/**
 * This activity show the details of a best practice
 * 
 */
public class BestPracticeActivity extends AppCompatActivity {

    /**
     * Title input text
     */
    private EditText titleEdit;

    /**
     * Summary input text
     */
    private EditText summaryEdit;

    /**
     * Description input text
     */
    private EditText detailsEdit;

    /**
     * Information label
     *
     */
    private TextView infoView;

    /**
     * Actions layout
     *
     */
    private LinearLayout actionsLayout;

    /**
     * Refresh button
     *
     */
    private Button refreshButton;

    /**
     * Like button
     *
     */
    private Button likeButton;

    /**
     * Comment button
     *
     */
    private Button commentButton;

    /**
     * Share button
     *
     */
    private Button shareButton;

    /**
     * Error label
     */
    private TextView errorView;

    /**
     * Session object
     */
    private AppPreferences session = null;

    /**
     * Best practice Id
     */
    private String practiceId;

    /**
     * Like count
     *
     */
    private int likeCount;

    /**
     * Comment count
     *
     */
    private int commentCount;

    /**
     * Pending action
     *
     */
    private String pendingAction;

    /**
     * Set once the token is renewed for the pending action, so a 401 after the renewal ends it.
     */
    private boolean tokenRenewed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_best_practice);

        // Custom toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);         // Set toolbar

        // Enable the back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // User session
        session = new AppPreferences(this);

        // Get practice Id
        practiceId = getIntent().getStringExtra("id");

        // A saved id takes precedence over the intent extra. After a load it holds the id returned
        // by the server, which is what onSaveInstanceState stores.
        if (savedInstanceState != null) {
            // Restore best practice Id
            practiceId = savedInstanceState.getString("best_practice_id_saved");
        }

        // Error label
        errorView = (TextView) findViewById(R.id.best_practice_error);

        titleEdit = (EditText) findViewById(R.id.best_practice_title);
        summaryEdit = (EditText) findViewById(R.id.best_practice_summary);
        detailsEdit = (EditText) findViewById(R.id.best_practice_details);
        infoView = (TextView) findViewById(R.id.best_practice_info);
        actionsLayout = (LinearLayout) findViewById(R.id.best_practice_actions);

        refreshButton = (Button) findViewById(R.id.best_practice_refresh);

        // Refresh
        refreshButton.setOnClickListener(this::onRefreshClick);

        likeButton = (Button) findViewById(R.id.best_practice_like);

        // Like event
        likeButton.setOnClickListener(this::onLikeClick);

        commentButton = (Button) findViewById(R.id.best_practice_comment);

        // Comment event
        commentButton.setOnClickListener(this::onCommentClick);

        shareButton = (Button) findViewById(R.id.best_practice_share);

        // Share event
        shareButton.setOnClickListener(this::onShareClick);

        // Load the best practice
        loadPractice();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();                   // Call finish

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stores the id under "best_practice_id_saved", the key onCreate reads back, so a recreated
     * screen reloads the same practice.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save best practice Id
        outState.putString("best_practice_id_saved", practiceId);

        super.onSaveInstanceState(outState);
    }

    /**
     * This method refresh the best practice
     * 
     * @param v
     */
    /**
     * Este método presiona el botón de actualizar ficha.
     * 
     * @param v
     *            La vista
     */
    private void onRefreshClick(View v) {
        // Load the best practice
        loadPractice();
    }

    /**
     * This method like the best practice
     * 
     * @param v
     *            The view
     */
    /**
     * Este método presiona el botón "Like".
     * 
     * @param v
     *            La vista
     */
    private void onLikeClick(View v) {
        // Send like
        likePractice();
    }

    /**
     * This method open the activity BestPracticeCommentsActivity
     * 
     * @param v
     */
    /**
     * Este método presiona el botón "Comentario".
     * 
     * @param v
     *            La vista
     */
    private void onCommentClick(View v) {
        // Open comments activity
        Intent intent = new Intent(this, BestPracticeCommentsActivity.class);
        // Passes the current id, which after a load is the server's id.
        intent.putExtra("id", practiceId);
        startActivity(intent);
    }

    /**
     * This method share the best practice
     * 
     * @param v
     */
    /**
     * Este método presiona el botón de compartir ficha.
     * 
     * @param v
     *            La vista
     */
    private void onShareClick(View v) {
        // Share the best practice
        sharePractice();
    }

    /**
     * This method load best practices details
     */
    /**
     * Este método carga los detalles de la mejor práctica.
     */
    private void fetchPractice() {

        // Disables refresh and hides the actions until a callback calls hideLoading, so no second
        // load can be started from this screen while one is running.
        showLoading();

        Retrofit.Builder builder = new Retrofit.Builder();       // Builder object
        builder.baseUrl("https://web.hivejournal.example/");          // Set API URL
        builder.addConverterFactory(GsonConverterFactory.create());            // Convert json

        // A new Retrofit instance is built for each request. The base URL and converter set here
        // are repeated in every request method and must change together.
        Retrofit retrofit = builder.build();               // Create retrofit

        // Retrofit call
        Call<Article> call = retrofit.create(ApiService.class).getBestPractice(
                "Bearer " + session.getAccessToken(), practiceId);
        // Send the request asynchronously
        call.enqueue(new Callback<Article>() {

            @Override
            public void onResponse(Call<Article> call, Response<Article> response) {
                // SUCCESS
                if (response.isSuccessful()) {
                    // Ok response
                    if (response.code() == 200) {
                        // Get response object
                        Article item = response.body();

                        // A missing body leaves the fields as they were but still ends the loading
                        // state.
                        if (item != null) {
                            // The id is replaced with the one the server returned, and the like,
                            // comment and saved-state paths all use this value from now on.
                            practiceId = item.getId();               // Set practice Id
                            titleEdit.setText(item.getTitle());               // Title
                            summaryEdit.setText(item.getSummary());          // Summary
                            detailsEdit.setText(item.getDetails());           // Details

                            // Both counts are kept for buildInfoText, and likeCount is also what a
                            // successful like increments.
                            likeCount = item.getLikes();               // Like count
                            commentCount = item.getComments();               // Comment count

                            // Information label
                            String information = buildInfoText();
                            infoView.setText(information);
                        }

                        // Hide loading message
                        hideLoading();
                    }
                } else {
                    // Unauthorized
                    if (response.code() == 401 && !tokenRenewed) {
                        tokenRenewed = true;
                        pendingAction = "get";
                        try {
                            // A stored refresh token is tried first; only without one are the
                            // saved username and password sent to get new tokens. The loading
                            // state stays on meanwhile, and the repeated request ends it.
                            String refreshToken = session.getRefreshToken();               // Refresh token
                            // Refresh access token
                            if (!TextUtils.isEmpty(refreshToken))
                                refreshAccessToken(refreshToken);
                                // Login with username and password
                            else {
                                String user = session.getUserEmail();               // Username
                                // The password is kept encrypted in the session and decrypted only
                                // for this login call. Any exception here is logged and no new
                                // request is sent.
                                String password = AesCrypto
                                        .decrypt(session.getUserPassword());          // Password

                                // Login to web service
                                loginWithPassword(user, password);
                            }
                        } catch (Exception ex) {
                            // Log error
                            Log.e("BestPracticeActivity", ex.toString());

                            // Hide loading message
                            hideLoading();
                        }
                    } else {
                        // Any other error code, or a 401 again after the renewal, ends the loading
                        // state and shows the service error.
                        // Hide loading message
                        hideLoading();

                        // Service error
                        Toast.makeText(BestPracticeActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                    }
                }
            }

            // FAILURE
            @Override
            public void onFailure(Call<Article> call, Throwable t) {
                // Log error
                Log.e("BestPracticeActivity", t.toString());

                // Hide loading message
                hideLoading();

                // Service error
                Toast.makeText(BestPracticeActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * This method like the best practice
     */
    /**
     * Este método envía el like de la mejor práctica.
     */
    private void sendLike() {

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.hivejournal.example/");
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();               // Create retrofit

        // Retrofit call
        Call<Void> call = retrofit.create(ApiService.class).reactToBestPractice(
                "Bearer " + session.getAccessToken(), practiceId, "like");
        // Send the request asynchronously
        call.enqueue(new Callback<Void>() {

            // On success the shown like count is raised by one locally instead of reloading, and
            // the next load replaces it with the server's count.
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Ok response
                if (response.isSuccessful()) {
                    // SUCESS
                    if (response.code() == 200) {
                        // Increase like count
                        likeCount++;

                        // Information text
                        String information = buildInfoText();
                        // Set information text
                        infoView.setText(information);

                        Toast.makeText(BestPracticeActivity.this, getString(R.string.service_saved), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Unauthorized
                    if (response.code() == 401 && !tokenRenewed) {
                        tokenRenewed = true;
                        pendingAction = "reaction";
                        try {
                            // Same rule as in fetchPractice, with the branches swapped: the
                            // refresh token is used when present, otherwise the saved username and
                            // password.
                            String refreshToken = session.getRefreshToken();               // Refresh token
                            // Login with username and password
                            if (TextUtils.isEmpty(refreshToken)) {
                                String user = session.getUserEmail();               // Username
                                String password = AesCrypto
                                        .decrypt(session.getUserPassword());          // Password

                                // Login to web service
                                loginWithPassword(user, password);
                            }
                            // Refresh access token
                            else {
                                refreshAccessToken(refreshToken);
                            }
                        } catch (Exception ex) {
                            // Log error
                            Log.e("BestPracticeActivity", ex.toString());
                        }
                    }

                    if (response.code() == 404) {
                        // Hide loading message
                        hideLoading();

                        // Service error
                        Toast.makeText(BestPracticeActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                    }
                }
            }

            // FAILURE
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // Log error
                Log.e("BestPracticeActivity", t.toString());

                // Hide loading message
                hideLoading();

                // Service error
                Toast.makeText(BestPracticeActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * This method refresh the access token
     * 
     * @param refreshToken
     *            Refresh token
     */
    /**
     * Este método actualiza el token de autorización del servicio web.
     * 
     * @param refreshToken
     *            Token para actualizar el token de autorización.
     */
    private void refreshAccessToken(String refreshToken) {

        Retrofit.Builder builder = new Retrofit.Builder();       // Builder object
        builder.baseUrl("https://web.hivejournal.example/");          // Set API URL
        builder.addConverterFactory(GsonConverterFactory.create());                 // Convert json

        Retrofit retrofit = builder.build();               // Create retrofit

        // Retrofit call
        Call<AuthToken> call = retrofit.create(ApiService.class).refreshToken(
                "refresh_token", refreshToken);         // Call object

        // Action name, taken now so a request started meanwhile does not change what is repeated
        final String action = pendingAction;

        call.enqueue(new Callback<AuthToken>() {

            // Only the branch that checks for 200 stores tokens and repeats the pending action.
            // The other branch ends the loading state and shows the service error, and on 400 it
            // also opens LoginActivity on top of this screen.
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                // Ok response
                if (response.isSuccessful()) {
                    // Success
                    if (response.code() == 200) {
                        // Get response object
                        AuthToken result = response.body();

                        try {
                            String accessToken = result.getAccessToken();
                            String expires = result.getExpires();
                            String refresh_token = result.getRefreshToken();

                            // All three values are stored before the request is repeated, since
                            // the repeated call builds its header from the session's access token.
                            session.setAccessToken(accessToken);
                            session.setAccessTokenExpires(expires);
                            session.setRefreshToken(refresh_token);

                            // loadPractice or likePractice sets pendingAction before the first
                            // request. After the new tokens are stored, the request that failed on
                            // the old token is the one repeated: "get" reloads and "reaction"
                            // resends the like. Any other value repeats nothing.
                            switch (action) {
                                case "get":
                                    // Load the best practice
                                    fetchPractice();
                                    break;

                                // Send like action
                                case "reaction":
                                    sendLike();
                                    break;
                            }
                        } catch (Exception ex) {
                            // Log error
                            Log.e("BestPracticeActivity", ex.toString());
                        }
                    }
                } else {
                    // Login error
                    if (response.code() == 400) {
                        // Open login activity
                        openActivity(LoginActivity.class);
                    }

                    // Hide loading message
                    hideLoading();

                    // Service error
                    Toast.makeText(BestPracticeActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            // A network failure while renewing tokens ends the loading state, and the pending
            // action is not repeated.
            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                // Hide loading message
                hideLoading();

                // Service error
                Toast.makeText(BestPracticeActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * This method login the user
     * 
     * @param user
     *            the username
     * @param password
     *            the password
     */
    /**
     * Este método se autoriza el usuario con el servicio web.
     * 
     * @param user
     *            El nombre de usuario
     * @param password
     *            La clave
     */
    private void loginWithPassword(String user, String password) {
        // Retrofit builder
        Retrofit.Builder builder = new Retrofit.Builder();

        builder.baseUrl("https://web.hivejournal.example/");
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();               // Retrofit object

        // Retrofit call
        Call<AuthToken> call = retrofit.create(ApiService.class).loginWithPassword("password",
                user, password);
        final String action = pendingAction;

        // Send the request asynchronously
        call.enqueue(new Callback<AuthToken>() {

            // Handled the same way as refreshAccessToken: on 200 the tokens are stored and the
            // pending action is repeated, on 400 LoginActivity is opened, and otherwise loading
            // ends with an error.
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                // Ok response
                if (response.isSuccessful()) {
                    // Success
                    if (response.code() == 200) {
                        // Get response object
                        AuthToken result = response.body();

                        // Get the access token
                        try {
                            String accessToken = result.getAccessToken();
                            String expires = result.getExpires();
                            String refresh_token = result.getRefreshToken();

                            session.setAccessToken(accessToken);
                            session.setAccessTokenExpires(expires);
                            session.setRefreshToken(refresh_token);

                            // This is the same replay as after a token refresh. The tokens must be
                            // stored before this switch because fetchPractice and sendLike read
                            // the access token back from the session.
                            switch (action) {
                                case "get": // Load the best practice
                                    fetchPractice();
                                    break;

                                // Send like action
                                case "reaction":
                                    sendLike();
                                    break;
                            }
                        } catch (Exception ex) {
                            // Log error
                            Log.e("BestPracticeActivity", ex.toString());
                        }
                    }
                } else {
                    // Login error
                    if (response.code() == 400) {
                        // Open login activity
                        openActivity(LoginActivity.class);
                    }

                    // Hide loading message
                    hideLoading();

                    // Service error
                    Toast.makeText(BestPracticeActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            // FAILURE
            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                // Hide loading message
                hideLoading();

                // Service error
                Toast.makeText(BestPracticeActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * This method open the given activity
     */
    private void openActivity(Class c1) {
        // This activity is not finished, so returning from the started screen comes back here.
        Intent intent = new Intent(this, c1);
        startActivity(intent);
    }

    /**
     * This method load the best practice if the device is online
     */
    /**
     * Este método carga la mejor práctica si hay conexión.
     */
    private void loadPractice() {
        // Check the connection
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            // Set pending action
            pendingAction = "get";
            tokenRenewed = false;
            // Load the best practice
            fetchPractice();
        } else {
            // Connection error
            Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This method like the best practice
     */
    /**
     * Este método envía el like de la mejor práctica si hay conexión.
     */
    private void likePractice() {
        // Check the connection
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            // Set pending action
            pendingAction = "reaction";
            tokenRenewed = false;
            // Send like action
            sendLike();
        } else {
            // Connection error
            Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This method share the best practice
     */
    /**
     * Este método comparte la mejor práctica sin archivo adjunto. En este caso
     * solo se comparte el titulo, resumen y la url de descarga de la
     * aplicación.
     */
    private void sharePractice() {

        String subject = getString(R.string.practices_title);
        // The shared text is the title and summary joined by " - ", read from the fields as
        // currently shown, and no file is attached.
        String text = titleEdit.getText().toString() + " - "
                + summaryEdit.getText().toString();

        String address = getString(R.string.about_share_googleplay) + ". "
                + getString(R.string.about_share_googleplay_url);

        ShareSheet sheet = new ShareSheet();

        // Only these three strings are passed to ShareSheet, under the keys "subject", "text" and
        // "address".
        Bundle bundle = new Bundle();
        bundle.putString("subject", subject);
        bundle.putString("text", text);
        bundle.putString("address", address);

        sheet.setArguments(bundle);

        // Show bottom sheet
        sheet.show(getSupportFragmentManager(), "ShareBottomSheet");
    }

    /**
     * This method disable the refresh button and actions button
     *
     */
    /**
     * Este método deshabilita las acciones cuando se están procesando.
     * 
     */
    private void showLoading() {
        // Disable button
        refreshButton.setEnabled(false);
        // The actions row is gone, not just disabled, so like, comment and share cannot be used
        // while a request runs.
        actionsLayout.setVisibility(View.GONE);           // Hide actions

        // Loading message
        errorView.setText(getString(R.string.action_loading));
    }

    /**
     * This method enable the refresh button and actions button
     *
     */
    /**
     * Este método habilita nuevamente las acciones.
     * 
     */
    private void hideLoading() {
        // Enable button
        refreshButton.setEnabled(true);
        actionsLayout.setVisibility(View.VISIBLE);         // Show actions

        // Clear text
        errorView.setText("");
    }

    /**
     * This method build the information text of the best practice
     * 
     * @return The info label text
     */
    /**
     * Este método construye el texto de información cuando se obtienen los
     * datos de la mejor práctica.
     * 
     * @return El texto de información
     */
    private String buildInfoText() {
        // Likes
        String likes = "";

        // Example: 3 likes and 0 comments give "3 " + action_likes + ", " + comment_first. 0 likes
        // and 2 comments give "2 " + action_comments, with no likes part at all.
        if (likeCount != 0) {
            likes = likeCount + " " + getString(R.string.action_likes)
                    + ", ";
        }

        // Comments
        String comments = "";

        // With no comments, the comment_first text is shown in place of a count.
        if (commentCount == 0) {
            comments = likes + getString(R.string.comment_first);
        } else {
            comments = likes + commentCount + " "
                    + getString(R.string.action_comments);
        }

        return comments;
    }
}
