/*
 * Lets the user pick one label name from the labels stored in ApiaryDatabase. The name passed
 * under "label_name" is preselected. OK reports the chosen name to the host, the neutral button
 * reports an empty string, and cancel reports nothing. A tap on a row only updates labelName,
 * which OK then reads.
 */
package com.soltavia.apiarybook.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.ColorTag;

import java.util.ArrayList;
import java.util.List;

public class LabelDialogFragment extends androidx.fragment.app.DialogFragment {

    //callback
    private OnLabelSetListener listener;

    //data
    private String labelName = "";

    public LabelDialogFragment() {
    }

    private void onLabelSelected(CharSequence[] items, DialogInterface dialog, int which) {
        // Only records the choice; the host is told when OK is pressed.
        labelName = items[which].toString();
    }

    private void onLabelConfirmed(DialogInterface dialog, int which) {
        listener.onLabelSet(labelName);
    }

    private void onLabelCleared(DialogInterface dialog, int which) {
        // The empty string is the signal to the host that the label should be cleared.
        listener.onLabelSet("");
    }

    /**
     * Opens a new database connection each time the dialog is built and closes it before the list
     * is returned.
     */
    private List<ColorTag> loadLabels() {
        ApiaryDatabase db = new ApiaryDatabase(getActivity());
        db.openDatabase();
        List<ColorTag> labels = db.listLabels("ASC", null);
        db.close();
        return labels;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<ColorTag> labels = loadLabels();
        List<CharSequence> labelNames = new ArrayList<>();
        // A value of -1 leaves no row checked when the passed name matches no label. Example:
        // labels "A", "B", "C" with labelName "B" end with checked = 1.
        int checked = -1;

        for (ColorTag tag : labels) {
            labelNames.add(tag.getName());
            if (TextUtils.equals(tag.getName(), labelName)) {
                checked = labels.indexOf(tag);
            }
        }

        // The same array feeds the dialog rows and lets onLabelSelected turn a position back into
        // a name.
        final CharSequence[] items = (CharSequence[]) labelNames.toArray(new CharSequence[0]);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_label_title);
        builder.setIcon(R.drawable.ic_label);
        builder.setSingleChoiceItems(items, checked, (dialog, which) -> onLabelSelected(items, dialog, which));
        builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> onLabelConfirmed(dialog, which));
        builder.setNeutralButton(R.string.dialog_neutral, (dialog, which) -> onLabelCleared(dialog, which));
        // Closes the dialog without calling the listener, so the host keeps its current label.
        builder.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> {
        });
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (LabelDialogFragment.OnLabelSetListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnLabelSetListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must attach an arguments bundle that holds the current name under
        // "label_name".
        labelName = getArguments().getString("label_name");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnLabelSetListener {
        void onLabelSet(String labelName);
    }
}
