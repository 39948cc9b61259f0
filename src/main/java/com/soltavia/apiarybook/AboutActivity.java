/*
 * Shows the app's about screen, where the logo and the developer line open web pages and a menu
 * offers sharing, rating, an update check and more links. onCreate wires the views and immediately
 * runs checkForUpdates, which calls loadAppInfo only when a network is available. loadAppInfo
 * fetches the server's app info asynchronously, compares its version string with the installed
 * version name and shows a toast; on a mismatch it opens the store page two seconds later. Page
 * links share openUrl, which starts a viewer only when one can handle the address.
 */
package com.soltavia.apiarybook;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.api.response.ApiResponse;
import com.soltavia.apiarybook.dialog.ShareSheet;
import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.util.AppVersionUtils;
import com.soltavia.apiarybook.util.NetworkUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AboutActivity extends AppCompatActivity {
    private ImageView logoImageView = null;
    private TextView developedByTextView = null;

    /**
     * A new Retrofit client is built on every call, with Gson turning the JSON body into an
     * ApiResponse; enqueue runs the request in the background and delivers the result to the
     * callback on the main thread, so the toasts below can touch the UI directly.
     */
    private void loadAppInfo() {
        Retrofit.Builder apiBuilder = new Retrofit.Builder();
        apiBuilder.baseUrl("https://www.hive-journal.example/");
        apiBuilder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = apiBuilder.build();

        ApiService apiService = retrofit.create(ApiService.class);
        Call<ApiResponse> appInfoCall = apiService.getAppInfo();

        appInfoCall.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // Only 2xx status codes count as success; any other status gets the generic error
                // toast.
                if (response.isSuccessful()) {
                    ApiResponse apiResponse = response.body();

                    try {
                        // A missing body or a set error flag shows the error toast; an exception
                        // thrown while reading the data, for instance if getData() returns null,
                        // ends the handling with no toast at all.
                        if (apiResponse != null && !apiResponse.getError()) {
                            String appVersion = apiResponse.getData().getVersion();
                            // Exact string equality decides, so any difference counts as an
                            // update: a server "2.1" against an installed "2.0" triggers it, and
                            // so would "2.0.0" against "2.0".
                            if (!appVersion.equals(AppVersionUtils.getVersionName(AboutActivity.this))) {
                                Toast.makeText(AboutActivity.this, String.format(getString(R.string.app_info_error), appVersion), Toast.LENGTH_SHORT).show();
                                // The store is opened after a delay so the toast naming the new
                                // version is seen first.
                                openPlayStoreDelayed();
                            } else
                                Toast.makeText(AboutActivity.this, String.format(getString(R.string.app_info), appVersion), Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(AboutActivity.this, getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        // Do nothing
                    }
                } else
                    Toast.makeText(AboutActivity.this, getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Reached when the request could not complete, such as a network error or a body
                // that could not be converted.
                Toast.makeText(AboutActivity.this, getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * With no network nothing is requested and nothing is shown, unlike the failure path, which
     * shows an error toast.
     */
    private void checkForUpdates() {
        boolean isNetwork = NetworkUtils.isNetworkAvailable(getApplicationContext());
        if (isNetwork)
            loadAppInfo();
    }

    private void openWebsite(View view) {
        openUrl("https://www.hive-journal.example/");
    }

    private void openFacebook(View view) {
        openUrl("https://www.facebook.com/example.developer");
    }

    private void openPlayStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The market scheme resolves only to a store app; without one, startActivity throws and
        // the catch below swallows it.
        intent.setData(Uri.parse("market://details?id=com.soltavia.apiarybook"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app can handle the store link; the request is ignored
        }
    }

    /**
     * The no-argument Handler binds to the calling thread's looper, which here is the main thread
     * of the response callback; 2000 is the delay in milliseconds.
     */
    private void openPlayStoreDelayed() {
        try {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    openPlayStore();
                }
            }, 2000);
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Checking resolveActivity first avoids an ActivityNotFoundException when no app can show the
     * address; in that case the tap does nothing.
     */
    private void openUrl(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        if (intent.resolveActivity(getPackageManager()) != null)
            startActivity(intent);
    }

    private void shareApp() {
        String shareSubject = getString(R.string.about_share_subject);
        String shareText = getString(R.string.about_share_googleplay);
        String shareUrl = getString(R.string.about_share_googleplay_url);

        // The sheet gets its three strings only through these argument keys, which the fragment
        // keeps if it is recreated.
        ShareSheet shareSheet = new ShareSheet();
        Bundle shareBundle = new Bundle();
        shareBundle.putString("subject", shareSubject);
        shareBundle.putString("text", shareText);
        shareBundle.putString("address", shareUrl);
        shareSheet.setArguments(shareBundle);
        shareSheet.show(getSupportFragmentManager(), "ShareBottomSheet");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        logoImageView = (ImageView) findViewById(R.id.about_imageView);
        logoImageView.setOnClickListener((View view) -> openWebsite(view));

        developedByTextView = (TextView) findViewById(R.id.about_developedby_textView);
        developedByTextView.setOnClickListener((View view) -> openFacebook(view));

        // Runs on every creation of the activity, including recreation after a configuration
        // change such as rotation.
        checkForUpdates();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.about, menu);
        return true;
    }

    /**
     * Link items only set url and fall through to the shared openUrl call at the end; share, rate,
     * update and home return early, and unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        String url;
        if (id == R.id.action_share) {
            shareApp();
            return true;
        } else if (id == R.id.action_rate) {
            openPlayStore();
            return true;
        } else if (id == R.id.action_update) {
            checkForUpdates();
            return true;
        } else if (id == R.id.action_website) {
            url = "https://www.hive-journal.example/";
        } else if (id == R.id.action_blogger) {
            url = "http://blog.hive-journal.example";
        } else if (id == R.id.action_facebook) {
            url = "https://www.facebook.com/hivejournal";
        } else if (id == R.id.action_youtube) {
            url = "https://www.youtube.com/c/HiveJournal";
        } else if (id == R.id.action_twitter) {
            url = "https://twitter.com/HiveJournal";
        } else if (id == android.R.id.home) {
            finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);

        openUrl(url);
        return true;
    }
}
