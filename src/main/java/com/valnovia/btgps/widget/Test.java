package com.valnovia.btgps.widget;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.valnovia.btgps.util.AppEvents;

import java.util.List;

/**
 * Grid widget item that shows a "Heading" label and the latest compass heading value.
 */
public class Test extends WidgetItem {


    @Override
    public int getLayoutRes() {
        return 2131427491;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public int getSpanSize() {
        return super.getSpanSize();
    }

    @Override
    public RecyclerView.d0 createViewHolder(View v) {
        return new ViewHolder(v);
    }


    class ViewHolder extends com.mikepenz.fastadapter.b_2.e_2<Test> {


        TextView tv1;
        TextView tv2;

        public ViewHolder(View v) {
            super(v);
            ButterKnife.a(this, v);
        }

        /**
         * called when a compass event is received
         */
        @org.greenrobot.eventbus.m
        public void onEventCompass(AppEvents.CompassEvent event) {
            Bundle bundle = event.bundle;
            if (bundle.containsKey("m_compass_hdg")) {
                float value = bundle.getFloat("m_compass_hdg");
                // Shows the raw float, e.g. 123.5f becomes "123.5". Events without the
                // "m_compass_hdg" key leave the current text unchanged.
                tv2.setText(String.valueOf(value));
            }

        }

        @Override
        public void bindView(Test item, List<Object> payloads) {
            if (!org.greenrobot.eventbus.c_2.d().a(ViewHolder.this))
                org.greenrobot.eventbus.c_2.d().c(ViewHolder.this);
            // "---" stays as a placeholder until the first heading arrives after binding.
            tv1.setText("Heading");
            tv2.setText("---");

        }

        @Override
        public void unbindView(Test item) {
            if (org.greenrobot.eventbus.c_2.d().a(ViewHolder.this))
                org.greenrobot.eventbus.c_2.d().d(ViewHolder.this);
            // Resets to the placeholder so a recycled holder never shows a stale heading from an
            // earlier bind.
            tv2.setText("---");
        }
    }
}
