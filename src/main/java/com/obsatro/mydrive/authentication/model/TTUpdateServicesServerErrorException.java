package com.obsatro.mydrive.authentication.model;

/**
 * Signing in failed: the account service wants a newer app.
 */
public class TTUpdateServicesServerErrorException extends Exception {
    public TTUpdateServicesServerErrorException(String message) {
        super(message);
    }
}
