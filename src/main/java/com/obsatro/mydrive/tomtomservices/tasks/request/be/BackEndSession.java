package com.obsatro.mydrive.tomtomservices.tasks.request.be;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in session with the account service: its host, the session cookies and the user.
 */
public class BackEndSession {
    private String mBackEndHost;
    private List<HttpCookie> mCookies = new ArrayList<>();
    private String mUserEmail;

    public synchronized void setBackEndHost(String backEndHost) {
        mBackEndHost = backEndHost;
    }

    public synchronized void setCookies(List<HttpCookie> cookies) {
        mCookies = new ArrayList<>(cookies);
    }

    public synchronized void setUserEmail(String userEmail) {
        mUserEmail = userEmail;
    }
}
