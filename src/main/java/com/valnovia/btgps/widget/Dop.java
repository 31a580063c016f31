/*
 * Grid widget item that shows dilution-of-precision values joined by slashes. While bound, its
 * holder is registered on the default EventBus. On the main thread it rebuilds the text from the
 * event's double array in a StringBuffer that it reuses across events. Binding sets the label and
 * a placeholder, and unbinding unregisters the holder and restores the placeholder.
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
public class Dop extends WidgetItem {

    @Override
    public int getType() {
        return 9;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_widget_text;
    }

    @Override
    public int getSpanSize() {
        // Fixed at 2, where Alt and Accuracy, on the same layout, use the superclass value.
        return 2;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        return new ViewHolder(view);
    }

    public class ViewHolder extends FastAdapter.ViewHolder<Dop> {

        /**
         * Reused for every event and emptied with setLength(0) before each rebuild.
         */
        StringBuffer textBuffer = new StringBuffer();
        TextView tv1;
        TextView tv2;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }


        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventLocation(AppEvents.LocationEvent event) {
            if (event.bundle.containsKey("m_loc_dopa")) {
                textBuffer.setLength(0);
                // Each value is narrowed to float, formatted with one decimal place and followed
                // by a slash, and the trailing slash is then cut.
                double[] dop = event.bundle.getDoubleArray("m_loc_dopa");
                for (double value : dop) {
                    textBuffer.append(FloatFormatter.format((float) value, 1));
                    textBuffer.append("/");
                }
                // Assumes at least one value. With an empty array the buffer is empty here, and
                // deleteCharAt(-1) throws StringIndexOutOfBoundsException.
                textBuffer.deleteCharAt(textBuffer.length() - 1); // remove last divider
                // Three values get a placeholder fourth field, so the text reads a/b/c/---, while
                // four values give a/b/c/d. Other lengths get no padding.
                if (dop.length == 3) textBuffer.append("/---");
                tv2.setText(textBuffer.toString());
            }
        }


        @Override
        public void bindView(Dop item, List<Object> payloads) {
            // EventBus rejects a second registration of the same subscriber, hence the
            // isRegistered check before register.
            if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
            tv1.setText(R.string.info_dop);
            tv2.setText(R.string.widget_item_default_text);
        }

        @Override
        public void unbindView(Dop item) {
            if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
            tv2.setText(R.string.widget_item_default_text);
        }


    }
}
