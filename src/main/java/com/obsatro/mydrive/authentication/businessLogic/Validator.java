package com.obsatro.mydrive.authentication.businessLogic;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * The login form's checks: a well-formed e-mail address and a password that is not empty.
 */
public final class Validator {
    private Validator() {
    }

    public static boolean isValidEmailAddress(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPassword(String password) {
        return !TextUtils.isEmpty(password);
    }
}
