/*
 * Collects name, surname, email, password and consent from the form, validates them locally and,
 * when the device is online, sends a RegisterRequest through Retrofit. A successful registration
 * stores the email and an encrypted password, logs a sign-up analytics event and then signs in
 * with the same credentials. A successful sign-in stores the returned tokens, schedules periodic
 * backups, registers for push messages and closes the screen. showProgress and hideProgress
 * bracket the two chained network calls by disabling the button and showing the status view. The
 * error branches call hideProgress before their toast.
 */
package com.soltavia.apiarybook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.backup.BackupScheduler;
import com.soltavia.apiarybook.notifications.PushRegistrar;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.user.model.RegisterRequest;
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

public class RegisterActivity extends AppCompatActivity {
    private EditText nameEditText;
    private EditText surnameEditText;
    private EditText emailEditText;
    private TextInputEditText passwordEditText;
    private TextInputEditText passwordConfirmEditText;
    private CheckBox confirmCheckBox;
    private CheckBox notificationCheckBox;
    /**
     * Used as the in-progress indicator: visible while a request runs and invisible otherwise.
     */
    private TextView errorTextView;
    private TextView termsTextView;
    private TextView privacyTextView;
    private Button registerButton;
    private AppPreferences userPreferences = null;
    private FirebaseAnalytics analytics;

    /**
     * Schedules the recurring backup; it is reached only after the sign-in tokens have been
     * stored.
     */
    private void backupData() {
        BackupScheduler scheduler = new BackupScheduler(this);
        scheduler.schedulePeriodicBackup();
    }

    /**
     * Re-enables the button so the user can submit again after a failure.
     */
    private void hideProgress() {
        registerButton.setEnabled(true);
        errorTextView.setVisibility(View.INVISIBLE);
    }

