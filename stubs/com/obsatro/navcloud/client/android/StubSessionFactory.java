/*
 * Stand-in for the cloud client library (outside code that cannot be had): gives a cloud a
 * session that needs no sign-in, for test builds.
 */
package com.obsatro.navcloud.client.android;

import com.obsatro.navcloud.client.StubAuthenticatedSession;

public final class StubSessionFactory {
    private StubSessionFactory() {
    }

    public static void stub(NavCloud navCloud) {
        navCloud.getEventBus().removeStickyEvent(NeedCredentials.class);
        navCloud.getEventBus().postSticky(new StubAuthenticatedSession("stub"));
    }
}
