/*
 * Tests the scan screen, which opens the camera screen at once and acts on the code that screen
 * returns. The scan helper grants the camera and feeds a Barcode to the tracker, which makes the
 * camera screen finish with the code. returnResult then hands that result back to the scan screen,
 * because the test host does not do it on its own. The barcode-option preference decides whether a
 * known hive code offers a choice of actions or opens the hive details directly.
 */
package com.soltavia.apiarybook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;
import com.soltavia.apiarybook.barcode.BarcodeTrackerFactory;
import com.soltavia.apiarybook.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {

    /** Opens the scan screen and lets the camera screen it starts see the code. */
    private static AppHost scan(String code) {
        // Opening the scan screen starts the camera screen straight away, so the camera screen is
        // the top activity.
        AppHost host = AppHost.open(BarcodeActivity.class);
        Activity scanner = host.top();
        assertEquals(BarcodeCaptureActivity.class, scanner.getClass());
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA);
        // The camera screen gets its permission result by hand, after the grant, so that it goes
        // past its permission check.
        scanner.onRequestPermissionsResult(2, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        Barcode barcode = new Barcode();
        barcode.rawValue = code;
        // what the detector's processor does with a new code in front of the camera
        new BarcodeTrackerFactory(scanner.findViewById(R.id.barcode_graphicOverlay), scanner).create(barcode).onNewItem(1, barcode);
        return returnResult(host, scanner);
    }

    private static AppHost returnResult(AppHost host, Activity scanner) {
        // The camera screen must already have finished itself before its result is forwarded.
        assertTrue(scanner.isFinishing());
        host.settle();
        // Passes the camera screen's request intent, result code and result data to the scan
        // screen, which is now on top, as its activity result.
        shadowOf(host.top()).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return host.settle();
    }

    @Test
    public void scannedHiveCodeOffersTheHiveActionsOrOpensTheChosenForm() {
        MainActivityTest.addApiary("Hill");
        String hive = Records.hive("7");
        // Picks the entry at index 1 of the actions offered for hive 7; that entry opens the
        // inspection form with the hive's id and number as extras.
        AppHost host = Records.pick(scan("7"), 1);
        assertEquals(HiveInspectionActivity.class, host.top().getClass());
        assertEquals(hive + " 7", host.top().getIntent().getStringExtra("hiveid") + " " + host.top().getIntent().getStringExtra("hiveno"));
        // Back on the scan screen, the label names the scanned hive.
        assertEquals("Hive 7", host.back().<TextView>view("barcode_details").getText().toString());

        // With the "details" option set, a scan skips the choice and opens the hive details
        // directly, with the hive id passed as the "id" extra.
        new AppPreferences(AppHost.app()).setBarcodeOption("details");
        host = scan("7");
        assertEquals(HiveDetailsActivity.class, host.top().getClass());
        assertEquals(hive, host.top().getIntent().getStringExtra("id"));
    }

    @Test
    public void tellsOfAnUnknownCodeAndOfNoCode() {
        MainActivityTest.addApiary("Hill");
        AppHost host = scan("X-12");
        // A code that matches no hive of the current apiary is reported by name in the label.
        assertEquals("No hive of this apiary has the code X-12", host.<TextView>view("barcode_details").getText().toString());

        Activity scanner = host.click("barcode_button_scan").top();
        // Leaving the camera screen with back returns no code; the result still goes through
        // returnResult, and the label says nothing was scanned.
        scanner.onBackPressed();
        assertEquals("No code was scanned", returnResult(host, scanner).<TextView>view("barcode_details").getText().toString());
    }

    @Test
    public void cameraScreenClosesWhenTheCameraIsRefused() {
        AppHost host = AppHost.open(BarcodeCaptureActivity.class);
        host.top().onRequestPermissionsResult(2, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(AppHost.app().getString(R.string.no_camera_permission), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing OK on the refusal dialog closes the camera screen, and with nothing left top()
        // returns null.
        assertEquals(null, host.settle().top());
    }
}
