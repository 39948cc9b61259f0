/*
 * Shows a tip asking the user to touch an NFC tag to write it. The only button is cancel, which
 * notifies the host activity through OnCancelSetListener. The dialog cannot be dismissed by the
 * back key or an outside touch, so inside this class cancel is the only way to close it. The
 * listener is bound in onAttach and cleared in onDetach.
 */
package com.soltavia.apiarybook.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.soltavia.apiarybook.R;

public class NfcTipDialogFragment extends androidx.fragment.app.DialogFragment {

    //callback
    private OnCancelSetListener listener;

    public NfcTipDialogFragment() {
    }

    /**
     * Builds the fragment with no arguments, since the tip text comes from resources.
     */
    public static NfcTipDialogFragment newInstance() {
        return new NfcTipDialogFragment();
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        listener.onCancel();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //build dialog
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.nfc_tag);
        builder.setIcon(R.drawable.ic_nfc);
        builder.setCancelable(false);
        // DialogFragment applies its own cancelable flag to the dialog it shows, so the fragment
        // flag is what blocks the back key and outside touches.
        setCancelable(false);

        //specify layout
        @SuppressLint("InflateParams")
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_tip, null);
        ((TextView) view.findViewById(R.id.tip_textView)).setText(getText(R.string.nfc_write_touch));

        //set buttons
        builder.setView(view);
        // Tells the host first; the AlertDialog then closes itself after the handler returns.
        builder.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> onCancelClicked(dialog, which));

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the callback, or attaching fails with a message
            // naming the interface.
            listener = (NfcTipDialogFragment.OnCancelSetListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnCancelSetListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to an activity it has left.
        listener = null;
    }

    public interface OnCancelSetListener {
        void onCancel();
    }
}
