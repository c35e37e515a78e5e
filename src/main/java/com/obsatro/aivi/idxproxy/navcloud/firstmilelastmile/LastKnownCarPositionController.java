/*
 * Keeps the car's last known position. Coordinates reported by the car are stored in shared
 * preferences, reverse geocoded into an address on a background handler thread, and handed back to
 * the main thread. There the result is published as a sticky event, sent to registered listeners
 * and a local broadcast, and optionally pushed to the cloud. While the phone has network and is
 * not connected to the car, a poll on the background thread reads the cloud's device coordinates
 * every minute and reconciles them with the local value. Changes in the car or network connection
 * decide which way the sync goes and whether a first-mile or last-mile notification is shown. The
 * connection flag, the disconnect time and the stored position are static, so every instance
 * shares them.
 */
package com.obsatro.aivi.idxproxy.navcloud.firstmilelastmile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.obsatro.aivi.idxproxy.R;
import com.obsatro.commons.NetworkManager;
import com.obsatro.commons.lastknowncarposition.LastKnownCarPositionWrapper;
import com.obsatro.commons.map.MapUtils;
import com.obsatro.idxlibrary.types.LastKnownCarPosition;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocodeData;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocodeListener;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocoder;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.commons.EventBusNames;
import com.obsatro.mydrive.commons.events.NetworkConnectionState;
import com.obsatro.mydrive.commons.locationprovider.CombinedLocationProvider;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.mydrive.ttcloud.navcloud.data.CloudSynchronizationManager;
import com.obsatro.navcloud.client.DeviceCoordinates;
import com.obsatro.navcloud.client.android.CurrentDeviceCoordinates;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.nspyre.commons.eventbus.StickyEventBus;
import nl.nspyre.commons.eventbus.StickyEventBusRegistry;
import nl.nspyre.commons.logging.Logger;

public class LastKnownCarPositionController implements DeviceCoordinateModel.Callback {

    /**
     * Message codes for mHandleEvents on the main thread. For MSG_PROCESS_GEOCODED_LKCP, arg1
     * nonzero means show a notification, arg2 nonzero means push to the cloud, and obj carries the
     * wrapper.
     */
    private static final int MSG_SET_LKCP_WRAPPER = 0;
    private static final int MSG_PROCESS_GEOCODED_LKCP = 1;

    private final Context mContext;
    private final Looper mLooper;
    /**
     * Handler on the background looper; it runs the cloud poll and the reverse geocoding requests,
     * so neither runs on the main thread.
     */
    private final Handler mThreadHandler;
    /**
     * Main-thread handler whose messages all go to mHandleEvents, so every message-driven change
     * of mLastKnownCarPositionWrapper happens on the main thread.
     */
    private final Handler mMainHandler;

    /**
     * Guards writes to mLastKnownCarPositionWrapper against reads in getLastKnownCarPosition from
     * other threads.
     */
    private final Object mMutex = new Object();

    private final DeviceCoordinateModel mDeviceCoordinateModel;
    /**
     * Supplies phone locations; it is started, and its bus subscribed, only while the car is
     * connected.
     */
    private CombinedLocationProvider mLocationProvider;
    private com.google.common.eventbus.EventBus mLocationProviderEventBus;

    /**
     * 1000 * 60 * 10 = 600000 ms, ten minutes. Within this time after a disconnect, the local
     * position wins over the cloud's and is pushed up.
     */
    private static final long LKCP_THRESHOLD_MS = 1000 * 60 * 10;

    /**
     * The published position with name and address, replaced through mHandleEvents; null until the
     * first message is handled.
     */
    private volatile LastKnownCarPositionWrapper mLastKnownCarPositionWrapper;

    /**
     * Position in NavCloud E6 units, persisted as "latitude" and "longitude". It starts as a
     * wrapper around null coordinates and is replaced, not mutated, by setCurrentDeviceCoordinate.
     */
    private static volatile CurrentDeviceCoordinates mLastKnownLocation = new CurrentDeviceCoordinates(null);
    private static volatile boolean mIsConnectedToCar = false;
    /**
     * Wall-clock time of the last disconnect from the car. A value of 0 means none is known, which
     * makes the ten-minute check in syncLocalLKCPWithCloud fail.
     */
    private static volatile long mLastConnectedTimestamp = 0;

    /**
     * Last network state seen; only changes to it trigger work in networkConnectionStateChanged,
     * and it also gates polling.
     */
    private NetworkConnectionState mPreviousNetworkState;
    /**
     * One editor is reused for every preference write; each change is followed by apply(), which
     * writes to disk asynchronously.
     */
    private final SharedPreferences.Editor mPrefsEditor;

