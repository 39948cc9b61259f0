/*
 * Builds the help screen, where onCreate wires each of the seventeen buttons to a private handler
 * that opens a store page, an email draft, an external link, an in-app web page, a dialog, or an
 * update check. The toolbar menu adds sharing and a close action that finishes the activity. The
 * update path runs checkForUpdates, then fetchAppInfo, which makes an asynchronous Retrofit call
 * and compares the server's version string with the installed version name. On a mismatch it shows
 * a toast and schedules openMarketPage after a delay. The only state the class keeps is the button
 * fields and the static delay.
 */
package com.soltavia.apiarybook;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.api.response.ApiResponse;
import com.soltavia.apiarybook.dialog.NewsletterDialogFragment;
import com.soltavia.apiarybook.dialog.ShareSheet;
import com.soltavia.apiarybook.util.AppVersionUtils;
import com.soltavia.apiarybook.util.NetworkUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class HelpActivity extends AppCompatActivity {

    /**
     * Each button field is assigned once in onCreate and is only used there to attach its
     * listener.
     */
    private Button languageButton;
    private Button feedbackButton;
    private Button rateButton;
    private Button youtubeButton;
    private Button facebookButton;
    private Button ideaButton;
    private Button issueButton;
    private Button websiteButton;
    private Button bloggerButton;
    private Button termsButton;
    private Button privacyButton;
    private Button updateButton;
    private Button sugarSyrupButton;
    private Button newsletterButton;
    private Button queenRearingButton;
    private Button supportButton;
    private Button twitterButton;

    /**
     * Delay in milliseconds before scheduleMarketRedirect opens the store page, so a mismatch
     * waits 2000 ms, two seconds, after its toast appears. Being static, it is shared by every
     * instance.
     */
    private static int redirectDelay = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before the findViewById calls below, or they would return
        // null.
        setContentView(R.layout.activity_help);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar comes from the toolbar set just above, and its up arrow is replaced by a
        // close icon. Pressing that icon arrives in onOptionsItemSelected as android.R.id.home.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);

        languageButton = findViewById(R.id.help_language_Button);
        feedbackButton = findViewById(R.id.help_feedback_Button);
        rateButton = findViewById(R.id.help_rate_Button);
        youtubeButton = findViewById(R.id.help_youtube_Button);
        facebookButton = findViewById(R.id.help_facebook_Button);
        ideaButton = findViewById(R.id.help_idea_Button);
        issueButton = findViewById(R.id.help_issue_Button);
        websiteButton = findViewById(R.id.help_website_Button);
        bloggerButton = findViewById(R.id.help_blogger_Button);
        termsButton = findViewById(R.id.help_terms_Button);
        privacyButton = findViewById(R.id.help_privacy_Button);
        updateButton = findViewById(R.id.help_update_Button);
        sugarSyrupButton = findViewById(R.id.help_sugarsyrup_Button);
        newsletterButton = findViewById(R.id.help_newsletter_Button);
        queenRearingButton = findViewById(R.id.help_queenrearing_Button);
        supportButton = findViewById(R.id.help_support_Button);
        twitterButton = findViewById(R.id.help_twitter_Button);

        // Method references bind each button to its handler; none of the handlers uses the View
        // argument.
        rateButton.setOnClickListener(this::onRateClicked);
        feedbackButton.setOnClickListener(this::onFeedbackClicked);
        ideaButton.setOnClickListener(this::onIdeaClicked);
        issueButton.setOnClickListener(this::onIssueClicked);
        languageButton.setOnClickListener(this::onLanguageClicked);
        youtubeButton.setOnClickListener(this::onYoutubeClicked);
        facebookButton.setOnClickListener(this::onFacebookClicked);
        twitterButton.setOnClickListener(this::onTwitterClicked);
        websiteButton.setOnClickListener(this::onWebsiteClicked);
        bloggerButton.setOnClickListener(this::onBloggerClicked);
        termsButton.setOnClickListener(this::onTermsClicked);
        privacyButton.setOnClickListener(this::onPrivacyClicked);
        updateButton.setOnClickListener(this::onUpdateClicked);
        sugarSyrupButton.setOnClickListener(this::onSugarSyrupClicked);
        newsletterButton.setOnClickListener(this::onNewsletterClicked);
        queenRearingButton.setOnClickListener(this::onQueenRearingClicked);
        supportButton.setOnClickListener(this::onSupportClicked);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help, menu);
        // Returning true makes the inflated menu, with its share item, visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_share) {
            shareApp();
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }
        // Items other than share and home are left to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /* help items clicks */

    private void onRateClicked(View view) {
        // Rating opens the store at once, unlike the update path, which waits for redirectDelay
        // first.
        openMarketPage();
    }

    private void onFeedbackClicked(View view) {
        // Feedback, idea and issue all open the same email draft and differ only in the subject
        // string.
        sendEmail(getString(R.string.title_section_feedback));
    }

    private void onIdeaClicked(View view) {
        sendEmail(getString(R.string.help_idea));
    }

    private void onIssueClicked(View view) {
        sendEmail(getString(R.string.help_issue));
    }

    private void onTermsClicked(View view) {
        // Terms and privacy go to an external viewer through openUrl, while the sugar syrup, queen
        // rearing and support pages open inside the app through openWebPage.
        openUrl("https://web.hivesite.example/Terms");
    }

    private void onPrivacyClicked(View view) {
        openUrl("https://web.hivesite.example/Privacy");
    }

    private void onUpdateClicked(View view) {
        checkForUpdates();
    }

    private void onSugarSyrupClicked(View view) {
        openWebPage("https://www.hivesite.example/sugarsyrup.html", getString(R.string.help_sugar_syrup));
    }

    private void onNewsletterClicked(View view) {
        showNewsletterDialog();
    }

    private void onQueenRearingClicked(View view) {
        openWebPage("https://www.hivesite.example/queenrearing.html", getString(R.string.help_queen_rearing));
    }

    private void onSupportClicked(View view) {
        openWebPage("https://www.hivesite.example/support.html", getString(R.string.help_support));
    }

    private void onLanguageClicked(View view) {
        showLanguageDialog();
    }

    private void onYoutubeClicked(View view) {
        openUrl("https://www.youtube.com/c/ExampleChannel");
    }

    private void onFacebookClicked(View view) {
        openUrl("https://www.facebook.com/examplepage");
    }

    private void onTwitterClicked(View view) {
        openUrl("https://twitter.com/ExampleAccount");
    }

    private void onWebsiteClicked(View view) {
        openUrl("https://www.hivesite.example/");
    }

    private void onBloggerClicked(View view) {
        openUrl("https://blog.hivesite.example");
    }

    /**
     * Opens the app's own store listing through the market scheme. This path has no
     * resolveActivity check, so ActivityNotFoundException is caught instead, and the click does
     * nothing when no store app is installed.
     */
    private void openMarketPage() {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        Uri marketURI = Uri.parse("market://details?id=com.soltavia.apiarybook");
        marketIntent.setData(marketURI);
        try {
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            // No app can handle the store link; the request is ignored
        }
    }

    /**
     * The Handler binds to the looper of the calling thread. That is the main thread here, because
     * Retrofit on Android delivers onResponse there. The Runnable fires after redirectDelay, so
     * the user sees the mismatch toast before the store opens.
     */
    private void scheduleMarketRedirect() {
        try {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    openMarketPage();
                }
            }, redirectDelay);
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Passes the address and a display title to WebActivity as extras under the keys url and info,
     * which are the names that activity must read.
     */
    private void openWebPage(String url, String info) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("info", info);
        startActivity(intent);
    }

    /**
     * resolveActivity returns null when no installed app can view the URI. In that case the click
     * is ignored instead of throwing ActivityNotFoundException.
     */
    private void openUrl(String url) {
        Uri uriUrl = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void sendEmail(String subject) {
        // ACTION_SENDTO with a bare mailto URI limits the chooser to email apps. The recipient
        // goes in EXTRA_EMAIL as a one-element array, and only the subject is filled, with no
        // body.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@contact.example" });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void shareApp() {
        String subject = getString(R.string.about_share_subject);
        String text = getString(R.string.about_share_googleplay);
        String address = getString(R.string.about_share_googleplay_url);
        // The share sheet receives its three strings as fragment arguments under the keys subject,
        // text and address. The tag names the fragment in the support fragment manager.
        ShareSheet shareSheet = new ShareSheet();
        Bundle args = new Bundle();
        args.putString( "subject", subject);
        args.putString( "text", text);
        args.putString( "address", address);
        shareSheet.setArguments(args);
        shareSheet.show(this.getSupportFragmentManager(), "ShareBottomSheet");
    }

    private void showLanguageDialog() {
        // The dialog is informational only: it shows a tip about languages, and its single button
        // just dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.pref_title_languages));
        builder.setMessage(getString(R.string.languages_tip));
        builder.setIcon(R.drawable.ic_language);
        builder.setPositiveButton(getString(R.string.dialog_ok), (D, id) -> D.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showNewsletterDialog() {
        // A new fragment is created on every click and shown under a fixed tag.
        NewsletterDialogFragment newsletterDialogFragment = new NewsletterDialogFragment();
        newsletterDialogFragment.show(this.getSupportFragmentManager(), "NewsletterDialogFragment");
    }

    /**
     * A new Retrofit instance is built on each check. Retrofit requires a base URL that ends in a
     * slash, which this one does. The Gson converter parses the JSON body into ApiResponse.
     */
    private void fetchAppInfo() {
        // create retrofit instance
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl( "https://www.hivesite.example/" );
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();

        // api client
        ApiService service = retrofit.create(ApiService.class);

        // fetching response
        Call<ApiResponse> call = service.getAppInfo();
        // enqueue runs the request off the main thread, and Retrofit on Android delivers the
        // callbacks back on the main thread, so they can show toasts directly.
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // isSuccessful is true only for HTTP codes 200 to 299; any other status gets the
                // generic error toast.
                if (response.isSuccessful()) {
                    // getting response from server
                    ApiResponse apiResponse = response.body();

                    // A null body and a body flagged getError() both fall through to the same
                    // generic error toast. getData() is only reached when neither applies.
                    if (apiResponse != null && !apiResponse.getError()) {
                        // The server's version string is compared with the installed version name
                        // read through AppVersionUtils.
                        String versionCode = apiResponse.getData().getVersion();
                        String versionName = AppVersionUtils.getVersionName(HelpActivity.this);

                        // The comparison is an exact string match. For example, server "2.1"
                        // against installed "2.0" shows app_info_error formatted with "2.1" and
                        // opens the store 2000 ms later. Server "2.1" against installed "2.1"
                        // shows app_info with "2.1". Server "2.1" against installed "2.1.0" also
                        // counts as a mismatch.
                        if (!versionCode.equals(versionName)) {
                            Toast.makeText(HelpActivity.this,
                                    String.format(HelpActivity.this.getString(R.string.app_info_error), versionCode),
                                    Toast.LENGTH_SHORT).show();
                            scheduleMarketRedirect();
                        } else {
                            Toast.makeText(HelpActivity.this,
                                    String.format(HelpActivity.this.getString(R.string.app_info), versionCode),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(HelpActivity.this, HelpActivity.this.getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // failed to fetch the data
                    Toast.makeText(HelpActivity.this, HelpActivity.this.getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Retrofit calls onFailure when the network request or the conversion of its
                // response throws, and this gives the same generic error toast as a bad status.
                Toast.makeText(HelpActivity.this, HelpActivity.this.getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void checkForUpdates() {
        // Without a network connection the check stops here, and the user gets no toast or other
        // feedback.
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            fetchAppInfo();
        }
    }

}
