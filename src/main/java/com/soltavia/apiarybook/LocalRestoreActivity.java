/*
 * Offers a choice between restoring a local backup from external storage and skipping straight to
 * the main screen. A restore tap shows a snackbar pointing to cloud sync when a subscription is
 * active. Otherwise it asks for confirmation, then checks the storage permission, requesting it
 * with a rationale dialog when the system asks for one. Once granted, it calls
 * LocalBackupManager.restoreFromExternal, and on success it opens FinishActivity in a fresh task
 * after a short delay. The rationaleShown flag links requestStoragePermission and
 * onRequestPermissionsResult, so the settings dialog after a denial appears only when no rationale
 * dialog came before it in the same round.
 */
package com.soltavia.apiarybook;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.soltavia.apiarybook.backup.LocalBackupManager;
import com.soltavia.apiarybook.util.SubscriptionHelper;
import com.google.android.material.snackbar.Snackbar;

public class LocalRestoreActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private Button restoreButton;
    private Button skipButton;

    /**
     * Anchor for every Snackbar on this screen. It is assigned in onCreate, so no snackbar may be
     * made before that runs.
     */
    private CoordinatorLayout coordinatorLayout;

    // Set when the permission rationale dialog was shown for the current request
    private boolean rationaleShown = false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_local_restore);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is only non-null here because the toolbar was installed as the
        // action bar on the line before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);
        this.coordinatorLayout = (CoordinatorLayout) findViewById(R.id.local_restore_coordinator);
        Button button = (Button) findViewById(R.id.local_restore_request);
        this.restoreButton = button;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocalRestoreActivity.this.onRestoreRequested(view);
            }
        });
        Button button2 = (Button) findViewById(R.id.local_restore_skip);
        this.skipButton = button2;
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocalRestoreActivity.this.onSkipClicked(view);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Any item id other than the one handled here goes to the superclass; the handled id
        // closes this screen without restoring anything.
        if (menuItem.getItemId() != 16908332) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 122 is the request code passed in requestStoragePermission; results for any other code
        // are left to the superclass.
        if (requestCode != 122) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        Log.i("LocalRestoreActivity", "Received response for Storage permission request.");
        // Counts as granted only when exactly one result arrives and it is PERMISSION_GRANTED.
        // An empty array, as on a cancelled request, counts as denied.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.i("LocalRestoreActivity", "STORAGE permission has now been granted. Requesting restore.");
            Snackbar.make(this.coordinatorLayout, R.string.permission_restore_granted, Snackbar.LENGTH_SHORT).show();
            restoreBackup();
            return;
        }
        Log.i("LocalRestoreActivity", "STORAGE permission was NOT granted.");
        // A denial where the system still wants a rationale means the user can be asked again
        // later, so only a short notice is shown.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            Snackbar.make(this.coordinatorLayout, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();
        } else if (!this.rationaleShown) {
            showPermissionDialog(getString(R.string.permission_restore_rationale) + "\n\n" + String.format(getString(R.string.permission_settings), getString(R.string.permission_storage)), this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Builds a "package:" URI from this app's package name, so the system details
                    // page opens for this app.
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.parse("package:" + LocalRestoreActivity.this.getPackageName()));
                    LocalRestoreActivity.this.startActivity(intent);
                    dialogInterface.dismiss();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        }
    }

    /**
     * The 2000 ms delay leaves the success snackbar visible before the screen goes away. NEW_TASK
     * together with CLEAR_TASK drops this activity and the rest of the back stack, so Back cannot
     * return to the restore screen. The Handler is bound to the calling thread's looper, which
     * here is the UI thread.
     */
    private void openFinishScreenDelayed() {
        try {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(LocalRestoreActivity.this.getApplicationContext(), FinishActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    LocalRestoreActivity.this.startActivity(intent);
                }
            }, 2000);
        } catch (Exception e) {
            Log.e("LocalRestoreActivity", e.toString());
        }
    }

    /**
     * The dialog and button arguments are unused; confirming only starts the permission path.
     */
    private void onRestoreConfirmed(DialogInterface dialogInterface, int i) {
        checkStoragePermission();
    }

    private void onRestoreRequested(View view) {
        // With an active subscription a local restore is not offered at all; the user is pointed
        // to cloud sync instead.
        if (SubscriptionHelper.isActive(this)) {
            Snackbar.make(this.coordinatorLayout, R.string.cloud_sync_use, Snackbar.LENGTH_LONG).show();
        } else {
            showRestoreConfirmation();
        }
    }

    /**
     * This activity is not finished here, so MainActivity starts on top of it and Back returns to
     * this screen.
     */
    private void onSkipClicked(View view) {
        openMainActivity();
    }

    private void showRestoreConfirmation() {
        AlertDialog.Builder aVar = new AlertDialog.Builder(this);
        aVar.setTitle(getString(R.string.app_name));
        aVar.setMessage(getString(R.string.restore_confirmation));
        aVar.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                LocalRestoreActivity.this.onRestoreConfirmed(dialogInterface, i);
            }
        });
        aVar.setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        aVar.create().show();
    }

    private void checkStoragePermission() {
        // PERMISSION_GRANTED is 0, so any other result starts a request instead of restoring.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            requestStoragePermission();
        } else {
            Log.i("LocalRestoreActivity", "STORAGE permission has already been granted. Restoring local backup.");
            restoreBackup();
        }
    }

    private void requestStoragePermission() {
        // Cleared at the start of every round so that a rationale from an earlier attempt cannot
        // suppress the settings dialog after a later denial.
        this.rationaleShown = false;
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            Log.i("LocalRestoreActivity", "Displaying storage permission rationale to provide additional context.");
            // Set before the dialog opens, so if the user goes on to deny,
            // onRequestPermissionsResult shows a snackbar or nothing rather than a second dialog.
            this.rationaleShown = true;
            showPermissionDialog(getString(R.string.permission_restore_rationale), this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The system request is made only on OK. Cancel just dismisses the dialog, so
                    // no permission result arrives for that round.
                    ActivityCompat.requestPermissions(LocalRestoreActivity.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 122);
                    dialogInterface.dismiss();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 122);
    }

    private void restoreBackup() {
        try {
            // A false result shows the error snackbar and keeps the user on this screen. An
            // exception is only logged, with no message shown.
            if (new LocalBackupManager(this).restoreFromExternal()) {
                Snackbar.make(this.coordinatorLayout, R.string.backuprestore_restored, Snackbar.LENGTH_LONG).show();
                openFinishScreenDelayed();
                return;
            }
            Snackbar.make(this.coordinatorLayout, R.string.backuprestore_restore_error, Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("LocalRestoreActivity", e.toString());
        }
    }

    /**
     * Static, so the activity is passed in explicitly. The title and icon are fixed, while the
     * message and both button actions come from the caller: one call asks for the permission, the
     * other opens settings.
     */
    private static void showPermissionDialog(String str, Activity activity, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2) {
        AlertDialog.Builder aVar = new AlertDialog.Builder(activity);
        aVar.setTitle(R.string.title_activity_local_restore);
        aVar.setIcon(R.drawable.ic_restore);
        aVar.setMessage(str);
        aVar.setPositiveButton(activity.getString(R.string.dialog_ok), onClickListener);
        aVar.setNegativeButton(activity.getString(R.string.dialog_cancel), onClickListener2);
        aVar.create().show();
    }

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
    }
}
