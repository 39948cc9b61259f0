/*
 * Displays a news item, passed as a title and an HTML message, inside a WebView wrapped in a small
 * generated HTML page. The title and message come from the launching intent or, after recreation,
 * from the saved state written by onSaveInstanceState. Links tapped in the page and the
 * options-menu entries never open inside the WebView; both go through an ACTION_VIEW intent to
 * whatever external app can handle the URL.
 */
package com.soltavia.apiarybook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows a news message in a web view
 */
public class NewsActivity extends AppCompatActivity {
    private WebView webView;
    private String message;
    private String title;

    /**
     * Starts the link only when some installed activity can handle it; otherwise nothing happens,
     * which avoids the ActivityNotFoundException that startActivity would throw.
     */
    private void openExternalLink(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call has to stay ahead
        // of the next line.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_news);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);

        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        message = intent.getStringExtra("message");

        // On recreation the saved values replace the extras, using the keys written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("news_title_saved");
            message = savedInstanceState.getString("news_msg_saved");
        }

        webView = (WebView) findViewById(R.id.news_webview);
        webView.setBackgroundColor(Color.TRANSPARENT);

        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        final Activity activity = this;

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports progress as 0 to 100, while the window progress bar expects 0 to
                // 10000, so 45 becomes 4500.
                activity.setProgress(progress * 100);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
            }
            // Returning true stops the WebView from navigating by itself, so every tapped link
            // goes to an external app; if no app resolves the link, the tap has no effect.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }

                return true;
            }
        });

		String html = "<!DOCTYPE HTML><html><head>";
		html += "<meta http-equiv='content-type' content='text/html; charset=UTF-8'>";
		html += "<title>" + getString(R.string.app_name) + "</title>";
		html += "</head><body>";
		html += "<h3>";
		// A null or empty title falls back to the app name as the heading.
		html += TextUtils.isEmpty(title) ? getString(R.string.app_name) : title;
		html += "</h3>";
		// The message is appended as markup, so any HTML it contains is rendered rather than shown
		// as text.
		html += message;
		html += "<p><a href=\"http://www.hivejournal.example\">" + getString(R.string.about_site_url) + "</a></p>";
		html += "</body></html>";

		// The page is built in memory, so no base URL is given.
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.news, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each menu entry maps to one fixed address opened through openExternalLink; the home
        // arrow, shown as a close icon, just finishes the activity.
        if (id == R.id.action_website) {
			String url = "https://www.hivejournal.example/";
			openExternalLink(url);
			return true;
		} else if (id == R.id.action_blogger) {
			String url = "http://blog.hivejournal.example";
			openExternalLink(url);
			return true;
		} else if (id == R.id.action_facebook) {
			String url = "https://www.facebook.com/hivejournal";
			openExternalLink(url);
			return true;
		} else if (id == R.id.action_youtube) {
			String url = "https://www.youtube.com/c/Hivejournal";
			openExternalLink(url);
			return true;
		} else if (id == android.R.id.home) {
			finish();
			return true;
		}

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // These keys must match the ones read back in onCreate.
        bundle.putString("news_title_saved", title);
        bundle.putString("news_msg_saved", message);

        super.onSaveInstanceState(bundle);
    }
}
