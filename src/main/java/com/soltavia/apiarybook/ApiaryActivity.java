package com.soltavia.apiarybook;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.Apiary;
import com.soltavia.apiarybook.model2.ApiaryFileRef;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CoordinateValidator;
import com.soltavia.apiarybook.util.KeyboardUtils;

import java.io.File;

/**
 * Add or edit form for an apiary. Without an "id" extra it adds a new apiary; after the first save
 * apiaryId holds the new id, so later saves update that record instead of inserting again.
 */
public class ApiaryActivity extends AppCompatActivity {

    /**
     * Every row of these tables belongs to one apiary through its apiaryid column, and
     * ApiaryDatabase.deleteApiary removes them together with the apiary.
     */
    private static final String[] APIARY_TABLES = {"beehives", "pastoraltrips", "treatments",
            "veterinarychecks", "harvests", "todos", "notes", "feedings", "inventory", "files",
            "hiveweights", "events", "financials", "forages", "apiaryfiles", "varroamites",
            "rearings", "rearingevents"};

    private String apiaryId;
    private EditText nameEdit;
    private EditText addressEdit;
    private EditText latitudeEdit;
    private EditText longitudeEdit;
    private EditText descriptionEdit;
    private EditText ownerEdit;
    private EditText ownerAddressEdit;
    private EditText ownerPhoneEdit;
    private EditText ownerIdEdit;
    private Button deleteButton;
    private Button pictureButton;
    private ImageView pictureImage;
    private AppPreferences settings = null;

