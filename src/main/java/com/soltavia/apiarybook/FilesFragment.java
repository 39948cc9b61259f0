/*
 * Lists, imports, captures, opens, shares and deletes media files for the current apiary and an
 * optional hive, keeping the files in an ApiaryBook/Media folder on external storage and one row
 * per file in ApiaryDatabase. Every user action first stores a string in pendingAction and calls
 * requestPermissionsForAction, which either runs the action at once or asks for storage or
 * camera-plus-storage permission; onRequestPermissionsResult later resumes the same pendingAction.
 * createMediaFile writes each new file name into the shared fileName field, and onActivityResult
 * reaches onFileSaved, which stores that name in the database, logs it with SyncManager and
 * reloads the grid. A file name must therefore be generated before its result is handled. Deleting
 * goes the other way: it removes the database row, logs a remote delete, removes the file on disk
 * and drops the grid entry.
 */
package com.soltavia.apiarybook;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.soltavia.apiarybook.adapter.MediaAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.ApiaryFile;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CameraHelper;
import com.soltavia.apiarybook.util.DeviceFeatures;
import com.soltavia.apiarybook.util.PermissionUtils;
import com.google.android.material.snackbar.Snackbar;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragment whose state lives in fields: view references set in onCreateView, hive arguments read
 * in onCreate, and the pending action and last generated file name, which must outlive the trip to
 * an external activity and back.
 */
