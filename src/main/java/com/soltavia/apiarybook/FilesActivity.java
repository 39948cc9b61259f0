/*
 * Lets the user pick an image file belonging to an apiary and returns the pick to the calling
 * activity. Images of type "image" are listed from the database into a grid whose MediaAdapter is
 * given the media folder under external storage. Loading waits for storage write permission:
 * onCreate checks it, requests it when it is missing (first showing a rationale dialog if the
 * system asks for one), and onRequestPermissionsResult loads once it is granted. Tapping a grid
 * item finishes with RESULT_OK and the file's id and name as extras.
 */
package com.soltavia.apiarybook;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.soltavia.apiarybook.adapter.MediaAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.ApiaryFile;
import com.soltavia.apiarybook.util.PermissionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilesActivity extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Source of the tapped item in itemClickListener.
     */
    private GridView gridView;
    /**
     * Replaced by each load; the adapter holds the items the grid shows.
     */
    private List<ApiaryFile> files;
    private ArrayAdapter<ApiaryFile> adapter;
    /**
     * Apiary whose files are listed; from the intent extra "id" or the saved state.
     */
    private String apiaryId;

    /**
     * Returns the tapped file to the caller. Any exception while reading the item is swallowed, so
     * a failed tap leaves the picker open.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            try {
                ApiaryFile file = (ApiaryFile) gridView.getItemAtPosition(position);
                returnSelectedFile(file.getId(), file.getFileName());
            } catch (Exception ex) {
                // do nothing...
            }
        }
    };

    /**
     * Loads images at once if write permission is already granted; otherwise starts the request
     * flow and the load happens in onRequestPermissionsResult.
     */
    private void checkStoragePermission() {

        // Check if the permissions have been granted
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // if no permissions, request for permissions otherwise load files
        if (permission != PackageManager.PERMISSION_GRANTED) {
            Log.i("FilesActivity", "Storage permissions has NOT been granted. Requesting permissions.");
            requestStoragePermission();
        }
        else {
            loadImages("image");
        }

    }

    /**
     * Replaces the grid contents with the apiary's files of the given type. The filter arguments
     * passed as null and the sort direction "DESC" go straight to listFiles. The adapter is
     * cleared first, so a second load doesn't duplicate items.
     */
    private void loadImages(String fileType) {

        ApiaryDatabase apiaryDataSource = new ApiaryDatabase(this);
        apiaryDataSource.openDatabase();
        files = apiaryDataSource.listFiles(apiaryId, null, fileType, null, null, null, "DESC");
        apiaryDataSource.close();

        adapter.clear();

        for (ApiaryFile file : files) {
            adapter.add(file);
        }

    }

    /**
     * Either shows the rationale dialog, whose OK button sends the request, or requests at once.
     * Both paths use request code 4412, which onRequestPermissionsResult checks.
     */
    private void requestStoragePermission() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // For example if the user has previously denied the permission.
            Log.i("FilesActivity",
                    "Displaying storage permission rationale to provide additional context.");

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Request the permission. The result will be received in onRequestPermissionsResult().
                    ActivityCompat.requestPermissions(FilesActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            4412);
                    dialog.dismiss();
                }
            };

            // Cancel only closes the dialog; no request is sent and the grid stays empty.
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };

            showRationale(getString(R.string.permission_storage_rationale), this,
                    listener, cancelListener);

        } else {

            // Storage permission has not been granted yet. Request it directly.
            Log.i("FilesActivity", "Storage permissions have not been granted yet. Request them directly.");
            // Request the permission. The result will be received in onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    4412);
        }

    }

    /**
     * Hands the file id and name back under "fileid" and "filename" with RESULT_OK, then closes
     * this screen.
     */
    private void returnSelectedFile(String fileId, String filename) {

        Intent returnIntent = new Intent();
        returnIntent.putExtra("fileid", fileId);
        returnIntent.putExtra("filename", filename);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Builds and shows an OK/Cancel dialog with the files title and photo icon, using the given
     * activity as context; the two listeners decide what each button does.
     */
    private static void showRationale(String message, Activity context,
                                      DialogInterface.OnClickListener proceedListener,
                                      DialogInterface.OnClickListener cancelListener){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.files_title);
        builder.setIcon(R.drawable.ic_photo);
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.dialog_ok), proceedListener);
        builder.setNegativeButton(context.getString(R.string.dialog_cancel), cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The close icon replaces the back arrow; home still just finishes without a result.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);

        Intent intent = getIntent();
        apiaryId = intent.getStringExtra("id");

        // A saved apiary id overrides the intent extra after recreation.
        if (savedInstanceState != null){
            apiaryId = savedInstanceState.getString("apiary_id_saved");
        }

        File apiaryFolder = new File(Environment.getExternalStorageDirectory(), "ApiaryBook");
        File mediaFolder = new File(apiaryFolder, "Media");

        // Starts empty so the list exists before any load.
        files = new ArrayList<>();

        // The adapter must exist before checkStoragePermission below, because loadImages fills it.
        adapter = new MediaAdapter(this, R.layout.item_image, mediaFolder.getAbsolutePath());

        gridView = findViewById(R.id.files_gridView);
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setAdapter(adapter);

        // Check permissions and load images
        checkStoragePermission();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.files_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Results for other request codes are ignored.
        if (requestCode == 4412) {
            // Check if the only required permission has been granted
            if (PermissionUtils.allGranted(grantResults)) {
                Toast.makeText(this, R.string.permission_storage_granted,
                        Toast.LENGTH_LONG).show();
                loadImages("image");
            } else {
                // On denial the grid stays empty; nothing asks again until the activity is
                // recreated.
                Toast.makeText(this, R.string.permissions_not_granted,
                        Toast.LENGTH_LONG).show();
            }

        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keeps the apiary id so the same files are listed after recreation.
        savedInstanceState.putString("apiary_id_saved", apiaryId);
        super.onSaveInstanceState(savedInstanceState);
    }

}
