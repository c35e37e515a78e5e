/*
 * Builds the XML body of an account-creation request. toXml wraps the credentials' e-mail and
 * password in a fixed Atom entry, passing each through escape so that markup characters in them
 * stay text.
 */
package com.obsatro.mydrive.xml.home.createaccount;

import com.obsatro.mydrive.tomtomservices.datamodel.UserCredentials;

/**
 * The account service's request to create an account: an Atom entry holding the e-mail
 * address and password.
 */
public class CreateAccount {
    private final UserCredentials mCredentials;

    public CreateAccount(UserCredentials credentials) {
        mCredentials = credentials;
    }

    public String toXml() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<entry xmlns=\"http://www.w3.org/2005/Atom\"><content type=\"application/xml\"><user>"
                + "<email>" + escape(mCredentials.getEmail()) + "</email>"
                + "<password>" + escape(mCredentials.getPassword()) + "</password>"
                + "</user></content></entry>";
    }

    /**
     * The ampersand is replaced first, so the entities added for the other characters are not
     * escaped twice; for example a<b&c becomes a&lt;b&amp;c.
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
