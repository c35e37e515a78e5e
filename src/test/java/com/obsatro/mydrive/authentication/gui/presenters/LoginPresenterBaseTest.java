/*
 * Checks how LoginPresenterBase.getReason turns each kind of login failure into the view action
 * the login screen shows, with one assertion per exception type.
 */
package com.obsatro.mydrive.authentication.gui.presenters;

import static org.junit.Assert.assertEquals;

import com.obsatro.mydrive.authentication.model.InvalidCredentialsException;
import com.obsatro.mydrive.authentication.model.TTServicesServerErrorException;
import com.obsatro.mydrive.authentication.model.TTUpdateServicesServerErrorException;
import com.obsatro.navcloud.client.CredentialException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.junit.Test;

public class LoginPresenterBaseTest {

    @Test
    public void eachLoginFailureMapsToItsReason() {
        assertEquals(LoginContract.ViewActions.INVALID_EMAIL_OR_PASSWORD,
                LoginPresenterBase.getReason(new InvalidCredentialsException("403")));
        // CredentialException comes from the navcloud client, not the authentication model, yet it
        // is expected to give the same reason as InvalidCredentialsException.
        assertEquals(LoginContract.ViewActions.INVALID_EMAIL_OR_PASSWORD,
                LoginPresenterBase.getReason(new CredentialException("refused")));
        assertEquals(LoginContract.ViewActions.TOMTOM_UPDATE_ERROR,
                LoginPresenterBase.getReason(new TTUpdateServicesServerErrorException("410")));
        assertEquals(LoginContract.ViewActions.TOMTOM_SERVER_ERROR,
                LoginPresenterBase.getReason(new TTServicesServerErrorException("500")));
        // A read timeout and a refused connection are both socket failures, but only the
        // ConnectException is expected to mean no internet; the timeout falls back to
        // GENERIC_ERROR, as an unrelated IllegalStateException does.
        assertEquals(LoginContract.ViewActions.GENERIC_ERROR,
                LoginPresenterBase.getReason(new SocketTimeoutException("read")));
        assertEquals(LoginContract.ViewActions.REASON_NO_INTERNET,
                LoginPresenterBase.getReason(new ConnectException("refused")));
        assertEquals(LoginContract.ViewActions.GENERIC_ERROR,
                LoginPresenterBase.getReason(new IllegalStateException()));
    }
}
