package com.valnovia.btgps;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
    /**
     * Delay in milliseconds before a page retries its post-attach work while the fragment
     * is not yet added.
     */
    public int retryDelay = 100;
    private boolean userVisible = false;
    private int position = 0;
    public void setPosition(int position) {
        this.position = position;
    }
    public int getPosition() {
        return position;
    }
    public boolean getUserVisible() {
        return userVisible;
    }
    public void setUserVisible(boolean userVisible) {
        this.userVisible = userVisible;
    }

    public String getTitle() {
         return null;
    }

    /**
     * Scroll state of the pager (ViewPager.SCROLL_STATE_*), passed on by MainActivity to the page
     * shown. Pages that react to it override this.
     */
    public void onScrollStateChanged(int state) {
    }

}
