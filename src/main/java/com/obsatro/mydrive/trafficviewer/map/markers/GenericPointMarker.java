package com.obsatro.mydrive.trafficviewer.map.markers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.obsatro.lbs.sdk.TTMarker;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocodeData;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocodeListener;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocoder;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.trafficviewer.MapViewModel;
import com.obsatro.mydrive.trafficviewer.R;
import com.obsatro.mydrive.trafficviewer.gui.MarkerCallback;
import com.obsatro.mydrive.trafficviewer.gui.ONATTMapView;
import com.obsatro.mydrive.trafficviewer.map.balloon.BalloonAction;
import com.obsatro.mydrive.trafficviewer.presenters.MapFragmentPresenter;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteWrapper;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingQueryBuilder;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A place on the map of one or more kinds (MarkerType), with a balloon: the place's name and
 * address and the actions its kind offers (MarkerType.setupBalloonActions), which act through the
 * map's view model and presenter. Tapping it opens the balloon and tells the MarkerCallback.
 */
public class GenericPointMarker extends TTMarker {
    protected final MapViewModel mViewModel;
    protected final MapFragmentPresenter mPresenter;
    private final MarkerType mCreateType;
    private final EnumSet<MarkerType> mTypes;
    private final Map<BalloonAction, BalloonAction.ActionType> mActions = new LinkedHashMap<>();
    private MarkerCallback mMarkerCallback;
    private String mStreetAndHouse;
    private String mFormattedAddress;
    private String mFavoriteName;
    private boolean mShowLoadingIndicator;
    private boolean mShowBalloon;
    private boolean mKeepBalloonOpen;
    private ONATTMapView mMapView;
    private View mBalloon;

    public GenericPointMarker(Coordinates location, MapViewModel viewModel, MapFragmentPresenter presenter,
                              MarkerType type, MarkerCallback callback) {
        this(location, viewModel, presenter, null, type, callback);
    }

    /** A marker with its own icon; without one (null) it shows its kind's icon. */
    public GenericPointMarker(Coordinates location, MapViewModel viewModel, MapFragmentPresenter presenter,
                              Drawable icon, MarkerType type, MarkerCallback callback) {
        super(location, icon, type.getOffset());
        mViewModel = viewModel;
        mPresenter = presenter;
        mCreateType = type;
        mTypes = EnumSet.of(type);
        mMarkerCallback = callback;
        // An imported place keeps its balloon open until the user turns to the map.
        mKeepBalloonOpen = type == MarkerType.IMPORTED;
    }

    /** The drawable for a map icon resource, or null for none (0). */
    public static Drawable obtainFinalIcon(Resources resources, int iconRes) {
        return iconRes == 0 ? null : ResourcesCompat.getDrawable(resources, iconRes, null);
    }

    public void setMarkerCallback(MarkerCallback markerCallback) {
        mMarkerCallback = markerCallback;
    }

    public MarkerType getCreateType() {
        return mCreateType;
    }

    public boolean hasType(MarkerType type) {
        return mTypes.contains(type);
    }

    /** The marker is no longer of that kind; one of no kind leaves the map. */
    public void removeTypes(MarkerType type) {
        mTypes.remove(type);
        if (mTypes.isEmpty() && mMapView != null) {
            mMapView.removeGenericMarker(this);
        }
    }

    /** Whether the marker is put back after the map was away; a merely selected point is not. */
    public boolean isPersistent() {
        return mCreateType != MarkerType.SELECTED;
    }

    public MarkerBundle asBundle() {
        return new GenericPointMarkerBundle(getLocation().getLat(), getLocation().getLon(), mCreateType,
                mStreetAndHouse, mFormattedAddress, mFavoriteName);
    }

    /** The short address (street and house number) and the whole one. */
    public void setAddresses(String streetAndHouse, String formattedAddress) {
        mStreetAndHouse = streetAndHouse;
        mFormattedAddress = formattedAddress;
        mShowLoadingIndicator = false;
        refreshBalloon();
    }

    public void setAddressesBasedOn(FavoriteWrapper favorite) {
        mFavoriteName = favorite.getName();
        setAddresses(Address.getStandardAddress(favorite.getAddress()), favorite.getAddress());
    }

    public void setFavoriteName(String favoriteName) {
        mFavoriteName = favoriteName;
        refreshBalloon();
    }

