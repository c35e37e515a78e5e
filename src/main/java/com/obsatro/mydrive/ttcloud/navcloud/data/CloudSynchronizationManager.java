/*
 * Keeps the car's destination in step between this app, a head unit and a cloud event bus, and
 * relays favorites, route and destination changes to registered listeners. The first
 * registerListener call subscribes this object sticky to the EventBus and the favorites manager to
 * the cloud; removing the last listener undoes both and drops the bus. Destination changes from
 * the app, the head unit or the cloud all go through updateActiveRouteChange, which notifies
 * listeners, caches the route and saves it as JSON in default shared preferences. Cloud
 * ActiveRoute events are first filtered against the last recorded update and against the head
 * unit's destination. The sync methods read the bus and the update helper, so they need a
 * registered listener.
 */
package com.obsatro.mydrive.ttcloud.navcloud.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.obsatro.commons.lastknowncarposition.LastKnownCarPositionWrapper;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;
import com.obsatro.navcloud.client.ActiveRoute;
import com.obsatro.navcloud.client.NavCloudCommunicationException;
import com.obsatro.navcloud.client.android.ChangeType;
import com.obsatro.navcloud.client.android.UpdateHelper;
import com.obsatro.navcloud.client.domain.Location;
import com.obsatro.navcloud.client.domain.Route;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.nspyre.commons.logging.Log;
import nl.nspyre.commons.logging.Logger;

@Log(tag = "CloudSynchronizationManager")
public class CloudSynchronizationManager {

    /**
     * Passed through to FavoritesManager.addFavorite; setHomeFavorite and setWorkFavorite supply
     * HOME and WORK with no alias.
     */
    public enum FavoriteType {HOME, WORK, REGULAR}

    /**
     * Preference key for the Gson JSON of the last ActiveRoute handled; the constructor reads it
     * back so a destination is known before any cloud event.
     */
    private static final String STORED_ACTIVE_ROUTE_KEY =
            "stored_active_route_key";
    /**
     * Preference key for the Gson JSON of the last known car position; written by
     * storeLastKnownCarPosition and read in the constructor.
     */
    private static final String STORED_LKCP_KEY =
            "stored_lkcp_key";

    private final Context context;
    private final Gson mGson;
    private final SharedPreferences mSharedPref;
    /**
     * The send loops iterate over a snapshot, so a listener may register or unregister inside a
     * callback without breaking the loop; add does not check duplicates, so a listener added twice
     * is called twice and needs two unregister calls.
     */
    private final CopyOnWriteArrayList<SynchronizationListener> synchronizationListeners;

    private final FavoriteListener favoriteListener;
    private final RoutePersistanceModel routePersistanceModel;
    private final FavoritesManager favoritesManager;
    /**
     * Set by each registerListener call and reset to null when the last listener leaves; every
     * method that reads or posts sticky events depends on it being set.
     */
    private EventBus cloudEventBus = null;
    /**
     * Set by the sync methods and by cloud changes forwarded to the head unit; not restored in the
     * constructor, so it is absent after a restart until one of those runs, and the head-unit path
     * can set it back to null.
     */
    private Date mDestinationTimeStamp = null;

    /**
     * Makes repeated registerListener calls subscribe to the bus once, and lets
     * unregisterFromCloud skip the teardown when nothing was subscribed.
     */
    private boolean isRegisteredToCloud = false;

    // Helper used to filter out too frequent updates from TomTom Cloud
    private UpdateHelper<ActiveRoute> activeRouteHelper;
    /**
     * Last route passed to updateActiveRouteChange, or the stored one loaded at construction;
     * getDestination and getDestinationAddress prefer it over the helper's last update.
     */
    private ActiveRoute mActiveRoute;
    private LastKnownCarPositionWrapper mLastKnownCarPositionWrapper;
    /**
     * Destination last reported by the head unit, kept in degrees; shouldUpdateHU converts it back
     * to microdegrees to compare it with cloud destinations.
     */
    private Coordinates mHuCoordinates;


    public interface SynchronizationListener {

        /**
         * Called if error occurred while synchronizing data
         *
         * @param exception  exception that occurred
         * @param errorCause place where the error occurred
         */
        void errorOccurred(Exception exception, ErrorSource errorCause);

        /**
         * Called when user create a route
         *
         * @param route Cloud or local route object
         */
        void routeUpdated(Optional<CalculateRouteResponse> route);

