/*
 * Lets the user choose a country option from a resource list, stores it in AppPreferences on OK,
 * and then tells the host activity through OnCountryOptionSetListener. The values array and the
 * titles array are paired by position: which indexes the values while the titles are shown. Cancel
 * changes nothing and notifies no one.
 */
package com.soltavia.apiarybook.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.util.AppPreferences;

import java.util.Arrays;

public class CountryOptionDialog extends androidx.fragment.app.DialogFragment {

    public interface OnCountryOptionSetListener {
        void onCountryOptionSet();
    }

    private OnCountryOptionSetListener listener;
    private AppPreferences settings = null;
    /**
     * Default until onCreateDialog loads the stored option.
     */
    private String selectedCountry = "All";

    private void onCountrySelected(String[] countries, DialogInterface dialog, int which) {
        selectedCountry = countries[which];
    }

    private void onOkClicked(DialogInterface dialog, int which) {
        // Saved before the host is notified, so a listener that reads the preference gets the new
        // value.
        settings.setCountryOption(selectedCountry);
        listener.onCountryOptionSet();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        settings = new AppPreferences(getActivity());
        selectedCountry = settings.getCountryOption();

        final String[] options = getResources().getStringArray(R.array.country_option_values);

        // -1 when the stored country is not among the values, which leaves no row checked; any tap
        // still stores a value from the array.
        int selectedIndex = Arrays.asList(options).indexOf(selectedCountry);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_country_option_title);
        builder.setIcon(R.drawable.ic_language);
        // The tapped position indexes options, so the titles and values resources must list the
        // same entries in the same order.
        builder.setSingleChoiceItems(R.array.country_option_titles, selectedIndex, (dialog, which) -> onCountrySelected(options, dialog, which));
        builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> onOkClicked(dialog, which));
        builder.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> { });
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws with a readable message when the host activity does not implement the listener,
        // so the failure shows up on attach and not on OK.
        try {
            listener = (OnCountryOptionSetListener)context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement OnCountryOptionSetListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment no longer keeps the activity.
        listener = null;
    }
}
