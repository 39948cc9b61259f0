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

/**
 * Shows the nfc_write_touch tip with a single cancel button, which notifies the host through
 * OnCancelSetListener.
 */
public class NfcTipDialogFragment extends androidx.fragment.app.DialogFragment {

    //callback
    private OnCancelSetListener listener;

    public NfcTipDialogFragment() {
    }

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
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(n());
        builder.w(R.string.nfc_tag);
        builder.f(R.drawable.ic_nfc);
        builder.d(false);

        //specify layout
        @SuppressLint("InflateParams")
        View view = n().getLayoutInflater().inflate(R.layout.dialog_tip, null);
        ((TextView) view.findViewById(R.id.tip_textView)).setText(R(R.string.nfc_write_touch));

        //set buttons
        builder.y(view);
        builder.m(R.string.dialog_cancel, (dialog, which) -> onCancelClicked(dialog, which));

        return builder.a();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement OnCancelSetListener, or attaching fails with a
            // message that names the context.
            listener = (NfcTipDialogFragment.OnCancelSetListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnCancelSetListener");
        }
    }

    @Override
    public void u0() {
        super.u0();
        // Drops the host reference that onAttach set.
        listener = null;
    }

    public interface OnCancelSetListener {
        void onCancel();
    }
}
