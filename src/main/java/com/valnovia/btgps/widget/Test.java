/*
 * A grid item of type 1 that shows a label and the latest compass heading. Its ViewHolder binds
 * two text views through ButterKnife, and it subscribes to the default EventBus when bound and
 * unsubscribes when unbound, so only bound holders get compass events. Until an event arrives, the
 * value shows "---".
 */
package com.valnovia.btgps.widget;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.mikepenz.fastadapter.FastAdapter;

import com.valnovia.btgps.util.AppEvents;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class Test extends WidgetItem {


    @Override
    public int getLayoutRes() {
        return 2131427491;
    }

    @Override
    public int getType() {
        return 1;
    }

    /**
     * Passes the superclass value through unchanged.
     */
    @Override
    public int getSpanSize() {
        return super.getSpanSize();
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }


    public class ViewHolder extends FastAdapter.ViewHolder<Test> {


        TextView tv1;
        TextView tv2;

        public ViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }

        /**
         * called when a compass event is received
         */
        @Subscribe
        public void onEventCompass(AppEvents.CompassEvent event) {
            Bundle bundle = event.bundle;
            // Events without the heading key are ignored, leaving the previous text; a value of
            // 123.5 is shown as "123.5".
            if (bundle.containsKey("m_compass_hdg")) {
                float value = bundle.getFloat("m_compass_hdg");
                tv2.setText(String.valueOf(value));
            }

        }

        @Override
        public void bindView(Test item, List<Object> payloads) {
            // The isRegistered check stops a rebind of a holder that is already registered from
            // registering it twice, which EventBus rejects.
            if (!EventBus.getDefault().isRegistered(ViewHolder.this))
                EventBus.getDefault().register(ViewHolder.this);
            tv1.setText("Heading");
            tv2.setText("---");

        }

        @Override
        public void unbindView(Test item) {
            // The heading is reset so a reused holder does not show a stale value.
            if (EventBus.getDefault().isRegistered(ViewHolder.this))
                EventBus.getDefault().unregister(ViewHolder.this);
            tv2.setText("---");
        }
    }
}
