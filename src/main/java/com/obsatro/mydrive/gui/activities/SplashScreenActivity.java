/*
 * Shows the splash layout and fades it in with the alpha animation whenever the window gains
 * focus. startNextActivity runs once the animation ends. onCreate also stores a true preference
 * flag asking for the map to resume from the splash.
 */
package com.obsatro.mydrive.gui.activities;

import android.os.Bundle;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.obsatro.mydrive.MyDriveServices;
import com.obsatro.mydrive.R;

public class SplashScreenActivity extends SplashScreenActivityBase {

    private ViewGroup mSplashScreen;
    private Animation mAnimation;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        mSplashScreen = (ViewGroup) findViewById(R.id.splash);
        mAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha);
        mAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startNextActivity();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // commit writes synchronously and its boolean result is ignored. The flag is set again on
        // every creation of this activity.
        new MyDriveServices(this).getSharedPreferences().edit().putBoolean("PREFERENCE_RESUME_MAP_FROM_SPLASH", true).commit();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        // This fires on every focus gain, so returning to this window replays the fade and calls
        // startNextActivity again when it ends.
        if(hasFocus) {
            startFadeInAnimation();
        }
    }

    @SuppressWarnings("deprecation")
    private void startFadeInAnimation() {
        // Resetting first makes each replay start from the animation's beginning.
        mAnimation.reset();
        mSplashScreen.startAnimation(mAnimation);
    }
}
