/*
 * Binds status widget holders, unbinds them and binds them again, and checks that each binding
 * works like the first. The heading widget must still follow compass accuracy after a rebind. The
 * satellite list must forward a touch to its card exactly once, however often it was bound.
 * Compass readings reach the widgets as events posted on the default EventBus.
 */
package com.valnovia.btgps.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;

import com.valnovia.btgps.util.AppEvents;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Status widget holders bound again, as the status page's grid does on a refresh and after
 * scrolling a widget out and back.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusWidgetsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void headingColorReturnsAfterTheHolderIsBoundAgain() throws Exception {
        Hdg item = new Hdg();
        Hdg.ViewHolder holder = (Hdg.ViewHolder) item.getViewHolder(inflate(item.getLayoutRes()));
        // The text color before any reading, used for comparison below.
        int normal = holder.tv2.getCurrentTextColor();
        holder.bindView(item, new ArrayList<>());
        // Medium accuracy must change the color. High accuracy after the rebind must restore it,
        // which only happens if the rebound holder still receives events.
        compass(SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
        assertNotEquals(normal, holder.tv2.getCurrentTextColor());
        holder.unbindView(item);
        holder.bindView(item, new ArrayList<>());
        compass(SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        assertEquals(normal, holder.tv2.getCurrentTextColor());
        holder.unbindView(item);
    }

    @Test
    public void satelliteListPassesEachTouchToTheCardOnce() {
        SatList item = new SatList();
        SatList.ViewHolder holder = (SatList.ViewHolder) item.getViewHolder(inflate(item.getLayoutRes()));
        final int[] touches = {0};
        // Swapped in before binding, so the list's touch forwarding goes to this counting card;
        // returning false leaves the event unhandled.
        holder.cv = new CardView(app) {
            @Override
            public boolean onTouchEvent(MotionEvent e) {
                touches[0]++;
                return false;
            }
        };
        holder.bindView(item, new ArrayList<>());
        // Bound twice without unbinding, then unbound and bound once more; forwarding that stacked
        // with each bind would count more than one touch.
        holder.bindView(item, new ArrayList<>());
        holder.unbindView(item);
        holder.bindView(item, new ArrayList<>());
        // A down event at (1, 1), time 0, dispatched to the list.
        holder.rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(1, touches[0]);
        holder.unbindView(item);
    }

    // ---------------------------------------------------------------------------------------

    private View inflate(int layout) {
        // The FrameLayout supplies layout parameters; the view is not attached to it.
        return LayoutInflater.from(app).inflate(layout, new FrameLayout(app), false);
    }

    /** A compass reading with the given accuracy, past the widget's 250 ms limit on updates. */
    private static void compass(int accuracy) throws InterruptedException {
        Thread.sleep(300);
        AppEvents.CompassEvent event = new AppEvents.CompassEvent();
        event.bundle = new Bundle();
        event.bundle.putInt("m_compass_acc", accuracy);
        event.bundle.putFloat("m_compass_hdg", 90f);
        EventBus.getDefault().post(event);
    }
}
