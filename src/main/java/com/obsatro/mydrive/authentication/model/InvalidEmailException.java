package com.obsatro.mydrive.authentication.model;

/**
 * Creating the account failed: the server refused the e-mail address.
 */
public class InvalidEmailException extends Exception {
    public InvalidEmailException(String message) {
        super(message);
    }
}
