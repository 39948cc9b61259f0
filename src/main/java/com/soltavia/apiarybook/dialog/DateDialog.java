/*
 * Shows the platform date picker, starting at a date given in dd/MM/yyyy text or at today, and
 * hands the picked date back in the same format. The "controlAsText" argument is passed back
 * unchanged with it, so the host can tell which field asked. onAttach takes the listener from the
 * context, onCreateDialog reads the arguments and the start date, and onDateSet formats the result
 * and calls the listener.
 */
package com.soltavia.apiarybook.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateDialog extends androidx.fragment.app.DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface OnDateSelectedListener {
        void onDateSelected(String dateAsText, String controlAsText);
    }

    private OnDateSelectedListener listener;
    /**
     * Kept between onCreateDialog and onDateSet only so it can be returned with the date.
     */
    private String controlText = "";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar calendar = Calendar.getInstance();
        // The host is expected to always supply arguments; both keys are read from them directly.
        final Bundle args = getArguments();

        final String dateAsText = args.getString("dateAsText");
        controlText = args.getString("controlAsText");

        if(!TextUtils.isEmpty(dateAsText)) {
            try {
                // The pattern matches what onDateSet produces, so a date returned earlier can be
                // passed back in to reopen the picker on it.
                final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                Date date = sdf.parse(dateAsText);
                calendar.setTime(date);
            }catch (ParseException ex) {
                // unparsable text: keep today's date
            }
        }

        int year = calendar.get(Calendar.YEAR);
        // Calendar months run from 0 to 11, which is also what DatePickerDialog expects, so no
        // conversion is needed here.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnDateSelectedListener)context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement OnDateSetListener");
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Two-digit padding: day 5 becomes "05" and month index 8 becomes realMonth 9, shown as
        // "09", matching the parse pattern.
        String dayText = (day < 10) ? "0" + day : "" + day;
        int realMonth = month + 1;
        String monthText = (realMonth < 10) ? "0" + realMonth : "" + realMonth;
        final String dateAsText = dayText + "/" + monthText + "/" + year;
        listener.onDateSelected(dateAsText, controlText);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
