package com.soltavia.apiarybook.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.util.AppPreferences;

import java.util.Arrays;

/**
 * Single-choice picker for the barcode option. It saves to AppPreferences on OK and notifies no
 * listener, so other code sees the change only by reading the preference.
 */
public class BarcodeOptionDialog extends androidx.fragment.app.DialogFragment {

    private AppPreferences settings = null;
    /**
     * Holds the stored value, not a position. It is reloaded from preferences each time the dialog
     * is built.
     */
    private String selectedOption = "actions";

    private void onOptionSelected(String[] options, DialogInterface dialog, int which) {
        selectedOption = options[which];
    }

    private void onOkClicked(DialogInterface dialog, int which) {
        settings.setBarcodeOption(selectedOption);
    }

    @Override
    public Dialog P1(Bundle savedInstanceState) {
        settings = new AppPreferences(n());
        selectedOption = settings.getBarcodeOption();

        // barcode_option_values must align entry by entry with barcode_option_titles, because a
        // tapped position indexes this array.
        final String[] options = J().getStringArray(R.array.barcode_option_values);

        // indexOf gives -1 when the saved value is not among the values.
        int selectedIndex = Arrays.asList(options).indexOf(selectedOption);

        AlertDialog.Builder builder = new AlertDialog.Builder(n());
        builder.w(R.string.dialog_barcode_option_title);
        builder.f(R.drawable.ic_barcode);
        builder.t(R.array.barcode_option_titles, selectedIndex, (dialog, which) -> onOptionSelected(options, dialog, which));
        builder.r(R.string.dialog_ok, (dialog, which) -> onOkClicked(dialog, which));
        builder.m(R.string.dialog_cancel, (dialog, which) -> { });
        return builder.a();
    }

}
