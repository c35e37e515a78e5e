/*
 * Turns saved favorites into rows for a location list and creates the "add home" and "add work"
 * placeholder rows. For each favorite it builds a distance string from the user's location and
 * picks an icon. A favorite without an address shows its coordinates and asks for a geocoded
 * address, using the new item as the listener, and onAddressDataReceived later replaces that text
 * with name and address. The nested comparator sorts home first, then work, then by localized
 * name. Every constructor stores its Resources in one static field, and both the address callback
 * and the comparator read that field.
 */
package com.obsatro.mydrive.gui.fragments.favorites;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;

import com.obsatro.commons.map.MapUtils;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.UnitFormatHelper;
import com.obsatro.mydrive.commons.components.list.LocationListItem;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteWrapper;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;

import java.text.Collator;
import java.text.DecimalFormat;
import java.util.Comparator;

/**
 * List item for LocationListView representing favorites
 */
class FavoriteLocationListItem extends LocationListItem<FavoriteWrapper>
        implements FavoriteWrapper.OnAddressReceivedListener
{
    /**
     * Shared by all items and overwritten by each constructor, so it holds the Resources passed to
     * the most recently created item. onAddressDataReceived and the comparator depend on it being
     * set before they run.
     */
    private static Resources sResources;

    private FavoriteLocationListItem( final String primaryText, final String secondaryText, final String tertiaryText,
                                      final FavoriteWrapper representedObject, final int drawableResId,
                                      final Resources resources )
    {
        super( primaryText, secondaryText, tertiaryText, representedObject, drawableResId );
        sResources = resources;
    }

    private FavoriteLocationListItem( final Type type, final Resources resources )
    {
        super( type, resources );
        sResources = resources;
    }

    static FavoriteLocationListItem favoriteToListItem( final FavoriteWrapper favorite, final Location userLocation,
                                                        final Context context )
    {
        // Coordinates are stored as integer millionths of a degree, so a stored 52370216 becomes
        // 52.370216.
        final double lat = favorite.getLocation().getLatitudeE6() / 1E6;
        final double lon = favorite.getLocation().getLongitudeE6() / 1E6;

        final String distanceString = getDistanceString( context, lat, lon, userLocation );
        final int iconResId = getIconResId( favorite );
        final FavoriteLocationListItem item;

        // With no address yet, the secondary text is the coordinates with exactly five decimals;
        // for example, 52.370216 formats as "52.37022", followed by the north suffix string.
        if( !favorite.hasAddress() )
        {
            final DecimalFormat f = new DecimalFormat( "#.00000" );
            final StringBuilder latLonString = new StringBuilder();

            latLonString.append( f.format( lat ) ).append( context.getString( R.string.tt_trafficviever_popup_degree_north ) );
            latLonString.append( ", " );
            latLonString.append( f.format( lon ) ).append( context.getString( R.string.tt_trafficviever_popup_degree_east ) );

            item = new FavoriteLocationListItem( favorite.getLocalizedName( context.getResources() ), latLonString.toString(),
                    distanceString, favorite, iconResId, context.getResources() );

            // The item registers itself as the geocode listener, so a later onAddressDataReceived
            // call swaps the coordinate text for the address text.
            favorite.requestGeocodeAddress( item );
        }
        else
        {
            final String htmlItemText = determineFavoriteItemString( favorite, context.getResources() );

            // Primary text is null here because the name is already folded into the combined
            // name-and-address string.
            item = new FavoriteLocationListItem( null, htmlItemText, distanceString, favorite, iconResId, context.getResources() );
        }

        return item;
    }

    static FavoriteLocationListItem addHomeListItem( final Resources resources )
    {
        return new FavoriteLocationListItem( LocationListItem.Type.ADD_HOME, resources );
    }

    static FavoriteLocationListItem addWorkListItem( final Resources resources )
    {
        return new FavoriteLocationListItem( LocationListItem.Type.ADD_WORK, resources );
    }

    private static String determineFavoriteItemString( final FavoriteWrapper favoriteWrapper, final Resources resources )
    {
        final String favoriteItemString;
        final String name = favoriteWrapper.getLocalizedName( resources );
        final String address = favoriteWrapper.getAddress();

        // Name and address are joined with a comma before Address.getStandardAddress reformats
        // them into the displayed string.
        favoriteItemString = Address.getStandardAddress( name + "," + address );

        return favoriteItemString;
    }

    static int getIconResId( final FavoriteWrapper favorite )
    {
        // When several flags are set, the checks run in a fixed order: home wins over work, work
        // over LKCP, and anything else gets the generic favorite icon.
        return favorite.isHome() ?
               R.drawable.ic_list_home :
               favorite.isWork() ? R.drawable.ic_list_work : favorite.isLKCP() ? R.drawable.ic_list_car
                       : R.drawable.ic_list_fav;
    }

    @Override
    public void onAddressDataReceived()
    {
        final FavoriteWrapper fav = getRepresentedObject();
        final String htmlText = determineFavoriteItemString( fav, sResources );
        // Rebuilds the text the same way as for favorites that already had an address, and writes
        // it to the item's text at index 1.
        setText( this, 1, htmlText );
    }

    private static String getDistanceString( final Context context, final double lat1, final double lon1, final Location location )
    {
        final String distanceText;

        // Without a known user location, the distance column is left empty rather than failing.
        if( location == null )
        {
            distanceText = "";
        }
        else
        {
            // The distance is truncated to an int before UnitFormatHelper formats it for the
            // user's unit preference.
            final int distance = (int) MapUtils.getDistance( lat1, lon1, location.getLatitude(), location.getLongitude() );

            distanceText = UnitFormatHelper.getDistanceForUserPreference( context, distance );
        }

        return distanceText;
    }

    /**
     * Orders rows as home, then work, then all others by a locale-aware comparison of their
     * localized names.
     */
    static class FavoriteLocationListItemComparator implements Comparator<LocationListItem<FavoriteWrapper>>
    {
        private static final int LHS_LESS = -1;

        private static final int RHS_LESS = 1;

        @Override
        public int compare( final LocationListItem<FavoriteWrapper> lhs, final LocationListItem<FavoriteWrapper> rhs )
        {
            final int result;

            // Home is tested on the left operand before the right, so a home row on the left
            // always returns -1 before any name comparison happens.
            if( isHome( lhs ) )
            {
                result = LHS_LESS;
            }
            else if( isHome( rhs ) )
            {
                result = RHS_LESS;
            }
            else if( isWork( lhs ) )
            {
                result = LHS_LESS;
            }
            else if( isWork( rhs ) )
            {
                result = RHS_LESS;
            }
            else
            {
                final String lName = lhs.getRepresentedObject().getLocalizedName( sResources );
                final String rName = rhs.getRepresentedObject().getLocalizedName( sResources );
                // The collator uses the locale of the shared static Resources, so names compare by
                // the rules of the current configuration rather than by raw character codes.
                final Collator collator = Collator.getInstance( sResources.getConfiguration().locale );

                result = collator.compare( lName, rName );
            }

            return result;
        }

        public boolean isHome( final LocationListItem<FavoriteWrapper> item )
        {
            // A row counts as home if it is the add-home placeholder or if it wraps a home
            // favorite. The null check covers rows that have no represented favorite.
            return item.isTypeOf( Type.ADD_HOME ) || item.getRepresentedObject() != null && item.getRepresentedObject().isHome();
        }

        public boolean isWork( final LocationListItem<FavoriteWrapper> item )
        {
            return item.isTypeOf( Type.ADD_WORK ) || item.getRepresentedObject() != null && item.getRepresentedObject().isWork();
        }
    }
}
