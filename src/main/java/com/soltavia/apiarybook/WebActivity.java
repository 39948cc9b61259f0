/*
 * Displays the page at the "url" extra in a WebView under a toolbar titled with the "info" extra;
 * the window's progress bar follows page loads, load errors appear as toasts, and the close icon
 * ends the screen.
 */
package com.soltavia.apiarybook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
 * Shows a web page inside the app. Callers pass the address as "url" and the toolbar title as
 * "info".
 */
public class WebActivity extends AppCompatActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_web);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        getSupportActionBar().setTitle(intent.getStringExtra("info"));

        webView = (WebView) findViewById(R.id.web_webview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        // Used for pages that declare no encoding of their own.
        webSettings.setDefaultTextEncodingName("utf-8");

        final Activity activity = this;

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports 0 to 100 while the window progress runs 0 to 10000, so 45
                // percent becomes 4500.
                activity.setProgress(progress * 100);
            }
        });
        // Links inside the page open in this view, so the user stays within the guide.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                // Only the error's description is shown; the screen stays open on the failed page.
                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
            }
        });

        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The close icon set as the home indicator ends the screen instead of stepping back
            // through page history.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
