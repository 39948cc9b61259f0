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

import f.b0;
import f.d0;
import f.v;
import f.w;

import i.d_2;
import i.r;
import i.s;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Uploads the SQLite database and the default shared-preferences file to the backup server. On a
 * 401 it fetches a new token and uploads again.
 */
public class CloudBackupActivity extends AppCompatActivity {
	private CoordinatorLayout coordinatorLayout;
	private Button requestButton;
	private TextView lastBackupTextView;
	private TextView backupStatusTextView;
	private ProgressBar progressBar;
	private AppPreferences preferences = null;

	private void uploadBackup() {
		// The "db" part is always sent; the "pref" part is sent only when the preferences file is
		// found.
		List<w.b_2> files = new ArrayList<w.b_2>();
		// This name must be the one the database is created under, or the part points at a file
		// that does not exist.
		File database = getDatabasePath("ApiaryBook.db");
		b0 requestBody = b0.c(v.c("application/x-sqlite3"), database);
		w.b_2 file = w.b_2.b("db", database.getName(), requestBody);
		files.add(file);
		// This local shadows the preferences field, which is why the field is reached through
		// this.preferences and CloudBackupActivity.this.preferences below.
		File preferences = null;

		try {
			// hidden method that returns the shared preferences file
			Method method = getClass().getMethod("getSharedPrefsFile", String.class);
			// "com.soltavia.apiarybook_preferences" is the default shared-preferences name for the
			// package com.soltavia.apiarybook.
			preferences = (File) method.invoke(this, "com.soltavia.apiarybook_preferences");
		} catch (Exception e) {
			Log.i("CloudBackupActivity", "File com.soltavia.apiarybook_preferences get error");
		}

		if (preferences != null) {
			requestBody = b0.c(v.c("text/xml"), preferences);
			file = w.b_2.b("pref", preferences.getName(), requestBody);
			files.add(file);
		}

		showProgress();
		s.b_2 builder = new s.b_2();
		builder.b("https://web.backup-server.example/");
		builder.a(i.x.a.a.f());
		s retrofit = builder.d();
		ApiService service = retrofit.b(ApiService.class);
		i.b_2<d0> call = service.uploadBackup("Bearer " + this.preferences.getAccessToken(), files);
		call.K0(new d_2<d0>() {
			@Override
			public void a(i.b_2<d0> call, r<d0> response) {
				if (response.e()) {
					// Only a 200 stores the backup time, which is the device clock when the reply
					// arrived.
					if (response.b() == HttpURLConnection.HTTP_OK) {
						long now = System.currentTimeMillis();
						CloudBackupActivity.this.preferences.setCloudLastBackup(now);
						String date = (new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.getDefault())).format(new Date(now));
						hideProgress();
						lastBackupTextView.setText(String.format(getString(R.string.backup_cloud_last), date));
						Snackbar.make(coordinatorLayout, R.string.backuprestore_backuped, Snackbar.LENGTH_LONG).M();
					}
				} else if (response.b() == HttpURLConnection.HTTP_UNAUTHORIZED) {
					// access token rejected: get a new one, then upload again
					try {
						// A stored refresh token is preferred; the stored password is decrypted
						// and used only when there is no refresh token. The progress UI stays
						// shown because both token calls end by uploading again or hiding it.
						String refreshToken = CloudBackupActivity.this.preferences.getRefreshToken();

						if (TextUtils.isEmpty(refreshToken)) {
							String email = CloudBackupActivity.this.preferences.getUserEmail();
							String password = AesCrypto.decrypt(CloudBackupActivity.this.preferences.getUserPassword());
							loginWithPassword(email, password);
						} else {
							refreshToken(refreshToken);
						}
					} catch (Exception e) {
						Log.e("CloudBackupActivity", e.toString());
					}
				} else {
					hideProgress();
					Snackbar.make(coordinatorLayout, R.string.backuprestore_backup_error, Snackbar.LENGTH_LONG).M();
				}
			}

			@Override
			public void b(i.b_2<d0> call, Throwable t) {
				Log.e("CloudBackupActivity", t.toString());
				hideProgress();
				Snackbar.make(coordinatorLayout, R.string.backuprestore_backup_error, Snackbar.LENGTH_LONG).M();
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
	 * Password grant. All three token values are stored before the upload is retried, so the retry
	 * sends the new access token.
	 */
	private void loginWithPassword(String email, String password) {
		s.b_2 builder = new s.b_2();
		builder.b("https://web.backup-server.example/");
		builder.a(i.x.a.a.f());
		s retrofit = builder.d();
		ApiService service = retrofit.b(ApiService.class);
		i.b_2<AuthToken> call = service.login("password", email, password);
		call.K0(new d_2<AuthToken>() {
			@Override
			public void a(i.b_2<AuthToken> call, r<AuthToken> response) {
				if (response.e()) {
					if (response.b() == HttpURLConnection.HTTP_OK) {
						AuthToken auth = response.a();
						try {
							String accessToken = auth.getAccessToken();
							String accessTokenExpires = auth.getAccessTokenExpires();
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
					// A 400 is treated as rejected credentials, so the login screen opens.
					// Progress is still hidden and the error is still shown.
					if (response.b() == HttpURLConnection.HTTP_BAD_REQUEST) {
						openActivity(LoginActivity.class);
					}

					hideProgress();
					Snackbar.make(coordinatorLayout, R.string.backuprestore_backup_error, Snackbar.LENGTH_LONG).M();
				}
			}

			@Override
			public void b(i.b_2<AuthToken> call, Throwable t) {
				hideProgress();
				Snackbar.make(coordinatorLayout, R.string.backuprestore_backup_error, Snackbar.LENGTH_LONG).M();
			}
		});
	}

	/**
	 * An empty email means no account, so the account screen opens instead. An exception here,
	 * including a null email, is only logged.
	 */
	private void startBackup() {
		try {
			if (preferences.getUserEmail().isEmpty()) {
				openActivity(AccountActivity.class);
			} else if (NetworkUtils.isConnected(getApplicationContext())) {
				uploadBackup();
			} else {
				Snackbar.make(coordinatorLayout, R.string.connection_error, Snackbar.LENGTH_LONG).M();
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
	 * Refresh-token grant, handled exactly like loginWithPassword, including the 400 path to the
	 * login screen.
	 */
	private void refreshToken(String refreshToken) {
		s.b_2 builder = new s.b_2();
		builder.b("https://web.backup-server.example/");
		builder.a(i.x.a.a.f());
		s retrofit = builder.d();
		ApiService service = retrofit.b(ApiService.class);
		i.b_2<AuthToken> call = service.refreshToken("refresh_token", refreshToken);
		call.K0(new d_2<AuthToken>() {
			@Override
			public void a(i.b_2<AuthToken> call, r<AuthToken> response) {
				if (response.e()) {
					if (response.b() == HttpURLConnection.HTTP_OK) {
						AuthToken auth = response.a();
						try {
							String accessToken = auth.getAccessToken();
							String accessTokenExpires = auth.getAccessTokenExpires();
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
					if (response.b() == HttpURLConnection.HTTP_BAD_REQUEST) {
						openActivity(LoginActivity.class);
					}

					hideProgress();
					Snackbar.make(coordinatorLayout, R.string.backuprestore_backup_error, Snackbar.LENGTH_LONG).M();
				}
			}

			@Override
			public void b(i.b_2<AuthToken> call, Throwable t) {
				hideProgress();
				Snackbar.make(coordinatorLayout, R.string.backuprestore_backup_error, Snackbar.LENGTH_LONG).M();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_backup);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().s(true);
		getSupportActionBar().u(R.drawable.ic_action_navigation_close);
		preferences = new AppPreferences(this);
		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.cloud_backup_coordinator);
		lastBackupTextView = (TextView) findViewById(R.id.cloud_backup_last);
		backupStatusTextView = (TextView) findViewById(R.id.cloud_backup_up);
		progressBar = (ProgressBar) findViewById(R.id.cloud_backup_progress);
		long last = preferences.getCloudLastBackup();

		// 0 means no cloud backup has been recorded yet, so the label shows info_na.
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
