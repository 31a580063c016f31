/*
 * Widget row that shows the name and address of one selected client. The owner sets selectedId and
 * a selection listener through chained setters. Each bound holder listens on the default EventBus
 * for ClientStatusEvent, which is delivered on a background thread. It checks the event's client
 * id against the bound row's selectedId under a lock, then posts the name and address to the UI
 * thread. Every bind resets the texts to placeholders and reports the current id to the listener.
 */
package com.valnovia.btgps.widget;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.valnovia.btgps.R;
import com.valnovia.btgps.util.AppEvents;

public class BtClientRow extends AbstractWidgetItem {

    /**
     * -1 means no client is selected. volatile because the async event handler reads it while the
     * setter may run on another thread. With -1 selected, an event whose bundle lacks m_c_id also
     * reads -1 and matches.
     */
    private volatile int selectedId = -1;

    /* callbacks */
    private ClientSelectListener listener = null;

    @Override
    public int getType() {
        return 100;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_widget_bt_client_row;
    }

    @Override
    public int getSpanSize() {
        return super.getSpanSize();
    }

    public int getSelectedId() {
        return selectedId;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        return new ViewHolder(view);
    }

    public interface ClientSelectListener {
        void onClientSelected(int clientId);
    }


    /**
     * Returns this so calls can be chained; the listener is first called on the next bind.
     */
    public BtClientRow setListener(ClientSelectListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Takes effect for the next event, because the handler reads the bound row's field each time.
     */
    public BtClientRow setSelectedId(int selectedId) {
        this.selectedId = selectedId;
        return this;
    }


    public class ViewHolder extends com.mikepenz.fastadapter.FastAdapter.ViewHolder<BtClientRow> {


        TextView tvl;
        TextView tv1;
        TextView tv3;

        /**
         * Guards row between bindView and unbindView on the UI thread and the handler on the
         * EventBus background thread.
         */
        private Object lock = new Object();
        private BtClientRow row;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        /**
         * ASYNC delivery runs on a background thread, so the view changes below are posted to
         * tvl's message queue instead of being made here.
         */
        @Subscribe(threadMode = ThreadMode.ASYNC)
        public void onBtClientStatus(AppEvents.ClientStatusEvent event) {
            final Bundle b = event.bundle;
            if (b == null) return;
            final int clientId = b.getInt("m_c_id", -1);
            synchronized (lock) {
                // Drops events that arrive while no row is bound, and events for any client other
                // than the row's selection.
                if (row == null || clientId != row.selectedId) return;
            }
            final String name = b.getString("m_c_name");
            final String address = b.getString("m_c_adr");
            if (tvl == null) return;
            // name and address are captured as final locals before posting, so the Runnable sets
            // the values read from this event.
            tvl.post(new Runnable() {
                @Override
                public void run() {
                    tv1.setText(name);
                    tv3.setText(address);
                }
            });
        }


        @Override
        public void bindView(BtClientRow item, List<Object> payloads) {
            synchronized (lock) {
                // Set on bind and cleared in unbindView, under the same lock.
                this.row = item;
            }
            if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
            tvl.setText(R.string.widget_bt_client_row_id_info);
            tv1.setText(R.string.widget_item_default_text);
            tv3.setText(R.string.widget_item_default_text);
            // The bound item's listener is told its selected id on every bind, including -1.
            if (item.listener != null) item.listener.onClientSelected(item.selectedId);
        }

        @Override
        public void unbindView(BtClientRow item) {
            // Unregisters first so no new events arrive, then clears row under the lock so a
            // handler already running sees null and returns.
            if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
            synchronized (lock) {
                this.row = null;
            }
        }


        class CompTvEt {
            TextView tv;
            EditText et;
        }


    }
}