    /**
     * Latest phone location, null until one arrives while the car is connected; handleNotification
     * uses it to test closeness to the destination.
     */
    private Coordinates mCurrentPosition;
    private FirstMileLastMileNotification mFirstMileLastMileNotification;

    private final StickyEventBus mNetworkConnectionProviderEventBus = StickyEventBusRegistry.get(EventBusNames.MODEL);

    /**
     * Cloud coordinates last treated as synced, persisted as "last_synced_lat" and
     * "last_synced_lon". Absent means nothing has been synced yet, and that decides whether a
     * cloud (0,0) clears the local position.
     */
    private volatile Optional<com.obsatro.navcloud.client.domain.Coordinates> mLKCPCoordinatesLastSynced = Optional.absent();

    private static final int LKCP_POLL_INTERVAL_MS = 60 * 1000;

    /**
     * Poll step on the background looper. It reads the devices' coordinates, picks the device
     * whose id matches the head unit id resource, and hands its coordinates to
     * syncLocalLKCPWithCloud on the main thread. With no devices it passes absent; with no match
     * it passes nothing.
     */
    private final Runnable mRetrieveLkcpRunnable = new Runnable() {
        @Override
        public void run() {
            Set<DeviceCoordinates> devices = mDeviceCoordinateModel.getDevicesCoordinates();
            if ((devices == null) || (devices.isEmpty())) {
                Logger.w("No devices found for current user");
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        syncLocalLKCPWithCloud(Optional.<com.obsatro.navcloud.client.domain.Coordinates>absent());
                    }
                });
            } else {
                String deviceId = mContext.getString(R.string.aivi_headunit_id);
                for (final DeviceCoordinates device : devices) {
                    if (device.getDevice().getId().equals(deviceId)) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                syncLocalLKCPWithCloud(Optional.of(device.getCoordinates()));
                            }
                        });
                        // Only the first matching device is used.
                        break;
                    }
                }
            }

            // The runnable reschedules itself every minute, so a single post keeps the poll going
            // until the network drops, the car connects, or stopRetrievingCoordinatesFromServer
            // removes the pending post.
            if (shouldRetrieveLkcpFromServer()) {
                mThreadHandler.postDelayed(mRetrieveLkcpRunnable, LKCP_POLL_INTERVAL_MS);
            } else {
                Logger.w("Not scheduling next LKCP retrieval from server");
            }
        }
    };

    /**
     * @param context the calling context
     * @param deviceCoordinateModel the device coordinate model used to communicate with Nav Cloud
     */
    public LastKnownCarPositionController(Context context, DeviceCoordinateModel deviceCoordinateModel) {
        // Only context is checked; deviceCoordinateModel is used right away without a check.
        Preconditions.checkNotNull(context);

        mContext = context;
        mFirstMileLastMileNotification = FirstMileLastMileNotification.getInstance(mContext);
        mDeviceCoordinateModel = deviceCoordinateModel;
        // bind(this) registers this instance as the model's Callback; close() calls unbind.
        mDeviceCoordinateModel.bind(this);

        mLocationProvider = new CombinedLocationProvider(mContext);
        mLocationProviderEventBus = mLocationProvider.getEventBus();

        // All reverse geocoding and polling is serialized on this one thread.
        HandlerThread handlerThread = new HandlerThread("ReverseGeocodeHandler", Process.THREAD_PRIORITY_DEFAULT);
        handlerThread.start();
        mLooper = handlerThread.getLooper();
        mThreadHandler = new android.os.Handler(mLooper);
        // mHandleEvents is declared further down, but as an instance field initializer it is
        // already set when the constructor body runs.
        mMainHandler = new Handler(Looper.getMainLooper(), mHandleEvents);

        // The "lkcp" preferences file holds the stored position, the last disconnect time and the
        // last synced position, which are restored below.
        SharedPreferences prefs = context.getSharedPreferences("lkcp", Context.MODE_PRIVATE);
        mPrefsEditor = prefs.edit();

        NetworkManager networkManager = new NetworkManager(mContext);
        // The network state is read once here, so shouldRetrieveLkcpFromServer has a value before
        // the first NetworkConnectionState event arrives.
        mPreviousNetworkState = new NetworkConnectionState(networkManager.isNetworkConnected());
        networkManager.release();

        // registerSticky also delivers an already posted sticky LastKnownCarPositionWrapper to
        // onEvent. mNetworkConnectionProviderEventBus delivers NetworkConnectionState changes.
        EventBus.getDefault().registerSticky(this);
        mNetworkConnectionProviderEventBus.register(this);

        // Both keys are checked, so the 0 defaults are never read as a real position.
        if (prefs.contains("latitude") && prefs.contains("longitude")) {
            com.obsatro.navcloud.client.domain.Coordinates coordinates
                    = new com.obsatro.navcloud.client.domain.Coordinates(
                    prefs.getInt("latitude", 0), prefs.getInt("longitude", 0));
            mLastKnownLocation = new CurrentDeviceCoordinates(coordinates);
            Logger.d("Stored LKCP: " + coordinates);
        }

        if (prefs.contains("last_connected_timestamp")) {
            mLastConnectedTimestamp = prefs.getLong("last_connected_timestamp", 0);
            Logger.d("Last connected: " + (System.currentTimeMillis() - mLastConnectedTimestamp) + " ms ago");
        }

        if (prefs.contains("last_synced_lat") && prefs.contains("last_synced_lon")) {
            com.obsatro.navcloud.client.domain.Coordinates lastSynced
                    = new com.obsatro.navcloud.client.domain.Coordinates(
                    prefs.getInt("last_synced_lat", 0), prefs.getInt("last_synced_lon", 0));
            mLKCPCoordinatesLastSynced = Optional.of(lastSynced);
            Logger.d("Last synced LKCP: " + lastSynced);
        }
    }

    /**
     * Polling is stopped before the looper quits, so no poll is left queued on the dead thread;
     * nor is a message left for the main thread, which would run with the model unbound.
     */
    public void close() {
        stopRetrievingCoordinatesFromServer();
        mMainHandler.removeCallbacksAndMessages(null);
        mNetworkConnectionProviderEventBus.unregister(this);
        EventBus.getDefault().unregister(this);
        mLocationProvider.stop();
        mLooper.quit();
        mDeviceCoordinateModel.unbind();
        mFirstMileLastMileNotification.destroy();
    }

    public void setConnectedToCar(boolean connectedToCar) {
        Logger.i("setConnectedToCar= " + connectedToCar);

        // Only a real change of state acts; a repeated value is ignored.
        if (mIsConnectedToCar != connectedToCar) {
            mIsConnectedToCar = connectedToCar;

            if (!mIsConnectedToCar) {
                // The disconnect time is kept in memory and on disk. On connect it is removed from
                // disk only, so the in-memory value stays as it was.
                mLastConnectedTimestamp = System.currentTimeMillis();
                mPrefsEditor.putLong("last_connected_timestamp", mLastConnectedTimestamp);
            } else {
                mPrefsEditor.remove("last_connected_timestamp");
            }
            mPrefsEditor.apply();

            // On connect, the local position is cleared, an empty wrapper is published and
            // location updates start. On disconnect, the stored position is geocoded, pushed to
            // the cloud and notified, and location updates stop.
            if (connectedToCar) {
                syncLocalLKCPWithCloud(null);
                mLocationProvider.start();
                mLocationProviderEventBus.register(this);
            } else {
                sendLastKnownPositionToCloudAndMapFragment(true, true);
                mLocationProvider.stop();
                mLocationProviderEventBus.unregister(this);
            }

            // Connecting to the car stops the poll; disconnecting starts it if the network is up.
            startStopRetrievingCoordinatesFromServer();
        }
    }

    @Override
    public void onNavCloudAuthenticatedSessionStarted() {
        // We do not have any action here yet.
    }

    @Override
    public void onBound() {
        // We do not have any action here yet.
    }

    private boolean shouldRetrieveLkcpFromServer() {
        return mPreviousNetworkState.isConnected() && !mIsConnectedToCar;
    }

    public void startStopRetrievingCoordinatesFromServer() {
        if (shouldRetrieveLkcpFromServer()) {
            Logger.w("Retrieving LKCP from server is now enabled");
            // Removing first keeps a single poll chain; otherwise each call would start another
            // self-rescheduling chain.
            mThreadHandler.removeCallbacks(mRetrieveLkcpRunnable);
            mThreadHandler.post(mRetrieveLkcpRunnable);
        } else {
            stopRetrievingCoordinatesFromServer();
        }
    }

    private void stopRetrievingCoordinatesFromServer() {
        Logger.w("Retrieving LKCP from server is now disabled");
        mThreadHandler.removeCallbacks(mRetrieveLkcpRunnable);
    }

    /**
     * Main-thread message handler. MSG_SET_LKCP_WRAPPER only replaces the wrapper and tells
     * listeners. MSG_PROCESS_GEOCODED_LKCP also pushes to the cloud, posts a sticky event and may
     * show a notification.
     */
    private final Handler.Callback mHandleEvents = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Logger.d("handleMessage: what=" + msg.what);

            switch (msg.what) {
                case MSG_SET_LKCP_WRAPPER:
                    synchronized (mMutex) {
                        mLastKnownCarPositionWrapper = (LastKnownCarPositionWrapper) msg.obj;
                    }
                    Logger.d("Set LKCPWrapper to " + mLastKnownCarPositionWrapper);
                    notifyListeners(mLastKnownCarPositionWrapper);
                    break;

                case MSG_PROCESS_GEOCODED_LKCP:
                    synchronized (mMutex) {
                        // The car may have connected while geocoding ran, so the check is repeated
                        // at delivery time.
                        if (mIsConnectedToCar) {
                            // While connected to the car there is no last known car position to show
                            mLastKnownCarPositionWrapper = LastKnownCarPositionWrapper.createEmpty();
                        } else {
                            mLastKnownCarPositionWrapper = (LastKnownCarPositionWrapper) msg.obj;
                        }
                    }
                    // Example: a disconnect posts arg1=1 and arg2=1, so the position is pushed and
                    // the notification updated. A cloud sync posts arg2=0, so nothing goes back
                    // up.
                    boolean pushToCloud = msg.arg2 != 0;

                    if (NavCloudHelper.getInstance(mContext).isLoggedIn() && pushToCloud) {
                        // What is pushed is mLastKnownLocation at this moment, not the coordinates
                        // of the geocoded wrapper.
                        mDeviceCoordinateModel.sendDeviceCoordinates(mLastKnownLocation);
                    }

                    // Posting sticky lets later subscribers get the latest wrapper. This class's
                    // onEvent receives it too, and a wrapper with empty coordinates there clears
                    // the stored position and the cloud's.
                    EventBus.getDefault().postSticky(mLastKnownCarPositionWrapper);
                    notifyListeners(mLastKnownCarPositionWrapper);
                    boolean handleNotification = msg.arg1 != 0;
                    if (handleNotification) {
                        handleNotification();
                    }
                    break;

                default:
                    Logger.e("Unknown 'what' in handleMessage: " + msg.what);
                    // Returning false lets the Handler fall back to its own handleMessage.
                    return false;
            }
            return true;
        }
    };

    /**
     * Returns false when coords equal the stored ones (both null counts as equal), so repeated
     * reports don't rewrite preferences. Otherwise it stores the value and persists or removes the
     * keys. Null is published as an empty wrapper at once; non-null coords are published only by a
     * later geocode run.
     */
    private synchronized boolean setCurrentDeviceCoordinate(com.obsatro.navcloud.client.domain.Coordinates coords) {
        Logger.d("setCurrentDeviceCoordinate coords: " + coords);

        if (mLastKnownLocation != null) {
            Logger.d("setCurrentDeviceCoordinate mLastKnownLocation: " + mLastKnownLocation.getCoordinates());
            com.obsatro.navcloud.client.domain.Coordinates currentCoords = mLastKnownLocation.getCoordinates();
            if ((currentCoords != null && currentCoords.equals(coords))
                    || ((currentCoords == null) && (coords == null))) {
                Logger.d("setCurrentDeviceCoordinate currentCoords return false");
                return false;
            }
        }

        mLastKnownLocation = new CurrentDeviceCoordinates(coords);
        Logger.d("setCurrentDeviceCoordinate mLastKnownLocation: " + mLastKnownLocation.getCoordinates());

        if (coords == null) {
            Logger.d("setCurrentDeviceCoordinate coords remove");
            mPrefsEditor.remove("latitude");
            mPrefsEditor.remove("longitude");
        } else {
            Logger.d("setCurrentDeviceCoordinate coords put sharedpreference lat - " + coords.getLatitudeE6() + " long - " + coords.getLongitudeE6());
            mPrefsEditor.putInt("latitude", coords.getLatitudeE6());
            mPrefsEditor.putInt("longitude", coords.getLongitudeE6());
        }
        mPrefsEditor.apply();

        // Null needs no geocoding, so the empty wrapper goes straight to the main thread.
        if (coords == null)  {
            mMainHandler.obtainMessage(MSG_SET_LKCP_WRAPPER, LastKnownCarPositionWrapper.createEmpty()).sendToTarget();
        }
        return true;
    }

    private void sendLastKnownPositionToCloudAndMapFragment(boolean handleNotification, boolean pushToCloud) {
        Logger.d("sendLastKnownPositionToCloudAndMapFragment mLastKnownLocation: " + mLastKnownLocation.getCoordinates());
        // The coordinates are captured now, so a later change does not affect the queued geocode
        // run.
        mThreadHandler.post(new GeocodeToAddressAndNotifyMapFragmentRunnable(mLastKnownLocation.getCoordinates(), handleNotification, pushToCloud));
    }

    /**
     * Background step that turns coordinates into a named, addressed wrapper. It always ends by
     * posting MSG_PROCESS_GEOCODED_LKCP, with or without an address.
     */
    private class GeocodeToAddressAndNotifyMapFragmentRunnable implements Runnable {

        final com.obsatro.navcloud.client.domain.Coordinates mCoordinates;
        final boolean mHandleNotification;
        final boolean mPushToCloud;

        GeocodeToAddressAndNotifyMapFragmentRunnable(
                com.obsatro.navcloud.client.domain.Coordinates coordinates,
                boolean handleNotification,
                boolean pushToCloud) {
            mCoordinates = coordinates;
            mHandleNotification = handleNotification;
            mPushToCloud = pushToCloud;
        }

        @Override
        public void run() {
            // When the car is connected, or the coordinates are null or (0,0), geocoding is
            // skipped and an empty wrapper is posted with the same flags. A cleared position still
            // reaches listeners and, when mPushToCloud is set, the cloud.
            if (mIsConnectedToCar || hasEmptyCoordinates(mCoordinates)) {
                mMainHandler.obtainMessage(MSG_PROCESS_GEOCODED_LKCP, mHandleNotification ? 1 : 0,
                        mPushToCloud ? 1 : 0, LastKnownCarPositionWrapper.createEmpty()).sendToTarget();
                return;
            }

            com.obsatro.lbs.sdk.util.Coordinates sdkCoordinates = convertNavCloudCoordinatesToSDKCoordinates(mCoordinates);
            // The address starts empty and is filled only if geocoding returns a result.
            final LastKnownCarPositionWrapper lkcp = new LastKnownCarPositionWrapper(sdkCoordinates, "");
            final String name = mContext.getString(R.string.tt_favorite_mycar);
            lkcp.setName(name);

            ReverseGeocodeListener reverseGeocodeListener = new ReverseGeocodeListener() {
                @Override
                public void handleReverseGeocode(Vector<ReverseGeocodeData> result, Object o) {
                    if (!result.isEmpty()) {
                        ReverseGeocodeData first = result.firstElement();
                        Logger.d("LKCP address updated: " + first.formattedAddress);
                        lkcp.setAddress(first.formattedAddress);
                    }
                    // The message can be sent from any thread the geocoder calls back on; the
                    // Handler moves it to the main thread.
                    mMainHandler.obtainMessage(MSG_PROCESS_GEOCODED_LKCP, mHandleNotification ? 1 : 0,
                            mPushToCloud ? 1 : 0, lkcp).sendToTarget();
                }

                @Override
                public void handleError(Object o) {
                    Logger.e("LKCP reverse geocoding failed, posting LKCP without address");
                    mMainHandler.obtainMessage(MSG_PROCESS_GEOCODED_LKCP, mHandleNotification ? 1 : 0,
                            mPushToCloud ? 1 : 0, lkcp).sendToTarget();
                }
            };

            // The user object is null; both callbacks ignore it.
            ReverseGeocoder.reverseGeocode(sdkCoordinates, reverseGeocodeListener, null /* userObject */);
            Logger.d("LKCP requested address");
        }
    }

    private static com.obsatro.lbs.sdk.util.Coordinates convertNavCloudCoordinatesToSDKCoordinates(com.obsatro.navcloud.client.domain.Coordinates coordinates) {
        // Converts E6 integers to degrees: 52370216 becomes 52.370216.
        double latitude = coordinates.getLatitudeE6() / 1E6;
        double longitude = coordinates.getLongitudeE6() / 1E6;
        return new com.obsatro.lbs.sdk.util.Coordinates(latitude, longitude);
    }

    private void displayLastMileNotificationWithAddress(final Coordinates destination, String address) {
        // A known destination address is used directly. Otherwise the destination is reverse
        // geocoded, and an empty result or an error falls back to the coordinates' toString.
        if (!TextUtils.isEmpty(address)) {
            mFirstMileLastMileNotification.displayLastMileNotification(address);
        } else {
            ReverseGeocodeListener reverseGeocodeListener = new ReverseGeocodeListener() {
                @Override
                public void handleReverseGeocode(Vector<ReverseGeocodeData> result, Object o) {
                    if (result.isEmpty()) {
                        // An empty result takes the same fallback as an error.
                        handleError(o);
                    } else {
                        ReverseGeocodeData first = result.firstElement();
                        String geocodedAddress = first.formattedAddress;
                        mFirstMileLastMileNotification.displayLastMileNotification(geocodedAddress);
                    }
                }

                @Override
                public void handleError(Object o) {
                    String latLonAddress = destination.toString();
                    mFirstMileLastMileNotification.displayLastMileNotification(latLonAddress);
                }
            };
            ReverseGeocoder.reverseGeocode(destination, reverseGeocodeListener, null /* userObject */);
        }
    }

    /**
     * First mile or last mile notification will be displayed based on proximity
     */
    private void handleNotification() {
        if (mIsConnectedToCar) {
            mFirstMileLastMileNotification.clearNotification();
            return;
        }

        // Without a synchronization manager no destination is known, and the notification is left
        // as it is.
        CloudSynchronizationManager cloudSynchronizationManager = mDeviceCoordinateModel.getSynchronizationManager();
        if (cloudSynchronizationManager == null) {
            return;
        }
        Optional<Coordinates> destination = cloudSynchronizationManager.getDestination();
        // Within 5000 of the destination, as judged by MapUtils.isLocationInRange, the last-mile
        // notification wins. Otherwise the first-mile notification points to the car, using its
        // address or, if that is empty, its coordinates' text. With no car coordinates, nothing is
        // shown.
        if (destination.isPresent() && (destination.get() != null) &&
                MapUtils.isLocationInRange(mCurrentPosition, destination.get(), 5000)) {
            String address = cloudSynchronizationManager.getDestinationAddress();
            displayLastMileNotificationWithAddress(destination.get(), address);
        } else if (mLastKnownCarPositionWrapper.getCoordinates() != null) {
            String lkcpAddress = mLastKnownCarPositionWrapper.getAddress();
            if ((lkcpAddress == null) || (lkcpAddress.isEmpty())) {
                lkcpAddress = mLastKnownCarPositionWrapper.getCoordinates().toString();
            }
            mFirstMileLastMileNotification.displayFirstMileNotification(lkcpAddress);
        }
    }

    /**
     * Entry point for positions reported by the car. A non-null position is only stored; geocoding
     * and publishing wait for the next disconnect or sync.
     */
    public synchronized void processLastKnownCarPosition(LastKnownCarPosition lastKnownCarPosition) {
        setCurrentDeviceCoordinate(convertIDXToNavCloudCoordinates(lastKnownCarPosition.getCoordinates()));
    }

    private static com.obsatro.navcloud.client.domain.Coordinates convertIDXToNavCloudCoordinates(com.obsatro.idxlibrary.types.Coordinates coordinates) {
        // Converts degrees to E6 by multiplying and casting, which truncates toward zero:
        // 4.8951679 becomes 4895167. Null stays null.
        com.obsatro.navcloud.client.domain.Coordinates navCoords = null;
        if (coordinates != null) {
            navCoords = new com.obsatro.navcloud.client.domain.Coordinates(
                    (int) (1000000 * coordinates.getLatitude()),
                    (int) (1000000 * coordinates.getLongitude()));
        }
        return navCoords;
    }

    /**
     * Called by the default EventBus for every wrapper, including the ones this class posts. An
     * empty wrapper clears the stored position at once. If the network is up, the background
     * thread then clears the cloud coordinates and publishes an empty wrapper through
     * MSG_SET_LKCP_WRAPPER, which does not post to the EventBus again.
     */
    public void onEvent(final LastKnownCarPositionWrapper wrapper) {
        if (wrapper != null && wrapper.hasEmptyCoordinates()) {
            mPrefsEditor.remove("latitude");
            mPrefsEditor.remove("longitude");
            mPrefsEditor.apply();

            mThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mPreviousNetworkState != null && mPreviousNetworkState.isConnected()) {
                        DeviceCoordinateModel.clearDeviceCoordinates(mContext);
                        // Removing again also drops any position stored between the post and this
                        // run.
                        mPrefsEditor.remove("latitude");
                        mPrefsEditor.remove("longitude");
                        mPrefsEditor.apply();

                        mMainHandler.obtainMessage(MSG_SET_LKCP_WRAPPER, LastKnownCarPositionWrapper.createEmpty()).sendToTarget();
                    }
                }
            });
        }
    }

    @Subscribe
    public void handleNewLocation(CombinedLocationProvider.LocationEvent event) {
        // Registered on the location provider bus only while the car is connected. Any throwable
        // is logged and rethrown unchanged.
        try {
            Optional<Location> newLocation = event.getLocation();
            if (newLocation.isPresent()) {
                Location location = newLocation.get();
                mCurrentPosition = new Coordinates(location.getLatitude(), location.getLongitude());
            }
        } catch (Throwable e) {
            Logger.e("Exception occurred: ", e);
            throw e;
        }
    }

    @Subscribe
    public void networkConnectionStateChanged(NetworkConnectionState newState) {
        // Only a real change acts. Coming online with a local position syncs with null, meaning no
        // cloud data: the cloud-adopt branch is skipped, and the local position is pushed if the
        // disconnect is recent.
        if (!newState.equals(mPreviousNetworkState)) {
            mPreviousNetworkState = newState;
            if (newState.isConnected() && mLastKnownLocation.getCoordinates() != null) {
                syncLocalLKCPWithCloud(null);
            }
            startStopRetrievingCoordinatesFromServer();
        }
    }

    /**
     * Decides which side wins, then records the result as last synced. cloudLKCPCoordinates is
     * null when no cloud data was read, and absent when the cloud reported no devices.
     */
    private void syncLocalLKCPWithCloud(@Nullable Optional<com.obsatro.navcloud.client.domain.Coordinates> cloudLKCPCoordinates) {
        Logger.d("syncLocalLKCPWithCloud coordinates =" + cloudLKCPCoordinates);
        Logger.d("syncLocalLKCPWithCloud mLastKnownLocation =" + mLastKnownLocation.getCoordinates());
        Logger.d("syncLocalLKCPWithCloud timelapse = " +((System.currentTimeMillis() - mLastConnectedTimestamp)/(60*1000)));
        // When connected, the local position is cleared, and that empty value is published and
        // pushed.
        if (mIsConnectedToCar) {
            Logger.d("6338: syncLocalLKCPWithCloud connected to car");
            setCurrentDeviceCoordinate(null);
            sendLastKnownPositionToCloudAndMapFragment(true, true);
        } else if (NavCloudHelper.getInstance(mContext).isLoggedIn() &&
                (System.currentTimeMillis() - mLastConnectedTimestamp) < LKCP_THRESHOLD_MS) {

            // Recently disconnected from the car: the local LKCP is pushed to the cloud.
            Logger.d("syncLocalLKCPWithCloud if 2 push to cloud");
            // Example: disconnected 4 minutes ago gives 240000 < 600000, so the local value is
            // pushed without a notification.
            sendLastKnownPositionToCloudAndMapFragment(false, true);

        } else if (NavCloudHelper.getInstance(mContext).isLoggedIn() &&
                (cloudLKCPCoordinates != null) && cloudLKCPCoordinates.isPresent()) {
            // Java's && binds tighter than ||. The cloud value is adopted when both axes are
            // nonzero and it differs from the last synced value, or when it is (0,0) and something
            // was synced before. Example: last synced (52370216, 4895167) and cloud (52380000,
            // 4900000) means adopted; cloud (0,0) with nothing synced means ignored.
            if (!cloudLKCPCoordinates.equals(mLKCPCoordinatesLastSynced) &&
                    (cloudLKCPCoordinates.get().getLatitudeE6() != 0 && cloudLKCPCoordinates.get().getLongitudeE6() != 0)
                    || (cloudLKCPCoordinates.get().getLatitudeE6() == 0 && cloudLKCPCoordinates.get().getLongitudeE6() == 0 && mLKCPCoordinatesLastSynced.isPresent())) {
                Logger.d("syncLocalLKCPWithCloud if 3 setCurrentDeviceCoordinate");
                setCurrentDeviceCoordinate(cloudLKCPCoordinates.get());
            }
            Logger.d("syncLocalLKCPWithCloud if else");
            // Published without a push because the value came from the cloud. This also runs when
            // nothing was adopted, republishing the local value.
            sendLastKnownPositionToCloudAndMapFragment(false, false);
        }

        // Whichever branch ran, while online the local value now counts as synced; it is written
        // only when it changed. Null local coordinates become absent and remove the keys.
        if (mPreviousNetworkState.isConnected() && (mLastKnownLocation != null)) {
            com.obsatro.navcloud.client.domain.Coordinates lastSynced = mLastKnownLocation.getCoordinates();
            Optional<com.obsatro.navcloud.client.domain.Coordinates> lastSyncedOptional = Optional.fromNullable(lastSynced);
            if (!lastSyncedOptional.equals(mLKCPCoordinatesLastSynced)) {
                mLKCPCoordinatesLastSynced = lastSyncedOptional;
                if (lastSynced != null) {
                    mPrefsEditor.putInt("last_synced_lat", lastSynced.getLatitudeE6());
                    mPrefsEditor.putInt("last_synced_lon", lastSynced.getLongitudeE6());
                } else {
                    mPrefsEditor.remove("last_synced_lat");
                    mPrefsEditor.remove("last_synced_lon");
                }
                mPrefsEditor.apply();
            }
        }
    }

    private static boolean hasEmptyCoordinates(final com.obsatro.navcloud.client.domain.Coordinates coordinates) {
        // Null or exactly (0,0) counts as no position; (0,0) is the value
        // clearLastKnownCarPosition stores.
        return (coordinates == null ||
                (coordinates.getLatitudeE6() == 0
                        && coordinates.getLongitudeE6() == 0));
    }

    public void clearLastKnownCarPosition() {
        // Stores (0,0) rather than null, so the clear is pushed to the cloud below as a value.
        setCurrentDeviceCoordinate(new com.obsatro.navcloud.client.domain.Coordinates(0, 0));

        // Setting the disconnect time to now makes any sync within ten minutes push this cleared
        // value rather than adopt the cloud's.
        mLastConnectedTimestamp = System.currentTimeMillis();
        mPrefsEditor.putLong("last_connected_timestamp", mLastConnectedTimestamp);
        mPrefsEditor.apply();

        // The geocode run sees (0,0) as empty and posts an empty wrapper with the push flag set.
        sendLastKnownPositionToCloudAndMapFragment(false, true);
    }

    public LastKnownCarPositionWrapper getLastKnownCarPosition() {
        // Callable from any thread; the lock orders this read with the writes in mHandleEvents.
        synchronized (mMutex) {
            return mLastKnownCarPositionWrapper;
        }
    }

    /**
     * A copy-on-write list lets listeners be added or removed from any thread, even during
     * notifyListeners, which iterates over a snapshot.
     */
    private List<LastKnownCarPositionListener> mListeners = new CopyOnWriteArrayList<>();

    public void registerLastKnownCarPositionListener(LastKnownCarPositionListener lastKnownCarPositionListener) {
        mListeners.add(lastKnownCarPositionListener);
    }

    public void unregisterLastKnownCarPositionListener(LastKnownCarPositionListener lastKnownCarPositionListener) {
        mListeners.remove(lastKnownCarPositionListener);
    }

    private void notifyListeners(LastKnownCarPositionWrapper lastKnownCarPosition) {
        // Listeners get the wrapper first. Then a local "NAV_CLOUD_LKCP" broadcast carries
        // latitude, longitude, name and address.
        for (LastKnownCarPositionListener listener : mListeners) {
            listener.onLastKnownCarPositionChanged(lastKnownCarPosition);
        }
        Intent lastKnownCarPositionIntent = new Intent("NAV_CLOUD_LKCP");
        try {
            lastKnownCarPositionIntent.putExtra("LKCP_LAT", lastKnownCarPosition.getCoordinates().getLat());
            lastKnownCarPositionIntent.putExtra("LKCP_LONG", lastKnownCarPosition.getCoordinates().getLon());
            lastKnownCarPositionIntent.putExtra("LKCP_NAME", lastKnownCarPosition.getName());
            lastKnownCarPositionIntent.putExtra("LKCP_ADDR", lastKnownCarPosition.getAddress());

            LocalBroadcastManager.getInstance(mContext).sendBroadcast(lastKnownCarPositionIntent);
        } catch (NullPointerException e) {
            // A null wrapper or null coordinates ends up here. The broadcast is still sent, with
            // 0.0 and empty strings replacing any extras already put.
            Logger.d("notifyListeners NullPointerException");
            lastKnownCarPositionIntent.putExtra("LKCP_LAT", 0.00);
            lastKnownCarPositionIntent.putExtra("LKCP_LONG", 0.00);
            lastKnownCarPositionIntent.putExtra("LKCP_NAME", "");
            lastKnownCarPositionIntent.putExtra("LKCP_ADDR", "");

            LocalBroadcastManager.getInstance(mContext).sendBroadcast(lastKnownCarPositionIntent);
        }
    }
}
