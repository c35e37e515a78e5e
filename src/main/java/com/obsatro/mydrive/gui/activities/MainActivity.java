/*
 * Hosts the main screen. The map fragment is added once as the base of R.id.content_frame, and
 * every other screen replaces it with a back stack entry, so an empty back stack means the map is
 * shown. The home arguments bundle is the map's own arguments, filled from launch intents and from
 * screens that return results. The toolbar switches between a title and the search box; typing on
 * the map opens the search results screen, and returning to an empty back stack restores the
 * search box and menu button. A presenter drives the route planner, login and location access
 * through the ViewActions methods.
 */
package com.obsatro.mydrive.gui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.commons.CommonConstants;
import com.obsatro.mydrive.commons.Constants;
import com.obsatro.mydrive.commons.components.OnBackEventListener;
import com.obsatro.mydrive.gui.drawer.DrawerAdapter;
import com.obsatro.mydrive.gui.drawer.DrawerMenuEntry;
import com.obsatro.mydrive.gui.fragments.GeneralSettingsFragment;
import com.obsatro.mydrive.gui.fragments.about.AboutThisAppFragmentBase;
import com.obsatro.mydrive.gui.fragments.contacts.ContactsFragment;
import com.obsatro.mydrive.gui.fragments.error.ErrorBaseFragment;
import com.obsatro.mydrive.gui.fragments.favorites.FavoritesFragment;
import com.obsatro.mydrive.gui.fragmentswitcher.FragmentSwitchLogic;
import com.obsatro.mydrive.gui.fragmentswitcher.FragmentSwitchable;
import com.obsatro.mydrive.gui.presenters.MainActivityContract;
import com.obsatro.mydrive.gui.presenters.MainActivityPresenter;
import com.obsatro.mydrive.tomtomservices.gui.loginassociation.login.LogoutFragment;
import com.obsatro.mydrive.trafficviewer.gui.MapFragmentBase;
import com.obsatro.mydrive.trafficviewer.gui.SearchResultsFragment;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.mydrive.ttcloud.navkitworker.FixForL2;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the toolbar with its search box, the drawer, the route planner panel, and the
 * screens shown in R.id.content_frame with a back stack above the home screen.
 */
