package com.obsatro.mydrive.tomtomservices.datamodel.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Optional;
import com.obsatro.mydrive.commons.CommonConstants;

/**
 * The stored in-app purchase data; the About screen reads only the purchase back end (the CSL)
 * from it, to label the version.
 */
public class InAppPurchasePersistentDataImpl {
    private static final String CSL_KEY = "csl";

    private final SharedPreferences mPrefs;

    InAppPurchasePersistentDataImpl(Context context) {
        mPrefs = context.getSharedPreferences(CommonConstants.IAP_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The stored back end, absent while none is stored. */
    public Optional<String> getCsl() {
        return Optional.fromNullable(mPrefs.getString(CSL_KEY, null));
    }
}