    private Apiary findApiary(String id) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        Apiary apiary = db.findApiary(id);
        db.close();
        return apiary;
    }

    private Apiary insertApiary(Apiary apiary) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        Apiary newApiary = db.insertApiary(apiary);
        db.close();
        return newApiary;
    }

    private void updateApiary(Apiary apiary) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        db.updateApiary(apiary);
        db.close();
    }

    private String findFileName(String id) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        String fileName = db.findFileName(id);
        db.close();
        return fileName;
    }

    /**
     * updateApiaryFile matches by apiaryid, so it changes no row until the first picture has been
     * linked by insertApiaryFile.
     */
    private void savePicture(String fileId) {
        ApiaryFileRef apiaryFile = new ApiaryFileRef();
        apiaryFile.setApiaryId(apiaryId);
        apiaryFile.setFileId(fileId);
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        if (db.updateApiaryFile(apiaryFile) == 0) {
            db.insertApiaryFile(apiaryFile);
        }
        db.close();
    }

    /**
     * The file is read from ApiaryBook/Media under external storage, where the apiary's files are
     * kept. Without a picture the view stays empty.
     */
    private void showPicture() {
        String fileName = findFileName(apiaryId);
        if (fileName != null) {
            File mediaFolder = new File(new File(Environment.getExternalStorageDirectory(), "ApiaryBook"), "Media");
            Glide.with(this).load(Uri.fromFile(new File(mediaFolder, fileName))).into(pictureImage);
        }
    }

    private void deleteApiary(String id) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        db.deleteApiary(Integer.parseInt(id));
        db.close();
    }

    /**
     * The rows of the apiary are looked up for the sync log, so this runs before the local delete.
     */
    private void syncDelete(String id) {
        SyncManager sm = new SyncManager(this);
        sm.logDelete("apiaries", id);
        for (String table : APIARY_TABLES) {
            sm.logDeletes(table, "apiaryid", id);
        }
    }

    private void onSaveClicked(View view) {
        KeyboardUtils.hideKeyboard(this);

        String lat = latitudeEdit.getText().toString();
        String lon = longitudeEdit.getText().toString();

        if (TextUtils.isEmpty(nameEdit.getText().toString())) {
            Toast.makeText(this, getString(R.string.apiary_name_required), Toast.LENGTH_SHORT).show();
        } else if ((!TextUtils.isEmpty(lat) || !TextUtils.isEmpty(lon)) && !CoordinateValidator.isValidCoordinates(lat, lon)) {
            // Both coordinates empty saves with no location; otherwise both must be valid.
            Toast.makeText(this, getString(R.string.apiary_coordinates_error), Toast.LENGTH_SHORT).show();
        } else {
            saveApiary();
        }
    }

    private void saveApiary() {
        Apiary apiary = new Apiary();
        apiary.setId(apiaryId);
        apiary.setApiary(nameEdit.getText().toString());
        apiary.setAddress(addressEdit.getText().toString());
        apiary.setLatitude(latitudeEdit.getText().toString());
        apiary.setLongitude(longitudeEdit.getText().toString());
        apiary.setDescription(descriptionEdit.getText().toString());
        apiary.setOwner(ownerEdit.getText().toString());
        apiary.setOwnerAddress(ownerAddressEdit.getText().toString());
        apiary.setOwnerPhone(ownerPhoneEdit.getText().toString());
        apiary.setOwnerId(ownerIdEdit.getText().toString());

        SyncManager sm = new SyncManager(this);
        int message;
        if (apiaryId == null) {
            Apiary newApiary = insertApiary(apiary);
            apiaryId = newApiary.getId();
            sm.logCreate("apiaries", apiaryId, newApiary);
            deleteButton.setVisibility(View.VISIBLE);
            pictureButton.setVisibility(View.VISIBLE);
            message = R.string.dialog_saved;
        } else {
            updateApiary(apiary);
            sm.logUpdate("apiaries", apiaryId, apiary);
            message = R.string.dialog_updated;
        }

        // The drawer rebuilds its apiary list and header on the next resume.
        settings.setApiariesRefresh(true);

        Toast.makeText(this, getString(message), Toast.LENGTH_SHORT).show();
    }

    private void onDeleteClicked(View view) {
        if (apiaryId != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.dialog_sure));
            builder.setPositiveButton(getString(R.string.dialog_yes), (dialog, which) -> onDeleteConfirmed(dialog, which));
            builder.setNegativeButton(getString(R.string.dialog_no), (dialog, which) -> dialog.dismiss());
            builder.create().show();
        }
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        syncDelete(apiaryId);
        deleteApiary(apiaryId);
        // "0" is no apiary: the dashboard then selects another one or asks for the first.
        if (apiaryId.equals(settings.getCurrentApiaryId())) {
            settings.setCurrentApiaryId("0");
        }
        settings.setApiariesRefresh(true);
        dialog.dismiss();
        finish();
    }

    /**
     * Request code 4239 must match the one checked in onActivityResult. ReportMapActivity answers
     * with RESULT_CANCELED and the "Latitude" and "Longitude" extras.
     */
    private void openMap(View view) {
        Intent intent = new Intent(this, ReportMapActivity.class);
        intent.putExtra("mode", "edit");
        intent.putExtra("name", nameEdit.getText().toString());
        intent.putExtra("lat", latitudeEdit.getText().toString());
        intent.putExtra("lon", longitudeEdit.getText().toString());
        startActivityForResult(intent, 4239);
    }

    /**
     * Request code 4240 must match the one checked in onActivityResult. FilesActivity lists the
     * images of the apiary given as "id" and answers with RESULT_OK and the "fileid" extra.
     */
    private void openFiles(View view) {
        Intent intent = new Intent(this, FilesActivity.class);
        intent.putExtra("id", apiaryId);
        startActivityForResult(intent, 4240);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4239 && resultCode == RESULT_CANCELED && data != null) {
            latitudeEdit.setText(data.getStringExtra("Latitude"));
            longitudeEdit.setText(data.getStringExtra("Longitude"));
        } else if (requestCode == 4240 && resultCode == RESULT_OK && data != null) {
            savePicture(data.getStringExtra("fileid"));
            showPicture();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apiary);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        settings = new AppPreferences(this);

        apiaryId = getIntent().getStringExtra("id");
        // The saved id wins over the extra, so an apiary inserted before a recreation is updated
        // afterwards, not inserted again.
        if (savedInstanceState != null) {
            apiaryId = savedInstanceState.getString("apiary_id_saved");
        }

        nameEdit = findViewById(R.id.apiary_name);
        addressEdit = findViewById(R.id.apiary_address);
        latitudeEdit = findViewById(R.id.apiary_latitude);
        longitudeEdit = findViewById(R.id.apiary_longitude);
        descriptionEdit = findViewById(R.id.apiary_description);
        ownerEdit = findViewById(R.id.apiary_owner);
        ownerAddressEdit = findViewById(R.id.apiary_owner_address);
        ownerPhoneEdit = findViewById(R.id.apiary_owner_phone);
        ownerIdEdit = findViewById(R.id.apiary_owner_id);
        pictureImage = findViewById(R.id.apiary_picture);

        if (apiaryId != null) {
            Apiary apiary = findApiary(apiaryId);
            nameEdit.setText(apiary.getApiary());
            addressEdit.setText(apiary.getAddress());
            latitudeEdit.setText(apiary.getLatitude());
            longitudeEdit.setText(apiary.getLongitude());
            descriptionEdit.setText(apiary.getDescription());
            ownerEdit.setText(apiary.getOwner());
            ownerAddressEdit.setText(apiary.getOwnerAddress());
            ownerPhoneEdit.setText(apiary.getOwnerPhone());
            ownerIdEdit.setText(apiary.getOwnerId());
            showPicture();
        }

        Button saveButton = findViewById(R.id.apiary_button_save);
        saveButton.setOnClickListener(this::onSaveClicked);

        Button mapButton = findViewById(R.id.apiary_button_map);
        mapButton.setOnClickListener(this::openMap);

        deleteButton = findViewById(R.id.apiary_button_delete);
        deleteButton.setOnClickListener(this::onDeleteClicked);
        // Only an existing apiary can be deleted.
        deleteButton.setVisibility(apiaryId != null ? View.VISIBLE : View.GONE);

        pictureButton = findViewById(R.id.apiary_button_picture);
        pictureButton.setOnClickListener(this::openFiles);
        // The picture is one of the apiary's files, so it is chosen once the apiary has an id.
        pictureButton.setVisibility(apiaryId != null ? View.VISIBLE : View.GONE);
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
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("apiary_id_saved", apiaryId);
        super.onSaveInstanceState(outState);
    }
}
