package com.obsatro.mydrive.authentication.model;

/**
 * Signing in failed: the server refused the user name or password.
 */
public class InvalidCredentialsException extends Exception {
    public InvalidCredentialsException(String message) {
        super(message);
    }
}
