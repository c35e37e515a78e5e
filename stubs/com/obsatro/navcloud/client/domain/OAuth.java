/*
 * Stand-in for the cloud client library (outside code that cannot be had): the token the
 * sign-in (iam.AuthenticationManager) issues for a user; the cloud opens sessions with it.
 */
package com.obsatro.navcloud.client.domain;

import java.io.Serializable;

public class OAuth implements Serializable {
    public static class Token implements Serializable {
        private final String mIdentifier;

        public Token(String identifier) {
            mIdentifier = identifier;
        }

        public String getIdentifier() {
            return mIdentifier;
        }
    }

    private final Token mToken;
    private final String mUsername;

    public OAuth(Token token, String username) {
        mToken = token;
        mUsername = username;
    }

    public Token getToken() {
        return mToken;
    }

    public String getUsername() {
        return mUsername;
    }
}
