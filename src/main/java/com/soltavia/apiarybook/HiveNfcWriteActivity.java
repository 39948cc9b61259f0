/*
 * Writes a hive's id and number to an NFC tag, together with a record that opens this app when the
 * tag is scanned. onCreate reads the hive extras, checks that NFC exists and is on, and prepares
 * the pending intent and filter used for foreground dispatch. A Write click turns on write mode
 * and dispatch and then shows the write dialog. The next discovered tag arrives in onNewIntent and
 * is written by writeTag, which reports the outcome in the details text and dismisses the dialog.
 * Cancelling the dialog turns write mode and dispatch off again.
 */
package com.soltavia.apiarybook;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.dialog.NfcTipDialogFragment;
import com.soltavia.apiarybook.dialog.TipDialog;

import java.io.IOException;

/**
 * Implements the dialog's cancel callback so that cancelling the write prompt can switch off tag
 * dispatch.
 */
public class HiveNfcWriteActivity extends AppCompatActivity implements NfcTipDialogFragment.OnCancelSetListener {

	static final String TAG = "HiveNfcWriteActivity";

	private Button writeButton;
	private TextView detailsTextView;

	private String hiveId;
	private String hiveNo;

	/**
	 * Gate for onNewIntent: it is set by enableTagDispatch and cleared by disableTagDispatch, and
	 * tags that arrive while it is false are ignored.
	 */
	private boolean writeMode = false;

	private NfcAdapter nfcAdapter;

	private PendingIntent pendingIntent;

