/*
 * Scans a code, matches it to a hive of the currently selected apiary and sends the user to a hive
 * screen. onCreate launches the camera screen on first creation, and the scan button repeats it.
 * onActivityResult hands a decoded value to onScanned, which looks the hive up through findHive,
 * shows what was found, then reads the stored barcode option to open one screen directly or to
 * show a chooser. open builds each intent with the extras its target expects, and the options menu
 * opens the dialog for that option.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.dialog.BarcodeOptionDialog;
import com.soltavia.apiarybook.model2.HiveRecord;
import com.soltavia.apiarybook.util.AppPreferences;

// **********************************************************************************************

/**
 * Finds a hive of the current apiary by scanning its code (the QR code shown on the hive's
 * details, or its number) with BarcodeCaptureActivity. What follows a match is the barcode
 * option: open the details, an inspection or the voice screen, or ("actions") offer a choice.
 */
public class BarcodeActivity extends AppCompatActivity
{
    /**
     * Request code for the capture screen; onActivityResult drops any result carrying another
     * code.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;

    private AppPreferences prefs = null;
    private TextView detailsText;

    // **********************************************************************************************

    private void scan()
    {
        Intent intent = new Intent(this, BarcodeCaptureActivity.class);
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", false);
        startActivityForResult(intent, RC_BARCODE_CAPTURE);
    }

    // **********************************************************************************************

    private HiveRecord findHive(String code)
    {
        // Each lookup opens and closes its own connection; the search is limited to the apiary id
        // stored in preferences when the scan completes.
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        HiveRecord hive = db.findHiveByCodeOrNo(prefs.getCurrentApiaryId(), code);
        db.close();

        return hive;
    }

    // **********************************************************************************************

    private void open(Class<?> screen, HiveRecord hive)
    {
        // hive must be non-null here; both callers pass only a record that findHive actually
        // returned.
        Intent intent = new Intent(this, screen);
        // The details screen takes the id as "id", the record screens take "hiveid" and "hiveno".
        if (screen == HiveDetailsActivity.class)
        {
            intent.putExtra("id", hive.getId());
        }
        else
        {
            intent.putExtra("hiveid", hive.getId());
            intent.putExtra("hiveno", hive.getHiveNo());
        }
        startActivity(intent);
    }

    // **********************************************************************************************

    private void showActions(HiveRecord hive)
    {
        // In the order of the barcode_actions titles.
        final Class<?>[] screens = {HiveDetailsActivity.class, HiveInspectionActivity.class,
                HiveComponentActivity.class, HiveGraphActivity.class, NoteActivity.class,
                ToDoActivity.class, FeedingActivity.class, TreatmentActivity.class};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(hive.getHiveNo());
        builder.setIcon(R.drawable.ic_barcode);
        // which is the tapped row's index into screens, so barcode_actions and this array must
        // keep the same length and order; a title list longer than eight would index past the
        // array.
        builder.setItems(R.array.barcode_actions, (dialog, which) -> open(screens[which], hive));
        // The cancel button needs no action, since AlertDialog closes itself when one of its
        // buttons is pressed.
        builder.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> { });
        builder.create().show();
    }

    // **********************************************************************************************

    private void onScanned(String code)
    {
        HiveRecord hive = findHive(code);
        if (hive == null)
        {
            // The raw scanned value goes into the message, so the user sees what was read when no
            // hive of this apiary matches it.
            detailsText.setText(getString(R.string.barcode_hive_error, code));
            return;
        }

        detailsText.setText(getString(R.string.barcode_hive, hive.getHiveNo()));

        // TextUtils.equals tolerates null, so an unset option, or any value other than details,
        // inspection or voice, falls through to the chooser.
        String option = prefs.getBarcodeOption();
        if (TextUtils.equals(option, "details"))
        {
            open(HiveDetailsActivity.class, hive);
        }
        else if (TextUtils.equals(option, "inspection"))
        {
            open(HiveInspectionActivity.class, hive);
        }
        else if (TextUtils.equals(option, "voice"))
        {
            open(VoiceActivity.class, hive);
        }
        else
        {
            showActions(hive);
        }
    }

    // **********************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        prefs = new AppPreferences(this);

        detailsText = (TextView) findViewById(R.id.barcode_details);
        Button scanButton = (Button) findViewById(R.id.barcode_button_scan);
        scanButton.setOnClickListener((View v) -> scan());

        // The camera opens at once; a recreated screen keeps the result it shows.
        if (savedInstanceState == null)
        {
            scan();
        }
    }

    // **********************************************************************************************

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes stop here, after the superclass has seen them.
        if (requestCode != RC_BARCODE_CAPTURE)
        {
            return;
        }

        // The extra is read only when an intent came back; without one barcode stays null and the
        // no-result text is shown.
        Barcode barcode = data != null ? (Barcode) data.getParcelableExtra("Barcode") : null;
        if (resultCode == CommonStatusCodes.SUCCESS && barcode != null)
        {
            // rawValue is the decoded text, matched against both the hive code and the hive
            // number.
            onScanned(barcode.rawValue);
        }
        else
        {
            detailsText.setText(R.string.barcode_none);
        }
    }

    // **********************************************************************************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.barcode, menu);

        return true;
    }

    // **********************************************************************************************

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_options)
        {
            // The tag names the dialog fragment in the fragment manager.
            new BarcodeOptionDialog().show(getSupportFragmentManager(), "BarcodeOptionDialogFragment");

            return true;
        }

        if (id == android.R.id.home)
        {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // **********************************************************************************************
}
