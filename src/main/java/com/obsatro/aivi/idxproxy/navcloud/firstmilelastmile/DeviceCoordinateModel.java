/*
 * Connects device location data to the NavCloud client through the synchronization manager's event
 * bus. Coordinates are published by posting them as events, and cleared by posting a position
 * whose values are both zero. Other devices' coordinates are read from the sticky NavCloudSession
 * event. The bound Callback is kept so that a NavCloud consent acceptance can be reported to it as
 * a started authenticated session.
 */
package com.obsatro.aivi.idxproxy.navcloud.firstmilelastmile;

import android.content.Context;

import com.obsatro.mydrive.commons.models.ViewModel;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.mydrive.ttcloud.navcloud.data.CloudSynchronizationManager;
import com.obsatro.navcloud.client.DeviceCoordinates;
import com.obsatro.navcloud.client.NavCloudCommunicationException;
import com.obsatro.navcloud.client.NavCloudSession;
import com.obsatro.navcloud.client.android.CurrentDeviceCoordinates;
import com.obsatro.navcloud.client.domain.Coordinates;
import com.obsatro.navcloud.models.ViewModelWithCloudSynchronization;

import de.greenrobot.event.EventBus;

import java.util.Set;

import nl.nspyre.commons.logging.Logger;

public class DeviceCoordinateModel extends ViewModelWithCloudSynchronization<DeviceCoordinateModel.Callback> {

    /**
     * Set in onBind. It stays null until a view binds, so consent events that arrive earlier are
     * dropped.
     */
    private DeviceCoordinateModel.Callback mCallback;

    /**
     * Create a new {@link ViewModelWithCloudSynchronization} instance connecting to the
     * NavCloud SDK.
     *
     * @param context Used for accessing the application context.
     */
    public DeviceCoordinateModel(final Context context) {
        super(context);
    }

    /**
     * Posts the coordinates as an event on the cloud event bus. If the synchronization manager or
     * its bus is missing, the coordinates are silently dropped.
     */
    void sendDeviceCoordinates(CurrentDeviceCoordinates deviceCoordinates) {
        CloudSynchronizationManager cloudSynchronizationManager = getSynchronizationManager();
        if (cloudSynchronizationManager != null) {
            EventBus eventBus = cloudSynchronizationManager.getCloudEventBus();
            if (eventBus != null) {
                eventBus.post(deviceCoordinates);
            }
        }
    }

    /**
     * Static, so it works without a bound model. It gets the manager from the NavCloudHelper
     * singleton for this context and posts coordinates with both values zero instead of a real
     * position.
     */
    static void clearDeviceCoordinates(final Context context) {
        CloudSynchronizationManager cloudSynchronizationManager = NavCloudHelper.getInstance(context).getCloudSynchronizationManager();
        if (cloudSynchronizationManager != null) {
            EventBus eventBus = cloudSynchronizationManager.getCloudEventBus();
            if (eventBus != null) {
                CurrentDeviceCoordinates deviceCoordinates = new CurrentDeviceCoordinates(new Coordinates(0, 0));
                eventBus.post(deviceCoordinates);
            }
        }
    }

    /**
     * Returns null, not an empty set, when the manager, the bus or the sticky session is missing,
     * or when the session call throws NavCloudCommunicationException, so callers must check for
     * null.
     */
    public Set<DeviceCoordinates> getDevicesCoordinates() {
        try {
            CloudSynchronizationManager cloudSynchronizationManager = getSynchronizationManager();
            if (null != cloudSynchronizationManager) {
                EventBus eventBus = cloudSynchronizationManager.getCloudEventBus();
                if (null != eventBus) {
                    NavCloudSession session = eventBus.getStickyEvent(NavCloudSession.class);
                    if (null != session) {
                        return session.getDevicesCoordinates();
                    }
                }
            }
        } catch (NavCloudCommunicationException e) {
            Logger.e("Exception occurred when retrieving device coordinates", e);
        }
        return null;
    }

    @Override
    protected void onBind(DeviceCoordinateModel.Callback callback) {
        // onBound runs before the callback is stored, so a consent event that arrives during
        // onBound does not reach this callback.
        callback.onBound();
        mCallback = callback;
        super.onBind(callback);
    }

    @Override
    public void onNavCloudConsentAccepted() {
        if (mCallback != null) {
            mCallback.onNavCloudAuthenticatedSessionStarted();
        }
    }

    interface Callback extends ViewModel.Callback {
        void onNavCloudAuthenticatedSessionStarted();
    }
}
