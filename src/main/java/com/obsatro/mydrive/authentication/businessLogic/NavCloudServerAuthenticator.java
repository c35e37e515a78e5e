package com.obsatro.mydrive.authentication.businessLogic;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obsatro.mydrive.commons.Defrobnication;
import com.obsatro.mydrive.tomtomservices.BuildConfig;
import com.obsatro.navcloud.client.CredentialException;
import com.obsatro.navcloud.client.domain.OAuth;
import com.obsatro.navcloud.client.iam.AuthenticationManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Responsible for authenticating users against the NavCloud authentication server.
 */
public class NavCloudServerAuthenticator {

    /**
     * Static instance of the {@link AuthenticationManager} to avoid multiple authentications in
     * parallel.
     */
    private static AuthenticationManager sAuthenticationManager;

    /**
     * Authenticates the given user against the NavCloud production server.
     *
     * @param accountName the user name.
     * @param password    the password.
     * @return the serialized {@link OAuth} object with the relevant token information.
     * @throws CredentialException in case the token cannot be retrieved.
     * @throws IOException         in case the request could not be created.
     */
    @NonNull
    public static synchronized String login(@NonNull final String accountName,
                                            @NonNull final String password) throws CredentialException, IOException {

        // This holds the class lock for the whole network logon, so logins run one at a time. The
        // OAuth object is serialized so it can be returned as the String token
        // AuthenticatorManager expects.
        final OAuth credentials = getAuthenticationManager().logon(accountName, password);
        return StringSerializer.toString(credentials);
    }

    /**
     * Lazily builds one shared manager. Synchronized so concurrent first calls create only one
     * instance. After that, its endpoints and client credentials stay fixed until
     * setNavCloudAuthenticationManager replaces it.
     */
    @NonNull
    public static synchronized AuthenticationManager getAuthenticationManager() {
        if (null == sAuthenticationManager) {
            if (BuildConfig.BUILD_TYPE.equals("espresso")) {
                sAuthenticationManager = new AuthenticationManager();
            } else {
                URL logonURL;
                URL tokenInfoURL;
                try {
                    switch (BuildConfig.FLAVOR) {
                        case "aivi": // fallthrough
                        case "mexico":
                            logonURL = new URL("https://auth.oem-shop.example/idpa/oauth2/access_token");
                            tokenInfoURL = new URL("https://auth.oem-shop.example/idpa/oauth2/tokeninfo");
                            break;
                        case "renault":
                            logonURL = new URL("https://auth.oem-shop.example/idpa/oauth2/access_token");
                            tokenInfoURL = new URL("https://auth.oem-shop.example/idpa/oauth2/tokeninfo");
                            break;
                        default:
                            logonURL = new URL("https://auth.oem-shop.example/idpa/oauth2/access_token");
                            tokenInfoURL = new URL("https://auth.oem-shop.example/idpa/oauth2/tokeninfo");
                    }
                } catch (MalformedURLException pE) {
                    // Wraps the checked MalformedURLException so this method declares no checked
                    // exceptions.
                    throw new RuntimeException();
                }
                String clientId = "YOUR_CLIENT_ID";
                String providerId = "YOUR_PROVIDER_ID";
                String clientSecret = Defrobnication.getOAuthClientSecret();
                sAuthenticationManager = new AuthenticationManager(logonURL, tokenInfoURL, clientId, clientSecret, providerId);
            }
        }
        return sAuthenticationManager;
    }

    /**
     * Passing null makes the next getAuthenticationManager() call build a fresh manager.
     */
    private static void setNavCloudAuthenticationManager(@Nullable final AuthenticationManager pAuthenticationManager) {
        sAuthenticationManager = pAuthenticationManager;
    }

}
