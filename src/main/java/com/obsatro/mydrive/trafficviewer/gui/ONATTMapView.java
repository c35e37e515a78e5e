package com.obsatro.mydrive.trafficviewer.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.common.base.Optional;
import com.obsatro.lbs.sdk.TTMapListener;
import com.obsatro.lbs.sdk.TTMapView;
import com.obsatro.lbs.sdk.TTMarker;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKUtils;
import com.obsatro.mydrive.trafficviewer.MapViewModel;
import com.obsatro.mydrive.trafficviewer.map.markers.GenericPointMarker;
import com.obsatro.mydrive.trafficviewer.map.markers.MarkerType;
import com.obsatro.mydrive.trafficviewer.presenters.MapFragmentPresenter;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.nspyre.commons.logging.Logger;

/**
 * The map screen's map: the SDK's map view with the app's markers (GenericPointMarker) of their
 * kinds, their balloons above the map, the chevron at the phone's location, the route along its
 * path while a navigation layer is set, and the camera moves the screen asks for,
 * centred in the part of the map that its paddings leave free. Its centre and zoom are kept in the
 * arguments it is given on pause and taken back on resume.
 */
public class ONATTMapView extends FrameLayout {
    /** The layer of the markers, and the one above it of the markers put in focus. */
    public static final int MARKER_LAYER = 3;
    public static final int FOCUS_LAYER = 1000;
    private static final int STREET_ZOOM = 15;
    private static final String KEY_LATITUDE = "map.center.latitude";
    private static final String KEY_LONGITUDE = "map.center.longitude";
    private static final String KEY_ZOOM = "map.zoom";

    private final TTMapView mMap;
    private final MapViewModel mViewModel;
    private final MapFragmentPresenter mPresenter;
    private final List<GenericPointMarker> mMarkers = new ArrayList<>();
    private final Set<GenericPointMarker> mFocused = new HashSet<>();
    private final LayerManager mLayerManager = new LayerManager();
    private final Paint mRoutePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GenericPointMarker mChevron;
    /** The fit asked for before the map had its size, made once it is laid out. */
    private Runnable mFitOnLayout;
    private boolean mShowGPSLocation = true;
    private int mPaddingLeft;
    private int mPaddingTop;
    private int mPaddingRight;
    private int mPaddingBottom;