public class MainActivity extends AppCompatActivity implements ActionBarController,
        MainActivityContract.ViewActions, FragmentSwitchable, ErrorBaseFragment.DismissibleListener {

    /**
     * Back stack name used by popBackStackToMyPlaces. It matches the name that doReplaceFragment
     * gives a FavoritesFragment entry, because entries are named by class name.
     */
    private static final String MY_PLACES = "com.obsatro.mydrive.gui.fragments.favorites.FavoritesFragment";
    private static final int REQUEST_LOCATION_PERMISSION = 1;
    /** The text to search, in the launch extras and in the bundle of goToSearchScreen. */
    private static final String SEARCH_QUERY = "search";

    /** The arguments of the home screen: the launch extras and what screens hand it on the way back. */
    private Bundle mHomeArguments = new Bundle();
    /**
     * Kept so that onResumeFragments can ask the map to find the car.
     */
    private MapFragmentBase mMap;

    private MainActivityPresenter mPresenter;
    private FragmentSwitchLogic mFragmentSwitchLogic;
    private DrawerLayout mDrawerLayout;
    private DrawerAdapter mDrawerAdapter;
    private Toolbar mToolbar;
    private TextView mTitle;
    private EditText mSearchBox;
    private View mSearchClearButton;
    private View mSeparator;
    private View mRoutePlanner;
    private TextView mRouteOrigin;
    private TextView mRouteDestination;

    /** Typing something to search for on the home screen opens the search screen. */
    private final TextWatcher mSearchScreenOpener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty back stack means the map is on screen. Text that fixForSpacesPluses turns
            // empty, and clearing the box, open nothing.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0
                    && !FixForL2.fixForSpacesPluses(s.toString()).isEmpty()) {
                // The search screen opens with empty arguments; the typed text stays in the box.
                replaceFragment(newSearchScreen(new Bundle()));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_main);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.dl_drawer);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTitle = (TextView) findViewById(R.id.tv_actionbar_title);
        mSearchBox = (EditText) findViewById(R.id.et_search);
        mSearchClearButton = findViewById(R.id.btn_search_clear);
        mSeparator = findViewById(R.id.v_toolbar_separator);
        mRoutePlanner = findViewById(R.id.ll_route_planner);
        mRouteOrigin = (TextView) findViewById(R.id.tv_route_planner_origin);
        mRouteDestination = (TextView) findViewById(R.id.tv_route_planner_destination);

        mSearchClearButton.setOnClickListener(view -> clearSearchBoxText());
        mSearchBox.addTextChangedListener(mSearchScreenOpener);
        mRouteOrigin.setOnClickListener(view -> mPresenter.clickOnCurrentLocation());
        findViewById(R.id.btn_route_planner_close).setOnClickListener(view -> mPresenter.hideRoutePlanner());

        ListView drawerList = (ListView) findViewById(R.id.lv_drawer);
        // Built once here and rebuilt each time the drawer starts to open.
        mDrawerAdapter = new DrawerAdapter(this, R.layout.drawer_list_item, getDrawerEntries());
        drawerList.setAdapter(mDrawerAdapter);
        // The account entry follows the login state: the entries are read again as the drawer starts to open.
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                // Non-idle while not yet visible is the moment an open or drag begins; rebuilding
                // while the drawer is open or closing would reset the shown list.
                if (newState != DrawerLayout.STATE_IDLE && !mDrawerLayout.isDrawerVisible(Gravity.START)) {
                    mDrawerAdapter.clear();
                    mDrawerAdapter.addAll(getDrawerEntries());
                }
            }
        });
        drawerList.setOnItemClickListener((parent, view, position, id) ->
                onDrawerEntryClicked((DrawerMenuEntry) parent.getItemAtPosition(position)));

        // When the last screen leaves, the map's toolbar comes back: the search box and the menu
        // button, which other screens may have replaced.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                showSearchBox();
                showMenuButton();
            }
        });
        showMenuButton();

        mFragmentSwitchLogic = new FragmentSwitchLogic(this, this);
        mPresenter = new MainActivityPresenter(this, this);
        // The map is the home screen, under every other screen; its arguments are the home arguments.
        mMap = (MapFragmentBase) getSupportFragmentManager().findFragmentByTag(MapFragmentBase.class.getName());
        // After recreation the fragment manager has restored the map under its tag; adding a new
        // one would put two maps in the frame.
        if (mMap == null) {
            mMap = new MapFragmentBase();
            mMap.setArguments(mHomeArguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, mMap, MapFragmentBase.class.getName()).commit();
        } else {
            // Uses the restored map's bundle, so the later putAll calls reach the arguments the
            // map holds.
            mHomeArguments = mMap.getArguments();
        }
        // Read after the map is set up, so the extras land in the bundle the map already uses.
        readLaunchExtras(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return the new intent rather than the one that first started
        // the screen.
        setIntent(intent);
        readLaunchExtras(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPresenter.resume();
    }

    /** A tap on the notification of the car's position finds the car on the map. */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // If the map is not resumed yet, the key stays and the check runs again at the next
        // resume.
        if (Constants.NOTIFICATION_FIND_MY_CAR.equals(mHomeArguments.getString(Constants.STARTED_FROM_NOTIFICATION))
                && mMap.isResumed()) {
            // Removed before the search, so each notification finds the car once and not on every
            // resume.
            mHomeArguments.remove(Constants.STARTED_FROM_NOTIFICATION);
            mMap.findMyCar();
        }
    }

    @Override
    protected void onPause() {
        mPresenter.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mPresenter.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is handled by the first that takes it: the open drawer, the visible route planner,
        // then the shown screen; only if none does, the back stack pops or the activity leaves.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else if (mRoutePlanner.getVisibility() == View.VISIBLE) {
            mPresenter.hideRoutePlanner();
        } else if (!(shown() instanceof OnBackEventListener && ((OnBackEventListener) shown()).onBackPressed())) {
            super.onBackPressed();
        }
    }

    private Fragment shown() {
        // The top screen, or the map when the back stack is empty.
        return getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The home screen (the map) takes these as its arguments. */
    public Bundle getHomeArguments() {
        return mHomeArguments;
    }

    /**
     * Hands the launch extras to the home screen: all of them (those of a notification too), with
     * the geo centre under the keys the map reads; a geo search goes into the search box.
     */
    private void readLaunchExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        // An intent without extras changes nothing.
        if (extras == null) {
            return;
        }
        // Keys already in the bundle are overwritten by the new intent's values.
        mHomeArguments.putAll(extras);
        // Both coordinates must be present. For example, lat 10.5 and lon 20.25 become one
        // Coordinates value, and a missing label is stored as null.
        if (extras.containsKey("center_location_lat") && extras.containsKey("center_location_lon")) {
            mHomeArguments.putSerializable(CommonConstants.INITIAL_CENTER_LOCATION, new Coordinates(
                    extras.getDouble("center_location_lat"), extras.getDouble("center_location_lon")));
            mHomeArguments.putString(CommonConstants.INITIAL_CENTER_LOCATION_LABEL,
                    extras.getString("center_location_label"));
        }
        if (extras.getString(SEARCH_QUERY) != null) {
            // Setting the text fires mSearchScreenOpener, so a non-empty query that arrives while
            // the map is shown opens the search screen.
            mSearchBox.setText(extras.getString(SEARCH_QUERY));
        }
    }

    /** The drawer lists the screens the app has. */
    private List<DrawerMenuEntry> getDrawerEntries() {
        List<DrawerMenuEntry> entries = new ArrayList<>();
        entries.add(new DrawerMenuEntry(DrawerMenuEntry.ACTION_SHOW_ROUTE_PLANNER, R.drawable.ic_menu_plan_route,
                getString(R.string.tt_mobile_menu_plan_route)));
        // The login state picks the account screen or the login request; the drawer listener
        // rebuilds the list so this stays current.
        if (NavCloudHelper.getInstance(this).isLoggedIn()) {
            entries.add(new DrawerMenuEntry(DrawerMenuEntry.ACTION_REPLACE_FRAGMENT, R.drawable.ic_menu_my_account,
                    getString(R.string.tt_my_account), LogoutFragment.class));
        } else {
            entries.add(new DrawerMenuEntry(DrawerMenuEntry.ACTION_REQUEST_AUTHENTICATION, R.drawable.ic_menu_my_account,
                    getString(R.string.tt_mobile_login_title)));
        }
        entries.add(new DrawerMenuEntry(DrawerMenuEntry.ACTION_REPLACE_FRAGMENT, R.drawable.ic_menu_my_places,
                getString(R.string.tt_mobile_menu_myplaces), FavoritesFragment.class));
        entries.add(new DrawerMenuEntry(DrawerMenuEntry.ACTION_REPLACE_FRAGMENT, R.drawable.ic_menu_contacts,
                getString(R.string.tt_mobile_menu_contacts), ContactsFragment.class));
        entries.add(new DrawerMenuEntry(DrawerMenuEntry.ACTION_REPLACE_FRAGMENT, R.drawable.ic_menu_general_settings,
                getString(R.string.tt_mobile_menu_general_settings), GeneralSettingsFragment.class));
        entries.add(new DrawerMenuEntry(DrawerMenuEntry.ACTION_HIDE_DRAWER, R.drawable.ic_menu_how_to_connect,
                getString(R.string.tt_mobile_title_howto_connect), HowToConnectActivity.class));
        entries.add(new DrawerMenuEntry(DrawerMenuEntry.ACTION_HIDE_DRAWER, R.drawable.ic_menu_about_tutorial,
                getString(R.string.tt_mobile_title_about_tutorial), AboutGoActivity.class));
        entries.add(new DrawerMenuEntry(DrawerMenuEntry.ACTION_REPLACE_FRAGMENT, R.drawable.ic_menu_about,
                getString(R.string.tt_mobile_menu_about), AboutThisAppFragmentBase.class));
        return entries;
    }

    @SuppressWarnings("unchecked")
    private void onDrawerEntryClicked(DrawerMenuEntry entry) {
        mDrawerLayout.closeDrawer(Gravity.START);
        switch (entry.mAction) {
            case DrawerMenuEntry.ACTION_REQUEST_AUTHENTICATION:
                requestAuthentication();
                break;
            case DrawerMenuEntry.ACTION_REPLACE_FRAGMENT:
                // The cast is unchecked; the ACTION_REPLACE_FRAGMENT entries built in
                // getDrawerEntries all carry fragment classes.
                mFragmentSwitchLogic.onReplaceFragment((Class<? extends Fragment>) entry.mClass);
                break;
            case DrawerMenuEntry.ACTION_SHOW_ROUTE_PLANNER:
                mPresenter.showRoutePlanner();
                break;
            default:
                // ACTION_HIDE_DRAWER: the drawer closes, and an entry with an activity class starts it
                if (entry.mClass != null) {
                    startActivity(new Intent(this, entry.mClass));
                }
                break;
        }
    }

    /** An error screen is dismissed: it leaves, and the screen under it shows again. */
    @Override
    public void onDismissAction() {
        popBackStack();
    }

    @Override
    public void doReplaceFragment(Fragment fragment) {
        // The back stack entry is named by the fragment's class, which popBackStackToMyPlaces
        // relies on.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(fragment.getClass().getName())
                .commit();
    }

    // ActionBarController

    @Override
    public void showTitle() {
        mTitle.setVisibility(View.VISIBLE);
        // The clear button goes GONE with the box; in search mode it is only INVISIBLE, so it
        // keeps its place.
        mSearchBox.setVisibility(View.GONE);
        mSearchClearButton.setVisibility(View.GONE);
    }

    @Override
    public void setTitle(String title) {
        mTitle.setText(title);
        showTitle();
    }

    @Override
    public void showSearchBox() {
        mTitle.setVisibility(View.GONE);
        mSearchBox.setVisibility(View.VISIBLE);
        mSearchClearButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void clearSearchBoxText() {
        // This also fires mSearchScreenOpener, but empty text opens nothing.
        mSearchBox.setText("");
    }

    @Override
    public void showSearchBoxClearButton(boolean isVisible) {
        mSearchClearButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void addOnSearchQueryChangeListener(TextWatcher textChangeListener) {
        mSearchBox.addTextChangedListener(textChangeListener);
        // A search screen starts from the text already there (the text that opened it).
        if (mSearchBox.length() > 0) {
            // Calls onTextChanged directly with start 0, before 0 and count equal to the length,
            // as if the whole text had just been typed; afterTextChanged is not called.
            textChangeListener.onTextChanged(mSearchBox.getText(), 0, 0, mSearchBox.length());
        }
    }

    @Override
    public void removeOnSearchQueryChangeListener(TextWatcher textChangeListener) {
        mSearchBox.removeTextChangedListener(textChangeListener);
    }

    @Override
    public void hideActionButton() {
        mToolbar.setNavigationIcon(null);
    }

    @Override
    public void showMenuButton() {
        mToolbar.setNavigationIcon(R.drawable.ic_menu);
        // Replaces any back handler that showBackButton set on the navigation icon.
        mToolbar.setNavigationOnClickListener(view -> mDrawerLayout.openDrawer(Gravity.START));
    }

    @Override
    public void showBackButton() {
        mToolbar.setNavigationIcon(R.drawable.btn_back);
        mToolbar.setNavigationOnClickListener(view -> {
            // The shown screen may take the toolbar back itself; if it does not, the tap acts like
            // the back key, including the drawer and route planner checks.
            if (!(shown() instanceof OnBackEventListener && ((OnBackEventListener) shown()).onActionBarBackPressed())) {
                onBackPressed();
            }
        });
    }

    @Override
    public void showSeparator(boolean show) {
        mSeparator.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void searchEditTextRequestFocus() {
        mSearchBox.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(mSearchBox, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void searchEditTextReleaseFocus() {
        mSearchBox.clearFocus();
        hideKeyboard();
    }

    @Override
    public void clearBackStack() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry and leaves only the map.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void popBackStack() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void popBackStackToMyPlaces() {
        // Flag 0 keeps the newest My Places entry and pops those above it; if it is not on the
        // stack, nothing is popped.
        getSupportFragmentManager().popBackStack(MY_PLACES, 0);
    }

    @Override
    public void goToHomeScreen() {
        // The pop is carried out later, so the toolbar is set here at once as well, not only by
        // the back stack listener.
        clearBackStack();
        showSearchBox();
        showMenuButton();
    }

    @Override
    public void goToHomeScreen(Bundle searchDetails) {
        // The details are merged into the map's arguments before the screens above it are popped;
        // keys already there are overwritten.
        mHomeArguments.putAll(searchDetails);
        goToHomeScreen();
    }

    @Override
    public void goToSearchScreen() {
        goToHomeScreen();
        // Ends on the map with the search box focused and the keyboard requested.
        searchEditTextRequestFocus();
    }

    /** Opens the search screen with the bundle as its arguments, searching the text under "search". */
    @Override
    public void goToSearchScreen(Bundle bundle) {
        replaceFragment(newSearchScreen(bundle));
        showSearchBox();
        // The bundle must not be null; its search string may be absent.
        mSearchBox.setText(bundle.getString(SEARCH_QUERY));
    }

    private static SearchResultsFragment newSearchScreen(Bundle arguments) {
        SearchResultsFragment searchScreen = new SearchResultsFragment();
        searchScreen.setArguments(arguments);
        return searchScreen;
    }

    @Override
    public void showSearchResult(Bundle searchDetails) {
        // Both result kinds return to the map with their details in the home arguments.
        goToHomeScreen(searchDetails);
    }

    @Override
    public void showContactSearchResult(Bundle searchDetails) {
        goToHomeScreen(searchDetails);
    }

    @Override
    public void exitFromSearchMode() {
        clearSearchBoxText();
        showSearchBoxClearButton(false);
        // Clearing first means the emptied text opens nothing before the keyboard is hidden.
        searchEditTextReleaseFocus();
    }

    @Override
    public void requestAuthentication() {
        mPresenter.requestAuthentication();
    }

    @Override
    public void hideKeyboard() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
    }

    @Override
    public boolean isActivationSkipped() {
        return false;
    }

    @Override
    public void replaceFragment(Fragment fragment) {
        doReplaceFragment(fragment);
    }

    // MainActivityContract.ViewActions

    @Override
    public void goBackToMap() {
        goToHomeScreen();
    }

    @Override
    public void goBackOutOfApplication() {
        finish();
    }

    @Override
    public void clearDestination() {
        mRouteDestination.setText("");
    }

    @Override
    public void getLocationAccessFromUser() {
        // Without the permission it is requested; once granted, the system location settings
        // screen opens instead.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION_PERMISSION);
        } else {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    @Override
    public void showWaitingForLocationToast() {
        Toast.makeText(this, R.string.tt_mobile_plan_route_waiting_for_location, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void fillRoutePlannerOriginTextView(String address) {
        mRouteOrigin.setText(address);
    }

    @Override
    public void fillRoutePlannerDestinationTextView(String address) {
        mRouteDestination.setText(address);
    }

    @Override
    public void showRoutePlanner() {
        mRoutePlanner.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideRoutePlanner() {
        mRoutePlanner.setVisibility(View.GONE);
    }

    @Override
    public void showIDXMismatchErrorScreen() {
        // The dialog's OK button only dismisses it; nothing else follows from the mismatch here.
        new AlertDialog.Builder(this)
                .setMessage(R.string.tt_mobile_idx_mismatch)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
