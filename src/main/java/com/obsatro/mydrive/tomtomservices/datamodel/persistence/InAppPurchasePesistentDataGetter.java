/*
 * Hands each caller a new reader of the stored in-app purchase data, opened through the
 * application context rather than the caller's.
 */
package com.obsatro.mydrive.tomtomservices.datamodel.persistence;

import android.content.Context;

/**
 * Hands out the stored in-app purchase data.
 */
public final class InAppPurchasePesistentDataGetter {
    private InAppPurchasePesistentDataGetter() {
    }

    public static InAppPurchasePersistentDataImpl getWriter(Context context) {
        return new InAppPurchasePersistentDataImpl(context.getApplicationContext());
    }
}
