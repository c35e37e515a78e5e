/*
 * Stand-in for the cloud client library (outside code that cannot be had): the sign-in refused
 * the user name or password.
 */
package com.obsatro.navcloud.client;

public class CredentialException extends Exception {
    public CredentialException(String message) {
        super(message);
    }
}