    public ONATTMapView(Context context, MapViewModel viewModel, MapFragmentPresenter presenter) {
        super(context);
        mViewModel = viewModel;
        mPresenter = presenter;
        mMap = new TTMapView(context);
        addView(mMap, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mMap.setCameraChangeListener(this::placeBalloons);
        mRoutePaint.setColor(Color.rgb(0x15, 0x65, 0xC0));
        mRoutePaint.setStrokeWidth(8);
    }

    /** The SDK's map view this wraps. */
    public TTMapView getMapView() {
        return mMap;
    }

    public void onResume(Bundle args) {
        if (args != null && args.containsKey(KEY_ZOOM)) {
            mMap.setZoom(args.getInt(KEY_ZOOM));
            mMap.setCenter(new Coordinates(args.getDouble(KEY_LATITUDE), args.getDouble(KEY_LONGITUDE)));
        }
    }

    public void onPause(Bundle args) {
        args.putInt(KEY_ZOOM, mMap.getZoom());
        args.putDouble(KEY_LATITUDE, mMap.getCenter().getLat());
        args.putDouble(KEY_LONGITUDE, mMap.getCenter().getLon());
    }

    public void onDestroy() {
        mMap.setListener(null);
        mMap.trimCache();
        // The markers leave the map with it, so a late address answer fills no balloon.
        for (GenericPointMarker marker : mMarkers) {
            marker.setMapView(null);
        }
    }

    public void setListener(TTMapListener listener) {
        mMap.setListener(listener);
    }

    public void setTapEnabled(boolean tapEnabled) {
        mMap.setTapEnabled(tapEnabled);
    }

    public void setLongPressEnabled(boolean longPressEnabled) {
        mMap.setLongPressEnabled(longPressEnabled);
    }

    // Markers

    /** The first marker of that kind. */
    public Optional<GenericPointMarker> getMarker(MarkerType type) {
        for (GenericPointMarker marker : mMarkers) {
            if (marker.hasType(type)) {
                return Optional.of(marker);
            }
        }
        return Optional.absent();
    }

    /** The marker of that kind at exactly that place. */
    public Optional<GenericPointMarker> getMarker(Coordinates location, MarkerType type) {
        for (GenericPointMarker marker : mMarkers) {
            if (marker.hasType(type) && marker.getLocation().equals(location)) {
                return Optional.of(marker);
            }
        }
        return Optional.absent();
    }

    public Optional<GenericPointMarker> getCarPointMarker() {
        return getMarker(MarkerType.LKCP);
    }

    public void populateArrayOfMarkers(ArrayList<TTMarker> markers, int layer) {
        mMap.populateArrayOfMarkers(markers, layer);
    }

    public void addGenericMarker(GenericPointMarker marker) {
        addGenericMarker(marker, false);
    }

    /**
     * Adds the marker, or moves it if it is on the map. One put in focus goes above the others,
     * takes the place of the marker of its kind in focus before, and the map centres on it.
     */
    public void addGenericMarker(GenericPointMarker marker, boolean focus) {
        for (GenericPointMarker shown : new ArrayList<>(mMarkers)) {
            if (shown == marker || focus && mFocused.contains(shown) && shown.getCreateType() == marker.getCreateType()) {
                removeGenericMarker(shown);
            }
        }
        if (focus) {
            mFocused.add(marker);
        }
        if (marker.getIcon() == null) {
            marker.setIcon(ContextCompat.getDrawable(getContext(), marker.getCreateType().getResourceId()));
        }
        mMarkers.add(marker);
        marker.setMapView(this);
        mMap.addMarker(marker, focus ? FOCUS_LAYER : MARKER_LAYER);
        if (focus) {
            centerOn(marker.getLocation());
        }
        updateBalloon(marker);
    }

    /** Removes the first marker of that kind. */
    public void removeMarker(MarkerType type) {
        Optional<GenericPointMarker> marker = getMarker(type);
        if (marker.isPresent()) {
            removeGenericMarker(marker.get());
        }
    }

    public void removeAllMarkers(MarkerType type) {
        for (GenericPointMarker marker : new ArrayList<>(mMarkers)) {
            if (marker.hasType(type)) {
                removeGenericMarker(marker);
            }
        }
    }

    public void removeGenericMarker(MarkerType type) {
        removeMarker(type);
    }

    public void removeGenericMarker(GenericPointMarker marker) {
        mMarkers.remove(marker);
        mFocused.remove(marker);
        mMap.removeMarker(marker);
        marker.setMapView(null);
        updateBalloon(marker);
        if (marker == mChevron) {
            mChevron = null;
        }
    }

    // Balloons

    /** Shows or hides the marker's balloon as the marker wants, above its icon. */
    public void updateBalloon(GenericPointMarker marker) {
        boolean shown = marker.isShowingBalloon() && mMarkers.contains(marker);
        View balloon = shown ? marker.getBalloonView(getContext()) : null;
        for (int i = getChildCount() - 1; i > 0; i--) {
            View child = getChildAt(i);
            if (child.getTag() == marker && child != balloon) {
                removeViewAt(i);
            }
        }
        if (balloon != null && balloon.getParent() == null) {
            balloon.setTag(marker);
            addView(balloon, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        placeBalloons();
    }

    /** Closes every balloon but those kept open. */
    public void closeAllBalloons() {
        for (GenericPointMarker marker : new ArrayList<>(mMarkers)) {
            if (marker.isShowingBalloon() && !marker.isKeepingBalloonOpen()) {
                marker.setShowBalloon(false);
            }
        }
    }

    /** Fills the open balloons anew, as their places' state changed. */
    public void reOpenBalloons() {
        for (GenericPointMarker marker : mMarkers) {
            if (marker.isShowingBalloon()) {
                marker.refreshBalloon();
            }
        }
        placeBalloons();
    }

    // Camera

    public void animateToMarker(GenericPointMarker marker) {
        mMap.setZoom(Math.max(mMap.getZoom(), STREET_ZOOM));
        centerOn(marker.getLocation());
        closeAllBalloons();
        marker.setShowBalloon(true);
    }

    /** Centres on the phone's location as the presenter knows it (from the last fix before any new one). */
    public void animateToCurrentLocation() {
        Coordinates here = mPresenter.getCurrentLocation();
        if (here != null) {
            mMap.setZoom(Math.max(mMap.getZoom(), STREET_ZOOM));
            centerOn(here);
        }
    }

    public void animateToCarLocation() {
        Optional<GenericPointMarker> car = getCarPointMarker();
        if (car.isPresent()) {
            mMap.setZoom(Math.max(mMap.getZoom(), STREET_ZOOM));
            centerOn(car.get().getLocation());
        }
    }

    /** The space the screen's bars take from the map's sides. */
    public void setPaddings(int left, int top, int bottom, int right) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingBottom = bottom;
        mPaddingRight = right;
    }

    /** The middle of the places, or null without any. */
    public Coordinates getCenterCoordinates(List<Coordinates> places) {
        if (places.isEmpty()) {
            return null;
        }
        double latitude = 0;
        double longitude = 0;
        for (Coordinates place : places) {
            latitude += place.getLat();
            longitude += place.getLon();
        }
        return new Coordinates(latitude / places.size(), longitude / places.size());
    }

    /** Centres on the centre (if known) at the closest zoom that still shows all the places. */
    public void setViewForCenterLocation(List<Coordinates> places, Coordinates center) {
        if (center != null) {
            fit(places, center, 0);
        }
    }

    /** Shows the two corners at the closest zoom, keeping the bottom padding free as well. */
    public void adjustMapZoomToCoordinates(Coordinates corner, Coordinates otherCorner, int bottomPadding) {
        List<Coordinates> corners = new ArrayList<>();
        corners.add(corner);
        corners.add(otherCorner);
        fit(corners, getCenterCoordinates(corners), bottomPadding);
    }

    public int getZoom() {
        return mMap.getZoom();
    }

    public void zoomIn() {
        mMap.setZoom(mMap.getZoom() + 1);
    }

    public void zoomOut() {
        mMap.setZoom(mMap.getZoom() - 1);
    }

    public void trimCache() {
        mMap.trimCache();
    }

    // The phone's location

    public void setShowGPSLocation(boolean showGPSLocation) {
        mShowGPSLocation = showGPSLocation;
        if (!showGPSLocation && mChevron != null) {
            removeGenericMarker(mChevron);
        }
    }

    public void setCurrentLocationProvider(String provider) {
        Logger.d("Current location provider: " + provider);
    }

    /** Puts the chevron at the phone's location. */
    public void updateChevron(Coordinates location, float accuracy) {
        if (!mShowGPSLocation) {
            return;
        }
        if (mChevron == null) {
            mChevron = new GenericPointMarker(location, mViewModel, mPresenter, MarkerType.CHEVRON, null);
            addGenericMarker(mChevron);
        }
        mChevron.setLocation(location);
        mChevron.getIcon().setAlpha(255);
        mMap.invalidate();
    }

    /** Greys the chevron while the location is not accurate. */
    public void updateChevronAsInaccurate() {
        if (mChevron != null) {
            mChevron.getIcon().setAlpha(96);
            mMap.invalidate();
        }
    }

    public LayerManager getLayerManager() {
        return mLayerManager;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean invalidated = super.drawChild(canvas, child, drawingTime);
        if (child == mMap && mLayerManager.mRoutePath != null) {
            SDKUtils.PointDouble from = null;
            for (Coordinates point : mLayerManager.mRoutePath) {
                SDKUtils.PointDouble to = mMap.toScreen(point);
                if (from != null) {
                    canvas.drawLine((float) from.x, (float) from.y, (float) to.x, (float) to.y, mRoutePaint);
                }
                from = to;
            }
        }
        return invalidated;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mFitOnLayout != null && getWidth() > 0) {
            mFitOnLayout.run();
        }
    }

    /** Centres the map so that the place is in the middle of the part its paddings leave free. */
    private void centerOn(Coordinates place) {
        mFitOnLayout = null;
        mMap.setCenter(place);
        double freeX = (mPaddingLeft + getWidth() - mPaddingRight) / 2.0;
        double freeY = (mPaddingTop + getHeight() - mPaddingBottom) / 2.0;
        mMap.setCenter(mMap.fromScreen(getWidth() - freeX, getHeight() - freeY));
    }

    private void fit(List<Coordinates> places, Coordinates center, int bottomPadding) {
        if (getWidth() == 0) {
            mFitOnLayout = () -> fit(places, center, bottomPadding);
            return;
        }
        int zoom = TTMapView.MAX_ZOOM;
        for (; zoom > TTMapView.MIN_ZOOM; zoom--) {
            mMap.setZoom(zoom);
            centerOn(center);
            if (allShown(places, bottomPadding)) {
                break;
            }
        }
        mMap.setZoom(zoom);
        centerOn(center);
    }

    private boolean allShown(List<Coordinates> places, int bottomPadding) {
        for (Coordinates place : places) {
            SDKUtils.PointDouble point = mMap.toScreen(place);
            if (point.x < mPaddingLeft || point.x > getWidth() - mPaddingRight || point.y < mPaddingTop
                    || point.y > getHeight() - Math.max(mPaddingBottom, bottomPadding)) {
                return false;
            }
        }
        return true;
    }

    private void placeBalloons() {
        for (int i = 1; i < getChildCount(); i++) {
            View balloon = getChildAt(i);
            GenericPointMarker marker = (GenericPointMarker) balloon.getTag();
            SDKUtils.PointDouble point = mMap.toScreen(marker.getLocation());
            balloon.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int iconHeight = marker.getIcon() == null ? 0 : marker.getIcon().getIntrinsicHeight();
            balloon.setX((float) (point.x - balloon.getMeasuredWidth() / 2.0));
            balloon.setY((float) (point.y - marker.getOffset().y * iconHeight - balloon.getMeasuredHeight()));
        }
        mMap.invalidate();
    }

    /** The map's route layer: the route shown between its start and end markers. */
    public class LayerManager {
        /** The points of the route shown, taken once from it rather than on each draw. */
        private List<Coordinates> mRoutePath;

        public void setNavigationLayer(CalculateRouteResponse route) {
            mRoutePath = route.getPath();
            invalidate();
        }

        public void clearNavigationLayers() {
            mRoutePath = null;
            invalidate();
        }
    }
}
