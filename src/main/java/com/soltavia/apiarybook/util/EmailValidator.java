package com.soltavia.apiarybook.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Validates e-mail addresses.
 */
public class EmailValidator {

    private static final Pattern EMAIL = Pattern.compile(
            "[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

    /**
     * @return {@code true} if the text is one address: a local part, "@" and a domain with a
     *         top-level part of at least two letters.
     */
    public static boolean isValid(String email) {
        return !TextUtils.isEmpty(email) && EMAIL.matcher(email.trim()).matches();
    }
}
