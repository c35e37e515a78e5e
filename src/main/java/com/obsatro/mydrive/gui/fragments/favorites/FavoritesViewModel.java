/*
 * Collects the favorites for FavoritesFragment by merging the cloud-synced set with the last known
 * car position, which is read as a sticky EventBus event. A new cloud set and each posted car
 * position both run triggerUpdate. triggerUpdate builds a fresh combined set and passes it to the
 * callback. onBind stores the callback before registering on the bus, because a sticky
 * registration can trigger an update at once.
 */
package com.obsatro.mydrive.gui.fragments.favorites;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.obsatro.commons.lastknowncarposition.LastKnownCarPositionWrapper;
import com.obsatro.mydrive.commons.Constants;
import com.obsatro.mydrive.commons.models.ViewModel;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteWrapper;
import com.obsatro.navcloud.models.ViewModelWithCloudSynchronization;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.Set;

import nl.nspyre.commons.logging.Logger;

/**
 * Represents favourites list (<code>FavoritesFragment</code>) MVVM's ViewModel component
 */
public class FavoritesViewModel extends ViewModelWithCloudSynchronization<FavoritesViewModel.Callback>
{
    private final SharedPreferences mPrefs;
    private final Resources mResources;

    private FavoritesViewModel.Callback mCallback;
    /**
     * The latest set from cloud synchronization; it is null until the first favoritesUpdated call.
     */
    private Set<FavoriteWrapper> mFavorites;

    /**
     * Constructor
     *
     * @param context Context
     */
    public FavoritesViewModel( final Context context )
    {
        super( context );
        mResources = context.getResources();
        mPrefs = context.getSharedPreferences( Constants.LKCP_PREFS_NAME, Context.MODE_PRIVATE );

        Logger.d( "FavoritesViewModel created" );
    }

    @Override
    protected void onBind( final FavoritesViewModel.Callback callback )
    {
        // The callback has to be stored before registerSticky, because greenrobot EventBus
        // delivers an existing sticky event during registration, which calls triggerUpdate and
        // uses mCallback.
        mCallback = callback;
        mCallback.onBound();

        // Register on EventBus (NB: LKCP = last known car position = "Car")
        EventBus.getDefault().registerSticky( this );

        super.onBind( callback );
    }

    @Override
    protected void onUnbind()
    {
        // Unregistering stops car position events from calling the callback after the view has
        // unbound.
        EventBus.getDefault().unregister( this );

        super.onUnbind();
    }

    @Override
    public void favoritesUpdated( final Set<FavoriteWrapper> favorites )
    {
        mFavorites = favorites;
        triggerUpdate();
    }

    private void triggerUpdate()
    {
        // A new set is built for each update, so the car entry is never added to the cloud set
        // held in mFavorites.
        final Set<FavoriteWrapper> favoritesCombined = new HashSet<>();

        if( mFavorites != null )
        {
            favoritesCombined.addAll( mFavorites );
        }

        final LastKnownCarPositionWrapper wrapper =
                EventBus.getDefault().getStickyEvent( LastKnownCarPositionWrapper.class );

        // A car entry is added only when a sticky car position exists and its coordinates are not
        // empty. Otherwise the list simply has no car row.
        if( wrapper != null && !wrapper.hasEmptyCoordinates() )
        {
            favoritesCombined.add( new FavoriteWrapper( wrapper.getCoordinates(), wrapper.getAddress(), wrapper.getLocalizedName( mResources ) ) );
        }
        else
        {
            Logger.i(
                    "LastKnownCarPositionWrapper is null or has empty coordinates and therefore there is no LKCP entry in the favorites list" );
        }

        mCallback.showFavorites( favoritesCombined );
    }

    /**
     * greenrobot EventBus calls onEvent methods by naming convention, so this runs for each
     * LastKnownCarPositionWrapper posted while the model is bound.
     */
    @SuppressWarnings( "unused" )
    public void onEvent( final LastKnownCarPositionWrapper lastKnownCarPosition )
    {
        triggerUpdate();
    }

    /**
     * The model specific callbacks
     */
    interface Callback extends ViewModel.Callback
    {

        /**
         * Show favorites, treat the LKCP as a special item (= "Car")
         *
         * @param favorites         Favorites list
         */
        void showFavorites( final Set<FavoriteWrapper> favorites );
    }
}