public class FilesFragment extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = "FilesFragment";
    /**
     * The two permission request codes tell onRequestPermissionsResult which flow to finish:
     * storage only (251) or camera together with storage (250).
     */
    private static final int STORAGE_PERMISSIONS_REQUEST_CODE = 251;
    private static final int CAM_STORAGE_PERMISSIONS_REQUEST_CODE = 250;
    /**
     * Activity request codes route onActivityResult and choose the file type that onFileSaved
     * stores, so the five values must stay distinct.
     */
    private static final int REQUEST_GALLERY_IMAGE = 679;
    private static final int REQUEST_GALLERY_VIDEO = 678;
    private static final int IMAGE_CAPTURE_REQUEST_CODE = 680;
    private static final int VIDEO_CAPTURE_REQUEST_CODE = 681;
    private static final int AUDIO_REQUEST_CODE = 682;

    /**
     * Possible values of pendingAction; they are compared with TextUtils.equals, so a null
     * pendingAction matches none of them and triggers nothing.
     */
    private static final String ACTION_READ_LIST = "readList";
    private static final String ACTION_PICK_IMAGE = "pickImage";
    private static final String ACTION_PICK_VIDEO = "pickVideo";
    private static final String ACTION_TAKE_IMAGE = "takeImage";
    private static final String ACTION_TAKE_VIDEO = "takeVideo";
    private static final String ACTION_TAKE_AUDIO = "takeAudio";

    /**
     * Set in onAttach and cleared in onDetach; onResume checks it for null before updating the
     * title.
     */
    private TitleListener host;
    /**
     * Created in onCreateView; loadFiles and onFileSaved read the current apiary id from it, so
     * they only work after the view exists.
     */
    private AppPreferences session = null;
    private GridView gridView;
    /**
     * Replaced on every loadFiles; removeFile takes items out of it and uses its size for the
     * counter text.
     */
    private List<ApiaryFile> fileList;
    private ArrayAdapter<ApiaryFile> fileAdapter;
    /**
     * Built in onCreateView as ApiaryBook/Media under external storage; every open, share, delete
     * and create resolves file names against this folder.
     */
    private File mediaStorageDir;
    /**
     * Bare name, without a path, of the file most recently produced by createMediaFile;
     * onFileSaved stores exactly this value, whether the file came from a camera or was copied in.
     */
    private String fileName;
    /**
     * Both come from the fragment arguments and may be null; hiveId filters the listing and tags
     * new files, hiveNo only prefixes the counter text.
     */
    private String hiveId;
    private String hiveNo;
    /**
     * Null lists every type; otherwise one of "image", "video" or "audio", passed unchanged to the
     * database query.
     */
    private String typeFilter;
    /**
     * Remembers which action started a permission request so that the same action can run once
     * permission is granted.
     */
    private String pendingAction;
    /**
     * True only when requestStoragePermission has just shown its rationale dialog; on denial the
     * settings dialog is then skipped, so the user does not see two explanations for one request.
     */
    private boolean showStorageRationale = false;

    private Button galleryButton;
    private Button imageCaptureButton;
    private Button videoCaptureButton;
    private Button audioButton;
    private TextView zeroText;
    private RelativeLayout layout;

    /**
     * Opens the tapped file in an external viewer; any exception thrown while reading the item or
     * opening it is discarded, so a failed tap simply does nothing.
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            try {
                ApiaryFile item = (ApiaryFile) gridView.getItemAtPosition(arg2);
                openFile(item.getFileName(), item.getFileType());
            } catch (Exception e) {
                // DO NOTHING
            }
        }
    };

    /**
     * Adds the permission to the list only when it is not yet granted and then reports whether a
     * rationale should be shown; a granted permission leaves the list untouched and returns false,
     * so the caller uses the list size to decide whether to ask and the result to build the
     * message.
     */
    private boolean addPermissionIfNeeded(List<String> permissions, String permission) {
        if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(permission);
            return ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);
        }
        return false;
    }

    /**
     * Two independent checks: the first handles the actions that need only storage (list, pick
     * image, pick video, record audio), the second handles camera capture. Each action string
     * belongs to exactly one group, so at most one branch acts per call.
     */
    private void requestPermissionsForAction() {
        // Ensure storage permissions are granted. If they are denied, show a dialog and request them.
        if (!TextUtils.equals(pendingAction, ACTION_READ_LIST)
                && !TextUtils.equals(pendingAction, ACTION_PICK_IMAGE)
                && !TextUtils.equals(pendingAction, ACTION_PICK_VIDEO)
                && !TextUtils.equals(pendingAction, ACTION_TAKE_AUDIO)) {
            // storage permission is NOT needed
        } else {
            // Determine if storage permissions have not been granted
            int permissionSTATE = ContextCompat.checkSelfPermission(getActivity(),
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Missing storage permission hands control to requestStoragePermission; the pending
            // action then runs from onRequestPermissionsResult, not here.
            if (permissionSTATE != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Storage permissions has NOT been granted. Requesting permissions.");
                requestStoragePermission();
            } else if (TextUtils.equals(pendingAction, ACTION_READ_LIST)) {
                loadFiles(typeFilter);
            } else if (TextUtils.equals(pendingAction, ACTION_TAKE_AUDIO)) {
                launchAudioRecorder();
            } else if (TextUtils.equals(pendingAction, ACTION_PICK_IMAGE)) {
                launchImagePicker();
            } else if (TextUtils.equals(pendingAction, ACTION_PICK_VIDEO)) {
                launchVideoPicker();
            }
        }

        // Determine if camera permissions are not been granted.
        if (!TextUtils.equals(pendingAction, ACTION_TAKE_IMAGE)
                && !TextUtils.equals(pendingAction, ACTION_TAKE_VIDEO)) {
            // camera permission is NOT needed
        } else {
            // Determine if storage and camera permissions have not been granted
            // Create a list of permissions to request

            List<String> permissions = new ArrayList<>();
            // Collects explanation text only for the permissions whose rationale Android says
            // should be shown.
            String rationaleMessage = "";

            // Camera is checked before storage, so camera text comes first; for example, when both
            // need a rationale, the message is the camera text, a blank line, then the storage
            // text.
            if (addPermissionIfNeeded(permissions,
                                      Manifest.permission.CAMERA)) {
                rationaleMessage += getString(R.string.permission_camera_rationale2) + "\n\n";
            }
            if (addPermissionIfNeeded(permissions,
                                      Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                rationaleMessage += getString(R.string.permission_storage_rationale);
            }

            // At least one permission is denied, request it
            if (permissions.size() > 0) {
                // At least one of camera or storage is missing; a non-empty rationale means an
                // explanation dialog comes before the system request.
                Log.i(TAG, "Storage or camera permissions have NOT been granted. Requesting permissions.");
                // Show Permission dialog
                if (!TextUtils.isEmpty(rationaleMessage)) {
                    // Provide additional rationale to the user. This would happen if the user denied the
                    // request previously, but didn't check the "Don't ask again" checkbox.
                    showPermissionDialog(rationaleMessage, getActivity(),
                                         new DialogInterface.OnClickListener() {
                                             // Confirming asks only for the permissions still
                                             // missing; the answer arrives under the
                                             // camera-plus-storage request code.
                                             @Override public void onClick(DialogInterface dialog, int which) {
                                                 // Request the missing permissions
                                                 requestPermissions(
                                                         permissions.toArray(new String[permissions.size()]),
                                                         CAM_STORAGE_PERMISSIONS_REQUEST_CODE);
                                                 dialog.dismiss();
                                             }
                                         }, new DialogInterface.OnClickListener() {
                                             // Cancelling just closes the dialog: pendingAction
                                             // stays set, but the capture is not launched.
                                             @Override public void onClick(DialogInterface dialog, int which) {
                                                 dialog.dismiss();
                                             }
                                         });
                } else {
                    // Camera or storage permissions have not been granted yet. Request them directly.
                    Log.i(TAG, "Storage or camera permissions have not been granted yet. Request them directly.");
                    // No rationale is due either on a first request or after "don't ask again"; in
                    // the latter case the system denies at once and onRequestPermissionsResult
                    // offers the settings screen.
                    requestPermissions(
                            permissions.toArray(new String[permissions.size()]),
                            CAM_STORAGE_PERMISSIONS_REQUEST_CODE);
                }
            } else {
                // Permissions are granted, launch Camera
                if (TextUtils.equals(pendingAction, ACTION_TAKE_IMAGE)) {
                    // Both camera and storage are granted, so the matching capture starts without
                    // any dialog.
                    launchImageCapture();
                } else if (TextUtils.equals(pendingAction, ACTION_TAKE_VIDEO)) {
                    launchVideoCapture();
                }
            }
        }
    }

    /**
     * Used after a storage denial: empties the list and grid and shows the plain zero text,
     * without the hive or type prefix that loadFiles adds.
     */
    private void clearFileList() {
        // Clear list of files
        fileList = new ArrayList<>();
        fileAdapter.clear();
        zeroText.setText(getString(R.string.files_zero));
    }

    /**
     * Opens and closes its own database connection per call and returns the record produced by
     * insertFile; onFileSaved relies on that returned record carrying the new id.
     */
    private ApiaryFile insertFileRecord(ApiaryFile file) {
        ApiaryDatabase dbManager = new ApiaryDatabase(getActivity());
        dbManager.openDatabase();
        ApiaryFile file2 = dbManager.insertFile(file);
        dbManager.close();
        return file2;
    }

    /**
     * The stored date is formatted as a two-digit day, a two-digit month and a four-digit year,
     * separated by slashes, in the device locale, so it has no time part.
     */
    private void onFileSaved(int request) {
        SimpleDateFormat timeStamp = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        String cDate = timeStamp.format(new Date());
        String apiaryId = session.getCurrentApiaryId();

        ApiaryFile file = new ApiaryFile();
        file.setFileName(fileName);

        // The request code decides the stored type: both gallery and camera images become "image",
        // both video paths become "video", the recorder becomes "audio"; any other code leaves the
        // type unset.
        switch (request) {
        case REQUEST_GALLERY_IMAGE:
            file.setFileType("image");
            break;
        case REQUEST_GALLERY_VIDEO:
            file.setFileType("video");
            break;
        case IMAGE_CAPTURE_REQUEST_CODE:
            file.setFileType("image");
            break;
        case VIDEO_CAPTURE_REQUEST_CODE:
            file.setFileType("video");
            break;
        case AUDIO_REQUEST_CODE:
            file.setFileType("audio");
            break;
        }

        file.setFileDate(cDate);
        // A file saved from this screen belongs to the apiary and hive only, not to a note.
        file.setNoteId(null);
        file.setHiveId(hiveId);
        file.setApiaryId(apiaryId);

        // The insert must come first so that the sync log receives the id assigned by the
        // database; the reload then makes the new row appear in the grid.
        ApiaryFile file2 = insertFileRecord(file);
        logFileCreate(file2);
        // Reloads with the current filter, so a new video saved while the filter is "image" is
        // stored and counted in the database but not shown.
        loadFiles(typeFilter);
    }

    /**
     * Records the new row for sync under the "files" table name with its id and the full record.
     */
    private void logFileCreate(ApiaryFile file) {
        new SyncManager(getActivity()).logCreate("files", file.getId(), file);
    }

    /**
     * Removes only the database row; the file on disk and the grid are handled by removeFile.
     */
    private void deleteRecord(int id) {
        ApiaryDatabase dbManager = new ApiaryDatabase(getActivity());
        dbManager.openDatabase();
        dbManager.deleteFile(id);
        dbManager.close();
    }

    /**
     * Steps run in order: database row, sync delete log, disk file, then the in-memory list and
     * adapter. A non-numeric id makes parseInt throw before anything changes; a failure in a later
     * step shows the error toast after the earlier steps have already taken effect.
     */
    private void removeFile(ApiaryFile file) {
        try {
            deleteRecord(Integer.parseInt(file.getId()));
            deleteRemote(file.getId());
            // The boolean result is ignored, so a file already missing from disk still leaves the
            // grid and counter updated.
            deleteFromDisk(file.getFileName());
            fileList.remove(file);
            fileAdapter.remove(file);
            fileAdapter.notifyDataSetChanged();
            String zeroNo;
            // Counter text here has no hive or type prefix, unlike the one built by loadFiles.
            if (fileList.size() == 0) {
                zeroNo = "" + getString(R.string.files_zero);
            } else {
                zeroNo = "" + fileList.size() + " " + getString(R.string.files_no);
            }
            zeroText.setText(zeroNo);
            Toast.makeText(getActivity(),
                           getString(R.string.action_file_deleted),
                           Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(getActivity(), getString(R.string.dialog_error),
                           Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Returns true only when the media folder exists, the file exists and File.delete succeeds;
     * every other case returns false without throwing.
     */
    private boolean deleteFromDisk(String fileName) {
        if (mediaStorageDir.isDirectory()) {
            String Film = mediaStorageDir.getAbsolutePath() + "/" + fileName;
            File file = new File(Film);
            if (file.exists()) {
                return file.delete();
            }
        }
        return false;
    }

    /**
     * Only queues a delete for the "files" table with SyncManager; no local data is touched here.
     */
    private void deleteRemote(String fileId) {
        new SyncManager(getActivity()).logDelete("files", fileId);
    }

    /**
     * ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for content that can be opened as a stream,
     * which onActivityResult needs in order to copy it; if no app handles the intent, nothing
     * happens and no message is shown.
     */
    private void launchImagePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_GALLERY_IMAGE);
        }
    }

    /**
     * Same as the image picker but limited to video types; the result is handled under
     * REQUEST_GALLERY_VIDEO.
     */
    private void launchVideoPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");

        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_GALLERY_VIDEO);
        }
    }

    /**
     * No output location is given to the recorder; onActivityResult reads the URI it returns and
     * copies that content into the media folder.
     */
    private void launchAudioRecorder() {
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(intent, AUDIO_REQUEST_CODE);
        }
    }

    /**
     * getMediaUri sets fileName before the camera starts, and the camera app writes straight to
     * that content URI; on success onFileSaved stores the same name. A null URI means storage is
     * not mounted or the folder could not be created.
     */
    private void launchImageCapture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri outputUri = getMediaUri(1, "jpg");
        if (outputUri == null) {
            Toast.makeText(getActivity(), getString(R.string.files_image_failed),
                           Toast.LENGTH_LONG).show();
            return;
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        // Lets the camera app write to the FileProvider URI, which it could not open otherwise.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // If no camera app handles the intent, nothing is launched and no result will ever arrive.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(intent, IMAGE_CAPTURE_REQUEST_CODE);
        }
    }

    private void launchVideoCapture() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Type 2 makes createMediaFile use the VID_ prefix, and the container extension is fixed
        // to mp4.
        Uri outputUri = getMediaUri(2, "mp4");
        if (outputUri == null) {
            Toast.makeText(getActivity(), getString(R.string.files_video_failed),
                           Toast.LENGTH_LONG).show();
            return;
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // In MediaStore, a quality of 1 requests high quality and 0 requests low quality.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(intent, VIDEO_CAPTURE_REQUEST_CODE);
        }
    }

    /**
     * For content URIs the extension comes from the resolver's MIME type, so "image/jpeg" gives
     * "jpg"; for other schemes it is taken from the end of the URI string. It can be null, and
     * every caller then supplies a default.
     */
    private String getExtension(Uri uri) {
        String extension;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            final String type = getActivity().getContentResolver().getType(uri);
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        } else {
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        }
        return extension;
    }

    /**
     * Creates the target file in the media directory; type 1 is image, 2 is video, 3 is audio.
     */
    private File createMediaFile(int type, String extension) {
        // Storage that is not mounted yields null, which callers turn into a failure toast.
        if (!isStorageMounted()) {
            return null;
        }
        // Create the directory
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            // The folder could neither be found nor created, so no file name is generated and
            // fileName keeps its previous value.
            Log.d(TAG, "failed to create directory");
            return null;
        }

        // The timestamp has one-second resolution: a file made at 14:25:01 gets a name ending in
        // _142501 followed by its extension. Two files of the same type made in the same second
        // therefore get the same path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

        // The name is stored in the field as a side effect, because onFileSaved later reads
        // fileName rather than the returned File.
        if (type == 1) {
            fileName = "IMG_" + timeStamp + "." + extension;
        } else if (type == 2) {
            fileName = "VID_" + timeStamp + "." + extension;
        } else if (type == 3) {
            fileName = "AUD_" + timeStamp + "." + extension;
        } else {
            // An unknown type returns null and leaves fileName unchanged.
            return null;
        }

        // Returns a path only; the file itself is created later by the copy or by the camera app.
        return new File(mediaStorageDir.getPath() + File.separator + fileName);
    }

    /**
     * Wraps the new file in a FileProvider content URI so another app can write to it; the
     * authority string must match the provider the app declares.
     */
    private Uri getMediaUri(int i, String extension) {
        File mediaFile = createMediaFile(i, extension);
        if (mediaFile == null) {
            return null;
        }
        return FileProvider.getUriForFile(getActivity(),
                                          "com.soltavia.apiarybook.fileprovider",
                                          mediaFile);
    }

    /**
     * External storage counts as usable only in the fully mounted, read-write state.
     */
    private boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The gallery button only ever imports images; videos are picked through the options menu.
     */
    private void onGalleryClick(View v) {
        pendingAction = ACTION_PICK_IMAGE;
        requestPermissionsForAction();
    }

    /**
     * Devices without a camera get a snackbar and never reach the permission flow.
     */
    private void onImageCaptureClick(View v) {
        if (CameraHelper.hasCamera()) {
            pendingAction = ACTION_TAKE_IMAGE;
            requestPermissionsForAction();
        } else {
            Snackbar.make(layout, R.string.no_camera,
                          Snackbar.LENGTH_LONG).show();
        }
    }

    private void onVideoCaptureClick(View v) {
        if (CameraHelper.hasCamera()) {
            pendingAction = ACTION_TAKE_VIDEO;
            requestPermissionsForAction();
        } else {
            Snackbar.make(layout, R.string.no_camera,
                          Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * The audio action is only offered when DeviceFeatures reports a microphone; otherwise a
     * snackbar explains why nothing happens.
     */
    private void onAudioClick(View v) {
        if (DeviceFeatures.hasMicrophone(getActivity())) {
            pendingAction = ACTION_TAKE_AUDIO;
            requestPermissionsForAction();
        } else {
            Snackbar.make(layout, R.string.audio_no_microphone,
                          Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Passes the bare file name, not a full path, to the drawing screen under the "filename"
     * extra.
     */
    private void openDrawing(String fName) {
        Intent i = new Intent(getActivity(), ImageDrawingActivity.class);
        i.putExtra("filename", fName);
        startActivity(i);
    }

    /**
     * Queries by current apiary, hive and type, passing "DESC" as the final argument, and refills
     * the adapter in the returned order before rebuilding the counter text.
     */
    private void loadFiles(String mediaType) {
        String apiaryId = session.getCurrentApiaryId();

        ApiaryDatabase dbManager = new ApiaryDatabase(getActivity());
        dbManager.openDatabase();
        fileList = dbManager.listFiles(apiaryId, hiveId, mediaType, null, null, null, "DESC");
        dbManager.close();
        fileAdapter.clear();
        for (ApiaryFile file : fileList) {
            fileAdapter.add(file);
        }

        // title
        String prefix = "";
        // The counter text is built from optional parts: hive "7" with type "image" and three
        // files gives "7 - ", then the image label with " - ", then "3 " and the files label.
        if (hiveNo != null) {
            prefix = hiveNo + " - ";
        }
        // An unknown type string adds no label, yet it is still passed to the database query
        // above.
        if (mediaType != null) {
            if (TextUtils.equals(mediaType, "image")) {
                prefix = prefix + getString(R.string.action_files_image) + " - ";
            } else if (TextUtils.equals(mediaType, "video")) {
                prefix = prefix + getString(R.string.action_files_video) + " - ";
            } else if (TextUtils.equals(mediaType, "audio")) {
                prefix = prefix + getString(R.string.action_files_audio) + " - ";
            }
        }
        // With no files the prefix is followed by the zero message instead of a count.
        String zeroNo;
        if (fileList.size() == 0) {
            zeroNo = prefix + getString(R.string.files_zero);
        } else {
            zeroNo = prefix + fileList.size() + " " + getString(R.string.files_no);
        }
        zeroText.setText(zeroNo);
    }

    /**
     * This method requests the storage permission
     */
    private void requestStoragePermission() {
        // Reset on every request so a rationale from an earlier request cannot suppress the
        // settings dialog later.
        showStorageRationale = false;
        // True after an earlier denial made without "don't ask again"; in that case the
        // explanation is shown before asking again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Provide an additional rationale to the user. Storage permission is not granted
            // and the user would benefit from
            // additional context for the use of storage. For example if the user has
            // previously denied the permission.
            Log.i(TAG,
                  "Displaying storage permission rationale to provide additional context.");
            // Tells onRequestPermissionsResult that an explanation was just shown, so a denial
            // does not open the settings dialog as well.
            showStorageRationale = true;
            showPermissionDialog(getString(R.string.permission_storage_rationale), getActivity(),
                                 new DialogInterface.OnClickListener() {
                                     // Confirming sends the storage request; cancelling leaves the
                                     // pending action undone.
                                     @Override
                                     public void onClick(DialogInterface dialog, int which) {
                                         // Request Storage permission
                                         requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                            STORAGE_PERMISSIONS_REQUEST_CODE);
                                         dialog.dismiss();
                                     }
                                 }, new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog, int which) {
                                         dialog.dismiss();
                                     }
                                 });
        } else {
            // Storage permission has not been granted yet. Request it directly.
            Log.i(TAG, "Storage permissions have not been granted yet. Request them directly.");
            // First-time or "don't ask again" case: the system request is sent directly, and
            // onRequestPermissionsResult handles a denial.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                               STORAGE_PERMISSIONS_REQUEST_CODE);
        }
    }

    private void shareFile(String fileName, String fileType) {
        if (mediaStorageDir.isDirectory()) {
            String file = mediaStorageDir.getAbsolutePath() + "/" + fileName;
            File newFile = new File(file);
            if (newFile.exists()) {
                Uri contentUri = FileProvider.getUriForFile(getActivity(),
                                                            "com.soltavia.apiarybook.fileprovider",
                                                            newFile);
                String mime = fileType + "/*";
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                shareIntent.setType(mime);
                startActivity(Intent.createChooser(shareIntent, getText(R.string.share_to)));
                return;
            }
        }
        // Reached when the media folder or the file is missing; the share sheet is not shown.
        Toast.makeText(getActivity(), getString(R.string.files_share_error),
                       Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the file with ACTION_VIEW and a read grant on its FileProvider URI; separate toasts
     * tell a missing file apart from a device with no app able to view it.
     */
    private void openFile(String fileName, String fileType) {
        if (mediaStorageDir.isDirectory()) {
            String file = mediaStorageDir.getAbsolutePath() + "/" + fileName;
            File newFile = new File(file);
            if (newFile.exists()) {
                Uri contentUri = FileProvider.getUriForFile(getActivity(),
                                                            "com.soltavia.apiarybook.fileprovider",
                                                            newFile);
                Intent viewIntent = new Intent();
                viewIntent.setAction(android.content.Intent.ACTION_VIEW);
                viewIntent.setDataAndType(contentUri, fileType + "/*");
                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (viewIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(viewIntent);
                    return;
                } else {
                    Toast.makeText(getActivity(), getString(R.string.files_display_no_app),
                                   Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
        Toast.makeText(getActivity(), getString(R.string.files_display_error),
                       Toast.LENGTH_LONG).show();
    }

    /**
     * Plain message box with a single OK button; used for the file name and date from the context
     * menu.
     */
    private void showDetails(String details) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.files_title);
        builder.setIcon(R.drawable.ic_photo);
        builder.setMessage(details);
        builder.setPositiveButton(R.string.button_ok, (dialog, id) -> {
            dialog.dismiss();
        });
        builder.create().show();
    }

    /**
     * Displays a Permission Dialog.
     */
    private static void showPermissionDialog(String message, Activity activity,
                                             DialogInterface.OnClickListener listener,
                                             DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.files_title);
        builder.setIcon(R.drawable.ic_photo);
        builder.setMessage(message);
        builder.setPositiveButton(activity.getString(R.string.dialog_ok),
                                  listener);
        builder.setNegativeButton(activity.getString(R.string.dialog_cancel),
                                  cancelListener);
        builder.create().show();
    }

    /**
     * Inflates the shared tip layout and puts this screen's tip text into it.
     */
    private void showTip() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_section_files);
        builder.setIcon(R.drawable.ic_photo);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_tip, null);
        TextView tipText = (TextView) dialogView.findViewById(R.id.tip_textView);
        tipText.setText(getString(R.string.files_tip));
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.button_ok, (dialog, id) -> {
            dialog.dismiss();
        });
        builder.create().show();
    }

    /**
     * Menu items reuse the same pendingAction and permission path as the buttons; the image and
     * video items open the pickers, not the cameras, and the filter items set typeFilter before
     * reloading.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_tip) {
            showTip();
            return true;
        } else if (item.getItemId() == R.id.action_image) {
            pendingAction = ACTION_PICK_IMAGE;
            requestPermissionsForAction();
            return true;
        } else if (item.getItemId() == R.id.action_video) {
            pendingAction = ACTION_PICK_VIDEO;
            requestPermissionsForAction();
            return true;
        } else if (item.getItemId() == R.id.action_audio) {
            // Same microphone check as the audio button; the item counts as handled either way.
            if (DeviceFeatures.hasMicrophone(getActivity())) {
                pendingAction = ACTION_TAKE_AUDIO;
                requestPermissionsForAction();
            } else {
                Snackbar.make(layout, R.string.audio_no_microphone,
                              Snackbar.LENGTH_LONG).show();
            }
            return true;
        } else if (item.getItemId() == R.id.action_files_all) {
            // A null filter lists every type; the reload still goes through the storage permission
            // check.
            typeFilter = null;
            pendingAction = ACTION_READ_LIST;
            requestPermissionsForAction();
            return true;
        } else if (item.getItemId() == R.id.action_files_image) {
            typeFilter = "image";
            pendingAction = ACTION_READ_LIST;
            requestPermissionsForAction();
            return true;
        } else if (item.getItemId() == R.id.action_files_video) {
            typeFilter = "video";
            pendingAction = ACTION_READ_LIST;
            requestPermissionsForAction();
            return true;
        } else if (item.getItemId() == R.id.action_files_audio) {
            typeFilter = "audio";
            pendingAction = ACTION_READ_LIST;
            requestPermissionsForAction();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Sets the host title every time the fragment becomes visible, not only when it is first
     * attached.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (host != null) {
            host.setTitle(getString(R.string.title_section_files));
        }
    }

    /**
     * Five independent checks on the request code. Gallery and recorder results are copied from
     * the returned URI into a new file in the media folder; camera results need no copy, since the
     * camera app already wrote to the file named in fileName.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == REQUEST_GALLERY_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                // The document selected by the user won't be returned in the intent.
                // Instead, a URI to that document will be contained in the return intent
                // provided to this method as a parameter.
                // Pull that URI using resultData.getData().

                Uri uri = resultData.getData();
                // Keeps the source file's extension where one can be found, falling back to "jpg"
                // for images.
                String extension = getExtension(uri);
                if (extension == null) {
                    extension = "jpg";
                }
                // Generates the target name and stores it in fileName, which onFileSaved records
                // after the copy.
                File outFile = createMediaFile(1, extension);
                if (outFile != null) {
                    try {
                        InputStream in = getActivity().getContentResolver()
                                                      .openInputStream(uri);
                        // A null stream skips the save and the success toast, and the return below
                        // still runs, so no message appears in that case.
                        if (in != null) {
                            // Commons IO writes the whole stream to the file; the stream is closed
                            // afterwards only if the copy did not throw.
                            FileUtils.copyInputStreamToFile(in, outFile);
                            in.close();
                            onFileSaved(requestCode);
                            Toast.makeText(getActivity(),
                                           getString(R.string.files_image_saved),
                                           Toast.LENGTH_LONG).show();
                        }
                        // The return skips the failure toast, so only a null target file or a
                        // thrown exception reaches it.
                        return;
                    } catch (Exception e) {
                        // swallow up silently
                    }
                }
                // Shown when createMediaFile returned null or when opening or copying the content
                // threw.
                Toast.makeText(getActivity(), getString(R.string.files_image_failed),
                               Toast.LENGTH_LONG).show();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(),
                               getString(R.string.files_image_cancelled),
                               Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.files_image_failed),
                               Toast.LENGTH_LONG).show();
            }
        }

        if (requestCode == REQUEST_GALLERY_VIDEO) {
            if (resultCode == Activity.RESULT_OK) {
                // The document selected by the user won't be returned in the intent.
                // Instead, a URI to that document will be contained in the return intent
                // provided to this method as a parameter.
                // Pull that URI using resultData.getData().

                Uri uri = resultData.getData();
                // Video imports fall back to the "mp4" extension when none can be found.
                String extension = getExtension(uri);
                if (extension == null) {
                    extension = "mp4";
                }
                File outFile = createMediaFile(2, extension);
                if (outFile != null) {
                    try {
                        InputStream in = getActivity().getContentResolver()
                                                      .openInputStream(uri);
                        if (in != null) {
                            FileUtils.copyInputStreamToFile(in, outFile);
                            in.close();
                            onFileSaved(requestCode);
                            Toast.makeText(getActivity(),
                                           getString(R.string.files_video_saved),
                                           Toast.LENGTH_LONG).show();
                        }
                        return;
                    } catch (Exception e) {
                        // swallow up silently
                    }
                }
                Toast.makeText(getActivity(), getString(R.string.files_video_failed),
                               Toast.LENGTH_LONG).show();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(),
                               getString(R.string.files_video_cancelled),
                               Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.files_video_failed),
                               Toast.LENGTH_LONG).show();
            }
        }

        // A camera success reads no data from the result; it records the name set when the camera
        // was launched.
        if (requestCode == IMAGE_CAPTURE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(getActivity(), getString(R.string.files_image_saved),
                               Toast.LENGTH_LONG).show();
                onFileSaved(requestCode);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(),
                               getString(R.string.files_image_cancelled),
                               Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.files_image_failed),
                               Toast.LENGTH_LONG).show();
            }
        }

        // Same as the image capture: the video is already in place, so only the record and the
        // toast are needed.
        if (requestCode == VIDEO_CAPTURE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(getActivity(), getString(R.string.files_video_saved),
                               Toast.LENGTH_LONG).show();
                onFileSaved(requestCode);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(),
                               getString(R.string.files_video_cancelled),
                               Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.files_video_failed),
                               Toast.LENGTH_LONG).show();
            }
        }

        // The recorder returns the location of its recording; it is copied into the media folder
        // like a gallery pick.
        if (requestCode == AUDIO_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The recording won't be returned in the intent.
                // Instead, a URI to it will be contained in the return intent
                // provided to this method as a parameter.
                // Pull that URI using resultData.getData().

                Uri uri = resultData.getData();
                String extension = getExtension(uri);
                if (extension == null) {
                    // Recordings whose type cannot be read are stored with the "amr" extension.
                    extension = "amr";
                }
                File outFile = createMediaFile(3, extension);
                if (outFile != null) {
                    try {
                        InputStream in = getActivity().getContentResolver()
                                                      .openInputStream(uri);
                        if (in != null) {
                            FileUtils.copyInputStreamToFile(in, outFile);
                            in.close();
                            onFileSaved(requestCode);
                            Toast.makeText(getActivity(),
                                           getString(R.string.files_audio_saved),
                                           Toast.LENGTH_LONG).show();
                        }
                        return;
                    } catch (Exception e) {
                        // swallow up silently
                    }
                }
                Toast.makeText(getActivity(), getString(R.string.files_audio_failed),
                               Toast.LENGTH_LONG).show();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(),
                               getString(R.string.files_audio_cancelled),
                               Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.files_audio_failed),
                               Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The host must implement TitleListener. Otherwise attaching fails at once.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TitleListener) {
            // Kept only so onResume can set the screen title through the host.
            host = (TitleListener) context;
        } else {
            throw new RuntimeException(context.toString()
                                               + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * The long-pressed grid position comes from the menu info and is used to fetch the file the
     * menu was opened for.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
                                                                       .getMenuInfo();
        // Get the item on which the menu was opened
        ApiaryFile item2 = (ApiaryFile) gridView.getItemAtPosition(info.position);
        if (item.getItemId() == R.id.action_delete) {
            removeFile(item2);
            return true;
        } else if (item.getItemId() == R.id.action_details) {
            // The details dialog shows the file name on the first line and the stored date on the
            // second.
            showDetails(item2.getFileName() + "\n" + item2.getFileDate());
            return true;
        } else if (item.getItemId() == R.id.action_share) {
            shareFile(item2.getFileName(), item2.getFileType());
            return true;
        } else if (item.getItemId() == R.id.action_drawing) {
            openDrawing(item2.getFileName());
            return true;
        } else if (item.getItemId() == R.id.action_apiary) {
            // This item only shows a toast; no data changes.
            Toast.makeText(getActivity(), getString(R.string.available_soon),
                           Toast.LENGTH_LONG).show();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The arguments are read before super.onCreate; when there are none, both hive fields stay
     * null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            hiveId = getArguments().getString("hiveid");
            hiveNo = getArguments().getString("hiveno");
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the file menu for a long-pressed grid item and makes the drawing item visible only
     * when that item is an image.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.files_list, menu);

        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
        ApiaryFile item = (ApiaryFile) gridView.getItemAtPosition(info.position);
        if (item.getFileType().equals("image")) {
            menu.findItem(R.id.action_drawing).setVisible(true);
        }
    }

    /**
     * Finishes the flow started by requestPermissionsForAction. The request code picks the
     * storage-only or camera-plus-storage branch, and on success the remembered pendingAction
     * runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == STORAGE_PERMISSIONS_REQUEST_CODE) {
            // Request for storage permission.
            if (PermissionUtils.allGranted(grantResults)) {
                // Permission has been granted.
                Snackbar.make(layout, R.string.permission_storage_granted,
                              Snackbar.LENGTH_LONG).show();
                // Resumes exactly the storage action that triggered the request, with the same
                // typeFilter as before.
                if (TextUtils.equals(pendingAction, ACTION_READ_LIST)) {
                    loadFiles(typeFilter);
                } else if (TextUtils.equals(pendingAction, ACTION_TAKE_AUDIO)) {
                    launchAudioRecorder();
                } else if (TextUtils.equals(pendingAction, ACTION_PICK_IMAGE)) {
                    launchImagePicker();
                } else if (TextUtils.equals(pendingAction, ACTION_PICK_VIDEO)) {
                    launchVideoPicker();
                }
            } else {
                // Permission request was denied.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Show that permissions are not granted.
                    Snackbar.make(layout, R.string.permissions_not_granted,
                                  Snackbar.LENGTH_LONG).show();
                } else {
                    // A denial with no rationale due means "don't ask again" is in effect, so the
                    // dialog offers the app settings screen, unless a rationale was just shown for
                    // this same request.
                    if (!showStorageRationale) {
                        showPermissionDialog(
                                getString(R.string.permission_storage_rationale) + "\n\n"
                                        + String.format(getString(R.string.permission_settings),
                                                        getString(R.string.permission_storage)),
                                getActivity(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Build intent that displays the App settings screen.
                                        Intent intent =
                                                new Intent(Settings
                                                                   .ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // The package URI points the settings screen at this app's
                                        // own details page.
                                        Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                                        intent.setData(uri);
                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    }
                }
                // Any storage denial empties the grid, whichever dialog or snackbar was shown.
                clearFileList();
            }
        } else if (requestCode == CAM_STORAGE_PERMISSIONS_REQUEST_CODE) {
            // Request for camera and storage permissions.
            if (PermissionUtils.allGranted(grantResults)) {
                Snackbar.make(layout, R.string.permissions_granted,
                              Snackbar.LENGTH_LONG).show();
                // Camera and storage are now both granted, so the capture chosen earlier starts.
                if (TextUtils.equals(pendingAction, ACTION_TAKE_IMAGE)) {
                    launchImageCapture();
                } else if (TextUtils.equals(pendingAction, ACTION_TAKE_VIDEO)) {
                    launchVideoCapture();
                }
            } else {
                String rationaleMessage = "";
                String settingsMessage = "";
                // Walks the two parallel arrays and collects only permissions that were denied
                // with no rationale due, that is permanently denied. If both are, the settings
                // text names camera, then a space and storage.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        if (permissions[i].equals(Manifest.permission.CAMERA)
                                    && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                                                                            Manifest.permission.CAMERA)) {
                            rationaleMessage += getString(R.string.permission_camera_rationale2) + "\n\n";
                            settingsMessage += getString(R.string.permission_camera);
                        }
                        if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            rationaleMessage += getString(R.string.permission_storage_rationale) + "\n\n";
                            settingsMessage += " " + getString(R.string.permission_storage);
                        }
                    }
                }
                // A permanent denial gets the settings dialog; an ordinary denial only gets a
                // snackbar, and asking again later repeats the normal request.
                if (!TextUtils.isEmpty(rationaleMessage)) {
                    showPermissionDialog(
                            rationaleMessage + String.format(getString(R.string.permission_settings),
                                                             settingsMessage), getActivity(), new
                                    DialogInterface
                                            .OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Build intent that displays the App settings screen.
                                            Intent intent =
                                                    new Intent
                                                            (Settings
                                                                     .ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri =
                                                    Uri.parse("package:" + getActivity().getPackageName());
                                            intent.setData(uri);
                                            startActivity(intent);
                                            dialog.dismiss();
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                } else {
                    Snackbar.make(layout, R.string.permissions_not_granted,
                                  Snackbar.LENGTH_LONG).show();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.files, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_files,
                                         container, false);

        // All media lives in ApiaryBook/Media under the external storage root; the folder is
        // created only when the first file is made.
        File picDir = new File(
                Environment.getExternalStorageDirectory(),
                "ApiaryBook");
        mediaStorageDir = new File(picDir, "Media");

        layout = (RelativeLayout) rootView.findViewById(R.id.files_RelativeLayout);

        zeroText = (TextView) rootView.findViewById(R.id.files_zero);

        // images/videos buttons
        galleryButton = (Button) rootView.findViewById(R.id.files_gallery_imageButton);
        galleryButton.setOnClickListener(v -> onGalleryClick(v));
        imageCaptureButton = (Button) rootView.findViewById(R.id.files_image_button);
        imageCaptureButton.setOnClickListener(v -> onImageCaptureClick(v));
        videoCaptureButton = (Button) rootView.findViewById(R.id.files_video_button);
        videoCaptureButton.setOnClickListener(v -> onVideoCaptureClick(v));

        // audio button
        audioButton = (Button) rootView.findViewById(R.id.files_audio_imageButton);
        audioButton.setOnClickListener(v -> onAudioClick(v));

        // clear list
        fileList = new ArrayList<>();
        // The adapter receives the folder path so it can find each file from its bare name.
        fileAdapter = new MediaAdapter(getActivity(),
                                       R.layout.item_image, mediaStorageDir.getAbsolutePath());

        // grid view
        gridView = (GridView) rootView.findViewById(R.id.files_gridView);
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setAdapter(fileAdapter);
        // Long-pressing a grid item opens the context menu handled in onCreateContextMenu and
        // onContextItemSelected.
        registerForContextMenu(gridView);

        // Created before the first list load below, because loadFiles reads the current apiary id
        // from it.
        session = new AppPreferences(getActivity());

        // The first listing goes through the same storage permission check as every other action.
        pendingAction = ACTION_READ_LIST;
        requestPermissionsForAction();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment holds no reference to a detached activity.
        host = null;
    }

}
