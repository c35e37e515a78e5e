package com.obsatro.mydrive.ttcloud.navcloud.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse;

/**
 * Keeps the route calculated on this phone, as JSON in the default SharedPreferences.
 */
public class RoutePersistanceModel {
    static final String ACTIVE_ROUTE_KEY = "stored_calculated_route_key";

    private final SharedPreferences mPreferences;

    public RoutePersistanceModel(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The kept route; absent when there is none or it cannot be read. */
    public Optional<CalculateRouteResponse> getActiveRoute() {
        String json = mPreferences.getString(ACTIVE_ROUTE_KEY, null);
        try {
            return Optional.fromNullable(json == null ? null : new Gson().fromJson(json, CalculateRouteResponse.class));
        } catch (JsonSyntaxException e) {
            return Optional.absent();
        }
    }

    public void clearActiveRoute() {
        mPreferences.edit().remove(ACTIVE_ROUTE_KEY).apply();
    }
}
