/*
 * Stand-in for the cloud's OAuth sign-in (a sign-in service, not rebuilt): it accepts a
 * well-formed e-mail address with a non-empty password and issues a token for that user; it
 * refuses anything else. Its endpoints and client credentials are kept, and nothing is dialled.
 */
package com.obsatro.navcloud.client.iam;

import com.obsatro.navcloud.client.CredentialException;
import com.obsatro.navcloud.client.domain.OAuth;

import java.io.IOException;
import java.net.URL;
import java.util.UUID;
import java.util.regex.Pattern;

public class AuthenticationManager {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private final URL mLogonUrl;

    public AuthenticationManager() {
        this(null, null, null, null, null);
    }

    public AuthenticationManager(URL logonUrl, URL tokenInfoUrl, String clientId, String clientSecret,
                                 String providerId) {
        mLogonUrl = logonUrl;
    }

    public OAuth logon(String username, String password) throws CredentialException, IOException {
        if (username == null || !EMAIL.matcher(username).matches() || password == null || password.isEmpty()) {
            throw new CredentialException("Invalid user name or password for " + mLogonUrl);
        }
        return new OAuth(new OAuth.Token(UUID.randomUUID().toString()), username);
    }
}
