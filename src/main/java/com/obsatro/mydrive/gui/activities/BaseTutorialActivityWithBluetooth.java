package com.obsatro.mydrive.gui.activities;

import android.content.Context;
import android.content.Intent;

import com.obsatro.mydrive.applink.ApplinkService;

/**
 * Tutorial about the link with the car: the applink service is bound while the screen is shown,
 * so the phone can be found by the car while the user follows the steps.
 */
public abstract class BaseTutorialActivityWithBluetooth extends BaseTutorialActivity {

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, ApplinkService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        unbindService(mConnection);
        super.onStop();
    }
}