        /**
         * Called when there is a destination coordinate usually at event start
         *
         * @param destination             coordinates of destination
         * @param destinationTimeStamp time of the update
         * @param address                 address
         */
        void destinationUpdated(Optional<Coordinates> destination,
                                Optional<Date> destinationTimeStamp,
                                @Nullable String address);


        /**
         * Called with the local favorites when a listener binds and with each set FavoritesManager
         * reports through FavoriteListener.
         */
        void favoritesUpdated(Set<FavoriteWrapper> favorites);

        /**
         * Within this class, only the cloud exception receiver reports an error, always with
         * CLOUD; the public send method lets other callers pass the other sources.
         */
        enum ErrorSource {CLOUD, NKW, DEVICE_SEND_ERROR}

    }

    public CloudSynchronizationManager(final Context context) {
        this.context = context;
        favoritesManager = new FavoritesManager(context);
        favoriteListener = new FavoriteListener();
        synchronizationListeners = new CopyOnWriteArrayList<>();
        routePersistanceModel = new RoutePersistanceModel(context);

        // Dates are written as epoch milliseconds, so a Date 1500 ms after the epoch becomes the
        // number 1500 and reads back as the same instant.
        final TypeAdapter<Date> dateTypeAdapter =
                new TypeAdapter<Date>() {
                    @Override
                    public void write(final JsonWriter out, final Date value)
                            throws IOException {
                        final long timestamp = value.getTime();
                        out.value(timestamp);
                    }

                    @Override
                    public Date read(final JsonReader in) throws IOException {
                        Date date;
                        // A string token is parsed with the US medium date-time format; text that
                        // format rejects becomes the current time instead of failing the whole
                        // stored route.
                        if (in.peek() == JsonToken.STRING) {
                            final String timestamp = in.nextString();
                            Logger.w("String timestamp: " + timestamp);
                            DateFormat enUsFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                                                                                   DateFormat.MEDIUM,
                                                                                   Locale.US);
                            try {
                                date = enUsFormat.parse(timestamp);
                            }
                            catch (final ParseException e) {
                                Logger.w("Failed to parse active route timestamp '" + timestamp + "', using current time");
                                date = new Date();
                            }
                        }
                        else {
                            final long timestamp = in.nextLong();
                            date = new Date(timestamp);
                        }

                        return date;
                    }
                }.nullSafe();
        mGson = new GsonBuilder()
                .registerTypeAdapter(Date.class, dateTypeAdapter)
                .create();

