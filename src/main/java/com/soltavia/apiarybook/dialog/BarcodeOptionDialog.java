/*
 * Lets the user choose a barcode option and saves it to AppPreferences when OK is pressed; no
 * callback is sent to the host. The values array holds what is stored and the titles array holds
 * what is shown, matched by position, so both arrays must have the same order and length.
 */
package com.soltavia.apiarybook.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.util.AppPreferences;

import java.util.Arrays;

public class BarcodeOptionDialog extends androidx.fragment.app.DialogFragment {

    private AppPreferences settings = null;
    /**
     * Default until onCreateDialog replaces it with the stored option.
     */
    private String selectedOption = "actions";

    private void onOptionSelected(String[] options, DialogInterface dialog, int which) {
        selectedOption = options[which];
    }

    private void onOkClicked(DialogInterface dialog, int which) {
        // Writes even when no row was tapped, in which case the value just loaded is stored again.
        settings.setBarcodeOption(selectedOption);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        settings = new AppPreferences(getActivity());
        selectedOption = settings.getBarcodeOption();

        final String[] options = getResources().getStringArray(R.array.barcode_option_values);

        // -1 when the stored value is missing from the values array, so no row starts checked.
        int selectedIndex = Arrays.asList(options).indexOf(selectedOption);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_barcode_option_title);
        builder.setIcon(R.drawable.ic_barcode);
        builder.setSingleChoiceItems(R.array.barcode_option_titles, selectedIndex, (dialog, which) -> onOptionSelected(options, dialog, which));
        builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> onOkClicked(dialog, which));
        builder.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> { });
        return builder.create();
    }

}
