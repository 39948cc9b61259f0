/*
 * Shows the subscription plan and end date cached in AppPreferences, refreshes them from the
 * server on request, and leads to a web page or to SubscriptionPlansActivity. The info button runs
 * verifyAccountAndLoad, which sends the user to AccountActivity when no email is stored, or calls
 * loadSubscription when a network is available. loadSubscription sends the stored access token. On
 * a 401 it gets new tokens through refreshToken, or through loginWithPassword when no refresh
 * token is stored; both save the tokens and call loadSubscription again. A 200 or 404 reply writes
 * the plan fields back into the same preferences that onCreate reads on the next start.
 */
package com.soltavia.apiarybook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.subscription.SubscriptionScheduler;
import com.soltavia.apiarybook.subscription.model.SubscriptionStatus;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.util.AesCrypto;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.DateUtils2;
import com.soltavia.apiarybook.util.NetworkUtils;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SubscriptionActivity extends AppCompatActivity {
    /**
     * Created in onCreate and shared by every callback below, so it is null until onCreate has
     * run.
     */
    private AppPreferences prefs = null;
    private Button signButton;
    private Button infoButton;
    private TextView infoText;

    /**
     * Underlined text view that opens the subscription web page when tapped.
     */
    private TextView webLinkView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);

        // Must exist before the cached title is read below and before any click handler runs.
        prefs = new AppPreferences(this);

        this.infoText = (TextView) findViewById(R.id.subscription_info_TextView);

        webLinkView = (TextView) findViewById(R.id.subscription_web_TextView);
        // ORs the underline flag into the existing paint flags, so flags already set on the view
        // are kept.
        webLinkView.setPaintFlags(webLinkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        webLinkView.setOnClickListener(this::onWebLinkClick);

        infoButton = (Button) findViewById(R.id.subscription_info_Button);
        infoButton.setOnClickListener(this::onInfoButtonClick);

        signButton = (Button) findViewById(R.id.subscription_sign_Button);
        signButton.setOnClickListener(this::onSignButtonClick);

        // Builds the summary only when a plan title is cached; otherwise infoText keeps its layout
        // text. For a title "Pro", the text becomes "Pro, " plus the event_end_date label, ": "
        // and the end date as formatted by DateUtils2.toDisplayDate.
        if(!TextUtils.isEmpty(prefs.getSubscriptionTitle())){
            String planName = prefs.getSubscriptionTitle();
            String endDate = prefs.getSubscriptionEndDate();
            String date = DateUtils2.toDisplayDate(endDate);
            String subscriptionInfo = planName + ", " + getString(R.string.event_end_date) + ": " + date;
            infoText.setText(subscriptionInfo);
        }
    }

    /**
     * Disables the info button so it cannot start a second load while a request is pending, and
     * shows the loading label in place of the plan summary.
     */
    private void showLoading(){
        infoButton.setEnabled(false);
        infoText.setText(getString(R.string.action_loading));
    }

    /**
     * Clears infoText as well, so a caller that wants a message must set it after this call, as
     * the 404 branch does.
     */
    private void hideLoading(){
        infoButton.setEnabled(true);
        infoText.setText("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow is drawn as a close icon in onCreate and closes this screen.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void onWebLinkClick(View view) {
        // Opened through openUrl, which does nothing when no installed app can view the address.
        String url = "https://www.hivelog.example/" + "prosubscription.html";
        openUrl(url);
    }

    private void onInfoButtonClick(View view) {
        verifyAccountAndLoad();
    }

    /**
     * Opens the plans list on top of this screen; this activity stays in the back stack.
     */
    private void onSignButtonClick(View view) {
        Intent intent = new Intent(this, SubscriptionPlansActivity.class);
        this.startActivity(intent);
    }

    /**
     * Creates a SubscriptionScheduler bound to this activity and asks it to schedulePeriodic; runs
     * only after a subscription was loaded and cached.
     */
    private void showPlansDialog(){
        SubscriptionScheduler scheduler = new SubscriptionScheduler(this);
        scheduler.schedulePeriodic();
    }

    /**
     * Puts the screen in its loading state, then fetches the subscription status asynchronously
     * with the stored access token as a Bearer authorization header.
     */
    private void loadSubscription(){
        showLoading();

        String accessToken = prefs.getAccessToken();
        String bearer = "Bearer " + accessToken;

        // Builds a fresh Retrofit client for each call; the Gson converter maps the JSON reply
        // onto SubscriptionStatus.
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.hivelog.example/");
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();
        ApiService apiService = retrofit.create(ApiService.class);
        Call<SubscriptionStatus> call = apiService.getSubscriptionInfo(bearer);

        // Retrofit runs the request off the main thread and delivers these callbacks on the
        // Android main thread, so the views can be updated directly.
        call.enqueue(new Callback<SubscriptionStatus>() {
            @Override
            public void onResponse(Call<SubscriptionStatus> call, Response<SubscriptionStatus> response) {
                // Only a 200 reply with a body updates the screen; any other 2xx code or a null
                // body leaves the loading label and the disabled button in place.
                if (response.isSuccessful()) {
                    // success
                    if(response.code() == 200){
                        // OK
                        SubscriptionStatus status = response.body();
                        if(status != null){

                            String planName = status.getTitle();
                            String subscriptionStatus = status.getStatus();
                            String expiredAt = status.getEndDate();
                            int maxRecords = status.getLimit();

                            // Caches all four values so onCreate can show the summary on a later
                            // start without a request.
                            prefs.setSubscriptionTitle(planName);
                            prefs.setSubscriptionStatus(subscriptionStatus);
                            prefs.setSubscriptionEndDate(expiredAt);
                            prefs.setSubscriptionLimit(maxRecords);

                            String date = DateUtils2.toDisplayDate(expiredAt);
                            String subscriptionInfo = planName + ", " + getString(R.string.event_end_date) + ": " + date;
                            infoText.setText(subscriptionInfo);
                            infoButton.setEnabled(true);

                            // Schedules the periodic work only after the new status is stored, so
                            // it runs on fresh cached values.
                            showPlansDialog();
                        }
                    }
                }
                else {
                    // The server rejected the access token. A stored refresh token is tried first;
                    // with none, the stored email and password are sent instead. Both paths call
                    // loadSubscription again once the new tokens are saved.
                    if(response.code() == 401){
                        // unauthorized
                        try {
                            String refreshToken = prefs.getRefreshToken();
                            if(TextUtils.isEmpty(refreshToken)){
                                String email = prefs.getUserEmail();
                                String encryptedPassword = prefs.getUserPassword();
                                // If this call or the reads above throw, the catch only logs, and
                                // the screen stays in its loading state.
                                String password = AesCrypto.decrypt(encryptedPassword);

                                loginWithPassword(email, password);
                            }
                            else{
                                refreshToken(refreshToken );
                            }
                        }
                        catch (Exception ex){
                            Log.e("SubscriptionActivity", ex.toString());
                        }
                    }
                    // Treated as having no subscription: the cached plan fields are emptied and
                    // the limit is set to 10. The info button is hidden and the sign button shown,
                    // so the user can only move on to choosing a plan. With the title empty,
                    // onCreate will not build a summary on the next start.
                    if(response.code() == 404){
                        // 	Not Found
                        prefs.setSubscriptionTitle("");
                        prefs.setSubscriptionStatus("");
                        prefs.setSubscriptionEndDate("");
                        prefs.setSubscriptionLimit(10);

                        hideLoading();
                        // Set after hideLoading because hideLoading clears the text.
                        infoText.setText("Basic");
                        infoButton.setVisibility(View.GONE);
                        signButton.setVisibility(View.VISIBLE);
                    }
                    // A 500 reply shows a service error. Other error codes, such as 403, match
                    // none of these branches and keep the loading state.
                    if(response.code() == 500){
                        // Internal Server Error
                        hideLoading();
                        Toast.makeText(SubscriptionActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<SubscriptionStatus> call, @NonNull Throwable throwable) {
                // Reached when the request never produced an HTTP reply, for example on a network
                // error or a reply that could not be parsed.
                hideLoading();
                Toast.makeText(SubscriptionActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Requests new tokens with the "password" grant type, saves the access token, its expiry and
     * the refresh token in prefs, then calls loadSubscription again.
     */
    private void loginWithPassword(String email, String password){
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.hivelog.example/");
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();

        ApiService apiService = retrofit.create(ApiService.class);
        Call<AuthToken> call = apiService.loginWithPassword("password", email, password);

        call.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(@NonNull Call<AuthToken> call, @NonNull Response<AuthToken> response) {
                if (response.isSuccessful()) {
                    // success
                    if(response.code() == 200){
                        // OK
                        AuthToken token = response.body();
                        // A null body makes the getters throw a NullPointerException; it is caught
                        // and logged, and no further request is made.
                        try {
                            String accessToken = token.getAccessToken();
                            String accessTokenExpires = token.getExpires();
                            String refreshToken = token.getRefreshToken();

                            prefs.setAccessToken(accessToken);
                            prefs.setAccessTokenExpires(accessTokenExpires);
                            prefs.setRefreshToken(refreshToken);

                            // Starts the subscription request again, and that request calls
                            // showLoading again.
                            loadSubscription();
                        }
                        catch (Exception ex){
                            Log.e("SubscriptionActivity", ex.toString());
                        }
                    }
                }
                else {
                    // A 400 reply also opens LoginActivity so the user can sign in. For every
                    // non-2xx code, the loading state is then cleared and team_error is shown.
                    if(response.code() == 400){
                        // Bad Request
                        openActivity(LoginActivity.class);
                    }
                    hideLoading();
                    Toast.makeText(SubscriptionActivity.this, R.string.team_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<AuthToken> call, @NonNull Throwable throwable) {
                hideLoading();
                Toast.makeText(SubscriptionActivity.this, R.string.team_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same flow as loginWithPassword but with the "refresh_token" grant type; the reply's refresh
     * token replaces the stored one before loadSubscription runs again.
     */
    private void refreshToken(String refreshToken){
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.hivelog.example/");
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();

        ApiService apiService = retrofit.create(ApiService.class);
        Call<AuthToken> call = apiService.refreshToken("refresh_token", refreshToken);

        call.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(@NonNull Call<AuthToken> call, @NonNull Response<AuthToken> response) {
                if (response.isSuccessful()) {
                    // success
                    if(response.code() == 200){
                        // OK
                        AuthToken token = response.body();
                        try {
                            String accessToken = token.getAccessToken();
                            String accessTokenExpires = token.getExpires();
                            String newRefreshToken = token.getRefreshToken();

                            prefs.setAccessToken(accessToken);
                            prefs.setAccessTokenExpires(accessTokenExpires);
                            prefs.setRefreshToken(newRefreshToken);

                            loadSubscription();
                        }
                        catch (Exception ex){
                            Log.e("SubscriptionActivity", ex.toString());
                        }
                    }
                }
                else {
                    if(response.code() == 400){
                        // Bad Request
                        openActivity(LoginActivity.class);
                    }
                    hideLoading();
                    Toast.makeText(SubscriptionActivity.this, R.string.team_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<AuthToken> call, @NonNull Throwable throwable) {
                hideLoading();
                Toast.makeText(SubscriptionActivity.this, R.string.team_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Starts the given activity on top of this one without finishing this screen.
     */
    private void openActivity(Class activity){
        Intent intent = new Intent(this, activity);
        this.startActivity(intent);
    }

    /**
     * Opens the address in whatever app handles ACTION_VIEW for it. When resolveActivity finds
     * none, the call returns without any message to the user.
     */
    private void openUrl(String url){
        // Parse the url into a valid URI
        Uri locUrl = Uri.parse(url);

        // Create the intent
        Intent intent = new Intent(Intent.ACTION_VIEW, locUrl);

        // Make sure there is an activity to handle this intent
        if (intent.resolveActivity(getPackageManager()) != null) {
            // Start the activity
            this.startActivity(intent);
        }
    }

    /**
     * Entry point for loading: with no stored email the user is sent to AccountActivity and no
     * request is made; with no network only a short connection_error toast is shown.
     */
    private void verifyAccountAndLoad(){
        try{
            // If getUserEmail returns null, isEmpty throws a NullPointerException, which the catch
            // below logs.
            if(prefs.getUserEmail().isEmpty()){
                openActivity(AccountActivity.class);
            }
            else {
                Context context = this.getApplicationContext();
                // Uses the application context so the network check does not depend on this
                // activity's lifetime.
                if(NetworkUtils.isNetworkAvailable(context)){
                    loadSubscription();
                }
                else {
                    Toast.makeText(this, this.getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch (Exception ex){
            Log.e("SubscriptionActivity", ex.toString());
        }
    }
}
