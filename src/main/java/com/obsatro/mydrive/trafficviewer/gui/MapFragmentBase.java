/*
 * Hosts the traffic map screen: it builds the map view and its controls, then keeps markers for
 * favorites, the cloud destination, route ends, contacts, search results and the last known car
 * position in step with model, presenter and broadcast updates. Other screens pass requests as
 * keys in the fragment's argument Bundle; updateArguments consumes each key once, on resume or
 * resetMarker, and onPause writes persistent markers back so the next resume restores them.
 * mapControlMode stays INITIAL_VIEW until a gesture or a handled request switches it, and
 * automatic centering and zooming run only in that mode. The car position arrives from a sticky
 * EventBus event, saved preferences, a local broadcast and the IDX service binding, and each
 * source hands it to handleCarMarker. Receivers, bus registrations and the service binding are
 * paired across onResume/onPause and onCreate/onDestroy.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.eventbus.Subscribe;
import com.obsatro.aivi.idxproxy.idxservice.IdxService;
import com.obsatro.aivi.idxproxy.navcloud.firstmilelastmile.DeviceCoordinateModel;
import com.obsatro.aivi.idxproxy.navcloud.firstmilelastmile.LastKnownCarPositionController;
import com.obsatro.commons.lastknowncarposition.LastKnownCarPositionWrapper;
import com.obsatro.commons.map.MapUtils;
import com.obsatro.lbs.sdk.TTMapListener;
import com.obsatro.lbs.sdk.TTMarker;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocodeData;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocodeListener;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocoder;
import com.obsatro.lbs.sdk.traffic.TrafficPoi;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKUtils;
import com.obsatro.mydrive.MyDriveServices;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.commons.EventBusNames;
import com.obsatro.mydrive.commons.action.PostponedAction;
import com.obsatro.mydrive.commons.components.OnBackEventListener;
import com.obsatro.mydrive.commons.contact.ContactBundle;
import com.obsatro.mydrive.commons.contact.ContactsManager;
import com.obsatro.mydrive.commons.events.ConnectedState;
import com.obsatro.mydrive.commons.imported.ImportedLocationBundle;
import com.obsatro.mydrive.commons.locationprovider.CombinedLocationProvider;
import com.obsatro.mydrive.commons.models.UserLoginStateModel;
import com.obsatro.mydrive.trafficviewer.BuildConfig;
import com.obsatro.mydrive.trafficviewer.MapViewModel;
import com.obsatro.mydrive.trafficviewer.R;
import com.obsatro.mydrive.trafficviewer.gui.traffic.TTTrafficResourceProvider;
import com.obsatro.mydrive.trafficviewer.gui.traffic.TrafficResourceProvider;
import com.obsatro.mydrive.trafficviewer.map.markers.ContactEditablePointMarker;
import com.obsatro.mydrive.trafficviewer.map.markers.ContactPointMarker;
import com.obsatro.mydrive.trafficviewer.map.markers.GenericPointMarker;
import com.obsatro.mydrive.trafficviewer.map.markers.GenericPointMarkerBundle;
import com.obsatro.mydrive.trafficviewer.map.markers.MarkerBundle;
import com.obsatro.mydrive.trafficviewer.map.markers.MarkerType;
import com.obsatro.mydrive.trafficviewer.presenters.LocationPermissionContract;
import com.obsatro.mydrive.trafficviewer.presenters.LocationPermissionPresenter;
import com.obsatro.mydrive.trafficviewer.presenters.MapFragmentContract;
import com.obsatro.mydrive.trafficviewer.presenters.MapFragmentPresenter;
import com.obsatro.mydrive.trafficviewer.presenters.RuntimePermissionPresenter;
import com.obsatro.mydrive.ttcloud.navcloud.data.CloudSynchronizationManager;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteWrapper;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingQueryBuilder;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Center;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Poi;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import nl.nspyre.commons.eventbus.StickyEventBusRegistry;
import nl.nspyre.commons.logging.Log;
import nl.nspyre.commons.logging.Logger;

/**
 * Implements the callbacks of the view model, markers, login state, back handling and both
 * presenters, so those collaborators drive the UI through this fragment. The host activity must
 * also implement ActionBarController, which onAttach checks.
 */