	private IntentFilter[] intentFilters;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hive_nfc_write);

		// Get a reference to the Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Get the support ActionBar for this toolbar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);

		// Receive settings
		Intent intent = getIntent();

		// If an extra is absent, string concatenation in buildNdefMessage writes the text "null"
		// in its place.
		hiveId = intent.getStringExtra("hiveid");
		hiveNo = intent.getStringExtra("hiveno");

		detailsTextView = findViewById(R.id.hive_nfc_write_details);

		// Setup the Write button
		writeButton = findViewById(R.id.hive_nfc_write);
		writeButton.setOnClickListener(this::onWriteClicked);

		// Returns null on devices without NFC hardware, which is handled just below.
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);

		// Check for NFC adapter.
		if (nfcAdapter == null) {

			Toast.makeText(this, getString(R.string.nfc_device_error), Toast.LENGTH_SHORT).show();
			// Returning here means pendingIntent and intentFilters are never built, which is why
			// the dispatch helpers check nfcAdapter for null.
			finish();
			return;
		}

		// Check whether NFC is enabled
		if (!nfcAdapter.isEnabled()) {

			// The dialog only informs the user; the screen stays open so NFC can be enabled and
			// the write tried afterwards.
			showNfcDisabledDialog();
		}

		// Create pending intent
		Intent nfcTagIntent = new Intent(this, getClass());
		// SINGLE_TOP delivers the tag intent to this running instance through onNewIntent instead
		// of starting a new copy of the screen. It is mutable because the system adds the tag to it.
		nfcTagIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		pendingIntent = PendingIntent.getActivity(this, 0, nfcTagIntent, PendingIntent.FLAG_MUTABLE);

		// Create tag discovery action
		IntentFilter nfcTagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		// A single filter for the generic tag action; enableForegroundDispatch gets null tech
		// lists, so this filter alone decides which tags are delivered.
		intentFilters = new IntentFilter[]{nfcTagDetected};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.hive_nfc, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == R.id.action_tip) {

			showTipDialog();
			return true;
		}

		if (id == R.id.action_share) {

			shareHive();
			return true;
		}

		// Respond to the action bar's Up/Home button
		if (id == android.R.id.home) {

			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	public void onNewIntent(Intent intent) {

		super.onNewIntent(intent);

		// Both conditions are needed: dispatch may still deliver intents of other actions, and
		// tags scanned before Write is pressed must not be written.
		if (writeMode && NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {

			// Write to the tag
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

			// The boolean result is not used here; the user sees the outcome through
			// detailsTextView.
			writeTag(buildNdefMessage(), tag);
		}
	}

	@Override
	public void onCancel() {

		disableTagDispatch();
	}

	// ================== NFC ==================

	private NdefMessage buildNdefMessage() {

		// Create the message - payload: hive id and hive number
		String ts = hiveId + "," + hiveNo;
		// getBytes() uses the platform default charset; for example, hiveId "12" and hiveNo "7"
		// give the 4-byte payload "12,7".
		byte[] payload = ts.getBytes();

		// A MIME-typed record with type text/plain and an empty record id, not a well-known RTD
		// text record, so the payload carries no language header.
		NdefRecord textRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/plain".getBytes(), new byte[0], payload);

		// The second record is an Android Application Record, which makes Android open the named
		// package when the tag is scanned.
		return new NdefMessage(new NdefRecord[]{textRecord, NdefRecord.createApplicationRecord("com.soltavia.apiarybook")});
	}

	private boolean writeTag(NdefMessage message, Tag tag) {

		// The size of the whole serialized message, both records included, is what the tag
		// capacity is checked against.
		int size = message.toByteArray().length;

		// If the tag is already formatted, just write the message to it
		try {

			// Null when the tag is not NDEF-formatted, which leads to the formatting branch.
			Ndef ndef = Ndef.get(tag);

			if (ndef != null) {
				ndef.connect();

				if (!ndef.isWritable()) {

					detailsTextView.setText(getString(R.string.nfc_read_only));
					dismissWriteDialog();
					return false;
				}

				// Check if there's enough space on the tag for the message
				int maxSize = ndef.getMaxSize();

				// For example, a tag with 46 bytes of capacity and a 60-byte message is rejected,
				// and both numbers are put into the error text.
				if (maxSize < size) {

					detailsTextView.setText(String.format(getString(R.string.nfc_capacity_error), "" + ndef.getMaxSize(), "" + size));
					dismissWriteDialog();
					return false;
				}

				ndef.writeNdefMessage(message);

				detailsTextView.setText(getString(R.string.nfc_preformat_write));
				dismissWriteDialog();
				return true;

			} else {

				// If the tag is not formatted, format it with the message
				NdefFormatable format = NdefFormatable.get(tag);

				if (format != null) {
					try {

						format.connect();
						// Formatting and writing the message happen in one call, so no separate
						// write follows.
						format.format(message);

						detailsTextView.setText(getString(R.string.nfc_format_write));
						dismissWriteDialog();
						return true;

					} catch (IOException e) {

						detailsTextView.setText(getString(R.string.nfc_format_error));
						dismissWriteDialog();
						return false;
					}

				} else {

					detailsTextView.setText(getString(R.string.nfc_support_error));
					dismissWriteDialog();
					return false;
				}
			}

		} catch (Exception e) {

			// Catches the IO and format failures of connect and writeNdefMessage, as well as
			// anything else thrown. As on every other path, the dialog is dismissed.
			detailsTextView.setText(getString(R.string.nfc_write_error));
			dismissWriteDialog();
			return false;
		}
	}

	private void dismissWriteDialog() {

		// The tag must match the one used in showWriteDialog, or the dialog is not found and stays
		// open.
		NfcTipDialogFragment pickerTag = (NfcTipDialogFragment) getSupportFragmentManager().findFragmentByTag("HiveNfcWriteDialogFragment");

		if (pickerTag != null) {
			pickerTag.dismiss();
		}
	}

	private void disableTagDispatch() {

		// The flag is cleared even when no adapter exists, so onNewIntent stops writing
		// regardless.
		writeMode = false;

		if (nfcAdapter != null) {

			nfcAdapter.disableForegroundDispatch(this);
		}
	}

	private void enableTagDispatch() {

		writeMode = true;

		if (nfcAdapter != null) {

			// Works only while the activity is in the foreground, and routes matching tags to this
			// instance through pendingIntent.
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, null);
		}
	}

	private void onWriteClicked(View view) {

		// Dispatch is enabled before the dialog appears, so a tag held near the device as soon as
		// the prompt shows is already captured.
		enableTagDispatch();
		showWriteDialog();
	}

	// ================== Dialogs ==================

	private void shareHive() {

		try {

			Intent sendIntent = new Intent();

			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			// Shares only fixed descriptive strings, not the hive data.
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.nfc_tag) + " - " + getString(R.string.nfc_info));
			startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_to)));

		} catch (Exception e) {

			Toast.makeText(this, getString(R.string.dashboard_share_error), Toast.LENGTH_SHORT).show();
		}
	}

	private void showNfcDisabledDialog() {

		TipDialog tipDialog = TipDialog.newInstance(R.drawable.ic_nfc, getString(R.string.nfc_tag), getString(R.string.nfc_disabled));
		tipDialog.show(getSupportFragmentManager(), "DisabledDialogFragment");
	}

	private void showTipDialog() {

		try {
			TipDialog tipDialog = TipDialog.newInstance(R.drawable.ic_nfc, getString(R.string.nfc_tag), getString(R.string.nfc_info));
			tipDialog.show(getSupportFragmentManager(), "TipDialogFragment");

		} catch (Exception e) {

			Log.e(TAG, e.toString());
		}
	}

	private void showWriteDialog() {

		try {
			NfcTipDialogFragment nfcTipDialog = NfcTipDialogFragment.newInstance();
			nfcTipDialog.show(getSupportFragmentManager(), "HiveNfcWriteDialogFragment");

		} catch (Exception e) {

			Log.e(TAG, e.toString());
		}
	}
}
