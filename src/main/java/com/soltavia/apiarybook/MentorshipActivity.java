/*
 * Shows one mentorship, fetched from the web API by the id in the intent, and lets a subscriber
 * open a message screen with its participant. loadMentorship sends the stored access token. On a
 * first 401 it renews the tokens, through refreshAccessToken when a refresh token is stored or
 * through loginWithPassword with the stored decrypted credentials otherwise. Each successful
 * renewal stores the new tokens and calls loadMentorship again. errorView doubles as the loading
 * text and is cleared when a request ends in success or in an error toast.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.dialog.SubscriptionTipDialog;
import com.soltavia.apiarybook.mentorship.Mentorship;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.util.AesCrypto;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.NetworkUtils;
import com.soltavia.apiarybook.util.SubscriptionHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

// This class is used to view an existing mentorship
public class MentorshipActivity extends AppCompatActivity {

	private EditText aboutView;
	private Button messageButton;
	private EditText topicsView;
	private TextView errorView;
	private TextView nameView;

	/**
	 * Set from the loaded mentorship's user id. It stays null until a load succeeds, and while it
	 * is null the message button does nothing.
	 */
	private String participantId;
	private AppPreferences prefs = null;
	/**
	 * Read from the "id" intent extra or from saved state, then overwritten with the id the server
	 * returns.
	 */
	private String mentorshipId;
	/**
	 * Never reset once it is true, so only the first 401 in this activity's life starts a token
	 * renewal; a later 401 ends with the error toast.
	 */
	private boolean tokenRenewed = false;

	/**
	 * The request runs asynchronously. A first 401 starts a token renewal, and a successful renewal
	 * calls this method again.
	 */
	private void loadMentorship() {
		showLoading();

		// Load the mentorship by its id
		Retrofit.Builder builder = new Retrofit.Builder();
		builder.baseUrl("https://api.hivelog.example/");
		builder.addConverterFactory(GsonConverterFactory.create());
		Retrofit retrofit = builder.build();

		ApiService client = retrofit.create(ApiService.class);
		Call<Mentorship> call = client.getMentorshipById("Bearer " + prefs.getAccessToken(), mentorshipId);
		call.enqueue(new Callback<Mentorship>() {
			@Override
			public void onResponse(Call<Mentorship> call, Response<Mentorship> response) {
				if (response.isSuccessful()) {
					// Only a 200 with a body fills the views. Another 2xx code, or an empty body,
					// leaves the views as they were.
					if (response.code() == 200) {
						Mentorship mentorship = response.body();

						clearStatus();

						// Add the details to the activity
						if (mentorship != null) {
							mentorshipId = mentorship.getId();
							participantId = mentorship.getUserId();

							nameView.setText(mentorship.getName());
							aboutView.setText(mentorship.getAbout());
							topicsView.setText(mentorship.getTopics());
							messageButton.setEnabled(true);
						}
					}
				}
				else {
					// If access token has expired, then refresh it
					if (response.code() == 401 && !tokenRenewed) {
						tokenRenewed = true;
						try {
							String refreshToken = prefs.getRefreshToken();
							if (TextUtils.isEmpty(refreshToken)) {
								// No refresh token stored, so login with email and password
								String userEmail = prefs.getUserEmail();
								// The password is stored encrypted and is decrypted here only for
								// the login request. A decryption failure lands in the catch
								// below, which clears the status and shows the toast.
								String userPassword = AesCrypto.decrypt(prefs.getUserPassword());
								loginWithPassword(userEmail, userPassword);
							} else {
								// Login with refresh token
								refreshAccessToken(refreshToken);
							}
						} catch (Exception e) {
							Log.e("MentorshipActivity", e.toString());
							clearStatus();
							Toast.makeText(MentorshipActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
						}
					} else {
						// A first 401 never reaches this branch, so while a renewal runs the loading
						// text stays in place.
						clearStatus();
						Toast.makeText(MentorshipActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
					}
				}
			}

			@Override
			public void onFailure(Call<Mentorship> call, Throwable t) {
				Log.e("MentorshipActivity", t.toString());
				clearStatus();
				Toast.makeText(MentorshipActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void clearStatus() {
		// Remove the error status
		errorView.setText("");
	}

	/**
	 * Uses the password grant. A 400 also opens the login screen. A 400, any other error code or a
	 * network failure clears the status and shows the toast.
	 */
	private void loginWithPassword(String email, String password) {
		// Log in again to get new tokens
		Retrofit.Builder builder = new Retrofit.Builder();
		builder.baseUrl("https://api.hivelog.example/");
		builder.addConverterFactory(GsonConverterFactory.create());
		Retrofit retrofit = builder.build();

		ApiService userClient = retrofit.create(ApiService.class);
		Call<AuthToken> call = userClient.loginWithPassword("password", email, password);
		call.enqueue(new Callback<AuthToken>() {
			@Override
			public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
				if (response.isSuccessful()) {
					if (response.code() == 200) {
						AuthToken authToken = response.body();

						// A null body or any exception while storing the tokens is only logged. No
						// reload follows, so the loading text stays.
						try {
							String accessToken = authToken.getAccessToken();
							String accessTokenExpires = authToken.getExpires();
							String refreshToken = authToken.getRefreshToken();

							prefs.setAccessToken(accessToken);
							prefs.setAccessTokenExpires(accessTokenExpires);
							prefs.setRefreshToken(refreshToken);

							// Load the mentorship again using the new access token
							loadMentorship();
						} catch (Exception e) {
							Log.e("MentorshipActivity", e.toString());
						}
					}
				}
				else {
					if (response.code() == 400) {
						// Ask the user to log in again
						openActivity(LoginActivity.class);
					}

					clearStatus();
					Toast.makeText(MentorshipActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Call<AuthToken> call, Throwable t) {
				clearStatus();
				Toast.makeText(MentorshipActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Follows the same flow as loginWithPassword but uses the refresh token grant. The refresh
	 * token returned by the server replaces the old one in preferences.
	 */
	private void refreshAccessToken(String refreshToken) {
		// Refresh the token
		Retrofit.Builder builder = new Retrofit.Builder();
		builder.baseUrl("https://api.hivelog.example/");
		builder.addConverterFactory(GsonConverterFactory.create());
		Retrofit retrofit = builder.build();

		ApiService userClient = retrofit.create(ApiService.class);
		Call<AuthToken> call = userClient.refreshToken("refresh_token", refreshToken);
		call.enqueue(new Callback<AuthToken>() {
			@Override
			public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
				if (response.isSuccessful()) {
					if (response.code() == 200) {
						AuthToken authToken = response.body();

						try {
							String accessToken = authToken.getAccessToken();
							String accessTokenExpires = authToken.getExpires();
							String newRefreshToken = authToken.getRefreshToken();

							prefs.setAccessToken(accessToken);
							prefs.setAccessTokenExpires(accessTokenExpires);
							prefs.setRefreshToken(newRefreshToken);

							// Load the mentorship again using the new access token
							loadMentorship();
						} catch (Exception e) {
							Log.e("MentorshipActivity", e.toString());
						}
					}
				}
				else {
					if (response.code() == 400) {
						// Ask the user to log in again
						openActivity(LoginActivity.class);
					}

					clearStatus();
					Toast.makeText(MentorshipActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Call<AuthToken> call, Throwable t) {
				clearStatus();
				Toast.makeText(MentorshipActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void showLoading() {
		errorView.setText(getString(R.string.action_loading));
	}

	private void openActivity(Class openActivity) {
		Intent intent = new Intent(this, openActivity);
		startActivity(intent);
	}

	private void showSubscriptionDialog() {
		try {
			// Create and show the dialog
			SubscriptionTipDialog newFragment = new SubscriptionTipDialog();

			newFragment.show(getSupportFragmentManager(), "SubscriptionDialogFragment");
		} catch (Exception e) {
			Log.e("MentorshipActivity", e.toString());
		}
	}

	/**
	 * Needs participantId from a completed load. Without an active subscription, the subscription
	 * dialog opens instead of the message screen.
	 */
	private void onMessageClicked(View view) {
		// Open the message screen for the mentorship participant
		if (participantId != null) {
			try {
				if (SubscriptionHelper.isActive(this)) {
					// Open the message activity
					Intent intent = new Intent(this, MessageActivity.class);
					intent.putExtra("participantid", participantId);
					startActivity(intent);
				} else {
					showSubscriptionDialog();
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mentorship);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		prefs = new AppPreferences(this);

		// Get the mentorship from the view
		mentorshipId = getIntent().getStringExtra("id");
		// Saved state takes priority over the intent extra, so the id the server returned before
		// recreation is kept.
		if (savedInstanceState != null) {
			mentorshipId = savedInstanceState.getString("mentorship_id_saved");
		}

		// Setup the views for the activity
		errorView = findViewById(R.id.mentorship_error);
		nameView = findViewById(R.id.mentorship_name);
		aboutView = findViewById(R.id.mentorship_about);
		topicsView = findViewById(R.id.mentorship_topics);
		messageButton = findViewById(R.id.mentorship_message);
		messageButton.setOnClickListener(this::onMessageClicked);
		messageButton.setEnabled(true);

		// Load the mentorship details
		if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			loadMentorship();
		} else {
			Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the id under the key that onCreate reads back.
		outState.putString("mentorship_id_saved", mentorshipId);
		super.onSaveInstanceState(outState);
	}
}
