package com.obsatro.mydrive.commons.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.obsatro.mydrive.commons.BuildConfig;

/**
 * The automatic map update setting of each region, kept by region id (the setting's name as the
 * value); a region with none stored takes the build's default.
 */
public class MapAutoUpdatePreferences {
    public enum AutoUpdateSetting { ON, WIFI_ONLY, OFF }

    private static final AutoUpdateSetting DEFAULT_SETTING =
            BuildConfig.AUTO_UPDATE_DEFAULT_WIFI ? AutoUpdateSetting.WIFI_ONLY : AutoUpdateSetting.ON;

    private final SharedPreferences mPreferences;

    public MapAutoUpdatePreferences(final Context context) {
        mPreferences = context.getSharedPreferences("map_auto_update", Context.MODE_PRIVATE);
    }

    public AutoUpdateSetting getAutoUpdateSetting(final int regionId) {
        return AutoUpdateSetting.valueOf(mPreferences.getString(String.valueOf(regionId), DEFAULT_SETTING.name()));
    }
}
