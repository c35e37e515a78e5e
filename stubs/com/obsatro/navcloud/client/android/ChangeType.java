/*
 * Stand-in for the cloud client library (outside code that cannot be had): what an update of a
 * cloud value changes (see UpdateHelper).
 */
package com.obsatro.navcloud.client.android;

public enum ChangeType {
    NONE, METADATA, VALUE, METADATA_AND_VALUE
}
