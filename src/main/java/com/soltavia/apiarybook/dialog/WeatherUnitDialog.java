package com.soltavia.apiarybook.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.util.AppPreferences;

import java.util.Arrays;

/**
 * Single-choice picker for the weather unit. The choice is saved to AppPreferences only on OK, and
 * then the host is notified.
 */
public class WeatherUnitDialog extends androidx.fragment.app.DialogFragment {

    public interface OnWeatherUnitSetListener {
        void onWeatherUnitSet();
    }

    private OnWeatherUnitSetListener listener;
    private AppPreferences settings = null;
    /**
     * Holds the stored unit value, not a list position. It is reloaded from preferences on every
     * build.
     */
    private String selectedUnit = "metric";

    private void onUnitSelected(String[] units, DialogInterface dialog, int which) {
        selectedUnit = units[which];
    }

    private void onOkClicked(DialogInterface dialog, int which) {
        settings.setWeatherUnit(selectedUnit);
        listener.onWeatherUnitSet();
    }

    @Override
    public Dialog P1(Bundle savedInstanceState) {
        settings = new AppPreferences(n());
        selectedUnit = settings.getWeatherUnit();

        // weather_unit_values must align entry by entry with weather_unit_titles, because a tapped
        // position indexes this array.
        final String[] units = J().getStringArray(R.array.weather_unit_values);

        // indexOf gives -1 when the saved unit is not among the values.
        int selectedIndex = Arrays.asList(units).indexOf(selectedUnit);

        AlertDialog.Builder builder = new AlertDialog.Builder(n());
        builder.w(R.string.dialog_weather_unit_title);
        builder.f(R.drawable.ic_weather);
        builder.t(R.array.weather_unit_titles, selectedIndex, (dialog, which) -> onUnitSelected(units, dialog, which));
        builder.r(R.string.dialog_ok, (dialog, which) -> onOkClicked(dialog, which));
        builder.m(R.string.dialog_cancel, (dialog, which) -> { });
        return builder.a();
    }

    @Override
    public void j0(Context context) {
        super.j0(context);
        try {
            // The context must implement the listener; otherwise this throws a message that names
            // it.
            listener = (OnWeatherUnitSetListener)context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement OnWeatherUnitSetListener");
        }
    }

    @Override
    public void u0() {
        super.u0();
        listener = null;
    }
}
