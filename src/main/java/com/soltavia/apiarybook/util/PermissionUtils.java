/*
 * Helpers for runtime permission requests. requestPermission either asks the system directly or,
 * when Android says a rationale should be shown, first shows RationaleDialogFragment, whose OK
 * button sends a request with the same request code. The two result checks read the arrays
 * delivered to a permission-result callback. Both dialog fragments get a finish flag through their
 * arguments; if the flag is still set when the dialog is dismissed, they show a toast and close
 * the host activity.
 */
package com.soltavia.apiarybook.util;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.soltavia.apiarybook.R;

public class PermissionUtils {

    /**
     * Matches by position, since grantResults[i] belongs to grantPermissions[i], and returns the
     * result of the first match; if the permission is not listed, as with the empty arrays of an
     * interrupted request, it returns false.
     */
    public static boolean isPermissionGranted(String[] grantPermissions, int[] grantResults, String permission) {
        for (int i = 0; i < grantPermissions.length; i++) {
            if (permission.equals(grantPermissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }

        return false;
    }

    /**
     * shouldShowRequestPermissionRationale returns true after the user has denied the permission
     * once without choosing not to be asked again; on a first request it returns false, so the
     * system prompt appears directly.
     */
    public static void requestPermission(AppCompatActivity activity, int requestId, String permission, boolean finishActivity) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // The request code travels in the fragment's arguments, so the later request reports
            // back under the same code.
            RationaleDialogFragment.newInstance(requestId, finishActivity)
                    .show(activity.getSupportFragmentManager(), "dialog");
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
        }
    }

    /**
     * An empty array, as from a cancelled request, counts as not granted; otherwise every entry
     * must be granted, so {GRANTED, DENIED} gives false.
     */
    public static boolean allGranted(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public static class RationaleDialogFragment extends DialogFragment {

        /**
         * Loaded from the arguments in onCreateDialog; pressing OK clears it so the activity stays
         * open after the request is sent.
         */
        private boolean finishOnDismiss = false;

        /**
         * Values go in an arguments Bundle because Android restores fragment arguments when it
         * re-creates the fragment, which constructor parameters would not survive.
         */
        public static RationaleDialogFragment newInstance(int requestId, boolean finishActivity) {
            Bundle arguments = new Bundle();
            arguments.putInt("requestCode", requestId);
            arguments.putBoolean("finish", finishActivity);

            RationaleDialogFragment dialogFragment = new RationaleDialogFragment();
            dialogFragment.setArguments(arguments);
            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // requireArguments throws IllegalStateException if the fragment was built without
            // newInstance.
            Bundle arguments = requireArguments();
            final int requestId = arguments.getInt("requestCode");
            finishOnDismiss = arguments.getBoolean("finish");

            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setMessage(R.string.permission_rationale_location);
            // Cancel has no listener, so cancelling, pressing back or touching outside leaves
            // finishOnDismiss as set, and onDismiss may close the activity.
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> onRationaleConfirmed(requestId, dialog, which));
            builder.setNegativeButton(android.R.string.cancel, null);
            return builder.create();
        }

        private void onRationaleConfirmed(int requestId, DialogInterface dialog, int which) {
            ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestId);
            // Cleared after the request, so the dismissal that follows OK does not finish the
            // activity.
            finishOnDismiss = false;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // super runs first so the fragment's own dismissal handling completes before the
            // activity may be finished.
            super.onDismiss(dialog);

            // True only when the fragment was created with finishActivity set and OK was not
            // pressed.
            if (finishOnDismiss) {
                Toast.makeText(requireActivity(), R.string.permission_required_toast, Toast.LENGTH_SHORT).show();
                requireActivity().finish();
            }
        }
    }

    public static class DeniedDialogFragment extends DialogFragment {

        /**
         * Nothing clears this flag, so when the fragment is created with it set, the activity
         * finishes however the dialog is closed.
         */
        private boolean finishOnDismiss = false;

        public static DeniedDialogFragment newInstance(boolean finishActivity) {
            Bundle arguments = new Bundle();
            arguments.putBoolean("finish", finishActivity);

            DeniedDialogFragment dialogFragment = new DeniedDialogFragment();
            dialogFragment.setArguments(arguments);
            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle arguments = requireArguments();
            finishOnDismiss = arguments.getBoolean("finish");
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setMessage(R.string.location_permission_denied);
            // OK only dismisses the dialog; onDismiss then decides whether to finish the activity.
            builder.setPositiveButton(android.R.string.ok, null);
            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

            if (finishOnDismiss) {
                Toast.makeText(requireActivity(), R.string.permission_required_toast, Toast.LENGTH_SHORT).show();
                requireActivity().finish();
            }
        }
    }
}