    /**
     * Shows the marker's balloon in the middle of its map (once it is on one), and looks up the
     * address of a marker that has none, showing the loading indicator meanwhile.
     */
    public void requestAndDisplayAddress() {
        if (mMapView != null) {
            mMapView.animateToMarker(this);
        }
        if (mFormattedAddress != null || mStreetAndHouse != null) {
            return;
        }
        mShowLoadingIndicator = true;
        refreshBalloon();
        ReverseGeocoder.reverseGeocode(getLocation(), new ReverseGeocodeListener() {
            @Override
            public void handleReverseGeocode(Vector<ReverseGeocodeData> addresses, Object payload) {
                if (addresses.isEmpty()) {
                    handleError(payload);
                } else {
                    ReverseGeocodeData found = addresses.firstElement();
                    setAddresses(found.street == null ? Address.getStandardAddress(found.formattedAddress)
                            : found.houseNumber == null ? found.street : found.street + " " + found.houseNumber,
                            found.formattedAddress);
                }
            }

            @Override
            public void handleError(Object payload) {
                mShowLoadingIndicator = false;
                refreshBalloon();
            }
        }, null);
    }

    /** With the indicator on, the marker looks up its address. */
    public void setShowLoadingIndicator(boolean showLoadingIndicator) {
        if (showLoadingIndicator) {
            requestAndDisplayAddress();
        } else {
            mShowLoadingIndicator = false;
            refreshBalloon();
        }
    }

    public void setShowBalloon(boolean showBalloon) {
        mShowBalloon = showBalloon;
        if (mMapView != null) {
            mMapView.updateBalloon(this);
        }
    }

    public boolean isShowingBalloon() {
        return mShowBalloon;
    }

    /** Opens the balloon with the place's actions. */
    public void showContextMenu() {
        setShowBalloon(true);
    }

    public boolean isKeepingBalloonOpen() {
        return mKeepBalloonOpen;
    }

    public void stopKeepingBalloonOpen() {
        mKeepBalloonOpen = false;
    }

    /** The map view now showing this marker, or null when it left the map. */
    public void setMapView(ONATTMapView mapView) {
        mMapView = mapView;
    }

    @Override
    public boolean onTap() {
        setShowBalloon(true);
        if (mMarkerCallback != null) {
            mMarkerCallback.markerTapped(this);
        }
        return true;
    }

    // Balloon actions, as MarkerType sets them up

    public void addAction(BalloonAction action, BalloonAction.ActionType type) {
        mActions.put(action, type);
    }

    public void removeAction(BalloonAction action) {
        mActions.remove(action);
    }

    public void addHomeAction() {
        if (!isAt(mViewModel.getSynchronizationManager().getHomeFavorite())) {
            addAction(BalloonAction.SET_HOME, BalloonAction.ActionType.EXTRA);
        }
    }

    public void addWorkAction() {
        if (!isAt(mViewModel.getSynchronizationManager().getWorkFavorite())) {
            addAction(BalloonAction.SET_WORK, BalloonAction.ActionType.EXTRA);
        }
    }

    public void addFavoriteAction() {
        if (!findFavorite().isPresent()) {
            addAction(BalloonAction.ADD_FAVORITE, BalloonAction.ActionType.EXTRA);
        }
    }

    public void addRemoveFavoriteAction() {
        if (findFavorite().isPresent()) {
            addAction(BalloonAction.REMOVE_FAVORITE, BalloonAction.ActionType.EXTRA);
        }
    }

    /** The end of a route or the cloud's destination, or at the cloud's destination. */
    public boolean isDestinationMarker() {
        return hasType(MarkerType.ROUTE_END) || hasType(MarkerType.NAV_CLOUD_DESTINATION) || isNavCloudDestination();
    }

    /** At the destination kept in the cloud. */
    public boolean isNavCloudDestination() {
        Optional<Coordinates> destination = mViewModel.getSynchronizationManager().getDestination();
        return destination.isPresent() && destination.get().equals(getLocation());
    }

    public void executeSendToDeviceAction() {
        mViewModel.sendDestination(getLocation(), getLabel());
        if (mMarkerCallback != null) {
            mMarkerCallback.updateSendDestinationButtonsState();
        }
    }

    /** Starts naming the place as a favourite; with useAddress the address given is its address. */
    public void executeAddFavoriteAction(boolean useAddress, String address) {
        mViewModel.startAddingFavorite(getLocation(), useAddress ? address : getLabel(), null);
    }

