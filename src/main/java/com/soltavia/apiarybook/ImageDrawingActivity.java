package com.soltavia.apiarybook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.print.PrintHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileOutputStream;

/**
 * This activity displays an image in an image view.
 */
public class ImageDrawingActivity extends AppCompatActivity {

  private RelativeLayout drawingLayout;
  private ImageView imageView;

  /**
   * Convert a view to a bitmap using its drawing cache.
   *
   * @param view the view.
   * @return the bitmap of the view.
   */
  private Bitmap getDrawingBitmap(View view) {
    // getDrawingCache can return null. The compress call in saveDrawingImage then throws, which is
    // caught there, and the save returns null.
    view.setDrawingCacheEnabled(true);
    return view.getDrawingCache();
  }

  /**
   * Print drawing bitmap to a connected printer.
   */
  private void printDrawing() {
    // The bitmap is captured before the print support check, even when printing then falls back to
    // the toast.
    Bitmap bitmap = getDrawingBitmap(drawingLayout);
    if (PrintHelper.systemSupportsPrint()) {
      PrintHelper printHelper = new PrintHelper(ImageDrawingActivity.this);
      printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
      printHelper.printBitmap(getString(R.string.title_activity_image_drawing), bitmap);
    } else {
      Toast.makeText(this, getString(R.string.print_kitkat), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Saves a bitmap to a temporary jpeg file as drawing.jpg.
   * The temporary directory is drawing within the cache directory.
   *
   * @param bitmap the drawing on a bitmap.
   * @return the file if successful or null if error.
   */
  private File saveDrawingImage(Bitmap bitmap) {
    File file;
    String path;
    // Get the directory to save image.
    File destDir = new File(getCacheDir(), "drawing");
    if (!destDir.exists()) {
      // A directory that cannot be created makes the save return null, so shareDrawing shows the
      // error toast.
      if (!destDir.mkdirs()) {
        Log.d("ImageDrawingActivity", "failed to create directory");
        return null;
      }
    }
    // Create the file name and path string.
    path = destDir.getPath() + File.separator + "drawing" + ".jpg";
    // Create the file.
    file = new File(path);
    // Try to save the file.
    try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
      fileOutputStream.flush();
    } catch (Exception e) {
      file = null;
    }
    return file;
  }

  /**
   * Convert drawing to a bitmap, then save as a file and share the file using a share intent.
   */
  private void shareDrawing() {
    // Convert drawing to a bitmap.
    // Save the bitmap image as a jpeg file.
    Bitmap bitmap = getDrawingBitmap(drawingLayout);
    File file = saveDrawingImage(bitmap);
    // Create a share intent.
    if (file != null) {
      // Get a url that is allowed by Android policy.
      Uri uri = FileProvider.getUriForFile(this, "com.soltavia.apiarybook.fileprovider", file);
      // Show the share menu.
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_SEND);
      intent.setDataAndType(uri, "image/jpeg");
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      startActivity(Intent.createChooser(intent, getText(R.string.share_to)));
    } else {
      Toast.makeText(ImageDrawingActivity.this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Shows a dialog with drawing tips.
   */
  private void showTipDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(ImageDrawingActivity.this);
    builder.setTitle(R.string.title_activity_image_drawing);
    builder.setIcon(R.drawable.ic_image);
    View view = getLayoutInflater().inflate(R.layout.dialog_tip, null);
    TextView tip = (TextView) view.findViewById(R.id.tip_textView);
    tip.setText(getString(R.string.image_drawing_tip));
    builder.setView(view);
    builder.setPositiveButton(R.string.button_ok, (dialog, id) -> dialog.dismiss());
    builder.create().show();
  }

  /**
   * Called when creating activity.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // Initialize the activity.
    setContentView(R.layout.activity_image_drawing);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Find views.
    imageView = (ImageView) findViewById(R.id.image_drawing_image_view);
    drawingLayout = (RelativeLayout) findViewById(R.id.image_drawing_relative_layout);

    // Extract the filename from the caller.
    Intent intent = getIntent();
    // Without a "filename" extra, the path ends in "null" and nothing is loaded unless such a file
    // exists.
    String filename = intent.getStringExtra("filename");

    // Get the path of the file.
    File externalDir = Environment.getExternalStorageDirectory();
    File mediaDir = new File(externalDir, "ApiaryBook");
    // The image is read from ApiaryBook/Media under external storage.
    String imagePath = new File(mediaDir, "Media").getAbsolutePath() + "/" + filename;
    File file = new File(imagePath);

    // Load the image using Glide.
    if (file.exists()) {
      Uri uri = Uri.fromFile(file);
      RequestOptions options = new RequestOptions().fitCenter().diskCacheStrategy(DiskCacheStrategy.DATA);
      Glide.with(this)
          .load(uri)
          .apply(options)
          .transition(DrawableTransitionOptions.withCrossFade())
          .into(imageView);
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.image_drawing, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here.

    switch (item.getItemId()) {
      case R.id.action_tip:
        showTipDialog();
        return true;
      case R.id.action_share:
        shareDrawing();
        return true;
      case R.id.action_print:
        printDrawing();
        return true;
      case android.R.id.home:
        finish();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

}
