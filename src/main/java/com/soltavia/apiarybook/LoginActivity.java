/*
 * Signs a user in with email and password. A button tap validates the input in a fixed order
 * (empty email, email format, empty password, network), and the first failure is shown as a toast.
 * Valid input goes to login, which sends the credentials through Retrofit. On a 200 reply it
 * stores the email, the encrypted password and the tokens in AppPreferences, then registers push,
 * logs an analytics event, calls SubscriptionScheduler.scheduleOnce and closes the screen.
 * showProgress and resetLoginState lock and unlock the button around the request, and the two text
 * links open the forgot-password page or replace this screen with registration.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.notifications.PushRegistrar;
import com.soltavia.apiarybook.subscription.SubscriptionScheduler;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.util.AesCrypto;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.EmailValidator;
import com.soltavia.apiarybook.util.KeyboardUtils;
import com.soltavia.apiarybook.util.NetworkUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LoginActivity extends AppCompatActivity {

    /**
     * Created in onCreate; the login callback writes the session through it, so it must exist
     * before any request is sent.
     */
    private AppPreferences session = null;
    private FirebaseAnalytics analytics;
    private TextView forgotView;
    private TextView registerView;
    private Button loginButton;
    private TextView errorView;
    private EditText emailField;
    private TextInputEditText passwordField;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);
        this.session = new AppPreferences(LoginActivity.this);
        this.analytics = FirebaseAnalytics.getInstance(this);
        this.errorView = findViewById(R.id.login_error);
        this.emailField = findViewById(R.id.login_email);
        this.passwordField = findViewById(R.id.login_password);
        Button loginButton = findViewById(R.id.login_button);
        this.loginButton = loginButton;
        loginButton.setOnClickListener(view -> onLoginClicked(view));
        TextView forgotView = findViewById(R.id.login_forgot);
        this.forgotView = forgotView;
        // ORing in the underline flag keeps the view's existing paint flags and adds underlining,
        // which makes the text read as a link.
        forgotView.setPaintFlags(forgotView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        this.forgotView.setOnClickListener(view -> onForgotClicked(view));
        TextView registerView = findViewById(R.id.login_register);
        this.registerView = registerView;
        registerView.setPaintFlags(registerView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        this.registerView.setOnClickListener(view -> onRegisterClicked(view));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != 16908332) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }

    /**
     * Disabling the button stops a second tap from starting a parallel request. It also makes the
     * login_error view visible; resetLoginState reverses both.
     */
    private void showProgress() {
        this.loginButton.setEnabled(false);
        this.errorView.setVisibility(View.VISIBLE);
    }

    private void resetLoginState() {
        this.loginButton.setEnabled(true);
        this.errorView.setVisibility(View.INVISIBLE);
    }

    private void onLoginClicked(View view) {
        KeyboardUtils.hideKeyboard(this);
        String email = this.emailField.getText().toString();
        String password = this.passwordField.getText().toString();
        // id stays 0 only on paths that return before the shared toast. Checks stop at the first
        // failure, so an empty email with an empty password shows only account_email_required.
        int id = 0;
        if (TextUtils.isEmpty(email)) {
            id = R.string.account_email_required;
        } else if (!EmailValidator.isValid(email)) {
            id = R.string.account_email_valid;
        } else if (TextUtils.isEmpty(password)) {
            id = R.string.account_password_required;
        } else if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            login(email, password);
            return;
        } else {
            Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, getString(id), Toast.LENGTH_SHORT).show();
    }

    private void onForgotClicked(View view) {
        openUrl("https://web.hivelog.example/Account/ForgotPassword");
    }

    private void onRegisterClicked(View view) {
        // Finishing first means the login screen is not left under RegisterActivity on the back
        // stack.
        finish();
        openActivity(RegisterActivity.class);
    }

    private void logLoginEvent() {
        Bundle bundle = new Bundle();
        bundle.putString("method", "login");
        this.analytics.logEvent("login", bundle);
    }

    /**
     * A new Retrofit instance is built on every attempt. enqueue runs the call asynchronously, and
     * Retrofit on Android delivers the callbacks on the main thread, so the views can be touched
     * directly there.
     */
    private void login(final String userName, final String password) {
        showProgress();
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.hivelog.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        // The literal "password" is sent as the first argument, followed by the entered email and
        // password.
        builder.build().create(ApiService.class).loginWithPassword("password", userName, password).enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                String string;
                int i = 0;
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        AuthToken authToken = response.body();
                        try {
                            // Encryption and every token read happen before any setter runs, so an
                            // exception in them leaves the stored session untouched.
                            String encryptedPassword = AesCrypto.encrypt(password);
                            String accessToken = authToken.getAccessToken();
                            String accessTokenExpires = authToken.getExpires();
                            String refreshToken = authToken.getRefreshToken();
                            session.setUserEmail(userName);
                            session.setUserPassword(encryptedPassword);
                            session.setAccessToken(accessToken);
                            session.setAccessTokenExpires(accessTokenExpires);
                            session.setRefreshToken(refreshToken);
                            registerNotifications();
                            logLoginEvent();
                            openSubscription();
                            // The button is unlocked before finish, though the screen closes right
                            // after.
                            resetLoginState();
                            finish();
                            return;
                        } catch (Exception unused) {
                            resetLoginState();
                            string = getString(R.string.dialog_error);
                        }
                        Toast.makeText(LoginActivity.this, string, i).show();
                    }
                } else {
                    resetLoginState();
                    // A 400 reply is treated as wrong credentials and shown with i set to 1
                    // (LENGTH_LONG). Every other unsuccessful code gets the generic error for the
                    // short duration.
                    if (response.code() == 400) {
                        string = getString(R.string.account_login_error);
                        i = 1;
                    } else {
                        string = getString(R.string.dialog_error);
                    }
                    Toast.makeText(LoginActivity.this, string, i).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable th) {
                resetLoginState();
                Toast.makeText(LoginActivity.this, getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void openActivity(Class cls) {
        startActivity(new Intent(this, cls));
    }

    private void openUrl(String str) {
        Uri parse = Uri.parse(str);
        Intent intent = new Intent("android.intent.action.VIEW", parse);
        // When no app can handle the VIEW intent, nothing happens, which avoids an
        // ActivityNotFoundException from startActivity.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void registerNotifications() {
        new PushRegistrar(this).register();
    }

    private void openSubscription() {
        new SubscriptionScheduler(this).scheduleOnce();
    }
}
