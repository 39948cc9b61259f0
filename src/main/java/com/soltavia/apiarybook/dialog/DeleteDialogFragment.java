/*
 * Shows a yes/no confirmation whose yes button stays disabled until the user ticks a checkbox, and
 * reports the choice to the hosting activity through OnDeleteSetListener. The lifecycle sets
 * things up in order: onAttach takes the activity as listener, onCreate reads the message text
 * from the arguments, onCreateDialog builds the view, and onStart disables the button once the
 * dialog exists. Yes reports true and no reports false.
 */
package com.soltavia.apiarybook.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.soltavia.apiarybook.R;

public class DeleteDialogFragment extends androidx.fragment.app.DialogFragment {

    //callback
    private OnDeleteSetListener listener;

    //data
    private String message = "";

    //views
    private CheckBox deleteCheckBox;
    private TextView infoTextView;

    public DeleteDialogFragment() {
    }

    /**
     * Follows the checked state each time, so unticking the box disables the button again.
     */
    private void onCheckBoxClicked(View view) {
        CheckBox checkBox = (CheckBox) view;
        setPositiveEnabled(checkBox.isChecked());
    }

    /**
     * Reports true before closing the dialog.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        listener.onDeleteSet(true);
        dialog.dismiss();
    }

    /**
     * Reports false; the AlertDialog closes itself after a button handler runs.
     */
    private void onDeleteCancelled(DialogInterface dialog, int which) {
        listener.onDeleteSet(false);
    }


    /**
     * The cast holds because onCreateDialog returns an appcompat AlertDialog. Its buttons exist
     * only once the dialog has been shown, which is why the first call is made in onStart rather
     * than onCreateDialog.
     */
    private void setPositiveEnabled(boolean enabled) {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) getDialog();
        dialog.getButton(-1).setEnabled(enabled);
    }

    // the positive button stays disabled until the checkbox is ticked
    @Override
    public void onStart() {
        super.onStart();
        setPositiveEnabled(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        @SuppressLint("InflateParams")
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_delete, null);
        infoTextView = view.findViewById(R.id.delete_info_TextView);
        deleteCheckBox = view.findViewById(R.id.delete_CheckBox);

        // message was read in onCreate, which runs before onCreateDialog.
        infoTextView.setText(message);

        deleteCheckBox.setOnClickListener(v -> onCheckBoxClicked(v));

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        // The back key and touches outside cannot close the dialog, so it ends only through one of
        // the two buttons and the listener always hears a result.
        setCancelable(false);
        builder.setView(view);
        builder.setTitle(R.string.app_name);
        builder.setPositiveButton(R.string.dialog_yes, (dialog, which) -> onDeleteConfirmed(dialog, which));
        builder.setNegativeButton(R.string.dialog_no, (dialog, which) -> onDeleteCancelled(dialog, which));

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the callback; any other activity fails here with a
            // message naming the interface.
            listener = (DeleteDialogFragment.OnDeleteSetListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnDeleteSetListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must attach an arguments bundle that holds the text under the key "message".
        message = getArguments().getString("message");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnDeleteSetListener {
        void onDeleteSet(boolean delete);
    }
}