    public void executeClearDestinationAction() {
        mViewModel.getSynchronizationManager().syncDestinationFromApp(null, null, null);
        if (mMarkerCallback != null) {
            mMarkerCallback.updateSendDestinationButtonsState();
        }
    }

    /** Runs an action of the balloon. */
    protected void executeAction(BalloonAction action) {
        switch (action) {
            case SHARE_DESTINATION:
                mViewModel.shareDestination(getLocation(), getLabel());
                break;
            case PLAN_ROUTE:
                mPresenter.setRoutePlannerDestination(getLocation(), getLabel(), RoutingQueryBuilder.TravelMode.CAR);
                break;
            case PLAN_PEDESTRIAN:
                mPresenter.setRoutePlannerDestination(getLocation(), getLabel(),
                        RoutingQueryBuilder.TravelMode.PEDESTRIAN);
                break;
            case SET_AS_ROUTE_START:
                mPresenter.setRoutePlannerOrigin(getLocation(), getLabel());
                break;
            case SEND_TO_DEVICE:
                executeSendToDeviceAction();
                break;
            case CLEAR_DESTINATION:
                executeClearDestinationAction();
                break;
            case CLEAR_LKCP:
                mViewModel.clearLastKnownCarPosition();
                break;
            case SET_HOME:
                mViewModel.sendNewHomeLocationToCloud(getLocation(), getLabel());
                break;
            case SET_WORK:
                mViewModel.sendNewWorkLocationToCloud(getLocation(), getLabel());
                break;
            case ADD_FAVORITE:
                executeAddFavoriteAction(false, null);
                break;
            case REMOVE_FAVORITE:
                mViewModel.removeFavorite(findFavorite().get());
                break;
            default:
                // UPDATE_ADDRESS belongs to the contact markers.
                break;
        }
    }

    /** The balloon, made on first use with the map's context and filled anew each time. */
    public View getBalloonView(Context context) {
        if (mBalloon == null) {
            mBalloon = LayoutInflater.from(context).inflate(R.layout.marker_balloon, null);
        }
        refreshBalloon();
        return mBalloon;
    }

    /** The balloon's content and actions for the current state of the place, while it is on a map. */
    public void refreshBalloon() {
        if (mBalloon == null || mMapView == null) {
            return;
        }
        String title = mFavoriteName != null ? mFavoriteName : mFormattedAddress != null ? mFormattedAddress
                : mStreetAndHouse;
        ((TextView) mBalloon.findViewById(R.id.tv_balloon_title)).setText(title);
        TextView address = (TextView) mBalloon.findViewById(R.id.tv_balloon_address);
        address.setText(mStreetAndHouse);
        address.setVisibility(mStreetAndHouse == null || mStreetAndHouse.equals(title) ? View.GONE : View.VISIBLE);
        mBalloon.findViewById(R.id.pb_balloon_loading).setVisibility(mShowLoadingIndicator ? View.VISIBLE : View.GONE);
        ViewGroup main = (ViewGroup) mBalloon.findViewById(R.id.ll_balloon_main_actions);
        ViewGroup extra = (ViewGroup) mBalloon.findViewById(R.id.ll_balloon_extra_actions);
        main.removeAllViews();
        extra.removeAllViews();
        mActions.clear();
        mCreateType.setupBalloonActions(this);
        for (final Map.Entry<BalloonAction, BalloonAction.ActionType> action : mActions.entrySet()) {
            Button button = new Button(mBalloon.getContext());
            button.setText(action.getKey().labelId);
            button.setTag(action.getKey());
            // What was sent to the car is not sent again.
            button.setEnabled(action.getKey() != BalloonAction.SEND_TO_DEVICE || !isNavCloudDestination());
            button.setOnClickListener(v -> {
                executeAction(action.getKey());
                mViewModel.balloonActionSelected();
            });
            (action.getValue() == BalloonAction.ActionType.MAIN ? main : extra).addView(button);
        }
    }

    /** What the place is called: its whole address, else its short one, else its name. */
    protected String getLabel() {
        return mFormattedAddress != null ? mFormattedAddress : mStreetAndHouse != null ? mStreetAndHouse
                : mFavoriteName;
    }

    private Optional<FavoriteWrapper> findFavorite() {
        return mViewModel.getSynchronizationManager().findFavorite(getLocation());
    }

    private boolean isAt(Optional<FavoriteWrapper> favorite) {
        return favorite.isPresent() && Objects.equal(favorite.get().getCoordinates(), getLocation());
    }
}
