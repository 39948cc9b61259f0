package com.soltavia.apiarybook.util;

import android.text.TextUtils;

/**
 * Validates geographic coordinates (latitude and longitude).
 */
public class CoordinateValidator {

    /**
     * Checks if the given latitude and longitude represent valid geographic coordinates.
     * <p>
     * A valid set of coordinates must:
     * <ul>
     *     <li>Not be null or empty.</li>
     *     <li>Be parsable as double-precision floating-point numbers.</li>
     *     <li>Have a latitude within the range of -90.0 to 90.0 (inclusive).</li>
     *     <li>Have a longitude within the range of -180.0 to 180.0 (inclusive).</li>
     * </ul>
     *
     * @param lat The latitude string to validate.
     * @param lng The longitude string to validate.
     * @return {@code true} if both coordinates are non-null, non-empty, parsable, and within their valid ranges;
     *         {@code false} otherwise.
     */
    public static boolean isValidCoordinates(String lat, String lng) {
        if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(lng)) {
            return false;
        }

        try {
            double latitude = Double.parseDouble(lat);
            double longitude = Double.parseDouble(lng);

            if (latitude < -90 || latitude > 90) {
                return false;
            }

            if (longitude < -180 || longitude > 180) {
                return false;
            }

            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
