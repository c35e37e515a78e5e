package com.obsatro.mydrive.trafficviewer.map.markers;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.commons.contact.ContactBundle;
import com.obsatro.mydrive.trafficviewer.MapViewModel;
import com.obsatro.mydrive.trafficviewer.gui.MarkerCallback;
import com.obsatro.mydrive.trafficviewer.gui.ONATTMapView;
import com.obsatro.mydrive.trafficviewer.presenters.MapFragmentPresenter;

import java.io.InputStream;

/**
 * A contact at its address on the map, shown with the contact's photo when it has one.
 */
public class ContactPointMarker extends GenericPointMarker {
    private final String mThumbnailUri;
    protected ContactBundle mContactBundle;

    public ContactPointMarker(Coordinates location, MapViewModel viewModel, MapFragmentPresenter presenter,
                              String thumbnailUri, MarkerCallback callback) {
        this(location, viewModel, presenter, thumbnailUri, MarkerType.CONTACT, callback);
    }

    ContactPointMarker(Coordinates location, MapViewModel viewModel, MapFragmentPresenter presenter,
                       String thumbnailUri, MarkerType type, MarkerCallback callback) {
        super(location, viewModel, presenter, type, callback);
        mThumbnailUri = thumbnailUri;
    }

    public void setContactBundle(ContactBundle contactBundle) {
        mContactBundle = contactBundle;
    }

    /** On the map, the contact's photo takes the place of the kind's icon. */
    @Override
    public void setMapView(ONATTMapView mapView) {
        super.setMapView(mapView);
        if (mapView != null && mThumbnailUri != null) {
            try (InputStream photo = mapView.getContext().getContentResolver().openInputStream(Uri.parse(mThumbnailUri))) {
                Drawable icon = Drawable.createFromStream(photo, mThumbnailUri);
                if (icon != null) {
                    setIcon(icon);
                }
            } catch (Exception e) {
                // Without its photo the contact keeps the kind's icon.
            }
        }
    }
}
