/*
 * Checks the form of an e-mail address with one pattern, compiled once and shared by all
 * instances; matches() requires the whole string to fit.
 */
package com.velrero.ecardflow.util.validators;

import java.util.regex.Pattern;

/**
 * Checks the form of an e-mail address: a local part, "@", and a domain with at least one dot
 * and a top-level part of two or more letters.
 */
public class EmailValidator {

    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    public EmailValidator() {
    }

    /**
     * @return true if the whole text is an e-mail address; false for null
     */
    public boolean validate(String email) {
        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }
}
