/*
 * Cycles three dot views so exactly one is fully opaque and the others are dimmed, one step every
 * 300 ms. The step reposts itself on a main-looper Handler; start cancels any pending step, resets
 * to the first dot and runs a step at once, and stop cancels the pending one.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * Three waiting dots lit one after the other, from start until stop.
 */
public class ProgressAnimation {
    private static final long STEP_MILLIS = 300;
    private static final float DIM = 0.3f;

    private final ImageView[] mDots;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mLit;
    private final Runnable mStep = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < mDots.length; i++) {
                mDots[i].setAlpha(i == mLit ? 1f : DIM);
            }
            // The index advances after painting and wraps after the third dot, so the lit dot goes
            // 0, 1, 2, 0.
            mLit = (mLit + 1) % mDots.length;
            mHandler.postDelayed(this, STEP_MILLIS);
        }
    };

    public ProgressAnimation(Activity activity, ImageView dotA, ImageView dotB, ImageView dotC) {
        mDots = new ImageView[] {dotA, dotB, dotC};
    }

    public void start() {
        mHandler.removeCallbacks(mStep);
        mLit = 0;
        mStep.run();
    }

    public void stop() {
        mHandler.removeCallbacks(mStep);
    }
}
