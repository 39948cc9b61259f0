/*
 * Shows a membership card for the current apiary, filling the owner name from the database, and
 * lets the user share or print it as an image. onCreate reads the current apiary id into cardId
 * and calls loadCardOwner, and the menu then routes to shareCard, printCard, showTipDialog or
 * finish. Sharing and printing both capture cardLayout through captureView. Sharing first writes
 * that bitmap to a JPEG in the cache directory and hands it to another app through a FileProvider
 * URI.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.print.PrintHelper;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.Apiary;
import com.soltavia.apiarybook.util.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;

public class CardActivity extends AppCompatActivity {

	/**
	 * "0" means no apiary: loadCardOwner skips the lookup while cardId equals it. onCreate
	 * replaces this default with the id stored in preferences.
	 */
	private String cardId = "0";
	private LinearLayout cardLayout;
	private TextView ownerTextView;
	private AppPreferences preferences = null;

	/**
	 * Printing runs only when PrintHelper.systemSupportsPrint() returns true; otherwise the user
	 * sees the print_kitkat message.
	 */
	private void printCard() {
		// The card is captured before the print support check, so the bitmap exists in both
		// branches.
		Bitmap bitmap = captureView(cardLayout);

		if (PrintHelper.systemSupportsPrint()) {
			PrintHelper printHelper = new PrintHelper(this);
			// scale mode: fit
			printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
			printHelper.printBitmap(getString(R.string.title_activity_card), bitmap);
		} else {
			Toast.makeText(this, getString(R.string.print_kitkat), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Looks up the apiary by cardId and shows its owner; the database is closed before the text is
	 * set.
	 */
	private void loadCardOwner() {
		if (!cardId.equals("0")) {
			ApiaryDatabase database = new ApiaryDatabase(this);
			database.openDatabase();
			Apiary apiary = database.findApiary(cardId);
			database.close();
			ownerTextView.setText(apiary.getOwner());
		}
	}

	/**
	 * Writes the bitmap as a JPEG at quality 100 to card/card.jpg under the cache directory,
	 * replacing the previous file each time. Returns null if the directory cannot be created or
	 * writing throws, and shareCard treats null as an error.
	 */
	private File saveBitmapToCache(Bitmap bitmap) {
		File cachePath = new File(getCacheDir(), "card");

		if (!cachePath.exists() && !cachePath.mkdirs()) {
			Log.d("CardActivity", "failed to create directory");
			return null;
		}

		String filename = cachePath.getPath() + File.separator + "card.jpg";
		File file = new File(filename);

		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			return file;
		} catch (Exception e) {
			return null;
		}
	}

	private void shareCard() {
		Bitmap bitmap = captureView(cardLayout);
		File file = saveBitmapToCache(bitmap);

		if (file != null) {
			// The authority string must match the FileProvider declared for the app, or
			// getUriForFile cannot map the cache file to a URI.
			Uri uri = FileProvider.getUriForFile(this, "com.soltavia.apiarybook.fileprovider", file);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setDataAndType(uri, "image/jpeg");
			// Grants the receiving app read access to the content URI.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			// The chooser lets the user pick the app that receives the image.
			startActivity(Intent.createChooser(intent, getText(R.string.share_to)));
		} else {
			Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG)
					.show();
		}
	}

	private void showTipDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.card_membership);
		builder.setIcon(R.drawable.ic_card);
		// Inflated with a null parent because the dialog supplies the container once setView is
		// called.
		final View view = getLayoutInflater().inflate(R.layout.dialog_tip, null);
		TextView tipTextView = (TextView) view.findViewById(R.id.tip_textView);
		tipTextView.setText(getString(R.string.card_tip));
		builder.setView(view);
		builder.setPositiveButton(R.string.button_ok, (dialogInterface, i) -> dialogInterface.dismiss());
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Enables the view's drawing cache and returns the cached bitmap of what the view currently
	 * shows; share and print both take the card from here.
	 */
	private Bitmap captureView(View view) {
		view.setDrawingCacheEnabled(true);
		return view.getDrawingCache();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		preferences = new AppPreferences(this);
		cardId = preferences.getCurrentApiaryId();
		cardLayout = (LinearLayout) findViewById(R.id.card_LinearLayout);
		ownerTextView = (TextView) findViewById(R.id.card_owner);
		loadCardOwner();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.card, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Each handled item returns true; anything else goes to the superclass.
		if (id == R.id.action_share) {
			shareCard();
			return true;
		} else if (id == R.id.action_tip) {
			showTipDialog();
			return true;
		} else if (id == R.id.action_print) {
			printCard();
			return true;
		} else if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
