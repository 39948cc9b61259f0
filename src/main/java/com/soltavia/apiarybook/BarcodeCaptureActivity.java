/*
 * Runs a camera preview that scans for barcodes and returns one as the activity result. onCreate
 * builds the detector and camera source when the camera permission is already held; otherwise it
 * asks for the permission, and onRequestPermissionsResult builds them once it is granted. onResume
 * starts the preview, onPause stops it and onDestroy releases it. A barcode can arrive through
 * onBarcodeUpdate from the tracker factory, or be picked from the overlay graphics by a confirmed
 * tap. Both paths put it under the "Barcode" extra with CommonStatusCodes.SUCCESS and then finish.
 * A pinch zooms the camera once the gesture ends.
 */
package com.soltavia.apiarybook;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.soltavia.apiarybook.barcode.BarcodeGraphic;
import com.soltavia.apiarybook.barcode.BarcodeTracker;
import com.soltavia.apiarybook.barcode.BarcodeTrackerFactory;
import com.soltavia.apiarybook.camera.CameraSource;
import com.soltavia.apiarybook.camera.CameraSourcePreview;
import com.soltavia.apiarybook.camera.GraphicOverlay;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;

public final class BarcodeCaptureActivity extends AppCompatActivity implements BarcodeTracker.BarcodeUpdateListener {

  /**
   * Null until startCamera runs, and set back to null if the preview fails to start; every use
   * checks for null first.
   */
  private CameraSource cameraSource;
  private CameraSourcePreview preview;
  private GraphicOverlay<BarcodeGraphic> graphicOverlay;

  private ScaleGestureDetector scaleGestureDetector;
  private GestureDetector gestureDetector;

