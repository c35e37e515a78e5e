package com.obsatro.mydrive.tomtomservices.datamodel;

/**
 * The e-mail address and password of an account to create.
 */
public class UserCredentials {
    private final String mEmail;
    private final String mPassword;

    public UserCredentials(String email, String password) {
        mEmail = email;
        mPassword = password;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPassword() {
        return mPassword;
    }
}
