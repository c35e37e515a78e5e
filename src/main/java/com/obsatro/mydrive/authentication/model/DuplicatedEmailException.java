package com.obsatro.mydrive.authentication.model;

/**
 * Creating the account failed: an account with the e-mail address exists already.
 */
public class DuplicatedEmailException extends Exception {
    public DuplicatedEmailException(String message) {
        super(message);
    }
}
