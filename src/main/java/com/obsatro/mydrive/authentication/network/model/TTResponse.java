package com.obsatro.mydrive.authentication.network.model;

/**
 * The account service's answer to a request to create an account.
 */
public class TTResponse {
}
