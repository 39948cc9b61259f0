/*
 * Uploads the app's SQLite database, and the default shared-preferences file when it can be found,
 * to a backup server in one multipart request, and records when the last upload succeeded.
 * startBackup checks that a user email is stored and a network is available, clears tokenRenewed
 * and calls uploadBackup. A 401 answer leads to one token renewal, through refreshToken when a
 * refresh token is stored or loginWithPassword otherwise. Both store the new tokens in
 * AppPreferences and call uploadBackup again. showProgress disables the request button while a
 * request runs, and hideProgress enables it again when the upload ends or fails.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.util.AesCrypto;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.NetworkUtils;
import com.google.android.material.snackbar.Snackbar;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CloudBackupActivity extends AppCompatActivity {
	private CoordinatorLayout coordinatorLayout;
	private Button requestButton;
	private TextView lastBackupTextView;
	private TextView backupStatusTextView;
	private ProgressBar progressBar;
	private AppPreferences preferences = null;
	// set once the token is renewed for this backup, so a 401 after the renewal ends it
	private boolean tokenRenewed;

	/**
	 * Builds the multipart parts, shows progress and sends them asynchronously with the stored
	 * access token; the callback handles success, one token renewal, or an error snackbar.
	 */
	private void uploadBackup() {
		List<MultipartBody.Part> files = new ArrayList<MultipartBody.Part>();
		// The database file is sent as part "db" with the application/x-sqlite3 type.
		File database = getDatabasePath("ApiaryBook.db");
		RequestBody requestBody = RequestBody.create(MediaType.parse("application/x-sqlite3"), database);
		MultipartBody.Part file = MultipartBody.Part.createFormData("db", database.getName(), requestBody);
		files.add(file);
		// This local File shadows the preferences field, which is why the token below is read
		// through this.preferences.
		File preferences = null;

		try {
			// hidden method that returns the shared preferences file
			Method method = getClass().getMethod("getSharedPrefsFile", String.class);
			// "com.soltavia.apiarybook_preferences" is the default shared-preferences name for the
			// package com.soltavia.apiarybook.
			preferences = (File) method.invoke(this, "com.soltavia.apiarybook_preferences");
		} catch (Exception e) {
			// When the reflective lookup fails, only the database part is sent.
			Log.i("CloudBackupActivity", "File com.soltavia.apiarybook_preferences get error");
		}

		if (preferences != null) {
			requestBody = RequestBody.create(MediaType.parse("text/xml"), preferences);
			file = MultipartBody.Part.createFormData("pref", preferences.getName(), requestBody);
			files.add(file);
		}

		showProgress();
		// A new Retrofit client with a Gson converter is built on every call; all three network
		// methods use the same base address.
		Retrofit.Builder builder = new Retrofit.Builder();
		builder.baseUrl("https://web.backup-server.example/");
		builder.addConverterFactory(GsonConverterFactory.create());
		Retrofit retrofit = builder.build();
		ApiService service = retrofit.create(ApiService.class);
		// The stored access token goes into the Bearer header value.
		Call<ResponseBody> call = service.uploadBackup("Bearer " + this.preferences.getAccessToken(), files);
		// enqueue returns at once; Retrofit on Android runs these callbacks on the main thread, so
		// they may touch views directly.
		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (response.isSuccessful()) {
					if (response.code() == HttpURLConnection.HTTP_OK) {
						// The success time is saved as epoch milliseconds, the same value onCreate
						// reads to show the last backup.
						long now = System.currentTimeMillis();
						CloudBackupActivity.this.preferences.setCloudLastBackup(now);
						String date = (new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.getDefault())).format(new Date(now));
						hideProgress();
						lastBackupTextView.setText(String.format(getString(R.string.backup_cloud_last), date));
						Snackbar.make(coordinatorLayout, R.string.backuprestore_backuped, Snackbar.LENGTH_LONG).show();
					}
				} else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED && !tokenRenewed) {
					// access token rejected: get a new one, then upload again
					tokenRenewed = true;
					try {
						String refreshToken = CloudBackupActivity.this.preferences.getRefreshToken();

						// With no stored refresh token, the code falls back to a login with the
						// stored email and password.
						if (TextUtils.isEmpty(refreshToken)) {
							String email = CloudBackupActivity.this.preferences.getUserEmail();
							// The stored password is decrypted with AesCrypto before it is sent to
							// the login call.
							String password = AesCrypto.decrypt(CloudBackupActivity.this.preferences.getUserPassword());
							loginWithPassword(email, password);
						} else {
							refreshToken(refreshToken);
						}
					} catch (Exception e) {
						Log.e("CloudBackupActivity", e.toString());
						hideProgress();
						Snackbar.make(coordinatorLayout, R.string.backuprestore_backup_error, Snackbar.LENGTH_LONG).show();
					}
				} else {
					// Any other failure, including a second 401 after tokenRenewed is set, ends
					// the backup with the error snackbar.
					hideProgress();
					Snackbar.make(coordinatorLayout, R.string.backuprestore_backup_error, Snackbar.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				Log.e("CloudBackupActivity", t.toString());
				hideProgress();
				Snackbar.make(coordinatorLayout, R.string.backuprestore_backup_error, Snackbar.LENGTH_LONG).show();
			}
		});
	}

	private void hideProgress() {
		requestButton.setEnabled(true);
		backupStatusTextView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
	}

	private void onRequestClicked(View view) {
		startBackup();
	}

	/**
	 * Requests new tokens with the "password" grant. On 200 it stores the access token, its expiry
	 * and the refresh token, then calls uploadBackup again, which shows progress once more. A 400
	 * also opens LoginActivity, and every non-success ends with the error snackbar.
	 */
	private void loginWithPassword(String email, String password) {
		Retrofit.Builder builder = new Retrofit.Builder();
		builder.baseUrl("https://web.backup-server.example/");
		builder.addConverterFactory(GsonConverterFactory.create());
		Retrofit retrofit = builder.build();
		ApiService service = retrofit.create(ApiService.class);
		Call<AuthToken> call = service.loginWithPassword("password", email, password);
		call.enqueue(new Callback<AuthToken>() {
			@Override
			public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
				if (response.isSuccessful()) {
					if (response.code() == HttpURLConnection.HTTP_OK) {
						AuthToken auth = response.body();
						try {
							String accessToken = auth.getAccessToken();
							String accessTokenExpires = auth.getExpires();
							String refreshToken = auth.getRefreshToken();
							preferences.setAccessToken(accessToken);
							preferences.setAccessTokenExpires(accessTokenExpires);
							preferences.setRefreshToken(refreshToken);
							uploadBackup();
						} catch (Exception e) {
							Log.e("CloudBackupActivity", e.toString());
						}
					}
				} else {
					if (response.code() == HttpURLConnection.HTTP_BAD_REQUEST) {
						openActivity(LoginActivity.class);
					}

					hideProgress();
					Snackbar.make(coordinatorLayout, R.string.backuprestore_backup_error, Snackbar.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Call<AuthToken> call, Throwable t) {
				hideProgress();
				Snackbar.make(coordinatorLayout, R.string.backuprestore_backup_error, Snackbar.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * An empty stored email opens AccountActivity instead of uploading; without a network only a
	 * snackbar is shown. Exceptions thrown here are only logged.
	 */
	private void startBackup() {
		try {
			if (preferences.getUserEmail().isEmpty()) {
				openActivity(AccountActivity.class);
			} else if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
				// Reset for each new backup, so every backup gets one token renewal.
				tokenRenewed = false;
				uploadBackup();
			} else {
				Snackbar.make(coordinatorLayout, R.string.connection_error, Snackbar.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Log.e("CloudBackupActivity", e.toString());
		}
	}

	private void showProgress() {
		requestButton.setEnabled(false);
		backupStatusTextView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
	}

	private void openActivity(Class cls) {
		Intent intent = new Intent(this, cls);
		startActivity(intent);
	}

	/**
	 * Same flow as loginWithPassword, but asks for new tokens with the "refresh_token" grant and
	 * the stored refresh token.
	 */
	private void refreshToken(String refreshToken) {
		Retrofit.Builder builder = new Retrofit.Builder();
		builder.baseUrl("https://web.backup-server.example/");
		builder.addConverterFactory(GsonConverterFactory.create());
		Retrofit retrofit = builder.build();
		ApiService service = retrofit.create(ApiService.class);
		Call<AuthToken> call = service.refreshToken("refresh_token", refreshToken);
		call.enqueue(new Callback<AuthToken>() {
			@Override
			public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
				if (response.isSuccessful()) {
					if (response.code() == HttpURLConnection.HTTP_OK) {
						AuthToken auth = response.body();
						try {
							String accessToken = auth.getAccessToken();
							String accessTokenExpires = auth.getExpires();
							String refreshToken = auth.getRefreshToken();
							preferences.setAccessToken(accessToken);
							preferences.setAccessTokenExpires(accessTokenExpires);
							preferences.setRefreshToken(refreshToken);
							uploadBackup();
						} catch (Exception e) {
							Log.e("CloudBackupActivity", e.toString());
						}
					}
				} else {
					if (response.code() == HttpURLConnection.HTTP_BAD_REQUEST) {
						openActivity(LoginActivity.class);
					}

					hideProgress();
					Snackbar.make(coordinatorLayout, R.string.backuprestore_backup_error, Snackbar.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Call<AuthToken> call, Throwable t) {
				hideProgress();
				Snackbar.make(coordinatorLayout, R.string.backuprestore_backup_error, Snackbar.LENGTH_LONG).show();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_backup);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);
		preferences = new AppPreferences(this);
		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.cloud_backup_coordinator);
		lastBackupTextView = (TextView) findViewById(R.id.cloud_backup_last);
		backupStatusTextView = (TextView) findViewById(R.id.cloud_backup_up);
		progressBar = (ProgressBar) findViewById(R.id.cloud_backup_progress);
		// A value of 0 means no backup has been recorded, and the label then shows the info_na
		// text.
		long last = preferences.getCloudLastBackup();

		if (last == 0) {
			lastBackupTextView.setText(String.format(getString(R.string.backup_cloud_last),
					getString(R.string.info_na)));
		} else {
			String date = (new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.getDefault())).format(new Date(last));
			lastBackupTextView.setText(String.format(getString(R.string.backup_cloud_last), date));
		}

		requestButton = (Button) findViewById(R.id.cloud_backup_request);
		requestButton.setOnClickListener((View view) -> {
			onRequestClicked(view);
		});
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
