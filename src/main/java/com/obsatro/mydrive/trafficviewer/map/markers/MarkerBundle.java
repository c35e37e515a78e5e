package com.obsatro.mydrive.trafficviewer.map.markers;

import android.os.Parcelable;

import com.obsatro.mydrive.trafficviewer.MapViewModel;
import com.obsatro.mydrive.trafficviewer.gui.MarkerCallback;
import com.obsatro.mydrive.trafficviewer.presenters.MapFragmentPresenter;

/**
 * A marker kept in a Bundle (the map's arguments) while the map is away, to be put back after.
 */
public interface MarkerBundle {
    /** This bundle as the Parcelable that is stored. */
    Parcelable getParcelable();

    GenericPointMarker toGenericPointMarker(MapViewModel viewModel, MapFragmentPresenter presenter,
                                            MarkerCallback callback);
}
