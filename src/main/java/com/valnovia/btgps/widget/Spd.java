/*
 * Shows a speed tile whose holder listens on the default EventBus for location events while bound.
 * bindView registers the holder and shows the label with a placeholder value. Each LocationEvent
 * carrying m_loc_spd replaces the value with the speed passed through FloatFormatter.format with
 * 1. unbindView unregisters and restores the placeholder.
 */
package com.valnovia.btgps.widget;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valnovia.btgps.R;
import com.valnovia.btgps.util.AppEvents;
import com.valnovia.btgps.util.FloatFormatter;
import com.mikepenz.fastadapter.FastAdapter;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Spd extends WidgetItem {

    public Spd() {
    }

    public class ViewHolder extends FastAdapter.ViewHolder<Spd> {

        @BindView(R.id.widget_spd_tv1) TextView tv1;
        @BindView(R.id.widget_spd_tv2) TextView tv2;

        public ViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }

        /**
         * Delivered on the main thread, so setting text here is allowed. Events without the key
         * leave the last shown speed.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventLocation(AppEvents.LocationEvent event) {
            if (event.bundle.containsKey("m_loc_spd")) {
                float v = event.bundle.getFloat("m_loc_spd");
                tv2.setText(FloatFormatter.format(v, 1));
            }
        }

        @Override
        public void bindView(Spd spd, List<Object> list) {
            // The isRegistered check keeps a second bind without an unbind from registering twice,
            // which EventBus rejects.
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this);

            tv1.setText(R.string.generic_spd);
            tv2.setText(R.string.generic_empty_data);
        }

        @Override
        public void unbindView(Spd spd) {
            if (EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().unregister(this);
            tv2.setText(R.string.generic_empty_data);
        }
    }

    @Override
    public int getSpanSize() {
        return super.getSpanSize();
    }

    @Override
    public int getType() {
        return 8;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.widget_spd;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }
}
