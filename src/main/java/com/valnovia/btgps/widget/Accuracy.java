/*
 * Grid widget item that shows location accuracy. When bound, its view holder registers on the
 * default EventBus and sets a fixed label and a placeholder value. While bound, LocationEvent
 * posts update the value on the main thread. Unbinding unregisters the holder and restores the
 * placeholder, so only holders on screen react to events.
 */
package com.valnovia.btgps.widget;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.mikepenz.fastadapter.FastAdapter;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.valnovia.btgps.R;
import com.valnovia.btgps.util.AppEvents;
import com.valnovia.btgps.util.FloatFormatter;

@SuppressWarnings("WeakerAccess")
public class Accuracy extends WidgetItem {

    @Override
    public int getSpanSize() {
        return super.getSpanSize();
    }

    @Override
    public int getType() {
        return 7;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_widget_text;
    }


    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        return new ViewHolder(view);
    }

    public class ViewHolder extends FastAdapter.ViewHolder<Accuracy> {

        /**
         * Filled by the binding class during ButterKnife.bind in the constructor, which is why
         * they are package-visible.
         */
        TextView tv1;
        TextView tv2;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }


        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventLocation(AppEvents.LocationEvent event) {
            // An event without the accuracy key leaves the shown value unchanged; a present value
            // is read as a float and formatted with one decimal place.
            if (event.bundle.containsKey("m_loc_accur")) {
                tv2.setText(FloatFormatter.format(event.bundle.getFloat("m_loc_accur"), 1));
            }
        }


        @Override
        public void bindView(Accuracy item, List<Object> payloads) {
            // The check is needed because EventBus throws when the same subscriber registers
            // twice, and a holder can be rebound.
            if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
            tv1.setText(R.string.info_accuracy);
            tv2.setText(R.string.widget_item_default_text);
        }

        @Override
        public void unbindView(Accuracy item) {
            // Unregistering stops a recycled holder from showing values for a position it no
            // longer displays.
            if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
            tv2.setText(R.string.widget_item_default_text);
        }


    }
}
