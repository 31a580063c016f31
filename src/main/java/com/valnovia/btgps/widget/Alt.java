/*
 * Grid widget item that shows altitude from LocationEvent bundles. While bound, its holder is
 * registered on the default EventBus. It handles events on the main thread and writes the
 * formatted altitude into the value view. Binding sets the label and a placeholder, and unbinding
 * unregisters the holder and puts the placeholder back.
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
public class Alt extends WidgetItem {

    @Override
    public int getSpanSize() {
        return super.getSpanSize();
    }

    @Override
    public int getType() {
        return 6;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_widget_text;
    }


    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        return new ViewHolder(view);
    }

    public class ViewHolder extends FastAdapter.ViewHolder<Alt> {

        /**
         * Assigned by the binding class when ButterKnife.bind runs in the constructor.
         */
        TextView tv1;
        TextView tv2;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }


        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventLocation(AppEvents.LocationEvent event) {
            // Altitude is stored as a double and narrowed to float before one-decimal formatting.
            // Events lacking the key keep the previous text.
            if (event.bundle.containsKey("m_loc_alt")) {
                tv2.setText(FloatFormatter.format((float) event.bundle.getDouble("m_loc_alt"), 1));
            }
        }


        @Override
        public void bindView(Alt item, List<Object> payloads) {
            // Guarded because registering a subscriber EventBus already holds throws, and
            // rebinding without an unbind can happen.
            if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
            tv1.setText(R.string.info_altitude);
            tv2.setText(R.string.widget_item_default_text);
        }

        @Override
        public void unbindView(Alt item) {
            if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
            tv2.setText(R.string.widget_item_default_text);
        }


    }
}