    private void logSignUpEvent() {
        Bundle params = new Bundle();
        // Logs the standard sign-up event with "register" as its method.
        params.putString(FirebaseAnalytics.Param.METHOD, "register");
        analytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, params);
    }

    /**
     * Builds a new Retrofit client for this call with Gson conversion and sends the credentials
     * with "password" as the first argument. Retrofit delivers the callback on the Android main
     * thread, so views and toasts can be used inside it.
     */
    private void signIn(String email, String password) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.honeyhub.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();

        ApiService webApi = retrofit.create(ApiService.class);
        Call<AuthToken> call = webApi.loginWithPassword("password", email, password);
        call.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (response.isSuccessful()) {
                    int code = response.code();
                    if (code == 200) {
                        AuthToken authToken = response.body();
                        // A missing body makes authToken null, so the getter call throws and the
                        // catch shows the error toast.
                        try {
                            String accessToken = authToken.getAccessToken();
                            String expiresIn = authToken.getExpires();
                            String refreshToken = authToken.getRefreshToken();
                            // The tokens are saved first; backup scheduling and push registration
                            // follow in the same step.
                            userPreferences.setAccessToken(accessToken);
                            userPreferences.setAccessTokenExpires(expiresIn);
                            userPreferences.setRefreshToken(refreshToken);

                            backupData();
                            showNotification();
                            hideProgress();
                            // Closing the screen is the only success signal; this path shows no
                            // toast.
                            finish();
                        } catch (Exception ex) {
                            hideProgress();
                            String error = getString(R.string.dialog_error);
                            Toast.makeText(RegisterActivity.this, error, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    hideProgress();
                    int code = response.code();
                    String message;
                    // A 400 from sign-in shows the registration error text, and any other failure
                    // code shows the generic error.
                    if (code == 400) {
                        message = getString(R.string.account_register_error);
                    } else {
                        message = getString(R.string.dialog_error);
                    }
                    Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                hideProgress();
                String error = getString(R.string.dialog_error);
                Toast.makeText(RegisterActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * showProgress runs before the call, so the button stays disabled while registration and the
     * following sign-in are in flight.
     */
    private void registerUser(final RegisterRequest request) {
        showProgress();

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.honeyhub.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();

        ApiService webApi = retrofit.create(ApiService.class);
        // The call has no response body; only the status code is used.
        Call<Void> call = webApi.register(request);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    int code = response.code();
                    if (code == 200) {
                        try {
                            String plainPassword = request.getPassword();
                            // Only the encrypted form goes into preferences, while the plain
                            // password from the request is still used for the sign-in call below.
                            String encryptedPassword = AesCrypto.encrypt(plainPassword);
                            userPreferences.setUserEmail(request.getEmail());
                            userPreferences.setUserPassword(encryptedPassword);
                            logSignUpEvent();
                            // hideProgress is not called on this path; the sign-in callback ends
                            // the progress state.
                            signIn(request.getEmail(), request.getPassword());
                        } catch (Exception ex) {
                            hideProgress();
                            String error = getString(R.string.dialog_error);
                            Toast.makeText(RegisterActivity.this, error, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    hideProgress();
                    int code = response.code();
                    String text;
                    // A 400 from registration is reported as the account already existing.
                    if (code == 400) {
                        text = getString(R.string.account_register_error) + " - " +
                                getString(R.string.account_register_exists);
                    } else {
                        text = getString(R.string.dialog_error);
                    }
                    Toast.makeText(RegisterActivity.this, text, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                hideProgress();
                String error = getString(R.string.dialog_error);
                Toast.makeText(RegisterActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The checks run in a fixed order and only the first failure is reported. errorMessage stays 0
     * when all pass, and the test below relies on string resource ids being positive. For example,
     * a filled name and surname with email "abc" reports the email-format message whatever the
     * passwords are. A name of only spaces passes, because TextUtils.isEmpty does not treat it as
     * empty.
     */
    private void onRegisterClicked(View view) {
        KeyboardUtils.hideKeyboard(this);

        String name = nameEditText.getText().toString();
        String surname = surnameEditText.getText().toString();
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        String passwordConfirm = passwordConfirmEditText.getText().toString();
        boolean confirmed = confirmCheckBox.isChecked();
        boolean enableNotifications = notificationCheckBox.isChecked();
        int errorMessage = 0;

        if (TextUtils.isEmpty(name)) {
            errorMessage = R.string.account_name_required;
        } else if (TextUtils.isEmpty(surname)) {
            errorMessage = R.string.account_surname_required;
        } else if (TextUtils.isEmpty(email)) {
            errorMessage = R.string.account_email_required;
        } else if (!EmailValidator.isValid(email)) {
            errorMessage = R.string.account_email_valid;
        } else if (TextUtils.isEmpty(password)) {
            errorMessage = R.string.account_password_required;
        } else if (password.length() < 6) {
            errorMessage = R.string.account_password_length;
        } else if (password.compareTo(passwordConfirm) != 0) {
            errorMessage = R.string.account_password_match;
        } else if (!confirmed) {
            errorMessage = R.string.account_register_confirm;
        }

        if (errorMessage > 0) {
            String error = getString(errorMessage);
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        } else {

            RegisterRequest request = new RegisterRequest();
            request.setEmail(email);
            request.setPassword(password);

            // The confirmation field is sent with the already validated password
            request.setConfirmPassword(password);
            request.setName(name);
            request.setSurname(surname);
            request.setNotification(enableNotifications);

            Context context = getApplicationContext();
            // Without a network the request is not sent and progress is never shown; a connection
            // error toast appears instead.
            boolean connected = NetworkUtils.isNetworkAvailable(context);
            if (connected) {
                registerUser(request);
            } else {
                String error = getString(R.string.connection_error);
                Toast.makeText(RegisterActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the terms page in whatever app handles a view intent.
     */
    private void onTermsClicked(View view) {
        String url = "https://web.honeyhub.example/Terms";
        openUrl(url);
    }

    /**
     * Opens the privacy page the same way as the terms link.
     */
    private void onPrivacyClicked(View view) {
        String url = "https://web.honeyhub.example/Privacy";
        openUrl(url);
    }

    // Opens the link only if some app can handle it
    private void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // When no app resolves the intent, the tap does nothing and no message is shown.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Displays nothing itself; it creates a PushRegistrar and calls register.
     */
    private void showNotification() {
        PushRegistrar pushRegistrar = new PushRegistrar(this);
        pushRegistrar.register();
    }

    private void showProgress() {
        registerButton.setEnabled(false);
        errorTextView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The up button shows a close icon, and pressing it finishes the screen without
        // registering.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);

        userPreferences = new AppPreferences(this);
        analytics = FirebaseAnalytics.getInstance(this);

        errorTextView = findViewById(R.id.register_error);
        nameEditText = findViewById(R.id.register_name);
        surnameEditText = findViewById(R.id.register_surname);
        emailEditText = findViewById(R.id.register_email);
        passwordEditText = findViewById(R.id.register_password);
        passwordConfirmEditText = findViewById(R.id.register_password_confirm);
        confirmCheckBox = findViewById(R.id.register_confirm);
        notificationCheckBox = findViewById(R.id.register_notification);

        registerButton = findViewById(R.id.register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onRegisterClicked(view);
            }
        });

        // Underlined links to the terms and privacy pages
        termsTextView = findViewById(R.id.register_terms);
        // The underline flag is OR-ed into the current paint flags, so the text view keeps its
        // other flags.
        termsTextView.setPaintFlags(termsTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        termsTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onTermsClicked(view);
            }
        });

        privacyTextView = findViewById(R.id.register_privacy);
        privacyTextView.setPaintFlags(privacyTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onPrivacyClicked(view);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.register, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
