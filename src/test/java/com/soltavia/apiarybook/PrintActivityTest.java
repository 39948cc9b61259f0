/*
 * Checks the print preview page: the report HTML passed in the "html" extra is wrapped under a
 * header naming the current apiary, which is empty before any apiary exists.
 */
package com.soltavia.apiarybook;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrintActivityTest {

    /**
     * Reads the HTML most recently loaded into the preview WebView through loadDataWithBaseURL,
     * via the Robolectric shadow.
     */
    private static String page(AppHost host) {
        return shadowOf(host.<WebView>view("print_webView")).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void previewsTheReportUnderTheCurrentApiary() {
        String page = page(AppHost.open(PrintActivity.class, "html", "<b>Hives</b><br/>- 7"));
        // No apiary exists yet, so the header's name and address parts are empty around the " - ".
        assertTrue(page, page.contains("<h3>Apiary Book</h3><h3> - </h3>"));
        assertTrue(page.contains("<b>Hives</b><br/>- 7<p>"));

        MainActivityTest.addApiary("Hill field");
        page = page(AppHost.open(PrintActivity.class, "html", "<b>Hives</b><br/>- 7"));
        // The address part, Hill road, comes from the apiary that MainActivityTest.addApiary
        // creates.
        assertTrue(page, page.contains("<h3>Hill field - Hill road</h3>"));
    }
}