  /**
   * Builds the detector and the camera source but starts neither; startCameraSource does that, and
   * it skips while cameraSource is null. The tracker factory gets this activity as its listener,
   * so any tracked barcode can end the activity through onBarcodeUpdate.
   */
  @SuppressLint("InlinedApi")
  private void startCamera(boolean autoFocus, boolean useFlash) {
    Context context = getApplicationContext();
    BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
    BarcodeTrackerFactory barcodeTrackerFactory = new BarcodeTrackerFactory(graphicOverlay, this);
    barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeTrackerFactory).build());

    // A detector that is not yet operational still gets a camera source; only a warning is logged,
    // plus a toast when low storage is reported.
    boolean isOperational = barcodeDetector.isOperational();
    if (!isOperational) {
      Log.w("Barcode-reader", "Detector dependencies are not yet available.");
      IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
      // Registering a null receiver returns the current sticky broadcast for the filter, so a
      // non-null result means the low-storage state is in effect.
      boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;
      if (hasLowStorage) {
        Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
        Log.w("Barcode-reader", getString(R.string.low_storage_error));
      }
    }

    CameraSource.CameraSourceBuilder cameraSourceBuilder =
        new CameraSource.CameraSourceBuilder(getApplicationContext(), barcodeDetector);
    cameraSourceBuilder.setFacing(0);
    cameraSourceBuilder.setRequestedPreviewSize(1600, 1024);
    cameraSourceBuilder.setRequestedFps(15.0f);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      cameraSourceBuilder.setFocusMode(
          autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
    }

    cameraSourceBuilder.setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null);

    cameraSource = cameraSourceBuilder.build();
  }

  private void finishOnDialogOk(DialogInterface dialog, int which) {
    finish();
  }

  private void finishOnDialogCancel(DialogInterface dialog, int which) {
    finish();
  }

  /**
   * Converts raw screen coordinates to overlay coordinates by subtracting the overlay's screen
   * offset and dividing by its scale factors. For example, with the overlay at (0, 100) and
   * factors of 2, a tap at (300, 500) becomes (150, 200). Returns false, leaving the tap to the
   * default handler, when the overlay holds no graphics.
   */
  private boolean findBarcodeAt(float rawX, float rawY) {
    int[] location = new int[2];
    graphicOverlay.getLocationOnScreen(location);

    float x = (rawX - location[0]) / graphicOverlay.getWidthScaleFactor();
    float y = (rawY - location[1]) / graphicOverlay.getHeightScaleFactor();

    // Prefer a barcode whose bounding box contains the tap, otherwise take the
    // barcode whose center is closest to the tap location.
    float closestDistance = Float.MAX_VALUE;

    Barcode bestBarcode = null;
    // The first box in iteration order that contains the tap wins and stops the loop, even over a
    // nearer center found earlier. Otherwise squared distances are compared: for the tap at (150,
    // 200), centers at (100, 200) and (160, 210) give 2500 and 200, so the second wins.
    for (BarcodeGraphic graphic : graphicOverlay.getGraphics()) {
      Barcode barcode = graphic.getBarcode();
      if (barcode.getBoundingBox().contains((int) x, (int) y)) {
        bestBarcode = barcode;
        break;
      }
      float nearestX = x - barcode.getBoundingBox().centerX();
      float nearestY = y - barcode.getBoundingBox().centerY();
      float distance = (nearestX * nearestX) + (nearestY * nearestY);
      if (distance < closestDistance) {
        closestDistance = distance;
        bestBarcode = barcode;
      }
    }

    if (bestBarcode != null) {
      Intent data = new Intent();
      data.putExtra("Barcode", bestBarcode);
      setResult(CommonStatusCodes.SUCCESS, data);
      finish();
      return true;
    }

    return false;
  }

  /**
   * With no rationale to show, the system request is made at once. Otherwise a dialog explains
   * first; OK re-issues the same request and Cancel finishes the activity. Request code 2 is the
   * only one onRequestPermissionsResult handles itself.
   */
  private void requestCameraPermission() {
    Log.w("Barcode-reader", "Camera permission is not granted. Requesting permission");

    final String[] permissions = new String[]{Manifest.permission.CAMERA};

    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
      ActivityCompat.requestPermissions(this, permissions, 2);
      return;
    }

    final BarcodeCaptureActivity thisActivity = this;

    DialogInterface.OnClickListener listener = (dialog, which) -> ActivityCompat.requestPermissions(thisActivity,
        permissions, 2);

    DialogInterface.OnClickListener cancelListener = (dialog, which) -> finishOnDialogCancel(dialog, which);

    new AlertDialog.Builder(this)
        .setTitle(getString(R.string.barcode_title))
        .setIcon(R.drawable.ic_barcode)
        .setMessage(R.string.permission_camera_rationale)
        .setPositiveButton(R.string.dialog_ok, listener)
        .setNegativeButton(R.string.dialog_cancel, cancelListener)
        .show();
  }

  /**
   * A Play services status other than SUCCESS only shows the error dialog, and the start is still
   * attempted. If preview.start throws, the source is released and nulled, so later calls skip it
   * until startCamera builds a new one.
   */
  private void startCameraSource() {
    int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
        getApplicationContext());
    if (code != ConnectionResult.SUCCESS) {
      Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9001);
      dlg.show();
    }

    if (cameraSource != null) {
      try {
        preview.start(cameraSource, graphicOverlay);
      } catch (IOException e) {
        Log.e("Barcode-reader", "Unable to start camera source.", e);
        cameraSource.release();
        cameraSource = null;
      }
    }
  }


  /**
   * Reached for tracked barcodes via the tracker factory; it sets the result and finishes, using
   * the same "Barcode" extra key as a tap selection.
   */
  @Override
  public void onBarcodeUpdate(Barcode barcode) {
    Intent data = new Intent();
    data.putExtra("Barcode", barcode);
    setResult(CommonStatusCodes.SUCCESS, data);
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.barcode_capture);

    preview = (CameraSourcePreview) findViewById(R.id.barcode_preview);
    graphicOverlay = (GraphicOverlay<BarcodeGraphic>) findViewById(R.id.barcode_graphicOverlay);

    // Both extras default to false and are read again in onRequestPermissionsResult, so the camera
    // gets the same settings on either path.
    boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
    boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);

    int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
    if (rc == PackageManager.PERMISSION_GRANTED) {
      startCamera(autoFocus, useFlash);
    } else {
      requestCameraPermission();
    }

    // Created whatever the permission outcome, because onTouchEvent calls both detectors without a
    // null check.
    gestureDetector = new GestureDetector(this, new TapGestureListener());
    scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureListener());

    Snackbar.make(graphicOverlay, getString(R.string.barcode_point), Snackbar.LENGTH_LONG).show();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (preview != null) {
      preview.release();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (preview != null) {
      preview.stop();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    // Results for any other request code go to the superclass untouched.
    if (requestCode != 2) {
      Log.d("Barcode-reader", "Got unexpected permission result: " + requestCode);
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }

    // An empty result array counts as a denial, as does any first result other than granted.
    if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      Log.d("Barcode-reader", "Camera permission granted - initialize the camera source");

      boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
      boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);

      startCamera(autoFocus, useFlash);
      return;
    }

    Log.e("Barcode-reader", "Permission not granted: results len = " + grantResults.length +
        " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

    // On denial, the dialog's OK button finishes the activity.
    DialogInterface.OnClickListener listener = (dialog, which) -> finishOnDialogOk(dialog, which);

    new AlertDialog.Builder(this)
        .setTitle(getString(R.string.barcode_title))
        .setIcon(R.drawable.ic_barcode)
        .setMessage(R.string.no_camera_permission)
        .setPositiveButton(R.string.button_ok, listener)
        .show();
  }

  @Override
  protected void onResume() {
    super.onResume();

    startCameraSource();
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    // Each detector is called into its own local before combining. That way the tap detector sees
    // every event even when the scale detector consumed it, which an inline || would prevent.
    boolean b = scaleGestureDetector.onTouchEvent(e);

    boolean c = gestureDetector.onTouchEvent(e);

    return b || c || super.onTouchEvent(e);
  }

  private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      return findBarcodeAt(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
    }
  }

  private class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Returning false means the event is not treated as handled, so the detector keeps
     * accumulating. getScaleFactor in onScaleEnd then covers the whole pinch, not just the last
     * step.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      // Returning true is needed for the detector to go on tracking this pinch.
      return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
      // Zoom is applied once, when the pinch ends, with the factor accumulated since it began.
      if (cameraSource != null) {
        cameraSource.doZoom(detector.getScaleFactor());
      }
    }
  }
}
