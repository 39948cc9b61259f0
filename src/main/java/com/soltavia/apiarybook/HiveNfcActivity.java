/*
 * Reads a hive identifier from a scanned NFC tag, looks the hive up in the current apiary, and
 * offers shortcuts to that hive's forms. A tag can arrive in the intent that launched the
 * activity, handled in onCreate. It can also arrive through onNewIntent while the activity is on
 * top, because foreground dispatch, enabled in onResume and disabled in onPause, routes scans back
 * here. readNdefTag decodes the first record of the first message, takes the text before the first
 * comma as the hive id, stores the match in the hive field, and may open one form at once
 * depending on the barcode option preference. Every open method reads the hive field and does
 * nothing while it is null.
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
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.dialog.BarcodeOptionDialog;
import com.soltavia.apiarybook.dialog.TipDialog;
import com.soltavia.apiarybook.model2.HiveRecord;
import com.soltavia.apiarybook.util.AppPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

// **********************************************************************************************

public class HiveNfcActivity extends AppCompatActivity
{
    /**
     * Created in onCreate; it supplies the apiary id for lookups and the barcode option.
     */
    private AppPreferences prefs = null;
    /**
     * Set by each NDEF read that yields a token: the matching hive, or null when no hive matches;
     * a tech-only read leaves it unchanged.
     */
    private HiveRecord hive;

    private TextView detailsText;
    /**
     * Holds the hive number and the form shortcuts; it is visible only after a hive has been
     * found.
     */
    private LinearLayout resultLayout;
    private TextView hiveNoText;
    private TextView infoText;
    private TextView inspectionText;
    private TextView componentText;
    private TextView graphText;
    private TextView noteText;
    private TextView todoText;
    private TextView feedingText;
    private TextView treatmentText;

    /**
     * Null on devices without NFC, in which case onCreate finishes before the dispatch fields
     * below are set; the enable and disable helpers check it before use.
     */
    private NfcAdapter nfcAdapter;
    /**
     * Built at the end of onCreate and passed to enableForegroundDispatch each time the activity
     * resumes.
     */
    private PendingIntent pendingIntent;
    private IntentFilter[] intentFiltersArray;
    private String[][] techListsArray;

    // **********************************************************************************************

    private void shareApp()
    {
        try
        {
            // Shares plain text, with the app name as subject and the NFC title and info strings
            // as body; if the chooser cannot start, only a toast is shown.
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.nfc_tag) + " - " + getString(R.string.nfc_info));
            startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.share_to)));
        }
        catch(Exception ex)
        {
            Toast.makeText(this, getString(R.string.dashboard_share_error), Toast.LENGTH_SHORT).show();
        }
    }

    // **********************************************************************************************

    private void onDetailsClick(View view)
    {
        // Click handlers only forward to the open methods, so the NFC read path can call the same
        // methods without a view.
        openDetails();
    }

    // **********************************************************************************************

    private void openDetails()
    {
        // Does nothing until a tag has resolved to a hive. The details form takes the hive id
        // under the key "id", while the other forms take "hiveid" and "hiveno".
        if (hive != null)
        {
            Intent intent = new Intent(this, HiveDetailsActivity.class);
            intent.putExtra("id", hive.getId());
            startActivity(intent);
        }
    }

    // **********************************************************************************************

    private void onInspectionClick(View view)
    {
        openInspection();
    }

    // **********************************************************************************************

    private void openInspection()
    {
        if (hive != null)
        {
            // Each hive-scoped form receives the same two extras, the hive id and its number.
            Intent intent = new Intent(this, HiveInspectionActivity.class);
            intent.putExtra("hiveid",hive.getId());
            intent.putExtra("hiveno",hive.getHiveNo());
            startActivity(intent);
        }
    }

    // **********************************************************************************************

    private void onComponentClick(View view)
    {
        openComponent();
    }

    // **********************************************************************************************

    private void openComponent()
    {
        if (hive != null)
        {
            Intent intent = new Intent(this, HiveComponentActivity.class);
            intent.putExtra("hiveid",hive.getId());
            intent.putExtra("hiveno",hive.getHiveNo());
            startActivity(intent);
        }
    }

    // **********************************************************************************************

    private void onGraphClick(View view)
    {
        openGraph();
    }

    // **********************************************************************************************

    private void openGraph()
    {
        if (hive != null)
        {
            Intent intent = new Intent(this, HiveGraphActivity.class);
            intent.putExtra("hiveid",hive.getId());
            intent.putExtra("hiveno",hive.getHiveNo());
            startActivity(intent);
        }
    }

    // **********************************************************************************************

    private void onNoteClick(View view)
    {
        openNote();
    }

    // **********************************************************************************************

    private void openNote()
    {
        if (hive != null)
        {
            Intent intent = new Intent(this, NoteActivity.class);
            intent.putExtra("hiveid",hive.getId());
            intent.putExtra("hiveno",hive.getHiveNo());
            startActivity(intent);
        }
    }

    // **********************************************************************************************

    private void onToDoClick(View view)
    {
        openToDo();
    }

    // **********************************************************************************************

    private void openToDo()
    {
        if (hive != null)
        {
            Intent intent = new Intent(this, ToDoActivity.class);
            intent.putExtra("hiveid",hive.getId());
            intent.putExtra("hiveno",hive.getHiveNo());
            startActivity(intent);
        }
    }

    // *****************************************************************************************************

    private void onFeedingClick(View view)
    {
        openFeeding();
    }

    // *****************************************************************************************************

    private void openFeeding()
    {
        if (hive != null)
        {
            Intent intent = new Intent(this, FeedingActivity.class);
            intent.putExtra("hiveid",hive.getId());
            intent.putExtra("hiveno",hive.getHiveNo());
            startActivity(intent);
        }
    }

    // *****************************************************************************************************

    private void onTreatmentClick(View view)
    {
        openTreatment();
    }

    // *****************************************************************************************************

    private void openTreatment()
    {
        if (hive != null)
        {
            Intent intent = new Intent(this, TreatmentActivity.class);
            intent.putExtra("hiveid",hive.getId());
            intent.putExtra("hiveno",hive.getHiveNo());
            startActivity(intent);
        }
    }

    // *****************************************************************************************************

    private void openVoice()
    {
        // No button leads here; only the "voice" barcode option opens this form.
        if (hive != null)
        {
            Intent intent = new Intent(this, VoiceActivity.class);
            intent.putExtra("hiveid",hive.getId());
            intent.putExtra("hiveno",hive.getHiveNo());
            startActivity(intent);
        }
    }

    // *****************************************************************************************************

    private void showBarcodeOptions()
    {
        try
        {
            // Any failure while showing the options dialog is only logged.
            new BarcodeOptionDialog().show(getSupportFragmentManager(), "BarcodeOptionDialogFragment");
        }
        catch (Exception ex)
        {
            Log.e("HiveNfcActivity", ex.toString());
        }
    }

    // *****************************************************************************************************

    private void showTip()
    {
        try
        {
            TipDialog dialog = TipDialog.newInstance(R.drawable.ic_nfc,
                    getString(R.string.nfc_tag),
                    getString(R.string.nfc_info));
            dialog.show(getSupportFragmentManager(), "TipDialogFragment");
        }
        catch (Exception ex)
        {
            Log.e("HiveNfcActivity", ex.toString());
        }
    }
    // *****************************************************************************************************

    private void showNfcDisabled()
    {
        // Shown from onCreate when an adapter exists but NFC is switched off; the activity stays
        // open rather than finishing.
        TipDialog dialog = TipDialog.newInstance(R.drawable.ic_nfc,
                getString(R.string.nfc_tag),
                getString(R.string.nfc_disabled));
        dialog.show(getSupportFragmentManager(), "DisabledDialogFragment");
    }

    // *****************************************************************************************************

    private void readTechTag(Intent intent)
    {
        // Builds the status for a tag found by technology rather than by NDEF data: it notes
        // whether the tag supports NDEF and that no hive information was read.
        String details = getString(R.string.nfc_read_success);

        // get the tag

        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        // getTechList returns class names, so the check compares them with the Ndef class name,
        // the same string used in techListsArray.
        if (Arrays.asList(tag.getTechList()).contains(Ndef.class.getName()))
        {
            // NDEF technology
            details += "\n" + getString(R.string.nfc_ndef_available);
        }

        details += "\n" + getString(R.string.nfc_read_no_info);

        detailsText.setText(details);

        // The earlier result is hidden on screen, although the hive field keeps its previous
        // value.
        hiveNoText.setText("");
        resultLayout.setVisibility(View.INVISIBLE);
    }

    // **********************************************************************************************

    private void readNdefTag(Intent intent)
    {
        String details = getString(R.string.nfc_read_success);

        // Only the first record of the first message is used; any other records and messages are
        // ignored.
        NdefMessage[] messages = getNdefMessages(intent);
        NdefRecord record = messages[0].getRecords()[0];
        byte[] payload = record.getPayload();
        // A MIME payload is decoded with the platform default charset, which is UTF-8 on Android.
        // A well-known text record skips its status byte and language code first.
        String text = new String(payload);
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT) && payload.length > 0)
        {
            // The low six bits of the status byte give the length of the language code, and the
            // top bit selects UTF-16 over UTF-8. For example, status 0x02 followed by "en" and
            // "12,A" gives langLength 2, and the 4 bytes from offset 3 decode to "12,A".
            int langLength = payload[0] & 0x3F;
            text = new String(payload, 1 + langLength, payload.length - 1 - langLength,
                    (payload[0] & 0x80) != 0 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
        }
        // The text before the first comma is the hive id: for "12,A" the lookup uses "12" and the
        // rest is unused. The array is empty only when the text is nothing but commas, because
        // split drops trailing empty strings; then nothing is updated, not even the status text.
        String[] tokens = text.split(",");
        if (tokens.length != 0)
        {
            // get the hive

            hive = findHive(tokens[0]);
            if (hive != null)
            {
                hiveNoText.setText(hive.getHiveNo());
                resultLayout.setVisibility(View.VISIBLE);

                // open the appropriate form

                String mode = prefs.getBarcodeOption();
                if (TextUtils.equals(mode, "details"))
                {
                    openDetails();
                }
                else if (TextUtils.equals(mode, "inspection"))
                {
                    openInspection();
                }
                else if (TextUtils.equals(mode, "voice"))
                {
                    openVoice();
                }
            }
            else
            {
                hiveNoText.setText("");
                resultLayout.setVisibility(View.INVISIBLE);
                // The not-found message is appended below the read-success line.
                details += "\n" + getString(R.string.nfc_hive_error);
            }

            detailsText.setText(details);
        }
    }

    // **********************************************************************************************

    private NdefMessage[] getNdefMessages(Intent intent)
    {
        // Parse the intent

        NdefMessage[] messages = null;
        // Returns null when the intent carries no NDEF messages; otherwise each parcel is cast to
        // an NdefMessage.
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMsgs != null)
        {
            messages = new NdefMessage[rawMsgs.length];
            for (int i = 0; i < rawMsgs.length; i++) {
                messages[i] = (NdefMessage) rawMsgs[i];
            }
        }

        return messages;
    }

    // **********************************************************************************************

    private void enableForegroundDispatch()
    {
        // Foreground dispatch gives this activity priority for tag scans while it is in the
        // foreground; the platform requires it to be enabled after onResume and disabled before
        // the activity leaves the foreground.
        if (nfcAdapter != null)
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray);
    }

    // **********************************************************************************************

    private void disableForegroundDispatch()
    {
        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(this);
    }

    // **********************************************************************************************

    private HiveRecord findHive(String hiveId)
    {
        HiveRecord hive;

        // The lookup is scoped by the current apiary id taken from preferences.
        String apiaryId = prefs.getCurrentApiaryId();

        // A new connection is opened for each lookup and closed right after the query.
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        hive = db.findHiveById(apiaryId, hiveId);
        db.close();

        return hive;
    }

    // **********************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hive_nfc);

        // set the toolbar

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // get the action bar

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // A close icon replaces the up arrow; selecting it still finishes the activity.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);

        // create the preferences

        prefs = new AppPreferences(this);

        // The preferences above and these views must exist before the launch intent is handled
        // below, because readTechTag and readNdefTag use both.
        detailsText = (TextView)findViewById(R.id.hive_nfc_details);
        resultLayout = (LinearLayout)findViewById(R.id.hive_nfc);
        hiveNoText = (TextView)findViewById(R.id.hive_nfc_no);

        infoText = (TextView)findViewById(R.id.hive_nfc_info);
        // Each shortcut forwards through its click handler to the open method for that form.
        infoText.setOnClickListener(v -> onDetailsClick(v));

        inspectionText = (TextView)findViewById(R.id.hive_nfc_inspection);
        inspectionText.setOnClickListener(v -> onInspectionClick(v));

        componentText = (TextView)findViewById(R.id.hive_nfc_component);
        componentText.setOnClickListener(v -> onComponentClick(v));

        graphText = (TextView)findViewById(R.id.hive_nfc_graph);
        graphText.setOnClickListener(v -> onGraphClick(v));

        noteText = (TextView)findViewById(R.id.hive_nfc_note);
        noteText.setOnClickListener(v -> onNoteClick(v));

        todoText = (TextView)findViewById(R.id.hive_nfc_todo);
        todoText.setOnClickListener(v -> onToDoClick(v));

        feedingText = (TextView)findViewById(R.id.hive_nfc_feeding);
        feedingText.setOnClickListener(v -> onFeedingClick(v));

        treatmentText = (TextView)findViewById(R.id.hive_nfc_treatment);
        treatmentText.setOnClickListener(v -> onTreatmentClick(v));

        // check intents to see if the user scanned an NFC tag when not running

        Intent intent = getIntent();

        // A launch caused by a tag scan is handled here, before the adapter check; an intent from
        // a normal launch matches neither action.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()))
        {
            readTechTag(intent);
        }

        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()))
        {
            readNdefTag(getIntent());
        }

        // check NFC adapter

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Without an adapter the activity finishes, and the dispatch fields stay null.
        if (nfcAdapter == null)
        {
            // fatal error
            Toast.makeText(this, getString(R.string.nfc_device_error), Toast.LENGTH_SHORT).show();
            finish();

            return;
        }

        if (!nfcAdapter.isEnabled())
        {
            // ask the user to enable NFC
            showNfcDisabled();
        }

        // create the pending intent and assign it against the NFC controller

        pendingIntent = PendingIntent.getActivity(this,0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_MUTABLE);
        // The pending intent above relaunches this activity with FLAG_ACTIVITY_SINGLE_TOP, so
        // scans while it is on top arrive in onNewIntent instead of opening a new instance. This
        // filter accepts only text/plain NDEF data. The intent is mutable because the system adds
        // the tag to it.
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try
        {
            ndef.addDataType("text/plain");
        }
        catch (IntentFilter.MalformedMimeTypeException ex)
        {
            // addDataType throws only for a malformed MIME type, which this fixed type string does
            // not trigger.
            throw new RuntimeException("fail", ex);
        }

        intentFiltersArray = new IntentFilter[] {ndef,};

        // Foreground dispatch uses the tech lists for ACTION_TECH_DISCOVERED; here a tag qualifies
        // if it supports Ndef.
        techListsArray = new String[][] { new String[] { Ndef.class.getName() }};
    }

    // **********************************************************************************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // create the menu

        getMenuInflater().inflate(R.menu.hive_nfc, menu);

        return true;
    }

    // **********************************************************************************************

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Scans received while the activity is on top are routed the same way as in onCreate; the
        // new intent is not stored with setIntent, so getIntent still returns the launch intent.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()))
        {
            readTechTag(intent);
        }

        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()))
        {
            readNdefTag(intent);
        }
    }

    // **********************************************************************************************

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_tip)
        {
            showTip();

            return true;
        }

        if (id == R.id.action_options)
        {
            showBarcodeOptions();

            return true;
        }

        if (id == R.id.action_share)
        {
            shareApp();

            return true;
        }

        if (id == android.R.id.home)
        {
            // The close icon finishes the activity.
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // **********************************************************************************************

    @Override
    public void onPause()
    {
        super.onPause();
        // Dispatch is disabled on every pause and enabled again in onResume, keeping the two calls
        // paired.
        disableForegroundDispatch();
    }

    // **********************************************************************************************

    @Override
    public void onResume() {
        super.onResume();
        enableForegroundDispatch();
    }

    // **********************************************************************************************
}
