package com.obsatro.mydrive.authentication.model;

import com.obsatro.mydrive.authentication.businessLogic.StringSerializer;
import com.obsatro.mydrive.authentication.businessLogic.TTServicesServerAuthenticator;
import com.obsatro.navcloud.client.domain.OAuth;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a user name, a password and one serialized token. The same token string is read either as
 * an OAuth object or as a list of cookie strings, so callers must use the getter that matches how
 * it was stored.
 */
public class AuthenticationCredentials {

    private final String mUserName;
    private final String mPassword;
    private final String mSerializedToken;

    public AuthenticationCredentials(String userName, String password, String token) {
        this.mUserName = userName;
        this.mPassword = password;
        this.mSerializedToken = token;
    }

    /**
     * Deserializes and returns OAuth token required to authenticate with Navigation cloud.
     *
     * @return deserialized NavigationCloud token.
     */
    public OAuth getNavCloudOauthToken() throws IOException, ClassNotFoundException {
        // Throws ClassCastException when the stored token deserializes to anything other than an
        // OAuth object.
        return (OAuth) StringSerializer.fromString(mSerializedToken);
    }

    /**
     * Deserializes and returns the list of http cookies required to authenticate with TomTom
     * services.
     *
     * @return List of HttpCookies
     */
    public List<HttpCookie> getTomTomServicesAuthToken() throws IOException, ClassNotFoundException {
        // The token is stored as a serialized list of cookie strings.
        ArrayList<String> serializedCookies = (ArrayList<String>) StringSerializer.fromString
                (mSerializedToken);
        return TTServicesServerAuthenticator.getHttpCookiesFromStrings(serializedCookies);
    }

    public String getSerializedToken() {
        return mSerializedToken;
    }

    @Override
    public String toString() {
        // Yields the serialized token, not the user name, wherever this object is turned into a
        // string.
        return mSerializedToken;
    }

    public String getUserName() {
        return mUserName;
    }


    public String getPassword() {
        return mPassword;
    }

}
