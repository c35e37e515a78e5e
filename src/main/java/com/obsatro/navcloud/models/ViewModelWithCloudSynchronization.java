package com.obsatro.navcloud.models;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.common.base.Optional;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.commons.models.ViewModel;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.mydrive.ttcloud.navcloud.data.CloudSynchronizationManager;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteWrapper;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse;

import java.util.Date;
import java.util.Set;

/**
 * A view model that follows the cloud's data: while bound it is a listener of the
 * CloudSynchronizationManager, which keeps the cloud's favourites and destination in step while
 * any listener is registered. Subclasses override the updates they show; the others are ignored.
 *
 * @param <C> the view's callback
 */
public abstract class ViewModelWithCloudSynchronization<C extends ViewModel.Callback> extends ViewModel<C>
        implements CloudSynchronizationManager.SynchronizationListener {
    private final Context mContext;

    protected ViewModelWithCloudSynchronization(Context context) {
        mContext = context;
    }

    protected Context getContext() {
        return mContext;
    }

    /** The manager, or null while the cloud client is not set up. */
    public CloudSynchronizationManager getSynchronizationManager() {
        return NavCloudHelper.getInstance(mContext).getCloudSynchronizationManager();
    }

    @Override
    protected void onBind(C callback) {
        NavCloudHelper helper = NavCloudHelper.getInstance(mContext);
        if (helper.getCloudSynchronizationManager() != null) {
            helper.getCloudSynchronizationManager().registerListener(helper.getNavCloud().getEventBus(), this);
        }
    }

    @Override
    protected void onUnbind() {
        CloudSynchronizationManager manager = getSynchronizationManager();
        if (manager != null) {
            manager.unregisterListener(this);
        }
    }

    /** The cloud session of the signed-in user has started. */
    public void onNavCloudConsentAccepted() {
    }

    @Override
    public void errorOccurred(Exception exception, ErrorSource errorCause) {
    }

    @Override
    public void routeUpdated(Optional<CalculateRouteResponse> route) {
    }

    @Override
    public void destinationUpdated(Optional<Coordinates> destination, Optional<Date> destinationTimeStamp,
                                   @Nullable String address) {
    }

    @Override
    public void favoritesUpdated(Set<FavoriteWrapper> favorites) {
    }
}
