/*
 * Wraps an HTML fragment from the caller in a complete report page, shows it in a WebView and
 * prints it. onCreate takes the "html" extra, or the copy saved across rotation. It adds the app
 * name, the current apiary's name and address from ApiaryDatabase, and the current date and time,
 * then loads the page into the WebView. The print menu item uses the system PrintManager on API 19
 * and above, printing what the WebView shows. On older devices it sends the same HTML to a cloud
 * print app through a share intent.
 */
package com.soltavia.apiarybook;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.Apiary;
import com.soltavia.apiarybook.util.AppPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/*
 * Displays a print preview to the user who can then select
 * printing service (Google Cloud Print, etc.) and print
 */
public class PrintActivity extends AppCompatActivity
{

    private WebView webView;
    /**
     * Only the caller's fragment; printedHtml is the full page built from it.
     */
    private String htmlContent;
    /**
     * The complete page, used both by the WebView and by the share intent in sharePrint.
     */
    private String printedHtml = "";
    /**
     * "0" means no current apiary, in which case loadReport uses a blank name and address.
     */
    private String reportId = "0";
    private AppPreferences accountStore = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Grab the incoming html or recent saved in state
        htmlContent = getIntent().getStringExtra("html");
        if (savedInstanceState != null)
        {
            // Saved state takes priority over the extra, so the fragment stored in
            // onSaveInstanceState comes back after rotation.
            htmlContent = savedInstanceState.getString("print_html_saved");
        }

        accountStore = new AppPreferences(this);
        reportId = accountStore.getCurrentApiaryId();

        webView = (WebView) findViewById(R.id.print_webView);
        // A color of 0 is fully transparent, so the layout background shows behind the page.
        webView.setBackgroundColor(0);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webView.setWebViewClient(new WebViewClient()
        {
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning false makes the WebView load a clicked link itself instead of passing
                // it to another app.
                return false;
            }

            public void onPageFinished(WebView view, String url)
            {
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // Shows the error description as a toast; the page is left as it is.
                Toast.makeText(PrintActivity.this, description, Toast.LENGTH_SHORT).show();
            }
        });

        // Build the html used for printing and sharing
        Apiary apiary = loadReport();
        Calendar calendar = Calendar.getInstance();
        // Uses the day, short month name, year and 24-hour time in the device locale. The page is
        // stamped with the time it was built, not the time it prints.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault());
        String userDate = sdf.format(calendar.getTime());

        // Set the variable used for sharing
        printedHtml = "<!DOCTYPE HTML><html><head><meta http-equiv='content-type' content='text/html; charset=UTF-8'><title>"
                + getString(R.string.app_name)
                + "</title></head><body>"
                + "<h3>" + getString(R.string.app_name) + "</h3>"
                + "<h3>" + apiary.getApiary() + " - " + apiary.getAddress() + "</h3>"
                + "<p><b>" + userDate + "</b></p>"
                + htmlContent
                + "<p>" + getString(R.string.about_share_googleplay)
                + "<br/>" + getString(R.string.about_share_googleplay_url)
                + "</p>"
                + "</body></html>";

        // Show the page html
        webView.loadDataWithBaseURL(null, printedHtml, "text/html", "UTF-8", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.print, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.action_print:
                // API 19 and above print through the system framework; older devices use the share
                // intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    printWithSystemManager();
                } else
                {
                    sharePrint();
                }
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Save the state of the current viewed html in case of rotation
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Only the fragment is saved. The full page, with a fresh timestamp and the current
        // apiary, is rebuilt in onCreate.
        savedInstanceState.putString("print_html_saved", htmlContent);
        super.onSaveInstanceState(savedInstanceState);
    }

    // Launch the Google Cloud Print intent, or its store page when it is missing
    private void sharePrint()
    {
        Intent printIntent = new Intent();
        printIntent.setAction(Intent.ACTION_SEND);
        printIntent.setType("text/html");
        printIntent.setPackage("com.google.android.apps.cloudprint");
        printIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
        printIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        printIntent.putExtra(Intent.EXTRA_TEXT, printedHtml);

        Intent intent = null;
        // If no activity in the cloud print package can take the intent, a toast is shown and the
        // store page for that package opens instead.
        if (printIntent.resolveActivity(getPackageManager()) != null)
        {
            intent = Intent.createChooser(printIntent, getResources().getText(R.string.action_print));
        } else
        {
            Toast.makeText(PrintActivity.this, getString(R.string.print_install_error), Toast.LENGTH_SHORT).show();
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.google.android.apps.cloudprint"));

        }

        this.startActivity(intent);
    }

    // Print using the system print framework (API level 19+)
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void printWithSystemManager()
    {
        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
        String jobName = getString(R.string.app_name);
        // The adapter prints the WebView's current content, so this relies on the page that
        // onCreate loaded.
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
        // No attributes are set, so paper size and layout are left to the system print dialog.
        PrintAttributes.Builder printBuilder = new PrintAttributes.Builder();

        printManager.print(jobName, printAdapter, printBuilder.build());
    }

    // Load apiary header values from db for printing context
    private Apiary loadReport()
    {
        // Starts as an empty Apiary and is replaced by the database row when an apiary is
        // selected.
        Apiary apiary = new Apiary();

        // Load the apiary or use blank values
        ApiaryDatabase db;
        // TextUtils.equals also accepts null, so this comparison cannot throw.
        if (!TextUtils.equals(reportId, "0"))
        {
            db = new ApiaryDatabase(this);
            db.openDatabase();
            apiary = db.findApiary(reportId);
            // The database is closed before returning; only the loaded Apiary object is kept.
            db.close();
        } else
        {
            apiary.setApiary("");
            apiary.setAddress("");
        }

        return apiary;
    }

}
