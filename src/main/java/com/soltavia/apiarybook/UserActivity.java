/*
 * Shows the signed-in user's profile, loaded from a web service, and links to screens that edit
 * its parts. checkAccount opens AccountActivity when no email is stored. Otherwise, when a network
 * is available, it calls loadProfile, which requests the profile with the access token stored in
 * AppPreferences. On a first 401, loadProfile renews the token, using the stored refresh token or,
 * if there is none, the stored email and decrypted password. A successful renewal saves the new
 * tokens and calls loadProfile again. showLoading and hideLoading disable and re-enable the
 * refresh button around requests, and Retrofit enqueue delivers each response to its callback.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.user.model.UserProfile;
import com.soltavia.apiarybook.util.AppPreferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UserActivity extends AppCompatActivity {

	private TextView publicView;
	private TextView socialLinksView;
	private TextView editView;
	private TextView bioView;
	private TextView errorView;
	private Button refreshButton;
	private ImageView photoView;
	private EditText nameView;
	private EditText phoneView;
	private EditText addressView;
	/**
	 * Holds the user email, the encrypted password and the tokens; created in onCreate before
	 * checkAccount first runs.
	 */
	private AppPreferences prefs = null;
	/**
	 * Limits token renewal to one attempt per checkAccount: a 401 sets it, so if the retried
	 * loadProfile gets 401 again it ends with the error toast instead of renewing again.
	 */
	private boolean tokenRenewed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);

		// Define toolbar as support action bar
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Enable the Up button
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);

		prefs = new AppPreferences(this);

		// Find views
		errorView = findViewById(R.id.user_error);
		photoView = findViewById(R.id.user_photo);
		nameView = findViewById(R.id.user_name);
		phoneView = findViewById(R.id.user_phone);
		addressView = findViewById(R.id.user_address);
		editView = findViewById(R.id.user_edit);
		editView.setOnClickListener(this::onEditClick);
		bioView = findViewById(R.id.user_bio);
		bioView.setOnClickListener(this::onBioClick);
		socialLinksView = findViewById(R.id.user_social);
		socialLinksView.setOnClickListener(this::onSocialClick);
		publicView = findViewById(R.id.user_public);
		publicView.setOnClickListener(this::onPublicClick);
		refreshButton = findViewById(R.id.user_refresh_button);
		refreshButton.setOnClickListener(this::onRefreshClick);

		// Loads the profile as soon as the screen opens; the refresh button runs the same check
		// again.
		checkAccount();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void onEditClick(View v) {
		openActivity(UserProfileActivity.class);
	}

	private void onBioClick(View v) {
		openActivity(UserShortBioActivity.class);
	}

	private void onSocialClick(View v) {
		openActivity(UserSocialLinksActivity.class);
	}

	private void onPublicClick(View v) {
		openActivity(UserPublicActivity.class);
	}

	private void onRefreshClick(View v) {
		checkAccount();
	}

	private void checkAccount() {
		try {
			String username = prefs.getUserEmail();

			// An empty stored email is taken to mean no account exists yet.
			if(username.isEmpty()) {
				// no account, open the account screen
				openActivity(AccountActivity.class);
			}
			else {
				// account exists
				if (com.soltavia.apiarybook.util.NetworkUtils.isNetworkAvailable(getApplicationContext())) {
					// Reset so that each manual refresh gets a fresh renewal attempt.
					tokenRenewed = false;
					loadProfile();
				} else {
					Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
				}
			}
		}
		catch(Exception ex) {
			Log.e("UserActivity", ex.toString());
		}
	}

	/**
	 * Disables refresh while a request is pending and shows errorView; hideLoading undoes both.
	 */
	private void showLoading() {
		refreshButton.setEnabled(false);
		errorView.setVisibility(View.VISIBLE);
	}

	private void openActivity(Class c) {
		Intent intent2 = new Intent(UserActivity.this, c);
		startActivity(intent2);
	}

	private void loginWithPassword(String username, String password) {
		Retrofit.Builder builder = new Retrofit.Builder();
		builder.baseUrl("https://hivelog.example/");
		builder.addConverterFactory(GsonConverterFactory.create());
		Retrofit retrofit = builder.build();
		ApiService service = retrofit.create(ApiService.class);
		// Requests a token with the "password" grant type; on success the three token values
		// replace the stored ones and the profile is requested again.
		Call<AuthToken> call = service.loginWithPassword("password", username, password);
		call.enqueue(new Callback<AuthToken>() {
			public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
				if (response.isSuccessful()) {
					// isSuccessful covers all 2xx codes, but only 200 is processed here.
					if (response.code() == 200) {
						// successful
						AuthToken token = response.body();
						try {
							String access = token.getAccessToken();
							String expires = token.getExpires();
							String refresh = token.getRefreshToken();
							prefs.setAccessToken(access);
							prefs.setAccessTokenExpires(expires);
							prefs.setRefreshToken(refresh);

							// load profile again (access token available)
							loadProfile();
						} catch (Exception e) {
							Log.e("UserActivity", e.toString());
						}
					}
				} else {
					// server error; on a bad request ask the user to log in again
					if (response.code() == 400) {
						// LoginActivity is opened only on 400; the loading state is still cleared
						// and the error toast shown for every non-2xx code.
						openActivity(LoginActivity.class);
					}
					hideLoading();
					Toast.makeText(UserActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
				}
			}

			public void onFailure(Call<AuthToken> call, Throwable t) {
				// internet error
				hideLoading();
				Toast.makeText(UserActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void refreshToken(String refresh) {
		Retrofit.Builder builder = new Retrofit.Builder();
		builder.baseUrl("https://hivelog.example/");
		builder.addConverterFactory(GsonConverterFactory.create());
		Retrofit retrofit = builder.build();
		ApiService service = retrofit.create(ApiService.class);
		// Same flow as loginWithPassword but with the "refresh_token" grant type; the refresh
		// token in the response replaces the stored one.
		Call<AuthToken> call = service.refreshToken("refresh_token", refresh);
		call.enqueue(new Callback<AuthToken>() {
			public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
				if (response.isSuccessful()) {
					if (response.code() == 200) {
						// successful
						AuthToken token = response.body();
						try {
							String access = token.getAccessToken();
							String expires = token.getExpires();
							String refresh = token.getRefreshToken();
							prefs.setAccessToken(access);
							prefs.setAccessTokenExpires(expires);
							prefs.setRefreshToken(refresh);

							// load profile again (access token available)
							loadProfile();
						} catch (Exception e) {
							Log.e("UserActivity", e.toString());
						}
					}
				} else {
					// server error; on a bad request ask the user to log in again
					if (response.code() == 400) {
						openActivity(LoginActivity.class);
					}
					hideLoading();
					Toast.makeText(UserActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
				}
			}

			public void onFailure(Call<AuthToken> call, Throwable t) {
				// internet error
				hideLoading();
				Toast.makeText(UserActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void loadProfile() {
		showLoading();

		Retrofit.Builder builder = new Retrofit.Builder();
		builder.baseUrl("https://hivelog.example/");
		builder.addConverterFactory(GsonConverterFactory.create());
		Retrofit retrofit = builder.build();
		ApiService service = retrofit.create(ApiService.class);
		// The stored access token is sent with a "Bearer " prefix in the authorization argument.
		Call<UserProfile> call = service.getProfile("Bearer " + prefs.getAccessToken());
		call.enqueue(new Callback<UserProfile>() {
			public void onResponse(Call<UserProfile> call, Response<UserProfile> response) {
				if (response.isSuccessful()) {
					if(response.code() == 200) {
						// Loading state is cleared here only for status 200; failures clear it in
						// their own branches.
						hideLoading();
						// successful
						UserProfile profile = response.body();
						if (profile != null) {
							String fullname = profile.getName() + " " + profile.getSurname();
							// Joins the address parts with commas, for example "Main St, Town,
							// 12345, Country".
							String address = profile.getAddress() + ", " + profile.getCity() + ", " + profile.getPostalCode() + ", " + profile.getCountry();
							nameView.setText(fullname);
							phoneView.setText(profile.getPhone());
							addressView.setText(address);
							if (profile.getPhoto() != null) {
								// The photo arrives as Base64 text; the decoded bytes are loaded
								// by Glide, which shows the placeholder until the image is ready
								// and then crops it to a circle.
								byte[] decodedString = Base64.decode(profile.getPhoto(), Base64.NO_WRAP);
								RequestOptions options = new RequestOptions()
										.centerCrop()
										.diskCacheStrategy(DiskCacheStrategy.DATA)
										.placeholder(R.drawable.ic_veterinary_checks).
												circleCrop();
								Glide.with(UserActivity.this)
										.load(decodedString)
										.apply(options)
										.into(photoView);
							}
						}
					}
				} else {
					// Only the first 401 within a check triggers renewal; the renewal calls reload
					// the profile when they succeed.
					if (response.code() == 401 && !tokenRenewed) {
						tokenRenewed = true;
						// use the refresh token if available, otherwise log in with the stored credentials
						try {
							String refresh = prefs.getRefreshToken();
							// An empty or null refresh token falls back to logging in with the
							// stored email and the decrypted stored password.
							if(TextUtils.isEmpty(refresh)) {
								String username = prefs.getUserEmail();
								String password = com.soltavia.apiarybook.util.AesCrypto.decrypt(prefs.getUserPassword());
								loginWithPassword(username, password);
							} else {
								refreshToken(refresh);
							}
						}
						catch(Exception ex) {
							// A failure while reading or decrypting the stored credentials ends
							// the attempt with the same error toast.
							Log.e("UserActivity", ex.toString());
							hideLoading();
							Toast.makeText(UserActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
						}
					} else {
						// profile not found, a 401 again after the renewal or other server error
						hideLoading();
						Toast.makeText(UserActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
					}
				}
			}

			public void onFailure(Call<UserProfile> call, Throwable t) {
				// internet error
				Log.e("UserActivity", t.toString());
				hideLoading();
				Toast.makeText(UserActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void hideLoading() {
		refreshButton.setEnabled(true);
		errorView.setVisibility(View.INVISIBLE);
	}

}
