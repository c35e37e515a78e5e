package com.obsatro.mydrive.authentication.model;

/**
 * The account service failed or refused the request.
 */
public class TTServicesServerErrorException extends Exception {
    public TTServicesServerErrorException(String message) {
        super(message);
    }
}
