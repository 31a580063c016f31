/*
 * Draws a thin coloured bar beside the selected tab of a TabNav and slides it between tabs. The
 * first selectTab posts moveIndicator, which places the bar at once. Later selections post
 * animateToSelected, which slides the bar's top edge. Both compute bounds from the tab view's
 * edges and invalidate so onDraw paints the rectangle. setTabNav must come before any selection.
 */
package com.valnovia.btgps.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.provider.Settings;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.valnovia.btgps.ApplicationMain;
import com.valnovia.btgps.R;
import com.valnovia.btgps.util.DialogUtils;
import com.valnovia.btgps.util.Logger;

/**
 * Represents an indicator on the TabNav
 */
class TabIndicator extends FrameLayout {

    private final static Logger log = ApplicationMain.getLogger(); //Logger
    /**
     * Static, so all instances share it; each init overwrites it with the system animator duration
     * scale, default 1.0.
     */
    private static float animatorScale;
    RectF bounds = new RectF();
    private TabNav tabNav;
    private Paint paint;
    private float indicatorWidth = 0;
    private float indicatorHeight = 0;
    private ValueAnimator animator;
    private int selectedIndex = -1; //no: -1
    private boolean rightAligned = true;

    public TabIndicator(Context context) {
        this(context, null, 0, 0);
    }

    public TabIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * WARNING: Must run on view thread
     */
    public void moveIndicator(int tabIdx) {
        // Stored before the tab lookup, so when no tab is found the index is still updated while
        // the bar stays where it was.
        selectedIndex = tabIdx;
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        TabNav.Tab tab = tabNav.getTab(tabNav.getReverseIndex(selectedIndex));
        if (tab == null) {
            return; //do not change indicator
        }
        indicatorHeight = tab.view.getHeight();
        // With indicatorWidth 8 px and a tab right edge at 300, the bar spans 292 to 300; left
        // alignment would span left to left plus 8.
        if (rightAligned) {
            bounds.right = tab.view.getRight();
            bounds.left = bounds.right - indicatorWidth;
        } else {
            bounds.left = tab.view.getLeft();
            bounds.right = bounds.left + indicatorWidth;
        }
        bounds.top = tab.view.getTop();
        bounds.bottom = bounds.top + indicatorHeight;
        invalidate();
    }

    public void selectTab(final int tabIndex) {
        // The first selection has no earlier position to slide from, so the bar jumps. Posting
        // runs the work on the UI thread, as moveIndicator requires.
        if (selectedIndex == -1) {
            TabNav.Tab tab = tabNav.getTab(tabIndex);
            tab.view.post(new Runnable() {
                @Override
                public void run() {
                    moveIndicator(tabIndex);
                }
            });
            //just update instantly
        } else {
            TabNav.Tab tab = tabNav.getTab(tabIndex);
            tab.view.post(new Runnable() {
                @Override
                public void run() {
                    selectedIndex = tabIndex;
                    animateToSelected();
                }
            });

        }
    }

    public void setTabNav(TabNav tabNav) {
        this.tabNav = tabNav;
    }

    private void init() {
        // A FrameLayout skips onDraw by default, so without this the bar would never be painted.
        setWillNotDraw(false); //toggle onDraw() call
        indicatorWidth = DialogUtils.dpToPx(getContext(), 4.0F);
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.primary, null));
        animatorScale = Settings.Global.getFloat(getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1.0F);
        //force initial draw
        invalidate();
    }

    private void animateToSelected() {
        if (selectedIndex == -1) {
            return; //no: -1
        }
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        // Same tab lookup and horizontal placement as moveIndicator; only the vertical position is
        // animated.
        TabNav.Tab tab = tabNav.getTab(tabNav.getReverseIndex(selectedIndex));
        if (tab == null) {
            return;
        }
        indicatorHeight = tab.view.getHeight();
        if (rightAligned) {
            bounds.right = tab.view.getRight();
            bounds.left = bounds.right - indicatorWidth;
        } else {
            bounds.left = tab.view.getLeft();
            bounds.right = bounds.left + indicatorWidth;
        }
        // Slides the top edge from where the bar is now to the new tab's top. The height is
        // switched first, so bottom follows top on each frame.
        animator = ValueAnimator.ofFloat(bounds.top, tab.view.getTop());
        // An animator scale of 0.5 gives 100 ms, and 0 makes the move instant.
        animator.setDuration((long) (200 * animatorScale));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                bounds.top = (float) animation.getAnimatedValue();
                bounds.bottom = bounds.top + indicatorHeight;
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is painted until a selection has placed the bar.
        if (selectedIndex != -1) { //no: -1
            canvas.drawRect(bounds, paint);
        }
    }
}
