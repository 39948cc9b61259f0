/*
 * Lets the user choose a weather option from a resource list, saves it in AppPreferences on OK,
 * and then tells the host through OnWeatherOptionSetListener. The tapped position indexes the
 * values array while the titles array supplies the labels, so both must line up entry for entry.
 * Cancel neither saves nor notifies.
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

public class WeatherOptionDialog extends androidx.fragment.app.DialogFragment {

    public interface OnWeatherOptionSetListener {
        void onWeatherOptionSet();
    }

    private OnWeatherOptionSetListener listener;
    private AppPreferences settings = null;
    /**
     * Default until onCreateDialog replaces it with the stored option.
     */
    private String selectedOption = "location";

    private void onOptionSelected(String[] options, DialogInterface dialog, int which) {
        selectedOption = options[which];
    }

    private void onOkClicked(DialogInterface dialog, int which) {
        // Stored before the callback so the host reads the updated preference when it reacts.
        settings.setWeatherOption(selectedOption);
        listener.onWeatherOptionSet();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        settings = new AppPreferences(getActivity());
        selectedOption = settings.getWeatherOption();

        final String[] options = getResources().getStringArray(R.array.weather_option_values);

        // -1 when the stored value is not among the values, so no row starts checked; OK then
        // stores that same value again.
        int selectedIndex = Arrays.asList(options).indexOf(selectedOption);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_weather_option_title);
        builder.setIcon(R.drawable.ic_location);
        // The titles and values resources are matched by position only.
        builder.setSingleChoiceItems(R.array.weather_option_titles, selectedIndex, (dialog, which) -> onOptionSelected(options, dialog, which));
        builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> onOkClicked(dialog, which));
        builder.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> { });
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface fails here with a clear message and not later when OK is
        // pressed.
        try {
            listener = (OnWeatherOptionSetListener)context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement OnWeatherOptionSetListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment stops referencing the activity once it is detached.
        listener = null;
    }
}
