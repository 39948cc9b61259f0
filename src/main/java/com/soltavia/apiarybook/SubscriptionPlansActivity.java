/*
 * Lists the subscription plans offered by the server, and opens a web address for the plan the
 * user taps. onCreate binds the list to a PlanAdapter and runs verifyAccountAndLoad at once; the
 * refresh button runs it again. verifyAccountAndLoad sends the user to AccountActivity when no
 * email is stored, and otherwise calls loadPlans when a network is available. loadPlans sends the
 * stored access token and refills the adapter from the reply. On a 401, refreshToken or
 * loginWithPassword saves new tokens in AppPreferences and then starts verifyAccountAndLoad again.
 */
package com.soltavia.apiarybook;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.adapter.PlanAdapter;
import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.subscription.model.SubscriptionPlan;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.util.AesCrypto;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.NetworkUtils;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionPlansActivity extends AppCompatActivity {
    /**
     * Created in onCreate before verifyAccountAndLoad reads it, and shared by all the callbacks.
     */
    private AppPreferences prefs = null;
    private TextView messageText;
    private Button refreshButton;
    private ListView planListView;
    /**
     * Holds a PlanAdapter; the list view shows only what is added to this adapter, not the plans
     * field.
     */
    private ArrayAdapter<SubscriptionPlan> planAdapter;
    /**
     * Replaced by each 200 reply body and used only to count and copy the plans into the adapter.
     */
    private List<SubscriptionPlan> plans;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_plans);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        prefs = new AppPreferences(this);

        messageText = (TextView) findViewById(R.id.subscription_plans_list_error);

        refreshButton = (Button) findViewById(R.id.subscription_plans_refresh_button);
        refreshButton.setOnClickListener(this::onRefreshClick);

        this.plans = new ArrayList<>();

        // Built without a backing list, so items reach it only through add in loadPlans.
        planAdapter = new PlanAdapter(this, R.layout.item_plan);

        planListView = (ListView)findViewById(R.id.subscription_plans_listView);
        planListView.setAdapter(planAdapter);

        // Loading starts as soon as the screen is created, before any click.
        verifyAccountAndLoad();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /* This method is invoked by clicking on a view in the list*/
    public void subscribePlan(View view) {
        /* To get the plan linked to this view, retrieve the tag.*/
        SubscriptionPlan plan = (SubscriptionPlan) view.getTag();
        // The plan name is appended as the code query value; a plan named "Pro" gives an address
        // ending in "code=Pro", which openUrl then hands to a browser.
        String url = "https://web.hivelog.example/Auth?code=" + plan.getName();
        openUrl(url);
    }

    /**
     * Disables refresh and shows the loading label, then fetches the plan list asynchronously with
     * a Bearer authorization header built from the stored access token.
     */
    private void loadPlans() {
        showLoading();

        String accessToken = prefs.getAccessToken();
        String bearer = "Bearer " + accessToken;

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.hivelog.example/");
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();

        ApiService apiService = retrofit.create(ApiService.class);
        Call<List<SubscriptionPlan>> call = apiService.getSubscriptionPlans(bearer);

        call.enqueue(new Callback<List<SubscriptionPlan>>() {
            @Override
            public void onResponse(@NonNull Call<List<SubscriptionPlan>> call, @NonNull Response<List<SubscriptionPlan>> response) {
                if (response.isSuccessful()) {
                    // success
                    if(response.code() == 200){
                        // OK
                        resetLoadingState();

                        // Clears first so that each refresh replaces the list rather than
                        // appending to it.
                        planAdapter.clear();
                        plans = response.body();
                        // A null body leaves the list empty and the message blank.
                        if(plans != null){
                            // Zero plans shows the practices_zero text. For example, three plans
                            // give "3 " followed by the practices_no text.
                            if(plans.size() == 0){
                                messageText.setText(getString(R.string.practices_zero));
                            }
                            else {
                                String text = plans.size() + " "  + getString(R.string.practices_no);
                                messageText.setText(text);
                            }

                            for(SubscriptionPlan plan : plans){
                                planAdapter.add(plan);
                            }
                        }

                        // Redraws the list; in the null-body case this shows the cleared, empty
                        // list.
                        planAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    // The access token was rejected: a stored refresh token is tried first, and
                    // otherwise the stored email and password, whose AesCrypto.decrypt call can
                    // throw into the catch. Both paths reload through verifyAccountAndLoad once
                    // the new tokens are saved.
                    if(response.code() == 401){
                        // unauthorized
                        try {
                            String refreshToken = prefs.getRefreshToken();
                            if(TextUtils.isEmpty(refreshToken)){
                                String email = prefs.getUserEmail();
                                String encryptedPassword = prefs.getUserPassword();
                                String password = AesCrypto.decrypt(encryptedPassword);

                                loginWithPassword(email, password);
                            }
                            else{
                                refreshToken(refreshToken );
                            }
                        }
                        catch (Exception ex){
                            Log.e("SubscrPlansActivity", ex.toString());
                        }
                    }
                    // Here a 404 counts as a service error. Codes other than 401 and 404 keep the
                    // loading state and the disabled refresh button.
                    if(response.code() == 404){
                        // 	Not Found
                        resetLoadingState();
                        Toast.makeText(SubscriptionPlansActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<SubscriptionPlan>> call, @NonNull Throwable throwable) {
                // Reached when no HTTP reply arrived, or the reply could not be parsed.
                resetLoadingState();

                Toast.makeText(SubscriptionPlansActivity.this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Disabling refresh keeps a second request from starting while one is pending.
     */
    private void showLoading(){
        refreshButton.setEnabled(false);

        messageText.setText(getString(R.string.action_loading));
    }

    /**
     * Also clears messageText, so any message must be set after this call.
     */
    private void resetLoadingState(){
        refreshButton.setEnabled(true);

        messageText.setText("");
    }

    private void onRefreshClick(View view) {
        verifyAccountAndLoad();
    }

    /**
     * Requests tokens with the "password" grant type. It saves the access token, its expiry and
     * the refresh token, then goes back through verifyAccountAndLoad, so the email and the network
     * are checked again before loadPlans.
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
                        // A null body makes the getters throw; the exception is only logged, and
                        // the screen stays in its loading state.
                        try {
                            String accessToken = token.getAccessToken();
                            String accessTokenExpires = token.getExpires();
                            String refreshToken = token.getRefreshToken();

                            prefs.setAccessToken(accessToken);
                            prefs.setAccessTokenExpires(accessTokenExpires);
                            prefs.setRefreshToken(refreshToken);

                            verifyAccountAndLoad();
                        }
                        catch (Exception ex){
                            Log.e("SubscrPlansActivity", ex.toString());
                        }
                    }
                }
                else {
                    // A 400 reply also opens LoginActivity. Every non-2xx code then re-enables
                    // refresh and shows service_error.
                    if(response.code() == 400){
                        // Bad Request
                        openActivity(LoginActivity.class);
                    }
                    resetLoadingState();
                    Toast.makeText(SubscriptionPlansActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<AuthToken> call, @NonNull Throwable throwable) {
                resetLoadingState();
                Toast.makeText(SubscriptionPlansActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same flow as loginWithPassword but with the "refresh_token" grant type; the refresh token in
     * the reply replaces the stored one.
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

                            verifyAccountAndLoad();
                        }
                        catch (Exception ex){
                            Log.e("SubscrPlansActivity", ex.toString());
                        }
                    }
                }
                else {
                    if(response.code() == 400){
                        // Bad Request
                        openActivity(LoginActivity.class);
                    }
                    resetLoadingState();
                    Toast.makeText(SubscriptionPlansActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<AuthToken> call, @NonNull Throwable throwable) {
                resetLoadingState();
                Toast.makeText(SubscriptionPlansActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Starts the given activity and leaves this one in the back stack.
     */
    private void openActivity(Class activity){
        Intent intent = new Intent(this, activity);
        this.startActivity(intent);
    }

    /**
     * Starts a viewer only when resolveActivity finds one; otherwise the tap has no visible
     * effect.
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
     * Used by onCreate, the refresh button and both token callbacks. If getUserEmail returns null,
     * isEmpty throws and the exception is only logged.
     */
    private void verifyAccountAndLoad(){
        try{
            if(prefs.getUserEmail().isEmpty()){
                openActivity(AccountActivity.class);
            }
            else {
                Context context = this.getApplicationContext();
                // The check uses the application context; without a network only a short toast
                // appears, and the list keeps its current contents.
                if(NetworkUtils.isNetworkAvailable(context)){
                    loadPlans();
                }
                else {
                    Toast.makeText(this, this.getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch (Exception ex){
            Log.e("SubscrPlansActivity", ex.toString());
        }
    }
}
