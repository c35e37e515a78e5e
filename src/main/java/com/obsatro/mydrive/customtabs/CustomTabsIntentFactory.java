package com.obsatro.mydrive.customtabs;

import android.content.Context;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsSession;
import android.support.v4.content.ContextCompat;

import com.obsatro.mydrive.R;

/**
 * Builds the custom tabs the app opens: in the app's colour, with the page title shown.
 */
public final class CustomTabsIntentFactory {
    private CustomTabsIntentFactory() {
    }

    public static CustomTabsIntent.Builder createCustomTabsIntentBuilder(CustomTabsSession session, Context context) {
        return new CustomTabsIntent.Builder(session)
                .setToolbarColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setShowTitle(true);
    }
}
