/*
 * Stand-in for DrawablePageIndicator of the ViewPagerIndicator library's fork (not served by the
 * registry): a row of one drawable per page of a ViewPager, the active drawable at the current
 * page and the inactive one elsewhere, following the pager's page changes.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a centred row with one drawable per page of the attached ViewPager's adapter, spaced one
 * drawable width apart, with the active one at the current item; it redraws when a page is
 * selected and draws nothing before setDrawables and setViewPager.
 */
public class DrawablePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private Drawable mActive;
    private Drawable mInactive;
    private ViewPager mViewPager;

    public DrawablePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawables(int activeDrawableRes, int inactiveDrawableRes) {
        mActive = ContextCompat.getDrawable(getContext(), activeDrawableRes);
        mInactive = ContextCompat.getDrawable(getContext(), inactiveDrawableRes);
        requestLayout();
    }

    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        invalidate();
    }

    private int getPageCount() {
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = mActive == null ? 0 : mActive.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getPageCount();
        if (count == 0 || mActive == null) {
            return;
        }
        int size = mActive.getIntrinsicWidth();
        int left = (getWidth() - (2 * count - 1) * size) / 2;
        for (int page = 0; page < count; page++) {
            Drawable drawable = page == mViewPager.getCurrentItem() ? mActive : mInactive;
            int x = left + 2 * page * size;
            drawable.setBounds(x, getPaddingTop(), x + size, getPaddingTop() + drawable.getIntrinsicHeight());
            drawable.draw(canvas);
        }
    }

    @Override
    public void onPageSelected(int position) {
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
