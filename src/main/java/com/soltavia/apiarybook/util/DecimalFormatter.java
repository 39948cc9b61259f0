package com.soltavia.apiarybook.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DecimalFormatter {

    /**
     * Formats a number with at most two decimals and a dot as separator, so the text can be
     * parsed back with Double.parseDouble (120.5 gives "120.5", 30.0 gives "30").
     */
    public static String format(double value) {
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }
}
