/*
 * Stand-in for the cloud client library (outside code that cannot be had): remembers the last
 * update of a cloud value and tells what a new one changes, its value, its metadata or both.
 */
package com.obsatro.navcloud.client.android;

import com.google.common.base.Objects;

public class UpdateHelper<T extends UpdateHelper.Update> {
    /** A cloud value with its metadata (such as its time stamp). */
    public interface Update {
        Object getValue();

        Object getMetadata();
    }

    private T mLastUpdate;

    /** Takes the update as the last one; without overwrite only when there is none yet. */
    public void assumeLastUpdate(T update, boolean overwrite) {
        if (overwrite || mLastUpdate == null) {
            mLastUpdate = update;
        }
    }

    public T getLastUpdate() {
        return mLastUpdate;
    }

    public ChangeType getChangeType(T update) {
        if (mLastUpdate == null) {
            return ChangeType.METADATA_AND_VALUE;
        }
        boolean value = !Objects.equal(mLastUpdate.getValue(), update.getValue());
        boolean metadata = !Objects.equal(mLastUpdate.getMetadata(), update.getMetadata());
        if (value) {
            return metadata ? ChangeType.METADATA_AND_VALUE : ChangeType.VALUE;
        }
        return metadata ? ChangeType.METADATA : ChangeType.NONE;
    }
}
