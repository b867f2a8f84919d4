package com.tordania.solarsalestracker.Validator;

import android.util.Patterns;

/**
 * Checks form input by type: "string" (not blank and not the text "null"), "email", "phone"
 * (exactly ten digits, dashes already stripped by the caller) and "zip" (five digits). Null input
 * and unknown types give false.
 */
public class Validator {
    private static Validator instance;

    private Validator() {
    }

    /**
     * Lazy and unsynchronized. The instance holds no state, so any instance behaves the same.
     */
    public static Validator getInstance() {
        if (instance == null) {
            instance = new Validator();
        }
        return instance;
    }

    public boolean validate(String value, String type) {
        if (value == null || type == null) {
            return false;
        }
        switch (type) {
            case "string":
                // Trimmed first, so " null " and all-space input fail.
                return !value.trim().isEmpty() && !value.trim().equals("null");
            case "email":
                return Patterns.EMAIL_ADDRESS.matcher(value).matches();
            case "phone":
                // matches needs the whole string: "5551234567" passes, "555-123-4567" and 11
                // digits fail.
                return value.matches("\\d{10}");
            case "zip":
                return value.matches("\\d{5}");
            default:
                return false;
        }
    }
}
