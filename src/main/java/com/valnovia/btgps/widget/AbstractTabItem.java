/*
 * Abstract tab item base holding volatile enabled and hidden flags, both false initially, plus a
 * shared RemoteService reference.
 */
package com.valnovia.btgps.widget;

import com.valnovia.btgps.RemoteService;

public abstract class AbstractTabItem extends AbstractWidgetItem {
    volatile static RemoteService appInstance = null;
    public volatile boolean enabled = false;
    public volatile boolean hidden = false;

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
