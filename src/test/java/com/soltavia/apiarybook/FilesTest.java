/*
 * Exercises the file gallery of the current apiary and of one hive, adding images and recordings
 * through other apps, the per-file menu, the apiary picture picker and the drawing screen's share,
 * all under Robolectric. Fixture files are written to the media folder on external storage
 * together with a matching database record. Other apps are faked by registering intent filters
 * with the shadow package manager, and their answers are fed back with receiveResult. Storage is
 * mounted and its permission granted with grantStorage(), which most tests call before opening the
 * screen; one test checks how the list waits when it is not.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.ApiariesFragmentTest.section;
import static com.soltavia.apiarybook.Records.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soltavia.apiarybook.model2.ApiaryFile;
import com.soltavia.apiarybook.util.AppPreferences;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The files of the apiary and of a hive, the image picker over them (the apiary's picture), and the image screen. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /**
     * The folder the tests expect media in, ApiaryBook/Media under the external storage root; the
     * fileprovider URIs asserted below end in the same path.
     */
    private static File media() {
        return new File(Environment.getExternalStorageDirectory(), "ApiaryBook/Media");
    }

    /** A file the app keeps in its media folder, with its record. */
    private static ApiaryFile file(String name, String type, String hiveId) throws Exception {
        // The folder may not exist yet in a fresh test, so it is created before writing; the
        // file's bytes are its own name.
        media().mkdirs();
        Files.write(new File(media(), name).toPath(), name.getBytes());
        ApiaryFile file = new ApiaryFile();
        file.setFileName(name);
        file.setFileType(type);
        file.setFileDate("01/05/2024");
        file.setHiveId(hiveId);
        // The record joins whichever apiary the preferences mark as current, so each test that
        // uses this helper calls Hives.apiary() first.
        file.setApiaryId(new AppPreferences(AppHost.app()).getCurrentApiaryId());
        return db(d -> d.insertFile(file));
    }

    /** Installs another app (a gallery, camera, recorder or viewer) that takes the action, for files of the type. */
    private static void install(String action, String type) throws Exception {
        // The fake app's activity is named after the action, so installing several actions gives
        // distinct components.
        ComponentName app = new ComponentName("com.example.app", "com.example.app." + action);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Both DEFAULT and OPENABLE are added so the filter matches an intent whether or not it
        // carries the OPENABLE category.
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        // A null type leaves the filter without a data type; it is used here for the capture and
        // record actions.
        if (type != null) {
            filter.addDataType(type);
        }
        // The activity has to be known to the package manager before a filter can be attached to
        // it.
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** As on a phone whose user allowed the storage: the card is mounted. */
    private static void grantStorage() {
        // Mounts the card and grants the permission together; tellsWhenThePhotoHasNoPlaceToGo
        // later unmounts the card on its own to reach the failure toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * files_zero is the header label that carries the filter name and the file count.
     */
    private static String count(AppHost host) {
        return host.<TextView>view("files_zero").getText().toString();
    }

    /**
     * A null type lists every file of the current apiary, in DESC order.
     */
    private static List<ApiaryFile> stored(String type) {
        return db(d -> d.listFiles(new AppPreferences(AppHost.app()).getCurrentApiaryId(), null, type, null, null, null, "DESC"));
    }

    /** Touches and holds the file, then chooses the item of its menu; returns the menu's items. */
    private static List<String> fileMenu(AppHost host, int row, String title) {
        GridView grid = host.view("files_gridView");
        grid.getChildAt(row).performLongClick();
        // The long press opens an AlertDialog whose list holds the menu items; their titles are
        // collected before one is clicked, so a test can check which items the file offers.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItemAtPosition(i).toString());
        }
        // The item is clicked at the position of its title, and settle() runs before returning so
        // callers assert after the choice has taken effect.
        items.performItemClick(null, titles.indexOf(title), 0);
        host.settle();
        return titles;
    }

    private static Intent lastSent(AppHost host) {
        return host.sent().get(host.sent().size() - 1);
    }

    @Test
    public void listsAndFiltersTheFilesOfTheApiaryAndOfAHive() throws Exception {
        // Hive 7 is made so the video can belong to it; the image and the recording belong to the
        // apiary only.
        Hives.apiary();
        String hive = Hives.hive("7", h -> { }).getId();
        file("IMG_1.jpg", "image", null);
        file("VID_1.mp4", "video", hive);
        file("AUD_1.amr", "audio", null);
        grantStorage();
        AppHost host = section("nav_files");
        assertEquals("Files", host.title());
        assertEquals("3 files", count(host));
        // Each type filter shows one of the three files; choosing all again restores the full
        // count.
        assertEquals("Videos - 1 files", count(host.menu("action_files_video")));
        assertEquals("Recordings - 1 files", count(host.menu("action_files_audio")));
        assertEquals("Images - 1 files", count(host.menu("action_files_image")));
        assertEquals("3 files", count(host.menu("action_files_all")));

        // The hive's own files screen counts only the video, the one file with its hive id.
        AppHost hiveFiles = AppHost.open(HiveFilesActivity.class, "hiveid", hive, "hiveno", "7");
        assertEquals("Files", hiveFiles.title());
        assertEquals("7 - 1 files", count(hiveFiles));
    }

    @Test
    public void theListWaitsForTheStoragePermission() throws Exception {
        Hives.apiary();
        file("IMG_1.jpg", "image", null);
        // grantStorage() is not called, so opening the section asks for the write permission
        // instead of listing.
        AppHost host = section("nav_files");
        Activity main = host.top();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // A denial leaves the list at No files and opens a dialog whose confirmation sends the
        // app-details settings intent.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("No files", count(host.settle()));
        Records.confirm(host);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, lastSent(host).getAction());

        // Once storage is granted, choosing all again reloads the list and finds the fixture file.
        grantStorage();
        host.menu("action_files_all");
        assertEquals("1 files", count(host));
    }

    @Test
    public void addsAnImageFromTheGallery() throws Exception {
        Hives.apiary();
        grantStorage();
        // Without an installed gallery, nothing could answer the GET_CONTENT intent.
        install(Intent.ACTION_GET_CONTENT, "image/*");
        AppHost host = section("nav_files").click("files_gallery_imageButton");
        Intent pick = lastSent(host);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.getAction() + " " + pick.getType());
        Uri photo = Uri.parse("content://com.example.gallery/photos/1");
        // The shadow content resolver serves these bytes for the chosen URI, so the saved copy can
        // be compared with them.
        shadowOf(AppHost.app().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream("jpeg".getBytes()));
        shadowOf(host.top()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        host.settle();
        assertEquals("Image saved", AppHost.toast());
        assertEquals("1 files", count(host));
        ApiaryFile saved = stored(null).get(0);
        // The saved name is IMG_ plus eight digits, an underscore, six digits and .jpg, so the
        // test matches that pattern instead of a fixed name.
        assertTrue(saved.getFileName(), saved.getFileName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertEquals("image", saved.getFileType());
        assertEquals("jpeg", new String(Files.readAllBytes(new File(media(), saved.getFileName()).toPath())));

        host.click("files_gallery_imageButton");
        // A cancelled result saves nothing and reports Image cancelled.
        shadowOf(host.top()).receiveResult(lastSent(host), Activity.RESULT_CANCELED, null);
        assertEquals("Image cancelled", AppHost.toast());
    }

    @Test
    public void takesAPhotoAndRecordsSoundWhereTheDeviceCan() throws Exception {
        Hives.apiary();
        grantStorage();
        // The test device starts with no camera and no microphone, so each button first shows its
        // explanation; wait(500) gives the message time to appear.
        AppHost host = section("nav_files").click("files_image_button").wait(500);
        assertTrue(host.screenText(), host.screenText().contains("This device has no camera"));
        assertTrue(host.click("files_audio_imageButton").wait(500).screenText().contains("This device has no microphone"));

        // With camera info and a capture app added, the image button goes on to ask for the camera
        // permission.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        install(MediaStore.ACTION_IMAGE_CAPTURE, null);
        ShadowActivity.PermissionsRequest asked = shadowOf(host.click("files_image_button").top()).getLastRequestedPermission();
        assertEquals("[" + Manifest.permission.CAMERA + "]", Arrays.toString(asked.requestedPermissions));
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA);
        host.top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = lastSent(host.settle());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(out.toString(), out.toString().startsWith("content://com.soltavia.apiarybook.fileprovider/external/ApiaryBook/Media/IMG_"));
        // The test plays the camera app: it writes the photo to the media file named by the
        // EXTRA_OUTPUT URI's last segment, then returns OK with no data.
        Files.write(new File(media(), out.getLastPathSegment()).toPath(), "photo".getBytes());
        shadowOf(host.top()).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals("Image saved", AppHost.toast());

        shadowOf(AppHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        install(MediaStore.Audio.Media.RECORD_SOUND_ACTION, null);
        // The recorder answers with a content URI whose stream is registered below, so the saved
        // recording holds the bytes amr.
        Intent record = lastSent(host.click("files_audio_imageButton"));
        Uri sound = Uri.parse("content://com.example.recorder/1");
        shadowOf(AppHost.app().getContentResolver()).registerInputStream(sound, new ByteArrayInputStream("amr".getBytes()));
        shadowOf(host.top()).receiveResult(record, Activity.RESULT_OK, new Intent().setData(sound));
        assertEquals("Recording saved", AppHost.toast());
        assertEquals("2 files", count(host.settle()));
        // The stored image has the name from the capture URI, so the app kept the file it handed
        // to the camera.
        assertEquals(out.getLastPathSegment(), stored("image").get(0).getFileName());
        assertEquals("amr", new String(Files.readAllBytes(new File(media(), stored("audio").get(0).getFileName()).toPath())));
    }

    @Test
    public void tellsWhenThePhotoHasNoPlaceToGo() throws Exception {
        Hives.apiary();
        grantStorage();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        install(MediaStore.ACTION_IMAGE_CAPTURE, null);
        AppHost host = section("nav_files");
        // Storage is unmounted only after the screen has opened, so the list loads but the photo
        // has no folder to go to, which gives the failure toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.click("files_image_button");
        assertEquals("The image could not be saved", AppHost.toast());
    }

    @Test
    public void opensSharesAndShowsTheDetailsOfAFile() throws Exception {
        Hives.apiary();
        file("IMG_1.jpg", "image", null);
        grantStorage();
        AppHost host = section("nav_files");
        GridView grid = host.view("files_gridView");
        // Tapping a file before any viewer is installed only gives a toast.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("No app can open this file", AppHost.toast());
        install(Intent.ACTION_VIEW, "image/*");
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent view = lastSent(host.settle());
        // Once a viewer exists, the tap sends a view intent with the fileprovider URI of the media
        // file and the image MIME type.
        assertEquals("content://com.soltavia.apiarybook.fileprovider/external/ApiaryBook/Media/IMG_1.jpg image/*",
                view.getData() + " " + view.getType());

        fileMenu(host, 0, "Share");
        // Share sends a chooser whose EXTRA_INTENT carries the share intent; its stream is the
        // same URI the viewer got.
        Intent share = lastSent(host).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(view.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));
        fileMenu(host, 0, "Details");
        // Details shows the file name and date in the dialog's message view.
        assertEquals("IMG_1.jpg\n01/05/2024", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // With the file gone from disk while its record remains, a tap reports that the file
        // cannot be shown.
        new File(media(), "IMG_1.jpg").delete();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("The file cannot be shown", AppHost.toast());
    }

    @Test
    public void drawsOnImagesAndDeletesFiles() throws Exception {
        Hives.apiary();
        file("VID_1.mp4", "video", null);
        file("IMG_1.jpg", "image", null);
        grantStorage();
        AppHost host = section("nav_files");
        // The grid's order is not assumed: the image's row comes from the type of item 0, and the
        // video's row is the other one.
        int imageRow = ((ApiaryFile) ((GridView) host.view("files_gridView")).getItemAtPosition(0)).getFileType().equals("image") ? 0 : 1;
        // The video's menu has no Drawing item, and Apiary only reports Available soon.
        assertEquals("[Share, Details, Apiary, Delete]", fileMenu(host, 1 - imageRow, "Apiary").toString());
        assertEquals("Available soon", AppHost.toast());
        fileMenu(host, imageRow, "Drawing");
        assertEquals(ImageDrawingActivity.class, host.top().getClass());
        assertEquals("IMG_1.jpg", host.top().getIntent().getStringExtra("filename"));

        // Delete removes both the record and the file on disk, leaving the video as the only file.
        fileMenu(host.back(), imageRow, "Delete");
        assertEquals("File deleted", AppHost.toast());
        assertEquals("1 files", count(host));
        assertEquals("video", stored(null).get(0).getFileType());
        assertEquals(1, stored(null).size());
        assertFalse(new File(media(), "IMG_1.jpg").exists());
    }

    @Test
    public void theApiarysPictureIsChosenFromItsImages() throws Exception {
        String apiary = Hives.apiary();
        file("VID_1.mp4", "video", null);
        ApiaryFile image = file("IMG_1.jpg", "image", null);
        // The picture button asks for the storage permission before showing the picker; storage is
        // granted and the request answered so the grid loads.
        AppHost host = AppHost.open(ApiaryActivity.class, "id", apiary).click("apiary_button_picture");
        ShadowActivity.PermissionsRequest asked = shadowOf(host.top()).getLastRequestedPermission();
        grantStorage();
        host.top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        GridView grid = host.view("files_gridView");
        // Of the two files, the grid holds only the image.
        assertEquals(1, grid.getCount());
        Activity picker = host.top();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Choosing the image finishes the picker with RESULT_OK and returns the file's id and name
        // as extras.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(image.getId() + " IMG_1.jpg", shadowOf(picker).getResultIntent().getStringExtra("fileid") + " "
                + shadowOf(picker).getResultIntent().getStringExtra("filename"));
        assertEquals(ApiaryActivity.class, host.settle().top().getClass());
        // A fresh form checks that the chosen picture was kept; its drawable loads later, so
        // waitFor polls until it is set.
        AppHost form = AppHost.open(ApiaryActivity.class, "id", apiary);
        ImageView picture = form.view("apiary_picture");
        form.waitFor(() -> picture.getDrawable() != null);
        assertNotNull(picture.getDrawable());
    }

    @Test
    public void sharesTheDrawnImage() throws Exception {
        Hives.apiary();
        file("IMG_1.jpg", "image", null);
        grantStorage();
        // The share menu sends a chooser whose inner intent carries drawing/drawing.jpg from the
        // cache folder through the fileprovider, typed image/jpeg.
        AppHost host = AppHost.open(ImageDrawingActivity.class, "filename", "IMG_1.jpg").menu("action_share");
        Intent share = lastSent(host).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.soltavia.apiarybook.fileprovider/cache/drawing/drawing.jpg image/jpeg",
                share.getData() + " " + share.getType());
        // A non-zero length shows the image was actually written to the cache, not only named.
        assertTrue(new File(AppHost.app().getCacheDir(), "drawing/drawing.jpg").length() > 0);
    }
}
