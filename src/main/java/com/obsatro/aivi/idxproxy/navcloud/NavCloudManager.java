package com.obsatro.aivi.idxproxy.navcloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obsatro.aivi.idxproxy.navcloud.firstmilelastmile.DeviceCoordinateModel;
import com.obsatro.aivi.idxproxy.navcloud.firstmilelastmile.LastKnownCarPositionController;
import com.obsatro.idxlibrary.IDXManager;
import com.obsatro.idxlibrary.IDXUserDataMethods;
import com.obsatro.idxlibrary.types.Coordinates;
import com.obsatro.idxlibrary.types.Destination;
import com.obsatro.idxlibrary.types.LastKnownCarPosition;
import com.obsatro.idxlibrary.types.UserData;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.mydrive.ttcloud.navcloud.data.ActiveRouteWrapper;
import com.obsatro.mydrive.ttcloud.navcloud.data.CloudSynchronizationManager;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteAddress;
import com.obsatro.navcloud.client.domain.Location;

import de.greenrobot.event.EventBus;

import java.util.Date;

/**
 * The cloud's side of the IDX link to the car's head unit: the car's last known position that the
 * head unit sets goes to a LastKnownCarPositionController, which also hears whether the car is
 * connected; a destination set on the head unit goes to the cloud, and a destination the app sends
 * to the car (the sticky ActiveRouteWrapper on the cloud's bus) is set on the head unit once
 * writing to it is allowed. Its calls and the head unit's data are handled on the main thread.
 */
public class NavCloudManager {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private IDXManager mIdxManager;
    private LastKnownCarPositionController mLastKnownCarPositionController;
    private EventBus mCloudEventBus;
    private boolean mWritingAllowed = false;

    private final IDXUserDataMethods mUserDataMethods = new IDXUserDataMethods() {
        @Override
        public int onMethodGetUserData(final int requestId, final int[] userDataIds) {
            // The phone keeps no user data for the head unit to fetch: it sets what it has.
            return mIdxManager.getIDXUserDataInterface().onResponseGetUserData(requestId, new UserData[0]);
        }

        @Override
        public int onResponseGetUserData(final int requestId, final UserData[] userDatas) {
            takeUserData(userDatas);
            return requestId;
        }

        @Override
        public int onMethodSetUserData(final int requestId, final UserData[] userDatas) {
            takeUserData(userDatas);
            return mIdxManager.getIDXUserDataInterface().onResponseSetUserData(requestId);
        }

        @Override
        public int onResponseSetUserData(final int requestId) {
            return requestId;
        }
    };

    public void start(final Context context, final IDXManager idxManager) {
        mContext = context;
        mIdxManager = idxManager;
        mLastKnownCarPositionController = new LastKnownCarPositionController(context, new DeviceCoordinateModel(context));
        // Bound by the controller above, the synchronization manager now follows the cloud's bus.
        final CloudSynchronizationManager cloudSynchronizationManager =
                NavCloudHelper.getInstance(context).getCloudSynchronizationManager();
        if (cloudSynchronizationManager != null && cloudSynchronizationManager.getCloudEventBus() != null) {
            mCloudEventBus = cloudSynchronizationManager.getCloudEventBus();
            mCloudEventBus.register(this);
        }
        idxManager.register(mUserDataMethods);
    }

    public void stop() {
        mIdxManager.unregister(mUserDataMethods);
        if (mCloudEventBus != null) {
            mCloudEventBus.unregister(this);
        }
        mLastKnownCarPositionController.close();
    }

    public LastKnownCarPositionController getLastKnownCarPositionController() {
        return mLastKnownCarPositionController;
    }

    public void connectionChanged(final boolean connected) {
        mLastKnownCarPositionController.setConnectedToCar(connected);
    }

    public synchronized void allowWriting() {
        mWritingAllowed = true;
        writeDestination();
    }

    public synchronized void forbidWriting() {
        mWritingAllowed = false;
    }

    /** A destination the app sends to the car. */
    public synchronized void onEvent(final ActiveRouteWrapper activeRoute) {
        writeDestination();
    }

    /** Sets the destination waiting for the car on the head unit, once. */
    private void writeDestination() {
        final ActiveRouteWrapper activeRoute = mCloudEventBus == null ? null
                : mCloudEventBus.getStickyEvent(ActiveRouteWrapper.class);
        if (mWritingAllowed && activeRoute != null && mCloudEventBus.removeStickyEvent(activeRoute)) {
            final Location destination = activeRoute.getRouteData().getDestination();
            final Coordinates coordinates = destination == null ? null
                    : new Coordinates(destination.getLatitudeE6() / 1E6, destination.getLongitudeE6() / 1E6);
            final String address = destination == null ? null : FavoriteAddress.parseAddressFromJson(destination.getAddress());
            final long timeStamp = activeRoute.getTimeStamp() == null ? 0 : activeRoute.getTimeStamp().getTime();
            mIdxManager.getIDXUserDataInterface().setUserData(new UserData[]{new Destination(coordinates, address, timeStamp)});
        }
    }

    private void takeUserData(final UserData[] userDatas) {
        for (final UserData userData : userDatas) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (userData instanceof LastKnownCarPosition) {
                        mLastKnownCarPositionController.processLastKnownCarPosition((LastKnownCarPosition) userData);
                    } else if (userData instanceof Destination) {
                        syncDestinationFromHeadUnit((Destination) userData);
                    }
                }
            });
        }
    }

    private void syncDestinationFromHeadUnit(final Destination destination) {
        final CloudSynchronizationManager cloudSynchronizationManager =
                NavCloudHelper.getInstance(mContext).getCloudSynchronizationManager();
        if (cloudSynchronizationManager != null) {
            final Coordinates coordinates = destination.getCoordinates();
            cloudSynchronizationManager.syncDestinationFromHeadUnit(coordinates == null ? null
                            : new com.obsatro.lbs.sdk.util.Coordinates(coordinates.getLatitude(), coordinates.getLongitude()),
                    destination.getAddress(), new Date(destination.getTimeStamp()));
        }
    }
}
