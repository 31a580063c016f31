/*
 * A frame layout that builds a vertical column of clickable icon tabs with a TabIndicator
 * overlaid, and tracks which tab is selected. Its column, indicator and internal click listener
 * are made only in onFinishInflate, so it must be inflated from XML before addTab or
 * getTabIndicator is used. A tab click goes through the internal listener, which records the
 * selection and forwards it to the listener set by setOnTabSelectedListener. setSelectedTabPos
 * records the selection and moves the indicator without notifying. PageChangeListener forwards
 * ViewPager page changes to the indicator.
 */
package com.valnovia.btgps.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.valnovia.btgps.ApplicationMain;
import com.valnovia.btgps.R;

import java.util.ArrayList;

public class TabNav extends FrameLayout {

    static {
        // Calls ApplicationMain.getInstance() once when the class loads and discards the result.
        ApplicationMain.getInstance();
    }

    /**
     * Outside receiver of tab clicks. While it is null, clicks are dropped and selectedTab is left
     * unchanged.
     */
    private OnTabSelectedListener tabSelectedListener;
    private TabIndicator indicator;
    /**
     * Every accessor locks on this list itself; tabContainer and the indicator are not guarded.
     */
    private ArrayList<Tab> tabs = new ArrayList<Tab>();
    private OnTabSelectedListener tabClickListener;
    private LinearLayout tabContainer;
    private Tab selectedTab;

    public TabNav(Context context) {
        this(context, null, 0, 0);
    }

    public TabNav(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0, 0);
    }

    public TabNav(Context context, AttributeSet attributeSet, int defStyleAttr) {
        this(context, attributeSet, defStyleAttr, 0);
    }

    public TabNav(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        // FrameLayout skips drawing callbacks by default, and clearing this flag lets them run.
        this.setWillNotDraw(false);
    }

    /**
     * The index is taken inside the lock so a concurrent add cannot change it. The view is added
     * to the column afterwards, outside the lock.
     */
    public int addTab(Drawable icon) {
        Tab tab = this.newTab();
        tab.setIcon(icon);
        int pos;
        synchronized (this.tabs) {
            this.tabs.add(tab);
            pos = this.tabs.size() - 1;
        }
        this.tabContainer.addView(tab.view);
        return pos;
    }

    public Tab getTab(int pos) {
        synchronized (this.tabs) {
            return this.tabs.get(pos);
        }
    }

    private Tab newTab() {
        Tab tab = new Tab(this.tabClickListener);
        tab.inflate(null, R.layout.tab_nav_item);
        return tab;
    }

    public int getTabCount() {
        synchronized (this.tabs) {
            return this.tabs.size();
        }
    }

    public TabIndicator getTabIndicator() {
        return this.indicator;
    }

    /**
     * Maps an index counted from the end: with 4 tabs, 0 gives 3 and 3 gives 0. There is no range
     * check, so 5 gives -2.
     */
    public int getReverseIndex(int index) {
        synchronized (this.tabs) {
            return this.tabs.size() - index - 1;
        }
    }

    /**
     * Finds the selected tab by identity. Returns -1 when none has been selected yet or the
     * selected tab is not in the list.
     */
    public int getSelectedTabPos() {
        synchronized (this.tabs) {
            int pos = 0;
            while (true) {
                if (pos < this.tabs.size()) {
                    if (this.tabs.get(pos) != this.selectedTab) {
                        ++pos;
                        continue;
                    }
                    return pos;
                }
                return -1;
            }
        }
    }

    public int indexOfTab(Tab target) {
        synchronized (this.tabs) {
            for (int i = 0; i < this.tabs.size(); ++i) {
                if (this.tabs.get(i) == target) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * The column is added before the indicator, so the indicator is drawn on top of the tabs.
     */
    void initViews() {
        LinearLayout layout = new LinearLayout(this.getContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        this.tabContainer = layout;
        this.addView(layout);
        TabIndicator tabIndicator = new TabIndicator(super.getContext());
        this.indicator = tabIndicator;
        tabIndicator.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tabIndicator.setTabNav(this);
        this.addView(tabIndicator);
        this.tabClickListener = new OnTabSelectedListener() {
            public void onTabSelected(Tab selected) {
                if (tabSelectedListener == null) {
                    return;
                }
                selectedTab = selected;
                tabSelectedListener.onTabSelected(selected);
            }
        };
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.initViews();
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.tabSelectedListener = listener;
    }

    /**
     * Does not call the outside listener. An out-of-range pos throws from getTab before the
     * indicator moves.
     */
    public void setSelectedTabPos(int pos) {
        this.selectedTab = this.getTab(pos);
        this.indicator.moveIndicator(pos);
    }

    public class Tab implements OnClickListener {

        OnTabSelectedListener listener;
        View view;

        Tab(OnTabSelectedListener listener) {
            this.listener = listener;
        }

        /**
         * A null inflater falls back to the system service of the nav's context. With a null
         * parent, the item root's layout attributes are dropped, and the column gives the view
         * default params when it is added.
         */
        void inflate(LayoutInflater inflater, int layoutRes) {
            if (inflater == null) {
                inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            this.view = inflater.inflate(layoutRes, null);
            this.view.setOnClickListener(this);
            this.view.setClickable(true);
        }

        public void onClick(View v) {
            if (this.listener == null) {
                return;
            }
            this.listener.onTabSelected(this);
        }

        /**
         * Called right after inflate in newTab; without a view the call does nothing.
         */
        void setIcon(Drawable icon) {
            if (this.view == null) {
                return;
            }
            ((ImageView) this.view.findViewById(R.id.tab_nav_item_image)).setImageDrawable(icon);
        }
    }

    public static class PageChangeListener
            implements ViewPager.OnPageChangeListener {

        private final TabIndicator indicator;
        /**
         * Starts true. The first scroll callback at a zero pixel offset selects that page on the
         * indicator and clears the flag, so the indicator matches the pager's starting page before
         * any page-selected event.
         */
        volatile boolean initialScroll = true;

        public PageChangeListener(TabNav tabNav) {
            this.indicator = tabNav.getTabIndicator();
        }

        public void onPageScrollStateChanged(int state) {
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (this.indicator == null) {
                return;
            }
            if (this.initialScroll && positionOffsetPixels == 0) {
                this.initialScroll = false;
                this.onPageSelected(position);
            }
        }

        public void onPageSelected(int position) {
            if (this.indicator == null) {
                return;
            }
            // Nothing happens when the nav had no indicator yet at the time this listener was
            // made.
            this.indicator.selectTab(position);
        }
    }

    public interface OnTabSelectedListener {

        void onTabSelected(Tab selected);
    }

}
