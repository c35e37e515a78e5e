/*
 * Supplies the About screen's version text: a short versionName, sent as soon as a callback binds,
 * and a longer build string, sent on request. Both strings are computed once in the constructor,
 * and every callback is posted through runOnUiThread.
 */
package com.obsatro.mydrive.gui.fragments.about;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obsatro.mydrive.BuildConfig;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.models.ViewModel;
import com.obsatro.mydrive.tomtomservices.datamodel.persistence.InAppPurchasePersistentDataImpl;
import com.obsatro.mydrive.tomtomservices.datamodel.persistence.InAppPurchasePesistentDataGetter;

public class AboutThisAppViewModel extends ViewModel<AboutThisAppViewModel.Callback> {


    public interface Callback extends ViewModel.Callback {
        void setAppVersion(String version);

    }

    private final String appVersion;
    private final String fullAppVersion;
    private Callback mCallback;

    public AboutThisAppViewModel(Context context) {

        // This literal is shown if the package manager cannot find the app's own package.
        String appVersion = "unknown";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        this.appVersion = appVersion;
        this.fullAppVersion = getFullAppVersion(context);
    }

    public void setFullAppVersion() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Guards against a request made before any callback has been bound.
                if (mCallback != null) {
                    mCallback.setAppVersion(fullAppVersion);
                }
            }
        });
    }

    /**
     * Joins parts with hyphens: build version, git revision, region resource, one of two
     * environment labels, then the nav cloud environment; e.g. version 1.0, revision abc, region
     * EU and a backend without the matched text give 1.0-abc-EU-Production- followed by the nav
     * cloud value.
     */
    private String getFullAppVersion(Context context) {
        StringBuilder fullAppVersionString = new StringBuilder(100);
        fullAppVersionString.
                append(BuildConfig.BUILD_VERSION).
                append("-").
                append(BuildConfig.GIT_REVISION);
        if (context != null) {
            final String flavour = context.getResources().getString(R.string.app_region);
            fullAppVersionString.
                    append("-").
                    append(flavour);
        }
        InAppPurchasePersistentDataImpl iapdata = InAppPurchasePesistentDataGetter.getWriter(context);
        String targetIAPBackend;
        // A stored getCsl value takes precedence over the create_account_url resource; the label
        // then depends only on whether the chosen URL contains the matched text, ignoring case.
        if (iapdata.getCsl().isPresent()) {
            targetIAPBackend = iapdata.getCsl().get();
        } else {
            targetIAPBackend = context.getString(R.string.create_account_url);
        }

        if (targetIAPBackend.toLowerCase().contains("solaris")) {
            fullAppVersionString.append("-Solaris");
        } else {
            fullAppVersionString.append("-Production");
        }
        fullAppVersionString.
                append("-").
                append(BuildConfig.NAVCLOUD_ENVIRONMENT);

        return fullAppVersionString.toString();

    }

    @Override
    protected void onUnbind() {

    }


    @Override
    protected void onBind(Callback callback) {
        // Kept so that setFullAppVersion can reach the view later; onBound and then the short
        // version reach the callback in that order on the UI thread.
        mCallback = callback;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onBound();
                callback.setAppVersion(appVersion);
            }
        });

    }
}
