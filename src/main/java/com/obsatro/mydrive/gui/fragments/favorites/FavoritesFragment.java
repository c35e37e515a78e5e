/*
 * Shows the user's favorite places as the View side of an MVVM pair, rendering the sets that
 * FavoritesViewModel delivers through showFavorites. onResume starts the location provider,
 * subscribes to its event bus and binds the view model, and onPause undoes each of these. The
 * latest location fix is kept in a field and used for distances whenever the list is rebuilt. Each
 * rebuild adds the regular favorites, adds "add home" and "add work" placeholders where those are
 * missing, sorts, and then puts the car (LKCP) entry at the top. Row clicks open the home screen
 * with the chosen favorite, or open the search screen for placeholders and the footer.
 */
package com.obsatro.mydrive.gui.fragments.favorites;

import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.common.base.Optional;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.commons.components.list.LocationListAdapter;
import com.obsatro.mydrive.commons.components.list.LocationListItem;
import com.obsatro.mydrive.commons.locationprovider.CombinedLocationProvider;
import com.obsatro.mydrive.trafficviewer.gui.AddFavoriteFragment;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteWrapper;

import java.util.Set;

import nl.nspyre.commons.logging.Log;
import nl.nspyre.commons.logging.Logger;

/**
 * Represents favourites fragment being MVVM's View component
 */
@Log( tag = "FavoritesFragment" )
public class FavoritesFragment extends Fragment implements FavoritesViewModel.Callback
{
    private LocationListAdapter<FavoriteWrapper> mAdapter;

    private ListView mListView;

    private View mListViewFooter;

    private FavoritesViewModel mViewModel;

    /**
     * Null until the first location event arrives; while it is null, rows are built with an empty
     * distance.
     */
    private Location mUserLocation;

    private CombinedLocationProvider mLocationProvider;

    private EventBus mLocationProviderEventBus;

    private Resources mResources;

