package com.obsatro.mydrive.authentication.model;

/**
 * Signing in failed: the authenticator could not give a token.
 */
public class AuthenticationTokenException extends Exception {
    public AuthenticationTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