        // Preferences and Gson must both exist before the two loads below, which read with them.
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);
        mActiveRoute = loadActiveRoute();
        mLastKnownCarPositionWrapper = loadLastKnownCarPosition();
    }

    public EventBus getCloudEventBus() {
        return cloudEventBus;
    }

    /**
     * Each call adds the listener and takes the given bus as the current one; registerToCloud runs
     * its work only on the first call, and the bus must be assigned before it because registration
     * uses it.
     */
    public void registerListener(EventBus cloudEventBus, SynchronizationListener listener) {
        Preconditions.checkNotNull(cloudEventBus);
        Preconditions.checkNotNull(listener);

        this.cloudEventBus = cloudEventBus;
        synchronizationListeners.add(listener);

        favoritesManager.addOnFavoritesChangedListener(favoriteListener);
        registerToCloud();
        // On first registration the listener, already in the list, also receives the destination
        // event from seeding the stored route, so it can get the destination twice.
        sendUpdateOnListenerBind(listener);
    }

    /**
     * Removing a listener that is not in the list changes nothing; once the list is empty,
     * teardown runs before the bus is cleared because unregisterFromCloud still needs it.
     */
    public void unregisterListener(SynchronizationListener listener) {
        Preconditions.checkNotNull(listener);

        synchronizationListeners.remove(listener);
        if (!isAnyListenerActive()) {
            favoritesManager.removeOnFavoritesChangedListener(favoriteListener);
            unregisterFromCloud();
            cloudEventBus = null;

        }
    }

    /**
     * Gives only the new listener the current favorites, stored route and destination; the
     * destination address is passed as null here.
     */
    private void sendUpdateOnListenerBind(SynchronizationListener listener) {
        listener.favoritesUpdated(favoritesManager.getLocalFavorites());
        listener.routeUpdated(routePersistanceModel.getActiveRoute());
        listener.destinationUpdated(getDestination(), getDestinationTimeStamp(), null);
    }

    private void unregisterFromCloud() {

        if (isRegisteredToCloud) {
            cloudEventBus.unregister(this);
            favoritesManager.unregisterFromNavCloud();
            isRegisteredToCloud = false;
            // Dropping the helper means the next registration starts its duplicate filter afresh
            // from the stored route.
            activeRouteHelper = null;
        }
    }

    private void registerToCloud() {
        if (!isRegisteredToCloud) {
            // The helper is seeded with the stored route before registerSticky, which delivers the
            // current sticky ActiveRoute at once; that event is then compared with the stored
            // route rather than treated as the first update.
            activeRouteHelper = new UpdateHelper<>();
            if (mActiveRoute != null) {
                updateActiveRouteChange(mActiveRoute);
            }
            cloudEventBus.registerSticky(this);
            favoritesManager.registerToNavCloud(cloudEventBus);
            isRegisteredToCloud = true;
        }
    }


    /*------ FAVORITES RELATED METHODS -------*/

    /**
     * Add or refresh existing favorite in cloud
     *
     * @param type       type of favorite
     * @param coordinate coordinates of favorite
     * @param address    address of favorite
     * @param alias      alias of favorite
     */
    public FavoriteWrapper addFavorite(FavoriteType type, Coordinates coordinate, @Nullable String address, String alias) {
        // Delegates to FavoritesManager, which decides whether an existing favorite is added again
        // or refreshed.
        return favoritesManager.addFavorite(type, coordinate, address, alias);
    }

    /**
     * Remove favorite from cloud
     *
     * @param favorite favorite to remove
     */
    public void removeFavorite(FavoriteWrapper favorite) {
        favoritesManager.removeFavorite(favorite.getFavorite());
    }

    /**
     * Update Address FTS of the favorite
     *
     * @param coordinates to identify the favorite
     * @param favoriteAddress new address of the favorite
     */
    public void updateFavoriteAddress(Coordinates coordinates, String favoriteAddress) {
        // Looks the favorite up by its coordinates as a key in the favorites map; if nothing
        // matches, the address update is silently skipped.
        Optional<FavoriteWrapper> favoriteWrapperOptional = findFavorite(coordinates);
        if (favoriteWrapperOptional.isPresent()) {
            FavoriteWrapper favoriteWrapper = favoriteWrapperOptional.get();
            favoritesManager.updateFavoriteAddress(favoriteWrapper.getFavorite(), favoriteAddress);
        }
    }

    /**
     * Get home favorite from TomTom Cloud
     *
     * @return home favorite
     */
    public Optional<FavoriteWrapper> getHomeFavorite() {
        return favoritesManager.getHomeLocation();
    }

    /**
     * Add or refresh home favorite in cloud
     *
     * @param location home coordinates
     * @param address  home address
     */
    public FavoriteWrapper setHomeFavorite(Coordinates location, @Nullable String address) {
        return favoritesManager.addFavorite(FavoriteType.HOME, location, address, null);
    }

    /**
     * Get work favorite from TomTom Cloud
     *
     * @return work favorite
     */
    public Optional<FavoriteWrapper> getWorkFavorite() {
        return favoritesManager.getWorkLocation();
    }

    /**
     * Get all favorites related to Home, Work, Regular type
     *
     * @return Home, Work, Regular favorites
     */
    public Map<Coordinates, FavoriteWrapper> getFavorites() {
        return favoritesManager.getFavoritesMap();
    }

    /**
     * Get favorite specific for coordinate
     *
     * @param coordinate coordinates to find
     * @return Home, Work, Regular favorite
     */
    public Optional<FavoriteWrapper> findFavorite(Coordinates coordinate) {
        // Absent when the map holds no entry for these coordinates.
        return Optional.fromNullable(getFavorites().get(coordinate));
    }

    /**
     * Add or refresh work favorite in cloud
     *
     * @param location work coordinates
     * @param address  work address
     */
    public FavoriteWrapper setWorkFavorite(Coordinates location, @Nullable String address) {
        return favoritesManager.addFavorite(FavoriteType.WORK, location, address, null);
    }

    /*------ DESTINATION RELATED METHODS -------*/

    /**
     * Clear route locally
     */
    public void clearRoute(){
        Logger.d("clearRoute");

        // Clears only the persisted calculated route and tells listeners it is gone; the
        // destination, its timestamp and the cached ActiveRoute stay as they were.
        routePersistanceModel.clearActiveRoute();
        sendRouteCalculatedEventToListeners(Optional.<CalculateRouteResponse>absent());
    }

    /**
     * Get current route, can be from cloud or locally calculated.
     */
    public Optional<CalculateRouteResponse> getRoute() {
        // This is the calculated route from RoutePersistanceModel, separate from the ActiveRoute
        // destination behind getDestination.
        return routePersistanceModel.getActiveRoute();
    }

    /**
     * Get last know active destination
     *
     * @return last know destination coordinates.
     */
    public Optional<Coordinates> getDestination() {
        Optional<Coordinates> destination;
        // The cached route is preferred; the helper's last update is the fallback, and a null
        // there still yields absent because the conversion checks for null.
        if (mActiveRoute != null) {
            destination = createCoordinatesFromActiveRoute(mActiveRoute);
        }
        else {
            destination = createCoordinatesFromActiveRoute(activeRouteHelper.getLastUpdate());
        }

        return destination;
    }

    /**
     * Get last know active destination time stamp
     *
     * @return last know destination time stamp.
     *
     */
    public Optional<Date> getDestinationTimeStamp () {
        return Optional.fromNullable(mDestinationTimeStamp);
    }

    /**
     * Get last know active destination address
     * @return last know destination address.
     */
    public String getDestinationAddress(){
        // Null when neither source has a destination; otherwise the address JSON stored in the
        // destination is parsed back to text.
        return mActiveRoute != null
               ? getAddressFromActiveRoute(mActiveRoute)
               : getAddressFromActiveRoute(activeRouteHelper.getLastUpdate());
    }

    public LastKnownCarPositionWrapper getLastKnownCarPosition () {
        // Null until a position has been stored, or after a stored value failed to parse.
        return mLastKnownCarPositionWrapper;
    }

    /**
     * Create Location object for Route object
     *
     * @param coordinate    coordinates to set
     * @param favoriteAddress full address or freeform text
     * @return return Location object
     */
    private static Location createLocation(final Coordinates coordinate,
                                           final @Nullable String favoriteAddress) {
        // Degrees become microdegrees and are truncated toward zero by the int casts: latitude 1.5
        // gives 1500000, while -0.0000015 gives -1.5 and then -1.
        final double latitudeE6 = coordinate.latitude * 1e6;
        final double longitudeE6 = coordinate.longitude * 1e6;

        final Location location;
        if (favoriteAddress != null) {
            final FavoriteAddress favAddress = new FavoriteAddress(favoriteAddress);
            // The free-form address is wrapped with origin "LBS" and serialized to JSON, the form
            // getAddressFromActiveRoute later parses back.
            favAddress.setOrigin("LBS");

            String countryCode = Address.getCountryCode(favoriteAddress);
            countryCode = adjustCountryCode(countryCode);
            try {
                // For example "UK" is first adjusted to "GB", which this Locale maps to "GBR";
                // codes it cannot map throw MissingResourceException, and the address is then sent
                // without an ISO3 code.
                final Locale locale = new Locale("", countryCode);
                favAddress.setCountryCodeISO3(locale.getISO3Country());
            }
            catch (final MissingResourceException e) {
                Logger.w("setDestination() could not find iso3 for: " + countryCode);
            }

            location = new Location((int) latitudeE6, (int) longitudeE6, favAddress.toJson());
            Logger.d("favoriteAddress.toJson(): " + favAddress.toJson());
        }
        else {
            location = new Location((int) latitudeE6, (int) longitudeE6);
        }
        return location;
    }

    public void syncDestinationFromApp(@Nullable final Coordinates coordinates,
                                       @Nullable final String description,
                                       @Nullable final Date timeStamp) {

        // Null coordinates produce an empty Route, which clears the destination.
        Logger.i("syncDestinationFromApp " + coordinates + " " + description + " " + timeStamp);

        final Route route;
        if (coordinates == null) {
            route = new Route();
        } else {

            route = new Route(
                    createLocation(coordinates, description));
        }

        // The new route data is applied to the latest sticky ActiveRoute on the bus; with no
        // timestamp given, the current time is used.
        final ActiveRoute activeRoute = cloudEventBus.getStickyEvent(ActiveRoute.class);
        final ActiveRoute newActiveRoute = activeRoute.withRouteData(route);

        if (timeStamp == null){
            mDestinationTimeStamp = new Date();
        }
        else{
            mDestinationTimeStamp = timeStamp;
        }

        newActiveRoute.withTimestamp(mDestinationTimeStamp.getTime());

        // Recording the route first makes it the helper's last update, so a cloud event carrying
        // this same change can be compared against it; the wrapped form posted next is the one
        // onEventMainThread uses for head-unit updates.
        updateActiveRouteChange(newActiveRoute);
        cloudEventBus.postSticky(new ActiveRouteWrapper(newActiveRoute));
    }

    /*------ SYNCHRONISATION FROM/TO HU -------*/

    public void syncDestinationFromHeadUnit(@Nullable final Coordinates coordinates,
                                            @Nullable final String description,
                                            @Nullable final Date date) {

        // Unlike the app path, a null date leaves the route's timestamp untouched and also clears
        // the stored destination timestamp.
        Logger.i("syncDestinationFromHeadUnit " + coordinates + " " + description + " " + date);

        final Route route;
        if (coordinates == null)
        {
            route = new Route();
        }
        else
        {
            route = new Route(createLocation(coordinates, description));
        }

        final ActiveRoute activeRoute = cloudEventBus.getStickyEvent(ActiveRoute.class);
        final ActiveRoute newActiveRoute = activeRoute.withRouteData(route);

        if (date != null)
        {
            newActiveRoute.withTimestamp(date.getTime());
        }

        // Kept so that later cloud updates matching this head-unit destination are not posted back
        // to it.
        mHuCoordinates = coordinates;
        mDestinationTimeStamp = date;

        updateActiveRouteChange(newActiveRoute);
        // Posted unwrapped as an ActiveRoute, the event type this object itself subscribes to.
        cloudEventBus.postSticky(newActiveRoute);
    }


    /*------ CLOUD EVENTS -------*/

    /**
     * Receiver of exceptions from cloud, be aware of sticky exceptions!
     * @param exception  exception that occurred
     */
    public void onEventMainThread(NavCloudCommunicationException exception){
        // Each listener receives the exception with CLOUD as its source.
        sendCloudExceptionEventToListeners(exception, SynchronizationListener.ErrorSource.CLOUD);
    }

    /**
     * Receiver of messages from cloud with active route data
     * @param activeRoute object with route data
     */
    public void onEventMainThread(final ActiveRoute activeRoute) {

        Logger.i("onEventMainThread ActiveRoute: " + activeRoute + ",: " + activeRoute.getTimeStamp().getTime());

        // When logged out, listeners get null for both Optionals and an empty address, unlike the
        // absent Optionals sent on other paths, and nothing is stored.
        if (!NavCloudHelper.getInstance(context).isLoggedIn())
        {
            sendDestinationEventToListeners(null, null, "");
        }
        else
        {
            // Filter out too frequent updates from TomTom Cloud
            if (isDuplicatedNavCloudActiveRouteChange(activeRoute)) {
                // Duplicated NavCloudActiveRoute change, should not forward to HU
                Logger.d("onEventMainThread DuplicatedNavCloudActiveRoute: " + activeRoute);
            }
            else {

                // Only changes whose destination differs from the head unit's are reposted wrapped
                // for it; listeners and storage are updated for every change that passes the
                // duplicate filter.
                if (shouldUpdateHU(activeRoute))
                {
                    mDestinationTimeStamp = activeRoute.getTimeStamp();
                    cloudEventBus.postSticky(new ActiveRouteWrapper(activeRoute));
                }
                // New update from cloud
                Logger.d("New cloud update " + activeRoute);
                updateActiveRouteChange(activeRoute);
            }
        }
    }

    private boolean shouldUpdateHU(final ActiveRoute activeRoute)
    {
        boolean shouldUpdate = false;

        final Location cloudDestination = activeRoute.getRouteData().getDestination();
        // Both destinations null gives false; exactly one present gives true.
        if (mHuCoordinates != null || cloudDestination != null)
        {
            if ((mHuCoordinates == null && cloudDestination != null) ||
                (mHuCoordinates != null && cloudDestination == null))
            {
                shouldUpdate = true;
            }
            else
            {
                //calculate delta and check if is bigger than 1
                final int latD = (int)(mHuCoordinates.getLat() * 1e6 - cloudDestination.getLatitudeE6());
                final int lonD = (int)(mHuCoordinates.getLon() * 1e6 - cloudDestination.getLongitudeE6());

                // A difference of 1 microdegree is tolerated to absorb truncation: head-unit
                // latitude 52.0 against cloud 52000002 gives latD -2, so an update is sent, while
                // 52000001 would not.
                if (Math.abs(latD) > 1 || Math.abs(lonD) > 1)
                {
                    shouldUpdate = true;
                }
            }
        }

        return shouldUpdate;
    }


    private boolean isAnyListenerActive() {
        return !synchronizationListeners.isEmpty();
    }

    private static boolean hasDestinationData(ActiveRoute activeRoute) {
        // Each link is checked for null, so the address, coordinate and timestamp helpers also
        // accept a null route, such as a helper that has no last update.
        return activeRoute != null && activeRoute.getRouteData() != null && activeRoute.getRouteData().getDestination() != null;
    }

    private static boolean hasDestinationTimeStampData(ActiveRoute activeRoute) {
        return activeRoute != null && activeRoute.getTimeStamp() != null;
    }

    protected void updateActiveRouteChange(ActiveRoute activeRoute) {
        // Needs a live helper, so it may run only while registered; registerToCloud creates the
        // helper before its own call here.
        activeRouteHelper.assumeLastUpdate(activeRoute, true);
        Optional<Coordinates> lastKnownDestination = createCoordinatesFromActiveRoute(activeRoute);
        Optional<Date> destinationTimeStamp = createTimeStampFromActiveRoute(activeRoute);
        String address = getAddressFromActiveRoute(activeRoute);

        sendDestinationEventToListeners(lastKnownDestination, destinationTimeStamp, address);

        //Store ActiveRoute with every update
        mActiveRoute = activeRoute;
        // apply updates the in-memory preferences at once and writes to disk in the background.
        storeActiveRoute(activeRoute);
    }

    private static String getAddressFromActiveRoute(ActiveRoute activeRoute) {
        final String address;
        if (hasDestinationData(activeRoute)) {
            final Location destination = activeRoute.getRouteData().getDestination();
            address = FavoriteAddress.parseAddressFromJson(destination.getAddress());
        }
        else {
            address = null;
        }
        return address;
    }

    private static Optional<Coordinates> createCoordinatesFromActiveRoute(ActiveRoute activeRoute) {
        final Optional<Coordinates> destination;
        if (hasDestinationData(activeRoute)) {
            Location location = activeRoute.getRouteData().getDestination();
            // The reverse of createLocation: 1500000 microdegrees gives 1.5 degrees.
            final Coordinates currentDestinationCoordinates = new Coordinates(location.getLatitudeE6() / 1E6,
                    location.getLongitudeE6() / 1E6);
            destination = Optional.of(currentDestinationCoordinates);
        } else {
            destination = Optional.absent();
        }

        return destination;
    }

    private static Optional<Date> createTimeStampFromActiveRoute(ActiveRoute activeRoute) {
        final Optional<Date> destinationTimeStamp;
        if (hasDestinationTimeStampData(activeRoute)) {
            destinationTimeStamp = Optional.of(activeRoute.getTimeStamp());
        } else {
            destinationTimeStamp = Optional.absent();
        }

        return destinationTimeStamp;
    }

    /**
     * Very important method used to filter the cloud update
     *
     * @return true if the same as last update
     */
    private boolean isDuplicatedNavCloudActiveRouteChange(ActiveRoute activeRoute) {
        // A duplicate is any change that isNotMinorChange rejects.
        return !isNotMinorChange(activeRoute);
    }

    /**
     * Very important method used to filter the cloud update
     *
     * @return true if it was a not minor update
     */
    private boolean isNotMinorChange(ActiveRoute activeRoute) {
        // With no last update, the route counts as a real change; otherwise only a
        // METADATA_AND_VALUE change passes and every other change type is filtered out.
        if (activeRouteHelper.getLastUpdate() == null) {
            activeRouteHelper.getChangeType(activeRoute);
        }
        else {
            final ChangeType changeType = activeRouteHelper.getChangeType(activeRoute);
            return changeType == ChangeType.METADATA_AND_VALUE;
        }
        return true;
    }

    /**
     * Public, so code outside this class can report errors with any ErrorSource to every listener.
     */
    public void sendCloudExceptionEventToListeners(Exception exception, SynchronizationListener.ErrorSource errorSource) {
        for (SynchronizationListener listener : synchronizationListeners) {
            listener.errorOccurred(exception, errorSource);
        }
    }

    private void sendRouteCalculatedEventToListeners(Optional<CalculateRouteResponse> route) {
        for (SynchronizationListener listener : synchronizationListeners) {
            listener.routeUpdated(route);
        }
    }

    private void sendDestinationEventToListeners(Optional<Coordinates> destination,
                                                 Optional<Date> destinationTimeStamp,
                                                 @Nullable String address) {
        for (SynchronizationListener listener : synchronizationListeners) {
            listener.destinationUpdated(destination, destinationTimeStamp, address);
        }
    }

    private void sendFavoritesEventToListeners(Set<FavoriteWrapper> favorites) {
        for (SynchronizationListener listener : synchronizationListeners) {
            listener.favoritesUpdated(favorites);
        }
    }

    /*------ OTHER  -------*/
    /**
     * Maps the non-ISO country code "UK" to its ISO form "GB"
     */
    private static String adjustCountryCode(String countryCode) {
        switch (countryCode) {
            case "UK":
                countryCode = "GB";
                break;
            default:
                break;
        }
        // Codes other than "UK" come back unchanged, so "DE" stays "DE".
        return countryCode;
    }

    private ActiveRoute loadActiveRoute() {
        ActiveRoute activeRoute = null;
        final String activeRouteString = mSharedPref.getString(STORED_ACTIVE_ROUTE_KEY, null);
        // A missing or empty value gives null, as does unparseable JSON, which is logged and
        // ignored; the stored value "null" also parses to null.
        if (activeRouteString != null && !activeRouteString.isEmpty()) {
            try {
                activeRoute = mGson.fromJson(activeRouteString, ActiveRoute.class);
            }
            catch (final JsonSyntaxException e) {
                Logger.w(e, "Failed to parse locally stored active route, forgetting it: " + activeRouteString);
            }
        }
        return activeRoute;
    }

    /**
     * Gson writes a null route as the text "null", which loadActiveRoute turns back into null.
     */
    private void storeActiveRoute(ActiveRoute activeRoute) {
        final String activeRouteString = mGson.toJson(activeRoute);

        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(STORED_ACTIVE_ROUTE_KEY, activeRouteString);
        editor.apply();
    }

    public LastKnownCarPositionWrapper loadLastKnownCarPosition() {
        LastKnownCarPositionWrapper lkcp = null;
        final String lkcpString = mSharedPref.getString(STORED_LKCP_KEY, null);
        // Same pattern as loadActiveRoute: missing, empty or malformed values give null instead of
        // an error.
        if (lkcpString != null && !lkcpString.isEmpty()) {
            try {
                lkcp = mGson.fromJson(lkcpString, LastKnownCarPositionWrapper.class);
            }
            catch (final JsonSyntaxException e) {
                Logger.w(e, "Failed to parse locally stored last known car position, forgetting it: " + lkcpString);
            }
        }
        return lkcp;
    }

    public void storeLastKnownCarPosition(LastKnownCarPositionWrapper lastKnownCarPositionWrapper) {
        // The cached copy changes at once, so getLastKnownCarPosition sees the new value before
        // the background write finishes.
        mLastKnownCarPositionWrapper = lastKnownCarPositionWrapper;

        final String lkcpString = mGson.toJson(lastKnownCarPositionWrapper);

        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(STORED_LKCP_KEY, lkcpString);
        editor.apply();
    }

    public void onLogout() {
        // Only the favorites are cleared; the stored route, destination and car position remain.
        favoritesManager.clearFavorites();
    }

    /**
     * One shared instance is added on each registration and removed when the last listener leaves,
     * and it relays each favorites change to all listeners.
     */
    private class FavoriteListener implements FavoritesManager.OnFavoritesChangedListener {

        @Override
        public void onFavoritesChanged(Set<FavoriteWrapper> locations) {
            sendFavoritesEventToListeners(locations);
        }
    }

    public FavoritesManager getFavoritesManager() {
        return favoritesManager;
    }

}