@Log(tag = "MapFragmentBase")
public class MapFragmentBase extends Fragment implements
    MapViewModel.Callback, MarkerCallback, UserLoginStateModel.Callback,
    OnBackEventListener, MapFragmentContract.ViewActions,
    LocationPermissionContract.ViewActions {

  /* Communication with helper classes */
  private final IDXConnection mIdxServiceConnection = new IDXConnection();
  /**
   * Flags in MyDriveServices' shared preferences. When either is true at onResume,
   * handleOnAppOpenFlow runs and both are reset to false. The background flag is set by
   * onTrimMemory at TRIM_MEMORY_UI_HIDDEN.
   */
  public static final String PREFERENCE_RESUME_APP_FROM_BACKGROUND =
      "PREFERENCE_RESUME_APP_FROM_BACKGROUND";
  public static final String PREFERENCE_RESUME_MAP_FROM_SPLASH =
      "PREFERENCE_RESUME_MAP_FROM_SPLASH";
  /**
   * Delay in milliseconds for Handler.postDelayed before a marker passed as
   * initial.center.location is added and animated to.
   */
  private static final long ANIMATE_DELAY = 5L;
  /**
   * Bundle key under which mapControlMode is saved in onSaveInstanceState and read back in
   * onCreate.
   */
  private static final String MAP_CONTROL_MODE = "map.control.mode";
  /* Maps and traffic */
  protected ONATTMapView mMapView;
  protected View mTrafficViewerGroup;
  /**
   * Last route origin set through updateRouteOrigin. onResume re-applies it unless the address
   * equals the current-location label, and resetRouteOrigin clears it when the login state
   * changes.
   */
  protected String mRouteOriginAddress;
  protected Coordinates mRouteOriginCoordinates;
  private MapViewModel mViewModel;
  private TrafficResourceProvider mResourceProvider;
  private TrafficInformationBar mTrafficInformationBar;
  private View mPlanningProgress;
  private ProgressAnimation mProgressAnimation;
  private ViewGroup mMapPlaceHolder;
  /**
   * Pixel height of the information bar. It pads the map while the bar shows and is the margin
   * when zooming to a route.
   */
  private int mTrafficInformationBarHeight;
  private MapFragmentPresenter mMapFragmentPresenter;
  private LocationPermissionPresenter mLocationPermissionPresenter;
  private View mCenterMapButton;
  private View mCenterCarButton;
  /**
   * True only between onResume and onPause. While it is false, handlePostponedAction does nothing
   * with a postponed action.
   */
  private boolean mCanDrawRoute = false;
  /**
   * Compared in onUserLoginStateChanged so that only a real change of login state clears the route
   * origin.
   */
  private boolean mUserLoggedIn = false;
  private UserLoginStateModel mUserLoginStateModel;
  private ComponentCallbacks mComponentCallbacks;
  private MarkerHandler mMarkerHandler;
  /**
   * Starts as INITIAL_VIEW, where each model update re-centers the map. Gestures and handled
   * requests set USER_CONTROL, after which handleInitialPanningAndZooming does nothing.
   */
  private MapControlModes mapControlMode =
      MapControlModes.INITIAL_VIEW;
  private LastKnownCarPositionController mLastKnownCarPositionController;
  /**
   * Current car position, shown as the LKCP marker; null means no car marker. Each assignment
   * (sticky event, preferences, broadcast, service connection) is followed by handleCarMarker.
   */
  private LastKnownCarPositionWrapper mLastKnownCarPositionWrapper =
      null;
  /**
   * Last connected state from ConnectedState events. On app open it decides between focusing on
   * the user and the last-mile / find-my-car flow.
   */
  private boolean mIsConnected = false;
  /**
   * Read and written only through synchronized methods; onPause sets it back to true.
   */
  private boolean mIsAutomaticWalkingRoutePlanningEnabled = true;
  /**
   * Set when a long press adds a temporary SELECTED marker, so the next single tap removes that
   * marker again.
   */
  private boolean mWasTemporaryMarkerAdded;
  /**
   * Held from onAttach to onDetach. Asynchronous callbacks check it for null because they can
   * arrive after detach.
   */
  private FragmentActivity mActivity;
  /**
   * Bound to the looper of the thread that constructs the fragment. It carries the route drawing
   * runnables, and onDetach empties its queue.
   */
  private Handler mHandler = new Handler();

  /**
   * Kept so animateToCurrentRoute and showTrafficInformationBar can reuse the last route;
   * clearRoute sets it back to null.
   */
  private CalculateRouteResponse mLastCalculateRouteResponse = null;
  /**
   * At most one visible cloud dialog is tracked here; onPause dismisses it.
   */
  private SyncCloudDialog mCloudDialog;
  /**
   * The "lkcp" preferences. onResume reads latitude/longitude from them as a fallback car
   * position, and handleCarMarker writes lkcp_address.
   */
  private SharedPreferences mPrefs;

  /**
   * Default constructor
   */
  public MapFragmentBase() {
    // A new fragment has no arguments, so an empty Bundle is set. persistMarkers writes into
    // getArguments() without a null check and relies on this.
    if (getArguments() == null) {
      setArguments(new Bundle());
    }
  }

  @Override
  public void onAttach(final Context context) {
    super.onAttach(context);
    Logger.d("MapFragment: onAttach");
    // Casting fails with ClassCastException if the context is not a FragmentActivity. The check
    // below also rejects hosts without ActionBarController, because several methods cast mActivity
    // to it.
    mActivity = (FragmentActivity) context;
    if (!(mActivity instanceof ActionBarController)) {
      throw new ClassCastException(mActivity.toString()
          + " must implement ActionBarController");
    }
  }

  @Override
  @SuppressLint("CommitPrefEdits")
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Restores the control mode, so a recreated fragment does not re-run initial centering after
    // the user has taken over.
    if (savedInstanceState != null && savedInstanceState.containsKey(MAP_CONTROL_MODE)) {
      mapControlMode = (MapControlModes) savedInstanceState.get(MAP_CONTROL_MODE);
    }
    mResourceProvider = new TTTrafficResourceProvider(mActivity);
    mViewModel = new MapViewModel(mActivity);
    mMapFragmentPresenter =
        new MapFragmentPresenter(mActivity, mActivity, this);
    // The host must be an AppCompatActivity, or this cast throws in onCreate.
    mLocationPermissionPresenter = new LocationPermissionPresenter((AppCompatActivity) mActivity, this);
    mMarkerHandler = new MarkerHandler(this);
    // Registers on mActivity, so it must follow onAttach. onDestroy undoes it through
    // unRegisterComponentCallbacks.
    registerComponentCallbacks();

    mPrefs = mActivity.getBaseContext().getSharedPreferences("lkcp", Context.MODE_PRIVATE);
    mUserLoginStateModel = new UserLoginStateModel();
    // Bound here and unbound in onDestroy. Login changes arrive through onUserLoginStateChanged.
    mUserLoginStateModel.bind(this);
    DeviceCoordinateModel deviceCoordinateModel =
        new DeviceCoordinateModel(mActivity);
    mLastKnownCarPositionController =
        new LastKnownCarPositionController(mActivity, deviceCoordinateModel);
    // This car-position receiver lives until onDestroy. The session receiver lives only between
    // onResume and onPause.
    LocalBroadcastManager.getInstance(mActivity).registerReceiver(mLastKnownCarPositionBroadcastReceiver,
        new IntentFilter("NAV_CLOUD_LKCP") );
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    Logger.d("MapFragment.onCreateView()");
    // attachToRoot is false because the fragment manager adds the returned view itself.
    final View rootView = inflater.inflate(R.layout.traffic_viewer,
            container, false);

    mTrafficViewerGroup = rootView
            .findViewById(R.id.vg_traffic_viewer_group);

    mCenterMapButton = rootView.findViewById(R.id.iv_center_map);
    mCenterMapButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mMapFragmentPresenter.clickOnLocateMeButton();
      }
    });

    mCenterCarButton = rootView.findViewById(R.id.iv_center_car);
    // Hidden until a car position exists. handleCarMarker, animateToCurrentLocation and map
    // touches make it visible again.
    mCenterCarButton.setVisibility(View.GONE);
    mCenterCarButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mMapFragmentPresenter.clickOnLocateCarButton();
      }
    });
    mMapPlaceHolder = (ViewGroup) rootView
            .findViewById(R.id.vg_traffic_viewer_placeholder);
    mTrafficInformationBar =
            (TrafficInformationBar) rootView.findViewById(R.id.tt_traffic_information_bar);
    mTrafficInformationBar.setMapViewModel(mViewModel);
    mTrafficInformationBarHeight = getResources().getDimensionPixelOffset(R.dimen.traffic_information_bar_height);
    mPlanningProgress = rootView.findViewById(R.id.tt_planning_progress);

    ImageView waitingDotA = (ImageView) rootView.findViewById(R.id.iv_waiting_dot_a);
    ImageView waitingDotB = (ImageView) rootView.findViewById(R.id.iv_waiting_dot_b);
    ImageView waitingDotC = (ImageView) rootView.findViewById(R.id.iv_waiting_dot_c);

    mProgressAnimation = new ProgressAnimation(getActivity(), waitingDotA, waitingDotB, waitingDotC);
    // attach the map view component
    mMapView = new ONATTMapView(mActivity, mViewModel, mMapFragmentPresenter);
    // The map view is built in code and placed into the layout's placeholder group instead of
    // being inflated.
    mMapPlaceHolder.addView(mMapView);
    // Espresso builds show extra zoom buttons that call zoomIn/zoomOut on the map view directly.
    if (isEspressoBuildType()) {
      prepareEspressoView(rootView, mMapView);
    }
    LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.tt_bottom);
    // Only CHANGING transitions animate the bottom bar, so its height changes smoothly. Appear and
    // disappear animations are off, and parent views are not animated.
    LayoutTransition lt = new LayoutTransition();
    lt.enableTransitionType(LayoutTransition.CHANGING);
    lt.disableTransitionType(LayoutTransition.APPEARING);
    lt.disableTransitionType(LayoutTransition.DISAPPEARING);
    lt.setAnimateParentHierarchy(false);
    ll.setLayoutTransition(lt);
    return rootView;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  /**
   * While registered on the default EventBus (bindIdx to unbindIdx), each
   * LastKnownCarPositionWrapper event replaces the current position and redraws the car marker.
   */
  public void onEvent(final LastKnownCarPositionWrapper lastKnownCarPositionWrapper) {
    mLastKnownCarPositionWrapper = lastKnownCarPositionWrapper;
    handleCarMarker();
  }

  @Override
  public void onResume() {
    super.onResume();
    Logger.d("MapFragment: onResume");
    // Registered here and unregistered in onPause, so session broadcasts reach the controller only
    // while the screen is resumed.
    LocalBroadcastManager.getInstance(mActivity).registerReceiver(mBroadcastReceiverNavCloudSession,
        new IntentFilter("NAV_CLOUD_SESSION"));

    // Binds the IDX service and registers on the default EventBus. registerSticky delivers the
    // latest sticky car position to onEvent right away.
    bindIdx();

    // Takes the latest sticky event first. If there is none, the fallback is the stored integer
    // coordinates divided by one million, e.g. 48123456 becomes 48.123456. That fallback wrapper
    // has an empty address.
    mLastKnownCarPositionWrapper = EventBus.getDefault().getStickyEvent(LastKnownCarPositionWrapper.class);
    if (mLastKnownCarPositionWrapper == null && mPrefs.contains("latitude") && mPrefs.contains("longitude")){
      mLastKnownCarPositionWrapper = new LastKnownCarPositionWrapper(
              new Coordinates(mPrefs.getInt("latitude", 0) / 1000000d, mPrefs.getInt("longitude", 0) / 1000000d), "");
    }
    handleCarMarker();

    final Bundle args = getArguments();
    // The map view receives the arguments before updateArguments removes request keys from the
    // same Bundle.
    mMapView.onResume(args);

    // Set before updateArguments, because handlePostponedAction only acts while this flag is true.
    mCanDrawRoute = true;
    mViewModel.bind(this);
    mMapView.setListener(new TrafficMapListener());
    // Consumes the request keys from the arguments; the returned flag is only logged.
    boolean argsHandled = updateArguments(args);

    mMapFragmentPresenter.resume();
    Logger.d("onResume LKCP: " + mLastKnownCarPositionWrapper);
    Logger.d("onResume argsHandled: " + argsHandled);

    // Registers the ConnectedState and location provider subscribers on the model bus; onPause
    // unregisters them.
    StickyEventBusRegistry.get(EventBusNames.MODEL).register(this);
    MyDriveServices services = new MyDriveServices(mActivity);

    // Runs the open flow once per splash or return from background, then clears both flags so a
    // plain resume does not repeat it.
    if (services.getSharedPreferences().getBoolean(PREFERENCE_RESUME_MAP_FROM_SPLASH, false) ||
        services.getSharedPreferences().getBoolean(PREFERENCE_RESUME_APP_FROM_BACKGROUND, false)) {
      handleOnAppOpenFlow();
      services.getSharedPreferences().edit().putBoolean(PREFERENCE_RESUME_MAP_FROM_SPLASH, false).apply();
      services.getSharedPreferences().edit().putBoolean(PREFERENCE_RESUME_APP_FROM_BACKGROUND, false).apply();
    }

    // Re-applies a custom route origin after resume. An origin labelled with the current-location
    // string is not re-applied.
    if (mRouteOriginCoordinates != null && mRouteOriginAddress != null
        && !getString(R.string.tt_mobile_plan_route_current_location).equals(mRouteOriginAddress)) {
      updateRouteOrigin(mRouteOriginCoordinates, mRouteOriginAddress);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // An enum is Serializable, so the mode can go straight into the Bundle.
    outState.putSerializable(MAP_CONTROL_MODE, mapControlMode);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onPause() {
    super.onPause();
    Logger.d("MapFragment: onPause");
    if (mCloudDialog != null) {
      mCloudDialog.dismiss();
    }
    StickyEventBusRegistry.get(EventBusNames.MODEL).unregister(this);
    // Saves persistent IMPORTED and CONTACT markers into the arguments, so loadMarkers on the next
    // onResume can restore them.
    persistMarkers(getArguments());
    setAutomaticWalkingRoutePlanningEnabled(true);
    // From here until the next resume, handlePostponedAction still removes the POSTPONED_ACTION
    // key but performs nothing.
    mCanDrawRoute = false;
    stopKeepingBalloonOpen();
    mMapView.onPause(getArguments());
    mViewModel.unbind();
    mMapFragmentPresenter.pause();
    // Mirrors bindIdx: unbinds the service and leaves the default EventBus.
    unbindIdx();
    LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mBroadcastReceiverNavCloudSession);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    Logger.d("MapFragmentBase onDestroyView");
    // The map view is destroyed together with the view hierarchy; onCreateView builds a new one.
    mMapView.onDestroy();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Logger.d("MapFragmentBase onDestroy");
    // Undoes what onCreate set up: login binding, component callbacks, presenter, car position
    // controller and its receiver. mActivity is still set here because onDetach runs later.
    mUserLoginStateModel.unbind();
    unRegisterComponentCallbacks();
    mMapFragmentPresenter.destroy();
    mLastKnownCarPositionController.close();
    LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(
            mLastKnownCarPositionBroadcastReceiver);
  }

  @Override
  public void onDetach() {
    Logger.d("MapFragmentBase onDetach");
    // Drops runnables posted to mHandler, such as route drawing, before the activity reference is
    // cleared.
    mHandler.removeCallbacksAndMessages(null);
    // Cleared so callbacks that test mActivity return early after detach.
    mActivity = null;
    super.onDetach();
  }

  public synchronized void setAutomaticWalkingRoutePlanningEnabled(boolean enable) {
    mIsAutomaticWalkingRoutePlanningEnabled = enable;
    Logger.d("AutomaticWalkingRoutePlanningEnabled: " + enable);
  }

  /**
   * Get map fragment presenter
   *
   * @return MapFragmentPresenter
   */
  public MapFragmentPresenter getMapFragmentPresenter() {
    return mMapFragmentPresenter;
  }

  /**
   * Executes automatic route planning
   *
   * @param coordinates for destination if it is walking route for last mile then this is a
   * destination
   */
  public void lastMileAutomaticRoutePlanning(final Coordinates coordinates) {
    // A null target only logs a warning; nothing is planned or cleared.
    if (coordinates == null) {
      Logger.w("No valid coordinates received for automatic walking route planning.");
      return;
    }

    // Within 5 * 1000 of the current location (as MapUtils.isLocationInRange measures it), a
    // walking route to the destination is planned. Farther away, the route and information bar are
    // cleared and the map focuses on the user.
    if (MapUtils.isLocationInRange(mMapFragmentPresenter.getCurrentLocation(), coordinates, 5 * 1000)) {
      Logger.d("Plan walking route to destination");
      final String address = getDestinationAddress();
      // When the stored address is null or empty, a reverse geocode request also starts, and its
      // listener plans the route with the street found. The call below runs in both cases, with a
      // null address turned into "".
      if (address == null || address.isEmpty()) {
        reverseGeoCodeDestinationAndPlanPedestrianRoute(coordinates);
      }
      planPedestrianRoute(coordinates, address);
    } else {
      clearRoute();
      hideTrafficInformationBar();
      mMapFragmentPresenter.focusOnCurrentLocation();
    }

  }

  /**
   * Executes planning of pedestrian route or animates to car marker
   */
  public void findMyCar() {
    // Without a car position the map only focuses on the user. Within the same 5 * 1000 range, a
    // walking route to the car is planned with its stored address. Otherwise the route is cleared
    // and the map animates to the car marker.
    Coordinates coordinatesCarPosition = null;
    if (mLastKnownCarPositionWrapper != null) {
      coordinatesCarPosition = mLastKnownCarPositionWrapper.getCoordinates();
    }

    if (coordinatesCarPosition == null) {
      Logger.w("No valid last known car position to find my car.");
      mMapFragmentPresenter.focusOnCurrentLocation();
      return;
    }
    if (MapUtils.isLocationInRange(mMapFragmentPresenter.getCurrentLocation(), coordinatesCarPosition, 5 * 1000)) {
      Logger.d("Plan walking route to LKCP");
      planPedestrianRoute(coordinatesCarPosition, mLastKnownCarPositionWrapper.getAddress());
    } else {
      Logger.d("Focus on car marker");
      clearRoute();
      hideTrafficInformationBar();
      animateToCarLocation();
    }

  }

  /**
   * Saves type of route to shared preference storage
   *
   * @param type selected app mode
   */
  public void saveSelectedRouteType(RoutingQueryBuilder.TravelMode type) {
    // Stores the enum ordinal under "Type" in the "RouteType" file, so reordering TravelMode
    // constants changes what saved values mean. commit() writes synchronously.
    SharedPreferences prefs = mActivity.getApplicationContext().getSharedPreferences(
        "RouteType", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("Type", type.ordinal());
    editor.commit();
  }

  /**
   * Gets coordinates for destination
   *
   * @return coordinates or null
   */
  public Coordinates getDestination() {
    Coordinates destinationCoordinate = null;
    // Copies the synchronization manager's destination into a new Coordinates. An absent value
    // gives null, which makes handleOnAppOpenFlow fall back to findMyCar.
    final Optional<Coordinates> destCoordinates =
        mViewModel.getSynchronizationManager().getDestination();
    if (!destCoordinates.isPresent()) {
      Logger.d("Destination is not present");
    } else {
      destinationCoordinate =
          new Coordinates(destCoordinates.get().latitude,
              destCoordinates.get().longitude);
    }
    return destinationCoordinate;
  }

  @Override
  public void resetMarker(Bundle bundle) {

    // Ignored after detach; otherwise the bundle's keys are consumed as in onResume.
    if (mActivity != null) {
      updateArguments(bundle);
    }
  }

  @Override
  public void onLowMemory() {
    Logger.w("onLowMemory() running out of memory!");
    trimMapCache();
    super.onLowMemory();
  }

  private final BroadcastReceiver mBroadcastReceiverNavCloudSession = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Each session broadcast calls startStopRetrievingCoordinatesFromServer on the controller;
      // the intent's data is not read.
      mLastKnownCarPositionController.startStopRetrievingCoordinatesFromServer();
    }
  };

  /**
   * The wrapper starts with null coordinates and an empty address. It is filled only when the name
   * is non-empty and latitude and longitude are both non-zero (the address may be empty, as the
   * sender leaves it when reverse geocoding fails). Otherwise it stays empty,
   * and handleCarMarker removes the car marker. A coordinate of exactly 0 counts as missing.
   */
  private final BroadcastReceiver mLastKnownCarPositionBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      LastKnownCarPositionWrapper lastKnownCarPositionWrapper =
          new LastKnownCarPositionWrapper(null, "");
      String lkcpAddress = intent.getStringExtra("LKCP_ADDR");
      String lkcpName = intent.getStringExtra("LKCP_NAME");
      double lkcpLat = intent.getDoubleExtra("LKCP_LAT", 0);
      double lkcpLong = intent.getDoubleExtra("LKCP_LONG", 0);
      if (!lkcpName.isEmpty() && lkcpLat != 0 && lkcpLong !=
          0 && !lastKnownCarPositionWrapper.equals(mLastKnownCarPositionWrapper)) {
        lastKnownCarPositionWrapper.setAddress(lkcpAddress);
        lastKnownCarPositionWrapper.setName(lkcpName);
        lastKnownCarPositionWrapper.setCoordinates(new Coordinates(lkcpLat, lkcpLong));
      }//else wrapper will be cleared up

      // The result replaces the current position and is passed to storeLastKnownCarPosition even
      // when it is empty.
      mLastKnownCarPositionWrapper = lastKnownCarPositionWrapper;
      mViewModel.getSynchronizationManager().storeLastKnownCarPosition(mLastKnownCarPositionWrapper);

      handleCarMarker();
    }
  };

  /**
   * Places a SELECTED marker without a loading indicator at the action's coordinates. It then
   * looks the marker up in the map view, because the action methods live on the marker.
   */
  private Optional<GenericPointMarker> showSelectedPointMarkerForPostponedAction(
      PostponedAction postponedAction) {
    final Coordinates coordinates = new Coordinates(postponedAction.getLatitude(), postponedAction.getLongitude());
    addSelectedPointMarker(coordinates, false);
    return mMapView.getMarker(MarkerType.SELECTED);
  }

  private boolean handlePostponedAction(Bundle args) {
    boolean argsHandled = false;
    // The key is removed even when mCanDrawRoute is false. In that case the action is dropped and
    // false is returned.
    PostponedAction postponedAction = (PostponedAction)popBundleKey(args, "POSTPONED_ACTION");
    if(postponedAction != null && mCanDrawRoute) {
      PostponedAction.ActionType type = postponedAction.getActionType();
      Optional<GenericPointMarker> selectedPointMarkerOptional = showSelectedPointMarkerForPostponedAction(postponedAction);
      // Each known action type runs on the new marker; ADD_FAVORITE passes true plus the action's
      // address. An unknown type only logs an error and leaves argsHandled false.
      if(selectedPointMarkerOptional.isPresent()) {
        switch(type) {
          case SEND_TO_DEVICE:
            selectedPointMarkerOptional.get().executeSendToDeviceAction();
            argsHandled = true;
            break;
          case ADD_FAVORITE:
            selectedPointMarkerOptional.get().executeAddFavoriteAction(true, postponedAction.getAddress());
            argsHandled = true;
            break;
          case CLEAR_DESTINATION:
            selectedPointMarkerOptional.get().executeClearDestinationAction();
            argsHandled = true;
            break;
          default:
            Logger.e("Illegal type for handling a postponed action");
            break;
        }
      } else {
        Logger.e("Postponed action could not get executed, because the selectedPoint" +
            " marker could not get created.");
      }
      // A postponed action ends INITIAL_VIEW centering, even when it failed. A mode that is
      // already USER_CONTROL or FOLLOW_GPS is left as is.
      if(mapControlMode == MapControlModes.INITIAL_VIEW) {
        mapControlMode = MapControlModes.USER_CONTROL;
      }

    }
    return argsHandled;
  }

  @Override
  public void updateFavorites(final Set<FavoriteWrapper> favorites) {
    if (mActivity != null) {
      // Marker work touches the map view, so it is posted to the UI thread. After detach it is
      // skipped entirely.
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Logger.d("RUN updateFavorites LKCP");
          updateFavoritesModel(favorites);
          handleInitialPanningAndZooming();
        }
      });
    }
  }

  public void updateFavoritesModel(Set<FavoriteWrapper> visibleFavorites) {
    // Rebuilds favorite, home and work markers from scratch, so a deleted favorite disappears.
    // createMarker picks the type for each favorite.
    mMapView.removeAllMarkers(MarkerType.FAVORITE);
    mMapView.removeMarker(MarkerType.HOME);
    mMapView.removeMarker(MarkerType.WORK);
    for (FavoriteWrapper wrapper : visibleFavorites) {
      GenericPointMarker marker = createMarker(wrapper, mViewModel);
      mMapView.addGenericMarker(marker, false);
    }
  }

  @Override
  public void updateDestination(final Optional<Coordinates> destination,
      @Nullable final String address) {
    // A null Optional counts as no update. An absent Optional instead removes the destination
    // marker.
    if (mActivity == null || destination == null) {
      return;
    }

    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (destination.isPresent()) {
          // Any old destination marker is removed first, so a new destination replaces it instead
          // of adding a second one.
          mMapView.removeMarker(MarkerType.NAV_CLOUD_DESTINATION);
          GenericPointMarker marker =
              new GenericPointMarker(destination.get(),
                  mViewModel,
                  mMapFragmentPresenter,
                  MarkerType.NAV_CLOUD_DESTINATION,
                  MapFragmentBase.this);

          if (address != null) {
            // Address.getStandardAddress gives the first address value; the raw string is kept as
            // the second.
            marker.setAddresses(Address.getStandardAddress(address), address);
          }

          mMapView.addGenericMarker(marker, false);
          marker.setMarkerCallback(MapFragmentBase.this);
          // A present destination is confirmed with a success dialog. showDialog skips it while
          // another dialog is showing.
          showDialog(SyncCloudDialog.Type.SUCCESS);
        } else {
          mMapView.removeMarker(MarkerType.NAV_CLOUD_DESTINATION);
        }
        // Re-centers while still in INITIAL_VIEW, so the new destination counts among the points
        // to fit.
        handleInitialPanningAndZooming();
      }
    });
  }

  @Override
  public void reportError(final Exception exception,
      final CloudSynchronizationManager.SynchronizationListener.ErrorSource errorSource) {
    if (mActivity == null) {
      return;
    }

    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // CLOUD and DEVICE_SEND_ERROR both show the failure dialog; any other source shows
        // nothing.
        switch (errorSource) {
          case CLOUD:
            showDialog(SyncCloudDialog.Type.FAIL);
            break;
          case DEVICE_SEND_ERROR:
            showDialog(SyncCloudDialog.Type.FAIL);
            break;
          default:
            break;
        }
      }
    });
  }

  @Override
  public void showRoutePlanningProgress() {
    mPlanningProgress.setVisibility(View.VISIBLE);
    mProgressAnimation.start();
  }

  @Override
  public void hideRoutePlanningProgress() {
    mPlanningProgress.setVisibility(View.GONE);
    mProgressAnimation.stop();
  }

  @Override
  public void showRoute(final CalculateRouteResponse calculateRouteResponse) {
    // clearRoute posts its removal first, so on the handler queue the old route is cleared before
    // the new markers and layer are added.
    clearRoute();
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        // The runnable can run after pause. A fragment that is not resumed draws nothing, even
        // though mLastCalculateRouteResponse is already set below.
        if (!isResumed()) {
          return;
        }
        GenericPointMarker markerEnd = new GenericPointMarker(
            calculateRouteResponse.getEndOfPath(),
            mViewModel,
            mMapFragmentPresenter,
            MarkerType.ROUTE_END,
            MapFragmentBase.this);
        mMapView.addGenericMarker(markerEnd, false);
        markerEnd.setMarkerCallback(MapFragmentBase.this);
        GenericPointMarker markerStart = new GenericPointMarker(
            calculateRouteResponse.getBeginningOfPath(),
            mViewModel,
            mMapFragmentPresenter,
            MarkerType.ROUTE_START,
            MapFragmentBase.this);
        mMapView.addGenericMarker(markerStart, false);
        markerStart.setMarkerCallback(MapFragmentBase.this);
        mMapView.getLayerManager().setNavigationLayer(calculateRouteResponse);
        showTrafficInformationBar();
        // Zooms to the route's bounding box with the bar height as margin.
        // handleInitialPanningAndZooming may then re-center if the mode is still INITIAL_VIEW.
        adjustMapToCoordinates(calculateRouteResponse);
        handleInitialPanningAndZooming();
      }
    });
    // Set synchronously, before the posted runnable runs, so showTrafficInformationBar inside it
    // finds the response.
    mLastCalculateRouteResponse = calculateRouteResponse;
  }

  @Override
  public void animateToCurrentRoute() {
    // Does nothing when there is no previous route.
    if (mLastCalculateRouteResponse != null) {
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          adjustMapToCoordinates(mLastCalculateRouteResponse);
        }
      });
    }
  }

  @Override
  public void clearRoute() {
    // The field resets at once. Marker and layer removal waits for the handler and is skipped if
    // the fragment is no longer resumed.
    mLastCalculateRouteResponse = null;
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        if (!isResumed()) {
          return;
        }
        mMapView.removeMarker(MarkerType.ROUTE_END);
        mMapView.removeMarker(MarkerType.ROUTE_START);
        mMapView.getLayerManager().clearNavigationLayers();
      }
    });
  }

  @Override
  public void animateToCurrentLocation() {
    // Swaps the locate buttons: the locate-me button hides, and the car button shows only when a
    // car marker exists.
    mCenterMapButton.setVisibility(View.GONE);
    if (mMapView.getCarPointMarker().isPresent()) {
      mCenterCarButton.setVisibility(View.VISIBLE);
    }
    mMapView.animateToCurrentLocation();
    mMapView.closeAllBalloons();
  }

  @Override
  public void animateToCarLocation() {
    // Without a car marker nothing changes: no buttons, no animation.
    if (mMapView.getCarPointMarker().isPresent()) {
      mCenterCarButton.setVisibility(View.GONE);
      mCenterMapButton.setVisibility(View.VISIBLE);
      mMapView.animateToCarLocation();
      mMapView.closeAllBalloons();
    }
  }


  @Override
  public void getLocationAccessFromUser() {
    // Skipped after detach.
    if(mActivity != null) {
      mLocationPermissionPresenter.requestPermissionFromUser();
    }
  }

  @Override
  public void showRouteErrorMessage() {
    if (mActivity != null) {
      Toast.makeText(mActivity, getResources()
          .getString(R.string.tt_mobile_error16), Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void updateShortcutButton(final Coordinates destinationCoordinates,
      final String destinationAddress) {
    mTrafficInformationBar.updateShortcutButtonData(destinationCoordinates,
        destinationAddress);
  }

  @Override
  public void showTrafficInformationBar() {
    // Without a stored route the bar is left as it is. With one, the map is padded by the bar
    // height so it accounts for the bar.
    if (mLastCalculateRouteResponse != null) {
      mTrafficInformationBar.show(mLastCalculateRouteResponse);
      mMapView.setPaddings(0, 0, mTrafficInformationBarHeight, 0);
    }
  }

  @Override
  public void hideTrafficInformationBar() {
    mTrafficInformationBar.hide();
    // Sets all map paddings back to zero.
    mMapView.setPaddings(0, 0, 0, 0);
  }

  @Override
  public void setShowGPSLocation(boolean showGPSLocation) {
    mMapView.setShowGPSLocation(showGPSLocation);
  }

  @Override
  public void setCurrentLocationProvider(String provider) {
    mMapView.setCurrentLocationProvider(provider);
  }

  @Override
  public void setCurrentLocation(Location location) { /*Deprecated*/  }

  @Override
  public void updateRouteOrigin(@NonNull final Coordinates coordinates, final @Nullable String address) {
    // View.post runs this on the UI thread. The origin is stored inside the runnable, so onResume
    // can re-apply it later.
    mMapView.post(new Runnable() {
      @Override
      public void run() {
        mRouteOriginCoordinates = coordinates;
        mRouteOriginAddress = address;
        // Creates the ROUTE_START marker and removes the ROUTE_END role from any marker at the
        // same coordinates.
        addMarkerTypeReplacing(coordinates, address, MarkerType.ROUTE_START, MarkerType.ROUTE_END);
      }
    });
  }

  @Override
  public void updateRouteDestination(@NonNull final Coordinates coordinates, @Nullable final String address) {
    mMapView.post(new Runnable() {
      @Override
      public void run() {
        // Mirror of updateRouteOrigin for the end, but the destination is not stored for
        // re-applying on resume.
        addMarkerTypeReplacing(coordinates, address, MarkerType.ROUTE_END, MarkerType.ROUTE_START);
      }
    });
  }

  @Override
  public void updateChevron(final Coordinates coordinates, final float accuracy) {
    mMapView.updateChevron(coordinates, accuracy);
  }

  @Override
  public void updateChevronAsInaccurate() {
    mMapView.updateChevronAsInaccurate();
  }

  public void setTapEnabled(boolean tapEnabled) {
    mMapView.setTapEnabled(tapEnabled);
  }

  public void setLongPressEnabled(boolean longPressEnabled) {
    mMapView.setLongPressEnabled(longPressEnabled);
  }

  @Override
  public void showMap() {
    setMapVisibility(true);
  }

  @Override
  public void noNetworkConnection() {
    loadNoNetworkErrorFragment();
  }

  @Override
  public void clearLastKnownCarPosition() {
    mLastKnownCarPositionController.clearLastKnownCarPosition();
  }

  @Override
  public void userNotLoggedIn() { /* N/A */}

  @Override
  public void onBound() { /* N/A */ }

  @Subscribe
  public void handlePrimaryLocationProviderChanged(CombinedLocationProvider.PrimaryLocationProviderChangedEvent event) {
    /* N/A */
  }


  @Subscribe
  public void connectedChanged(ConnectedState newState) {
    // A null event is ignored, and only a real change is acted on. Becoming connected resets the
    // saved route type to CAR.
    if (newState != null) {
      Logger.d("connectedChanged to: " + newState.isConnected());
      if (mIsConnected != newState.isConnected()) {
        mIsConnected = newState.isConnected();
        if (mIsConnected) {
          saveSelectedRouteType(RoutingQueryBuilder.TravelMode.CAR);
        }
      }
    }

  }

  @Override
  public void handleInitialPanningAndZooming() {
    // Works only in INITIAL_VIEW: picks a center via determineInitialCenterLocation, then fits the
    // known points around it.
    if (mapControlMode == MapControlModes.INITIAL_VIEW) {
      Coordinates centerLocation = determineInitialCenterLocation();
      setInitialCenterLocationAndZoomLevel(centerLocation);
    }
  }

  public void animateToMarker(GenericPointMarker marker) {
    // Shows the marker's address and hands control to the user, so later model updates do not
    // re-center the map.
    marker.requestAndDisplayAddress();
    switchToUserMode();
  }

  @Override
  public void startAddFavoriteFragment(Coordinates coordinates,
                                       String address, Bundle backStackState) {
    if (mActivity != null) {
      // Replaces this screen with the add-favorite flow through the host activity; backStackState
      // is passed on as given.
      AddFavoriteFragment fragment = AddFavoriteFragment.newInstance(
          AddFavoriteFragment.FlowType.ADD_FAVORITE_FROM_MAP,
          AddFavoriteFragment.FavoriteType.REGULAR, address, coordinates, backStackState);
      ((ActionBarController) mActivity).replaceFragment(fragment);
    }
  }

  @Override
  public void closeBalloons() {
    mMapView.closeAllBalloons();
  }

  @Override
  public void markerTapped(GenericPointMarker marker) {
    // Releases the imported marker's pinned balloon before animating to the tapped marker.
    stopKeepingBalloonOpen();
    mMapView.animateToMarker(marker);
  }

  @Override
  public boolean onBackPressed() {
    return false;
  }

  @Override
  public boolean onActionBarBackPressed() {
    return false;
  }

  @Override
  public void exitFromSearchMode() {
    if (mActivity != null) {
      ((ActionBarController) mActivity).exitFromSearchMode();
    }
  }

  public void removeSearchResults() {
    if (mMapView != null) {
      // Checks mMapView because it exists only after onCreateView.
      mMapView.removeMarker(MarkerType.SEARCH_RESULT);
    }
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final @NonNull String[] permissions,
                                         final @NonNull int[] grantResults) {
    // Permission results are forwarded unchanged to the location permission presenter.
    mLocationPermissionPresenter.onRequestPermissionResult(requestCode, permissions, grantResults);
  }

  @Override
  public void showPermissionRequestDialog(final String[] manifestEntries, final int requestCode) {
    // Uses the fragment's requestPermissions, so the result comes back to
    // onRequestPermissionsResult above.
    requestPermissions(manifestEntries, requestCode);
  }

  @Override
  public void showPermissionSettingsDialog(final RuntimePermissionPresenter caller) {
    // Only a LocationPermissionPresenter caller gets the settings dialog. The tag lookup stops a
    // second copy from being shown.
    if (caller.getClass() == LocationPermissionPresenter.class
        && getActivity().getSupportFragmentManager()
        .findFragmentByTag(LocationPermissionFragment.class.getName()) == null) {

      //The activity may already be stopped when this is called, so show() can
      //commit after the state is saved and throw an IllegalStateException.
      try {
        new LocationPermissionFragment()
            .show(getActivity().getSupportFragmentManager(), LocationPermissionFragment.class.getName());
      } catch (IllegalStateException e) {
        Logger.e(e, e.getMessage());
      }
    }
  }

  @Override
  public void showLocationServicesDialog() {
    // The tag lookup stops a second services dialog from stacking on an existing one.
    if (getActivity().getSupportFragmentManager().findFragmentByTag(LocationServicesFragment.class.getName()) == null) {
      new LocationServicesFragment()
          .show(getActivity().getSupportFragmentManager(), LocationServicesFragment.class.getName());
    }
  }

  @Override
  public void updateSendDestinationButtonsState() {
    // Refreshes the shortcut button state and reopens balloons, so their buttons reflect the new
    // state.
    mTrafficInformationBar.updateShortcutButtonState();
    mMapView.reOpenBalloons();
  }

  @Override
  public void onUserLoginStateChanged(boolean userLoggedIn) {
    // Only a real change clears the route origin. A first callback reporting false changes
    // nothing, since mUserLoggedIn starts false.
    if (mUserLoggedIn != userLoggedIn) {
      resetRouteOrigin();
      mUserLoggedIn = userLoggedIn;
    }
  }

  public void resetRouteOrigin() {
    mRouteOriginCoordinates = null;
    mRouteOriginAddress = null;
  }

  /**
   * Replaces one type of marker with another on the given destination.
   */
  void addMarkerTypeReplacing(@NonNull Coordinates destination, @Nullable String address, MarkerType createType, MarkerType disposeType) {
    // Removes any marker of the created type first, so the old start or end is replaced.
    mMapView.removeMarker(createType);

    GenericPointMarker marker =
            new GenericPointMarker(destination,
                    mViewModel,
                    mMapFragmentPresenter,
                    createType,
                    this);

    if (address != null) {
      marker.setAddresses(Address.getStandardAddress(address), address);
    }

    // A marker at the same coordinates with the opposite role loses that role. For example,
    // setting the origin onto the current route end removes ROUTE_END from it.
    Optional<GenericPointMarker> disposeMarker = mMapView.getMarker(destination, disposeType);
    if (disposeMarker.isPresent()) {
      disposeMarker.get().removeTypes(disposeType);
    }

    mMapView.addGenericMarker(marker, false);
    marker.setMarkerCallback(MapFragmentBase.this);
    // Re-centers while in INITIAL_VIEW and closes balloons left open by earlier markers.
    handleInitialPanningAndZooming();
    closeBalloons();
  }

  private synchronized boolean isAutomaticWalkingRoutePlanningEnabled(){
    return mIsAutomaticWalkingRoutePlanningEnabled;
  }

  /**
   * Consumes keys in a fixed order: saved markers, search result, favorite, contact, postponed
   * action, coordinates, initial center. Each handler removes its keys, so a second call with the
   * same bundle handles nothing. |= is used so every handler runs even after one returns true.
   */
  public boolean updateArguments(final Bundle args) {
    loadMarkers(args);
    boolean argsHandled = handleSearchResults(args);
    argsHandled |= handleFavorite(args);
    argsHandled |= handleContactAddress(args);
    argsHandled |= handlePostponedAction(args);
    argsHandled |= mMarkerHandler.handle(args);
    argsHandled |= handleInitialCoordinates(args);
    return argsHandled;
  }

  private void handleOnAppOpenFlow() {
    // When connected, the map just focuses on the user. Otherwise a synchronized destination
    // starts last-mile walking planning, and without a destination the car is searched for.
    if (mIsConnected) {
      mMapFragmentPresenter.focusOnCurrentLocation();
    } else {
      Coordinates routeCoordinates = getDestination();
      if (routeCoordinates != null) {
        lastMileAutomaticRoutePlanning(routeCoordinates);
      } else {
        findMyCar();
      }
    }
  }

  private void handleCarMarker() {
    // A null or coordinate-less position clears the field, hides the car button and removes the
    // LKCP marker.
    if (mLastKnownCarPositionWrapper == null || mLastKnownCarPositionWrapper.hasEmptyCoordinates()) {
      Logger.i("LastKnownCarPositionWrapper is null or has empty coordinates and is therefore" +
          " cleared from view");
      mLastKnownCarPositionWrapper = null;
      mCenterCarButton.setVisibility(View.GONE);
      mMapView.removeMarker(MarkerType.LKCP);
      return;
    }

    Logger.d("HandleReceivedLastKnownCarPosition LKCP position: " + mLastKnownCarPositionWrapper
        + "address: " + mLastKnownCarPositionWrapper.getAddress());
    GenericPointMarker marker = new GenericPointMarker(mLastKnownCarPositionWrapper.getCoordinates(),
        mViewModel, mMapFragmentPresenter, MarkerType.LKCP, this);

    String address = mLastKnownCarPositionWrapper.getAddress();

    // Only a non-empty address is shown. Its standard form is also saved under lkcp_address in the
    // "lkcp" preferences.
    if (address != null && !address.isEmpty()) {
      marker.setAddresses(Address.getStandardAddress(address), address);
      mPrefs.edit().putString("lkcp_address", Address.getStandardAddress(address)).apply();
    }

    marker.setMarkerCallback(this);
    mCenterCarButton.setVisibility(View.VISIBLE);

    // The old car marker is removed right before the new one is added, so repeated updates replace
    // it.
    mMapView.removeMarker(MarkerType.LKCP);
    mMapView.addGenericMarker(marker, false);

    // The presenter also gets the car coordinates and raw address through
    // sendResolvedDestinationAddress.
    mMapFragmentPresenter.sendResolvedDestinationAddress(mLastKnownCarPositionWrapper.getCoordinates(),
        mLastKnownCarPositionWrapper.getAddress());
  }

  private void bindIdx() {
    final Context context = getActivity();

    if (context != null) {
      // BIND_WAIVE_PRIORITY stops this binding from raising the service process's importance.
      // Binding needs an attached activity, while the EventBus registration below happens either
      // way.
      context.bindService(new Intent(context, IdxService.class), mIdxServiceConnection,
          Context.BIND_WAIVE_PRIORITY);
    }
    EventBus.getDefault().registerSticky(this);
  }

  private void unbindIdx() {
    final Context context = getActivity();

    if (context != null) {
      // Needs a matching bindIdx, since unbindService throws IllegalArgumentException for a
      // connection that is not bound.
      context.unbindService(mIdxServiceConnection);
    }
    EventBus.getDefault().unregister(this);
  }

  /**
   * This method is used to apply the default action for route planner.
   * if lastCoordinateAddress is available: using this coordinates to find the address.
   * afterwards route will be planned automatically.
   *
   * @param lastMileCoordinate if available
   */
  private void reverseGeoCodeDestinationAndPlanPedestrianRoute(final Coordinates lastMileCoordinate) {
    ReverseGeocodeListener reverseGeocodeListener = new ReverseGeocodeListener() {
      @Override
      public void handleReverseGeocode(Vector<ReverseGeocodeData> reverseGeocodeDatas, Object obj) {
        // Uses the first geocoder result; results that arrive after detach are dropped.
        if (!reverseGeocodeDatas.isEmpty() && mActivity != null) {
          ReverseGeocodeData destData = reverseGeocodeDatas.firstElement();
          Logger.d("destination address updated: " + destData.formattedAddress);
          // Builds "street houseNumber", e.g. street Main and number 5 give "Main 5". A missing
          // street gives " 5", and a missing number leaves the street alone.
          String streetName = destData.street == null ? "" : destData.street;
          String streetAndHouseNumber = streetName;
          if (destData.houseNumber != null) {
            streetAndHouseNumber += " " + destData.houseNumber;
          }
          planPedestrianRoute(lastMileCoordinate, streetAndHouseNumber);
        }
      }

      @Override
      public void handleError(Object o) { /* N/A */ }
    };
    // Errors reach handleError, which ignores them, so a failed lookup plans nothing from this
    // listener.
    ReverseGeocoder.reverseGeocode(lastMileCoordinate, reverseGeocodeListener, null);
    Logger.d("requested destination address");

  }

  private void planPedestrianRoute(final Coordinates coordinates, String address) {
    if (address == null) {
      address = "";
    }
    Logger.d("planPedestrianRoute to address: " + address);
    // The presenter plans the route in PEDESTRIAN mode.
    mMapFragmentPresenter.setRoutePlannerDestination(coordinates,
            address, RoutingQueryBuilder.TravelMode.PEDESTRIAN);
  }

  private String getDestinationAddress() {
    return mViewModel.getSynchronizationManager().getDestinationAddress();
  }

  private boolean handleSearchResults(Bundle args) {
    boolean argsHandled = false;
    // A search result Address becomes a marker. An imported-location bundle next to it makes the
    // marker IMPORTED and lets its label override the text.
    Address address = (Address) popBundleKey(args, "ADDRESS_KEY");
    if (address != null) {
      ImportedLocationBundle importedLocationBundle =
          (ImportedLocationBundle) popBundleKey(args, "BUNDLE-IMPORTED-LOCATION-KEY");
      GenericPointMarker marker = getSearchResultPointMarker(address, importedLocationBundle);
      marker.setMarkerCallback(MapFragmentBase.this);
      animateToMarker(marker);
      mapControlMode = MapControlModes.USER_CONTROL;
      argsHandled = true;
    }
    return argsHandled;
  }

  private boolean handleContactAddress(Bundle args) {
    boolean argsHandled = false;

    // Both keys are removed up front, so the address key is consumed even when no contact comes
    // with it.
    ContactBundle contact = (ContactBundle) popBundleKey(args, "BUNDLE-CONTACT-KEY");
    Address nkwAddress = (Address) popBundleKey(args,
        "NKW-ADDRESS-BUNDLE-KEY");

    if (contact != null) {
      final Coordinates coordinates = new Coordinates(contact.latitude, contact.longitude);

      ContactPointMarker contactPointMarker;

      // The editable marker needs three things: an addressId other than -1, a supplied structured
      // address, and a ContactsManager report that the contact is editable.
      if (contact.addressId != -1 && nkwAddress != null && isContactEditable(contact.contactId)) {
        contactPointMarker =
            new ContactEditablePointMarker(coordinates, mViewModel, mMapFragmentPresenter,
                contact.thumbnailUri.orNull(), this, nkwAddress);
      } else {
        contactPointMarker =
            new ContactPointMarker(coordinates, mViewModel, mMapFragmentPresenter,
                contact.thumbnailUri.orNull(), this);
      }
      contactPointMarker.setContactBundle(contact);
      contactPointMarker.setFavoriteName(contact.displayName.orNull());
      contactPointMarker.setAddresses(contact.displayAddress.orNull(), contact.routeAddress.orNull());
      // Removes previous contact markers of both kinds, so the new one is the only contact marker.
      mMapView.removeAllMarkers(MarkerType.CONTACT);
      mMapView.removeAllMarkers(MarkerType.CONTACT_EDITABLE);
      addSelectedPointMarker(contactPointMarker);
      argsHandled = true;
    }
    return argsHandled;
  }

  private boolean isContactEditable(long contactId) {
    return new ContactsManager(mActivity.getContentResolver()).isContactEditable(contactId);
  }

  private boolean handleFavorite(Bundle args) {
    boolean argsHandled = false;
    // Clears the activity's search text, then reuses the favorite's existing map marker. If no
    // marker is found, the request stays unhandled and the mode is unchanged.
    FavoriteWrapper favorite = (FavoriteWrapper) popBundleKey(args, "FAVORITE_KEY");
    if (favorite != null) {
      ((ActionBarController) mActivity).clearSearchBoxText();
      final GenericPointMarker marker = getFavoritePointMarker(favorite);
      if (marker != null) {
        animateToMarker(marker);
        mapControlMode = MapControlModes.USER_CONTROL;
        argsHandled = true;
      }
    }
    return argsHandled;
  }

  /**
   * Modes of the map screen: completely controlled by the user, following the user's gps location,
   * or the initial view.
   */
  private enum MapControlModes {
    USER_CONTROL, FOLLOW_GPS, INITIAL_VIEW
  }

  private boolean handleInitialCoordinates(Bundle args) {
    boolean argsHandled = false;
    // A label and a structured address can refine the marker text. With a label, the label becomes
    // the formatted address and is folded into the street line.
    Coordinates initialCenterLocation = (Coordinates) popBundleKey(args, "initial.center.location");
    if (initialCenterLocation != null) {
      String labelForMarker = (String) popBundleKey(args, "initial.center.location.label");
      Address nkwAddress = (Address) popBundleKey(args, "initial.center.location.address");
      final GenericPointMarker marker = new GenericPointMarker(initialCenterLocation,
          mViewModel,
          mMapFragmentPresenter, MarkerType.IMPORTED,
          MapFragmentBase.this);

      if (nkwAddress != null) {
        String streetAndHouse;
        String formattedAddress;
        if (labelForMarker == null) {
          streetAndHouse = nkwAddress.getStandardAddressForSearchResult();
          formattedAddress = nkwAddress.getFormattedAddress();
        } else {
          streetAndHouse = nkwAddress.getStandardAddressForSearchResultWithName(labelForMarker);
          formattedAddress = labelForMarker;
        }
        marker.setAddresses(streetAndHouse, formattedAddress);
      }
      marker.setFavoriteName(labelForMarker);
      // Removes IMPORTED markers now; the new marker is added only after the delay.
      mMapView.removeAllMarkers(marker.getCreateType());
      Handler handler = new Handler();
      // Adding and animating wait ANIMATE_DELAY ms on a new Handler of the calling thread, but
      // argsHandled is true at once.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          addSelectedPointMarker(marker);
          animateToMarker(marker);
        }
      }, ANIMATE_DELAY);
      argsHandled = true;
    }
    return argsHandled;
  }

  private void persistMarkers(final Bundle args) {
    // Nothing is saved when the top back-stack entry is the search results screen.
    int numberOfBackStackEntries = getFragmentManager().getBackStackEntryCount();

    boolean showSearchResults = false;

    if (numberOfBackStackEntries > 0 && getFragmentManager().getBackStackEntryAt(numberOfBackStackEntries-1).
            getName().equals(SearchResultsFragment.class.getName())){
      showSearchResults = true;
    }

    if(!showSearchResults) {
      // Only IMPORTED and CONTACT markers that report isPersistent are saved, as parcelables under
      // GP-MARKER-KEY, which loadMarkers reads back.
      final MarkerType[] toPersist = {MarkerType.IMPORTED,
              MarkerType.CONTACT};

      final ArrayList<Parcelable> markers =
              new ArrayList<>(toPersist.length);

      for (final MarkerType markerType : toPersist) {
        final Optional<GenericPointMarker> gp = mMapView.getMarker(markerType);

        if (gp.isPresent()) {
          if (gp.get().isPersistent()) {
            markers.add(gp.get().asBundle().getParcelable());
          }
        }
      }

      // Nothing is written when no marker qualifies.
      if (!markers.isEmpty()) {
        args.putParcelableArrayList("GP-MARKER-KEY", markers);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void loadMarkers(final Bundle args) {
    // Unchecked cast of the parcelable list that persistMarkers stored; the key is removed while
    // reading.
    final List<GenericPointMarkerBundle> markers =
        (List<GenericPointMarkerBundle>) popBundleKey(args, "GP-MARKER-KEY");
    if (markers != null) {
      for (MarkerBundle bundle : markers) {
        final GenericPointMarker marker = bundle.toGenericPointMarker(mViewModel, mMapFragmentPresenter, this);
        // Each restored marker replaces any marker of its type on the map.
        mMapView.removeMarker(marker.getCreateType());
        mMapView.addGenericMarker(marker);
      }
    }
    // force an update on destination
    // so that the marker on the map can be recreated
    // if needed
    updateDestination(mViewModel.getSynchronizationManager().getDestination(), getDestinationAddress());
  }

  /**
   * Reads and removes a key, returning null when args is null or lacks the key. This is what makes
   * each request handler consume its request once.
   */
  private Object popBundleKey(final Bundle args, final String key) {
    Object result = null;

    if (args != null && args.containsKey(key)) {
      result = args.get(key);
      args.remove(key);
    }

    return result;
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private void registerComponentCallbacks() {
    // Only on API 14 and later. On older versions no callbacks are registered, and only the
    // fragment's own onLowMemory trims the cache.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      mComponentCallbacks = new ComponentCallbacks2() {
        @Override
        public void onConfigurationChanged(final Configuration newConfig) {

        }

        @SuppressLint("SyntheticAccessor")
        @Override
        public void onLowMemory() {

        }

        @SuppressLint("SyntheticAccessor")
        @Override
        public void onTrimMemory(final int level) {
          // Every level from RUNNING_MODERATE (5) upward trims the map cache, e.g. UI_HIDDEN (20)
          // also trims before the flag below is set.
          if (level >= TRIM_MEMORY_RUNNING_MODERATE) {
            Logger.w("onTrimMemory() running out of memory!");
            trimMapCache();
          }
          // The app's UI became hidden: remember to run the app open flow on the next resume
          if (level == TRIM_MEMORY_UI_HIDDEN) {
            // Uses mActivity, so the callback must be unregistered before onDetach clears it;
            // onDestroy does that.
            new MyDriveServices(mActivity).getSharedPreferences().edit().
                    putBoolean(PREFERENCE_RESUME_APP_FROM_BACKGROUND, true).apply();
          }
        }
      };
      mActivity.registerComponentCallbacks(mComponentCallbacks);
    }
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private void unRegisterComponentCallbacks() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      // Unregisters the same instance; below API 14 nothing was registered, so nothing is done.
      mActivity.unregisterComponentCallbacks(mComponentCallbacks);
    }
  }

  private GenericPointMarker createMarker(final FavoriteWrapper favoriteToShow,
                                          final MapViewModel mapModel) {
    MarkerType markerType = MarkerType.FAVORITE;
    // A favorite that is home becomes HOME, else work becomes WORK, and anything else is a plain
    // FAVORITE.
    if (favoriteToShow.getFavorite().isHome()) {
      markerType = MarkerType.HOME;
    } else if (favoriteToShow.getFavorite().isWork()) {
      markerType = MarkerType.WORK;
    }

    final GenericPointMarker marker = new GenericPointMarker(favoriteToShow.getCoordinates(),
        mapModel, mMapFragmentPresenter, markerType, this);
    marker.setAddressesBasedOn(favoriteToShow);
    return marker;
  }

  private void adjustMapToCoordinates(final CalculateRouteResponse route) {
    // calculateBoundingBox gives two corners. They are passed as the zoom bounds, with the bar
    // height as extra margin.
    final Coordinates[] coors = route.calculateBoundingBox();
    mMapView.adjustMapZoomToCoordinates(coors[0], coors[1], mTrafficInformationBarHeight);
  }

  private Coordinates determineInitialCenterLocation() {
    // Order of choice: the current GPS position, then the home favorite, then getCenterCoordinates
    // over the work favorite, cloud destination, route end and imported markers that exist. That
    // list may be empty.
    Coordinates centerLocation = mMapFragmentPresenter.getCurrentLocation(); //GPS LOCATION

    if (centerLocation == null) {
      final Optional<FavoriteWrapper> homeFavorite = mViewModel.getSynchronizationManager()
          .getHomeFavorite();
      if (homeFavorite.isPresent()) {
        centerLocation = homeFavorite.get().getCoordinates();
      } else {
        final List<Coordinates> interestingItemsCollection = new LinkedList<Coordinates>();
        final Optional<FavoriteWrapper> workFavorite = mViewModel.getSynchronizationManager()
                .getWorkFavorite();
        if (workFavorite.isPresent()) {
          interestingItemsCollection.add(workFavorite.get().getCoordinates());
        }
        addMarkerToInterestingItems(interestingItemsCollection, MarkerType.NAV_CLOUD_DESTINATION);
        addMarkerToInterestingItems(interestingItemsCollection, MarkerType.ROUTE_END);
        addMarkerToInterestingItems(interestingItemsCollection, MarkerType.IMPORTED);
        centerLocation = mMapView.getCenterCoordinates(interestingItemsCollection);
      }
    }
    return centerLocation;
  }

  private void setInitialCenterLocationAndZoomLevel(final Coordinates centerLocation) {
    // Collects each known point (current location, cloud destination, work, home, route end,
    // imported), so the view can fit them around the chosen center.
    final List<Coordinates> interestingItemsCollection = new LinkedList<Coordinates>();
    if (mMapFragmentPresenter.getCurrentLocation() != null) {
      interestingItemsCollection.add(mMapFragmentPresenter.getCurrentLocation());
    }
    addMarkerToInterestingItems(interestingItemsCollection, MarkerType.NAV_CLOUD_DESTINATION);
    Optional<FavoriteWrapper> workFavorite = mViewModel.getSynchronizationManager().getWorkFavorite();
    if (workFavorite.isPresent()){
      interestingItemsCollection.add(workFavorite.get().getCoordinates());
    }
    Optional<FavoriteWrapper> homeFavorite = mViewModel.getSynchronizationManager().getHomeFavorite();
    if (homeFavorite.isPresent()){
      interestingItemsCollection.add(homeFavorite.get().getCoordinates());
    }
    addMarkerToInterestingItems(interestingItemsCollection, MarkerType.ROUTE_END);
    addMarkerToInterestingItems(interestingItemsCollection, MarkerType.IMPORTED);
    mMapView.setViewForCenterLocation(interestingItemsCollection,
        centerLocation);
  }

  private void addMarkerToInterestingItems(List<Coordinates> interestingItemsCollection,
      MarkerType markerType) {
    final Optional<GenericPointMarker> marker =
        mMapView.getMarker(markerType);
    if (marker.isPresent()) {
      // Only markers that exist add a point.
      interestingItemsCollection.add(marker.get().getLocation());
    }
  }

  private void setMapVisibility(boolean isMapVisible) {
    if (isMapVisible) {
      mTrafficViewerGroup.setVisibility(View.VISIBLE);
    } else {
      // INVISIBLE hides the map group but keeps its layout space.
      mTrafficViewerGroup.setVisibility(View.INVISIBLE);
    }
  }

  private static boolean isEspressoBuildType() {
    return BuildConfig.BUILD_TYPE.equals("espresso");
  }

  private static void prepareEspressoView(final View view, final ONATTMapView onattMapView) {
    view.findViewById(R.id.iv_zoom_in).setVisibility(View.VISIBLE);
    view.findViewById(R.id.iv_zoom_in).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        onattMapView.zoomIn();
      }
    });
    view.findViewById(R.id.iv_zoom_out).setVisibility(View.VISIBLE);
    view.findViewById(R.id.iv_zoom_out).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onattMapView.zoomOut();
      }
    });
  }

  private void trimMapCache() {
    if (mMapView != null) {
      mMapView.trimCache();
    }
  }

  private void loadNoNetworkErrorFragment() {
    // Hides the map before the host swaps in the no-network screen.
    setMapVisibility(false);
    if (mActivity != null) {
      ((ActionBarController) mActivity).replaceFragment(new NoNetworkErrorFragment());
    } else {
      Logger.w("Error callback received, but cannot load error fragment because activity == "
              + "NULL");
    }
  }

  private GenericPointMarker getSearchResultPointMarker(Address address,
                                                        ImportedLocationBundle importedLocationBundle) {
    // Puts the marker at the geometry center of the result, with an icon derived from the
    // address's icon.
    Center center = address.getGeometry().getCenter();
    Coordinates coordinates = new Coordinates(center.getLatitude(), center.getLongitude());
    Drawable finalIconForSearchResultPointMarker =
            GenericPointMarker.obtainFinalIcon(getResources(), address.getIcon());
    final MarkerType type;
    if (importedLocationBundle == null) {
      type = MarkerType.SEARCH_RESULT;
    } else {
      type = MarkerType.IMPORTED;
    }
    final GenericPointMarker marker = new GenericPointMarker(coordinates,
            mViewModel,
            mMapFragmentPresenter,
            finalIconForSearchResultPointMarker,
            type,
            MapFragmentBase.this);

    String streetAndHouseNumber;
    String formattedAddress;

    // For a POI, the name becomes the formatted address and is folded into the street line.
    // Otherwise the name is used if set, else the formatted address.
    if (address instanceof Poi) {
      Poi poi = (Poi) address;
      formattedAddress = poi.getName();
      streetAndHouseNumber = address
              .getStandardAddressForSearchResultWithName(formattedAddress);
    } else {
      streetAndHouseNumber = address.getStandardAddressForSearchResult();
      formattedAddress =
              (address.getName() != null) ? address.getName() : address
                      .getFormattedAddress();
    }

    // A present imported label overrides both lines.
    if (importedLocationBundle != null && importedLocationBundle.mLabel.isPresent()) {
      streetAndHouseNumber = address
              .getStandardAddressForSearchResultWithName(importedLocationBundle.mLabel.get());
      formattedAddress = importedLocationBundle.mLabel.get();
    }

    marker.setAddresses(streetAndHouseNumber, formattedAddress);
    // Replaces any existing marker of the same type before adding.
    mMapView.removeMarker(marker.getCreateType());
    mMapView.addGenericMarker(marker, true);
    return marker;
  }

  private GenericPointMarker getFavoritePointMarker(
      final FavoriteWrapper favoriteToShow) {

    MarkerType favoriteType;
    GenericPointMarker marker;

    // The type is checked in the order home, work, LKCP, favorite. The marker must already exist
    // at exactly these coordinates with that type, or null is returned and logged.
    if (favoriteToShow.isHome()) {
      favoriteType = MarkerType.HOME;
    } else if (favoriteToShow.isWork()) {
      favoriteType = MarkerType.WORK;
    } else if (favoriteToShow.isLKCP()) {
      favoriteType = MarkerType.LKCP;
    } else {
      favoriteType = MarkerType.FAVORITE;
    }

    final Optional<GenericPointMarker> optionalGenericPointMarker = mMapView.getMarker(favoriteToShow.
        getCoordinates(), favoriteType);
    if (optionalGenericPointMarker.isPresent()) {
      marker = optionalGenericPointMarker.get();
      marker.setAddressesBasedOn(favoriteToShow);
      marker.setMarkerCallback(this);
    } else {
      marker = null;
      Logger.e("Favorite point marker could not be found, type: " + favoriteType);
    }

    return marker;
  }

  private void addSelectedPointMarker(final Coordinates coordinates, boolean showLoadingIndicator) {
    GenericPointMarker marker =
            new GenericPointMarker(coordinates,
                    mViewModel,
                    mMapFragmentPresenter,
                    MarkerType.SELECTED,
                    this);
    // Long presses pass true to show a loading indicator; requests with known coordinates pass
    // false.
    marker.setShowLoadingIndicator(showLoadingIndicator);

    addSelectedPointMarker(marker);
  }

  private void addSelectedPointMarker(GenericPointMarker marker) {
    // A selected marker opens its balloon and context menu at once and reports back to this
    // fragment.
    marker.setShowBalloon(true);
    marker.setMarkerCallback(this);
    marker.showContextMenu();
    mMapView.addGenericMarker(marker, true);
  }

  private void showDialog(SyncCloudDialog.Type type) {
    // Only one cloud dialog at a time: a request while one is visible is skipped, not queued.
    if (mCloudDialog != null && mCloudDialog.isShowing()){
      Logger.d("Skip dialog since we display one already");
    }else{
      mCloudDialog = SyncCloudDialog.create(mActivity, type);
      // Places the dialog below the activity's toolbar using the toolbar's layout height.
      final int toolbarHeight = mActivity.findViewById(R.id.toolbar).getLayoutParams().height;
      mCloudDialog.setTopMargin(toolbarHeight);
      mCloudDialog.show();
    }
  }

  private void stopKeepingBalloonOpen() {
    // Only the IMPORTED marker is released here; taps, long presses, marker taps and onPause call
    // this.
    if(mMapView == null) {
      return;
    }
    final Optional<GenericPointMarker> marker =
            mMapView.getMarker(MarkerType.IMPORTED);
    if(marker.isPresent()) {
      marker.get().stopKeepingBalloonOpen();
    }
  }

  private void switchToUserMode() {
    mapControlMode = MapControlModes.USER_CONTROL;
  }



  /**
   * Receives map gestures and traffic callbacks. Zoom, move, touch, single and double tap, and
   * long press switch to USER_CONTROL, ending INITIAL_VIEW centering.
   */
  protected class TrafficMapListener implements TTMapListener {

    @Override
    public void onScroll() {
      if (mMapView == null) {
      }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onMapZoom() {
      switchToUserMode();
      return false;
    }

    @Override
    public boolean onMapTouched(MotionEvent me, Point currentPoint) {
      // Any touch shows the locate-me button. The car button shows only when a car position with
      // coordinates and a car marker both exist.
      mCenterMapButton.setVisibility(View.VISIBLE);
      if (mLastKnownCarPositionWrapper != null
          && mLastKnownCarPositionWrapper.getCoordinates() != null
          && mMapView.getCarPointMarker().isPresent()) {
        mCenterCarButton.setVisibility(View.VISIBLE);
      }

      switchToUserMode();
      return false;
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public boolean onMapMove() {
      switchToUserMode();
      return false;
    }

    @Override
    public void onSingleTap(final Coordinates point) {
      switchToUserMode();
      stopKeepingBalloonOpen();
      // A temporary long-press marker lasts only until the next single tap.
      if (mWasTemporaryMarkerAdded) {
        mMapView.removeGenericMarker(MarkerType.SELECTED);
        mWasTemporaryMarkerAdded = false;
      }
      if (mMapView != null) {
        mMapView.closeAllBalloons();
      }
    }

    @Override
    public void onDoubleTap(final Coordinates point) {
      if (mMapView != null) {
        switchToUserMode();
      }
    }

    @Override
    public void onLongPress(Coordinates geoPoint) {
      switchToUserMode();
      stopKeepingBalloonOpen();
      // Adds a temporary SELECTED marker with a loading indicator at the pressed point.
      addSelectedPointMarker(geoPoint, true);
      mWasTemporaryMarkerAdded = true;
    }

    @Override
    public void onLocationChanged(final double newLatitude, final double newLongitude, final float newAccuracy) {

    }

    @Override
    public void trafficIncidentTap(final TrafficPoi trafficPoi) {
      logTrafficPoi(trafficPoi);

    }

    @Override
    public Drawable trafficIconCallBack(final TrafficPoi trafficPoi) {
      // Returns no icon without a map view or its handler. Otherwise the icon depends on the
      // incident and the current zoom.
      if (mMapView == null || mMapView.getHandler() == null) {
        return null;
      }
      logTrafficPoi(trafficPoi);
      return getResources().getDrawable(
          mResourceProvider.getDrawableForIncident(trafficPoi,
              mMapView.getZoom()));
    }

    @Override
    public void trafficBalloonTap(final TrafficPoi trafficPoi) {
      logTrafficPoi(trafficPoi);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View trafficBalloonCallback(final TrafficPoi trafficPoi,
        final SDKUtils.PointDouble screenPoint) {
      final View v;
      if (mMapView == null) {
        return null;
      }
      // The resource provider builds the balloon view from the incident, the screen point and the
      // current zoom.
      v = mResourceProvider.createTrafficBalloon(trafficPoi,
          screenPoint, mMapView.getZoom());
      logTrafficPoi(trafficPoi);
      return v;
    }

    private void logTrafficPoi(final TrafficPoi poi) {
    }
  }


  /**
   * Handles the arg_coordinates request. An existing marker at exactly those coordinates is
   * selected; otherwise a new SELECTED marker is placed.
   */
  static final class MarkerHandler {

    static final String KEY_COORDINATES = "arg_coordinates";

    private final MapFragmentBase mMapFragment;

    private MarkerHandler(final MapFragmentBase mapFragment) {
      mMapFragment = mapFragment;
    }

    public boolean handle(final Bundle args) {
      boolean argsHandled = false;

      Coordinates coordinates =
          (Coordinates) mMapFragment.popBundleKey(args, KEY_COORDINATES);
      if (coordinates != null) {
        Iterator<TTMarker> markerIterator = getExistingMarkersForCoordinates(coordinates);
        if (markerIterator.hasNext()) {
          // Only the first match is used; the cast expects markers on these layers to be
          // GenericPointMarkers.
          mMapFragment.addSelectedPointMarker(
              (GenericPointMarker) markerIterator.next());
        } else {
          mMapFragment.addSelectedPointMarker(coordinates, false);
        }
        argsHandled = true;
      }

      return argsHandled;
    }

    private Iterator<TTMarker> getExistingMarkersForCoordinates(
        final Coordinates coordinates) {
      // Gathers markers from the marker and focus layers, drops nulls, then keeps those whose
      // location equals the coordinates exactly. Collections2.filter returns lazy views, so the
      // filtering happens as the iterator advances.
      Collection<TTMarker> markers =
          new ArrayList<>();
      final ArrayList<TTMarker> tmp = new ArrayList<TTMarker>();

      mMapFragment.mMapView.populateArrayOfMarkers(tmp, ONATTMapView.MARKER_LAYER);
      markers.addAll(tmp);

      mMapFragment.mMapView.populateArrayOfMarkers(tmp, ONATTMapView.FOCUS_LAYER);
      markers.addAll(tmp);

      markers = Collections2.filter(markers, Predicates.notNull());
      markers = Collections2.filter(markers, new Predicate<TTMarker>() {

        @Override
        public boolean apply(@Nullable TTMarker input) {
          return coordinates.equals(input.getLocation());
        }
      });

      return markers.iterator();
    }

  }

  /**
   * On connect, the synchronization manager's stored car position, if not null, replaces the
   * current one and redraws the marker. A disconnect changes nothing.
   */
  class IDXConnection implements ServiceConnection {

    @Override
    public void onServiceConnected(final ComponentName name,
        final IBinder service) {
      LastKnownCarPositionWrapper lastKnownCarPositionWrapper =
          mViewModel.getSynchronizationManager().getLastKnownCarPosition();
      if (lastKnownCarPositionWrapper != null) {
        mLastKnownCarPositionWrapper = lastKnownCarPositionWrapper;
        handleCarMarker();
      }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
    }

  }
}
