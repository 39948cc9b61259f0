/*
 * Lets the user choose the measurement system for sugar syrup. The current setting is read from
 * AppPreferences when the dialog is built and its row is preselected. OK writes the chosen value
 * back to preferences and then calls the host, which gets no value and must read preferences
 * itself. Cancel discards any tap.
 */
package com.soltavia.apiarybook.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.util.AppPreferences;

import java.util.Arrays;
import java.util.List;

public class MeasurementSystemDialogFragment extends androidx.fragment.app.DialogFragment {

    //callback
    private OnMeasurementSystemSetListener listener;

    private AppPreferences settings = null;
    /**
     * This default is replaced by the stored setting in onCreateDialog before any row can be
     * tapped.
     */
    private String measurement = "metric";

    public MeasurementSystemDialogFragment() {
    }

    private void onMeasurementSelected(String[] values, DialogInterface dialog, int which) {
        // The row position indexes the values array, so the titles and values arrays must be in
        // the same order.
        measurement = values[which];
    }

    private void onMeasurementConfirmed(DialogInterface dialog, int which) {
        // The preference is written before the callback, so a host that reads the setting inside
        // onMeasurementSystemSet sees the new value.
        settings.setMeasurementSystem(measurement);
        listener.onMeasurementSystemSet();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept in a field because onMeasurementConfirmed writes through the same instance later.
        settings = new AppPreferences(getActivity());
        measurement = settings.getMeasurementSystem();
        final String[] values = getResources().getStringArray(R.array.sugar_syrup_measurement_values);
        final List<String> tmp = Arrays.asList(values);
        // If the stored value is not among the values, indexOf gives -1 and no row starts checked.
        // A match at position 1 starts row 1 checked.
        final int checked = tmp.indexOf(measurement);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sugar_syrup_measurement);
        builder.setIcon(R.drawable.ic_feeding);
        builder.setSingleChoiceItems(R.array.sugar_syrup_measurement_titles, checked, (dialog, which) -> onMeasurementSelected(values, dialog, which));
        builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> onMeasurementConfirmed(dialog, which));
        builder.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> {
        });
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (MeasurementSystemDialogFragment.OnMeasurementSystemSetListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnMeasurementSystemSetListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnMeasurementSystemSetListener {
        void onMeasurementSystemSet();
    }
}
