/*
 * Base for widget items, with a shared volatile RemoteService reference and a factory that builds
 * an item from a numeric module id.
 */
package com.valnovia.btgps.widget;

import com.valnovia.btgps.RemoteService;

public abstract class WidgetItem extends AbstractWidgetItem {
    volatile public static RemoteService appInstance = null;

    /**
     * Ids 1 to 13 each map to one concrete item type; any other id, including 0 or negatives,
     * returns null, so callers must check.
     */
    public static WidgetItem create(int modId) {
        switch (modId) {
            case 1:
                return new Test();
            case 2:
                return new Hdg();
            case 3:
                return new Hdt();
            case 4:
                return new Lat();
            case 5:
                return new Lon();
            case 6:
                return new Alt();
            case 7:
                return new Accuracy();
            case 8:
                return new Spd();
            case 9:
                return new Dop();
            case 10:
                return new SatCount();
            case 11:
                return new SatList();
            case 12:
                return new SatView();
            case 13:
                return new MagAcc();
            default:
                return null;
        }
    }
}
