/*
 * Stand-in for the cloud client library (outside code that cannot be had): the public keys the
 * client pins for the cloud. The cloud is kept in-process here, so there is none to pin.
 */
package com.obsatro.navcloud.client.security;

import com.google.common.collect.ImmutableSet;

import java.security.spec.X509EncodedKeySpec;

public final class NavCloudServerData {
    public static final ImmutableSet<X509EncodedKeySpec> DEFAULT_NAVCLOUD_PINS = ImmutableSet.of();

    private NavCloudServerData() {
    }
}
