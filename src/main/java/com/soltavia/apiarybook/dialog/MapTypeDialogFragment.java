/*
 * Lists the map type titles from a string array resource. Tapping a row sends the string at the
 * same position in map_type_values to the host activity through OnMapTypeSetListener, and the
 * dialog then closes. Cancel closes it without a callback. The listener is bound in onAttach and
 * cleared in onDetach.
 */
package com.soltavia.apiarybook.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.soltavia.apiarybook.R;

public class MapTypeDialogFragment extends androidx.fragment.app.DialogFragment {

    //callback
    private OnMapTypeSetListener listener;

    public MapTypeDialogFragment() {
    }

    private void onMapTypeSelected(String[] values, DialogInterface dialog, int which) {
        // The row position indexes values directly, so map_type_titles and map_type_values must
        // list the same types in the same order.
        String value = values[which];
        listener.onMapTypeSet(value);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // get map type values
        final String[] values = getResources().getStringArray(R.array.map_type_values);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.action_map_type);
        builder.setIcon(R.drawable.ic_image);
        builder.setItems(R.array.map_type_titles, (dialog, which) -> onMapTypeSelected(values, dialog, which));
        builder.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> dialog.dismiss());
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the callback, or attaching fails with a message
            // naming the interface.
            listener = (MapTypeDialogFragment.OnMapTypeSetListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnMapTypeSetListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnMapTypeSetListener {
        void onMapTypeSet(String value);
    }
}
