/*
 * ViewPager calls transformPage for every page at each scroll step with its offset from the
 * current page: 0 centred, -1 one page left, 1 one page right. Pages from -1 to 0 are reset to
 * their plain state, pages between 0 and 1 take alpha, counter-translation and scale from the
 * offset, and all others are hidden.
 */
package com.valnovia.btgps.widget.pager;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Wizard page animation: the page moving to the left slides as usual, the page on the right stays
 * in place behind it, fading out and shrinking towards MIN_SCALE.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        // Only alpha is set here, so an off-screen page keeps the translation and scale it last
        // had until it returns.
        if (position <= -1f || position >= 1f) {
            // off screen
            page.setAlpha(0f);
        } else if (position <= 0f) {
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            // counter the pager's own offset so the page stays centred while it fades
            page.setAlpha(1f - position);
            page.setTranslationX(page.getWidth() * -position);
            // Runs linearly from 1 at position 0 to MIN_SCALE at 1, e.g. position 0.5 gives 0.75 +
            // 0.25 * 0.5 = 0.875.
            float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
