/*
 * Lets the user choose a weather unit, saves it in AppPreferences on OK, and notifies the host
 * through OnWeatherUnitSetListener. Labels come from the titles array and stored values from the
 * values array at the same position. Cancel leaves the stored unit and the host untouched.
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

public class WeatherUnitDialog extends androidx.fragment.app.DialogFragment {

    public interface OnWeatherUnitSetListener {
        void onWeatherUnitSet();
    }

    private OnWeatherUnitSetListener listener;
    private AppPreferences settings = null;
    /**
     * Default until onCreateDialog loads the stored unit.
     */
    private String selectedUnit = "metric";

    private void onUnitSelected(String[] units, DialogInterface dialog, int which) {
        selectedUnit = units[which];
    }

    private void onOkClicked(DialogInterface dialog, int which) {
        // The preference is written first so a listener that reloads weather data sees the new
        // unit.
        settings.setWeatherUnit(selectedUnit);
        listener.onWeatherUnitSet();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        settings = new AppPreferences(getActivity());
        selectedUnit = settings.getWeatherUnit();

        final String[] units = getResources().getStringArray(R.array.weather_unit_values);

        // -1 when the stored unit is not in the values array, which checks no row.
        int selectedIndex = Arrays.asList(units).indexOf(selectedUnit);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_weather_unit_title);
        builder.setIcon(R.drawable.ic_weather);
        // Positions in the titles resource must correspond to those in the values resource.
        builder.setSingleChoiceItems(R.array.weather_unit_titles, selectedIndex, (dialog, which) -> onUnitSelected(units, dialog, which));
        builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> onOkClicked(dialog, which));
        builder.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> { });
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails on attach with a readable message when the host does not implement the listener.
        try {
            listener = (OnWeatherUnitSetListener)context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement OnWeatherUnitSetListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment holds no activity.
        listener = null;
    }
}