    /**
     * Regular rows open the home screen with the favorite serialized under "FAVORITE_KEY". Every
     * other row type is routed to the search screen.
     */
    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick( final AdapterView<?> parent, final View view, final int position, final long id )
        {
            final LocationListItem<FavoriteWrapper> item = mAdapter.getItem( position );

            if( item != null )
            {
                if( item.isTypeOf( LocationListItem.Type.REGULAR ) )
                {
                    final FavoriteWrapper favoriteWrapper = item.getRepresentedObject();
                    final Bundle bundle = new Bundle();
                    bundle.putSerializable( "FAVORITE_KEY", favoriteWrapper );

                    ( (ActionBarController) getActivity() ).goToHomeScreen( bundle );
                }
                else
                {
                    showSearchFavoriteFragment( item );
                }
            }
        }
    };

    /**
     * The footer always starts a search for a regular (non-home, non-work) favorite.
     */
    private final View.OnClickListener mOnAddNewPlaceClickListener = v -> showSearchFavoriteFragment( AddFavoriteFragment.FavoriteType.REGULAR );

    /**
     * Only the two placeholder types map to a search type. Any other non-regular row throws, so a
     * new row type must be handled here.
     */
    private void showSearchFavoriteFragment( final LocationListItem<FavoriteWrapper> item )
    {
        final AddFavoriteFragment.FavoriteType itemType;

        if( item.isTypeOf( LocationListItem.Type.ADD_HOME ) )
        {
            itemType = AddFavoriteFragment.FavoriteType.HOME;
        }
        else if( item.isTypeOf( LocationListItem.Type.ADD_WORK ) )
        {
            itemType = AddFavoriteFragment.FavoriteType.WORK;
        }
        else
        {
            throw new IllegalStateException( "Invalid LocationListsItem type" );
        }

        showSearchFavoriteFragment( itemType );
    }

    private void showSearchFavoriteFragment( final AddFavoriteFragment.FavoriteType itemType )
    {
        final SearchFavoriteFragment searchFavoriteFragment = SearchFavoriteFragment.newInstance( itemType );
        ( (ActionBarController) getActivity() ).replaceFragment( searchFavoriteFragment );
    }

    @Override
    public void onCreate( final Bundle savedInstanceState )
    {
        Logger.d( "onCreate" );

        super.onCreate( savedInstanceState );

        // The view model and location provider are created once per fragment instance. The views
        // and adapter, by contrast, are rebuilt in each onCreateView.
        mViewModel = new FavoritesViewModel( getActivity() );
        mLocationProvider = new CombinedLocationProvider( getActivity() );
        mLocationProviderEventBus = mLocationProvider.getEventBus();
    }

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
    {
        // The view is made logged out too, with the list and footer hidden until onResume finds
        // the user logged in, so signing in elsewhere and coming back shows the places.
        final View view = inflater.inflate( R.layout.favorites_fragment, container, false );

        mAdapter = new LocationListAdapter<>( getActivity(), R.layout.list_control_favorites );
        mResources = getResources();

        mListView = (ListView) view.findViewById( R.id.lv_favorites );
        mListViewFooter = view.findViewById( R.id.vg_favorites_footer );
        mListViewFooter.setOnClickListener( mOnAddNewPlaceClickListener );
        mListView.setAdapter( mAdapter );
        mListView.setOnItemClickListener( mOnItemClickListener );

        ( (ActionBarController) getActivity() ).setTitle( mResources.getString( R.string.tt_mobile_menu_myplaces ) );

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The provider is started before this fragment subscribes to its bus, and onPause
        // unregisters before stopping, keeping the two calls paired.
        mLocationProvider.start();
        mLocationProviderEventBus.register( this );

        if( isLoggedIn() )
        {
            // Set visibility after login result has been determined:
            mListView.setVisibility( View.VISIBLE );
            mListViewFooter.setVisibility( View.VISIBLE );
        }

        // Binding comes last so that any favorites the view model delivers arrive after the views
        // and visibility are set up.
        mViewModel.bind( this );
    }

    @Override
    public void onPause()
    {
        super.onPause();

        mLocationProviderEventBus.unregister( this );
        mLocationProvider.stop();

        // Unbinding on pause stops favorites updates while the fragment is not visible. Each
        // onResume binds again.
        mViewModel.unbind();
    }

    /**
     * Nothing to do here, because the list is filled only through showFavorites.
     */
    @Override
    public void onBound()
    {

    }

    @Subscribe
    public void handleNewLocation( final CombinedLocationProvider.LocationEvent event )
    {
        try
        {
            final Optional<Location> newLocation = event.getLocation();

            if( newLocation.isPresent() )
            {
                mUserLocation = newLocation.get();
            }
        }
        catch( final Throwable ex )
        {
            // The error is logged and then rethrown, so the event bus still sees the failure.
            Logger.e( "Exception occurred: " + ex.getMessage() );
            throw ex;
        }
    }

    @Override
    public void showFavorites( final Set<FavoriteWrapper> favorites )
    {
        // The view model may call this off the UI thread, but the adapter must change on it. Login
        // is checked again because the list shows only when logged in.
        getActivity().runOnUiThread( () ->
        {
            if( isLoggedIn() )
            {
                addFavoritesToView( favorites );
            }
        } );
    }

    /**
     * Rebuilds the whole adapter from the given set. The car favorite is held back during the loop
     * so that sorting cannot move it away from the top.
     */
    private void addFavoritesToView( final Set<FavoriteWrapper> favorites )
    {
        boolean hasHomeFavorite = false;
        boolean hasWorkFavorite = false;
        FavoriteWrapper lkcpFavoriteWrapper = null;

        // Clearing first means each call replaces the list instead of appending duplicates.
        mAdapter.clear();

        for( final FavoriteWrapper favorite : favorites )
        {
            // Handle special favorite LKCP ("Car"). This is always the 1st place in the list:
            if( favorite.isLKCP() )
            {
                lkcpFavoriteWrapper = favorite;
            }
            else
            {
                mAdapter.add( FavoriteLocationListItem.favoriteToListItem( favorite, mUserLocation, getContext() ) );
            }

            // These checks also run for the car favorite, so a car entry flagged as home or work
            // would suppress a placeholder even though it is not added in the loop.
            if( favorite.isHome() )
            {
                hasHomeFavorite = true;
            }
            if( favorite.isWork() )
            {
                hasWorkFavorite = true;
            }
        }

        if( !hasHomeFavorite )
        {
            mAdapter.add( FavoriteLocationListItem.addHomeListItem( mResources ) );
        }

        if( !hasWorkFavorite )
        {
            mAdapter.add( FavoriteLocationListItem.addWorkListItem( mResources ) );
        }

        // Sorting after the placeholders are added puts "add home" and "add work" in the home and
        // work positions. For example, favorites {Gym, Work} become: add home, Work, Gym.
        mAdapter.sort( new FavoriteLocationListItem.FavoriteLocationListItemComparator() );

        // Finally add LKCP on top (if set):
        if( lkcpFavoriteWrapper != null )
        {
            // Inserting at index 0 after the sort keeps the car entry first regardless of the
            // comparator.
            mAdapter.insert( FavoriteLocationListItem.favoriteToListItem( lkcpFavoriteWrapper, mUserLocation, getContext() ), 0 );
        }
    }

    private boolean isLoggedIn()
    {
        return NavCloudHelper.getInstance( getContext() ).isLoggedIn();
    }
}
