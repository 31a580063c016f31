package com.valnovia.btgps.widget;

public abstract class AbstractWidgetItem extends com.mikepenz.fastadapter.items.AbstractItem {

    /**
     * span size of the item
     */
    public int getSpanSize() {
        // Default width of one span unit. Test keeps this value.
        return 1;
    }

}
