package com.obsatro.aivi.idxproxy.mapmanagement;

import android.os.Binder;

/**
 * The binder that IdxService hands to the clients bound to it.
 */
public class MapUpdateBinder extends Binder {
}
