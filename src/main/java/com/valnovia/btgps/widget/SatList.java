/*
 * Shows the satellite table widget: a card whose inner RecyclerView lists one row per satellite
 * under a bold title row. bindView builds a fresh ItemAdapter and FastAdapter, seeds the
 * highlighted title row and registers the holder on the default EventBus. Each SatelliteEvent then
 * sorts the satellite list, grows or shrinks the rows to match it and hands satellite i to adapter
 * position i + 1. SatelliteRow keeps its satellite behind a lock, so its holder reads one
 * consistent object while it fills the signal, elevation, azimuth, flag image and status letters.
 */
package com.valnovia.btgps.widget;

import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.valnovia.btgps.service.GpsSatelliteInfo;
import com.valnovia.btgps.service.NmeaFormatter;
import com.valnovia.btgps.util.AppEvents;
import com.valnovia.btgps.util.FloatFormatter;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SatList extends WidgetItem {

    @Override
    public RecyclerView.ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    @Override
    public int getType() {
        // Type 11 sets this widget apart from SatView, which returns 12.
        return 11;
    }

    @Override
    public int getLayoutRes() {
        return 2131427490; // layout resource
    }


    @Override
    public int getSpanSize() {
        // Returns 4, the same span SatView returns.
        return 4;
    }

    /**
     * Keeps the inner list's adapters between events. Both stay null until the first bindView,
     * which is why onSatelliteUpdate checks them before doing anything.
     */
    public class ViewHolder extends FastAdapter.ViewHolder<SatList> {
        private ItemAdapter<SatelliteRow> itemAdapter;
        private FastAdapter<SatelliteRow> fastAdapter;
        private RecyclerView.OnItemTouchListener touchListener;
        CardView cv;
        TextView tv1;
        RecyclerView rv;


        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }


        /**
         * Runs on the main thread because it changes adapter contents and views. When the bundle
         * lacks the key, the rows keep their satellites, but the adapter is still told to redraw.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onSatelliteUpdate(AppEvents.SatelliteEvent event) {
            if (itemAdapter == null || fastAdapter == null) return;
            if (event.bundle.containsKey("m_loc_sat")) {
                List<GpsSatelliteInfo> sats = event.bundle.getParcelableArrayList("m_loc_sat");
                // sort sats
                Collections.sort(sats, GpsSatelliteInfo.orderComparator);

                int satCount = sats.size(); // event src sat list
                int itemCount = itemAdapter.getAdapterItemCount(); // adapter item list
                // diff is the number of data rows beyond the satellite count, and the 1 accounts
                // for the title row. Example: 5 items (title plus 4) and 2 satellites give 5 - 1 -
                // 2 = 2, so removeRange(3, 2) drops positions 3 and 4. With 1 item and 3
                // satellites, diff is -3 and the loop adds three rows.
                int diff = itemCount - 1 - satCount;
                if (diff > 0) {
                    // remove extra items, keeping the title row at position 0
                    itemAdapter.removeRange(itemCount - diff, diff);
                }
                else if (diff < 0) {
                    // add new items
                    for (int i = 0; i > diff; i--)
                        itemAdapter.add(new SatelliteRow());
                }
                // fill in adapter items
                for (int i = 0; i < itemAdapter.getAdapterItemCount(); i++) {
                    // After resizing, the item count equals the satellite count plus 1, so i - 1
                    // stays inside sats for every data position.
                    if (i == 0) continue; // skip header
                    // adapter position i holds satellite i - 1 because of the title row
                    itemAdapter.getAdapterItem(i).setSatellite(sats.get(i - 1));
                }

            }
            // Called on every event, even when no list arrived, so every row rebinds with its
            // current satellite.
            fastAdapter.notifyAdapterDataSetChanged();

        }

        @Override
        public void bindView(SatList item, List<Object> payloads) {
            // The isRegistered check matters because bindView can run again on the same holder,
            // and EventBus refuses to register one subscriber twice.
            if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
            // do binding
            tv1.setText(2131558720);
            // A new adapter pair on every bind drops the rows of any earlier bind. The list starts
            // empty until the title row below and the next SatelliteEvent fill it.
            itemAdapter = new ItemAdapter<>();
            fastAdapter = FastAdapter.with(itemAdapter);
            // set RV
            rv.setLayoutManager(new LinearLayoutManager(rv.getContext())); // layout manager
            rv.setAdapter(fastAdapter);
            // Passes each touch to the card as well. Returning false leaves scrolling and item
            // handling to the RecyclerView. The listener of an earlier bind is removed first.
            if (touchListener != null) rv.removeOnItemTouchListener(touchListener);
            rv.addOnItemTouchListener(touchListener = new RecyclerView.OnItemTouchListener() { // handle touch events
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    cv.onTouchEvent(e);
                    return false;
                }

                @Override
                public void onTouchEvent(RecyclerView rv, MotionEvent e) {

                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

                }
            });
            // Seeds the highlighted title row at position 0. onSatelliteUpdate relies on that row
            // when it subtracts 1 from the item count and skips index 0.
            if (itemAdapter.getAdapterItemCount() == 0) {
                SatelliteRow sr = new SatelliteRow();
                sr.highlighted = true;
                itemAdapter.add(sr);
            }

        }

        @Override
        public void unbindView(SatList item) {
            // Unregisters so that a recycled or detached holder stops receiving satellite events.
            if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        }
    }

    /**
     * One row of the inner list. It is either the title row (highlighted) or a data row showing
     * the satellite that onSatelliteUpdate last set.
     */
    public static class SatelliteRow extends AbstractItem {
        /**
         * Guards satellite so that setSatellite and the holder's bindView do not interleave. The
         * holder reads satellite many times in one bind, and the lock keeps it the same object
         * throughout.
         */
        final Object lock = new Object();
        volatile GpsSatelliteInfo satellite;
        volatile boolean highlighted = false;


        public SatelliteRow() {
        }

        public void setSatellite(GpsSatelliteInfo satellite) {
            synchronized (lock) {
                this.satellite = satellite;
            }
        }

        @Override
        public int getType() {
            // Returns 0 for title and data rows alike; bindView tells them apart by highlighted.
            return 0;
        }

        @Override
        public int getLayoutRes() {
            return 2131427477; // layout resource
        }

        @Override
        public RecyclerView.ViewHolder getViewHolder(View v) {
            return new ViewHolder(v);
        }


        protected static class ViewHolder extends FastAdapter.ViewHolder<SatelliteRow> {
            TextView azimuth;
            TextView elevation;
            TextView sv_id;
            TextView signal;
            TextView status_flags;
            TextView gnss_flag_header;
            ImageView gnss_flag;
            FrameLayout gnss_flag_layout;


            /**
             * Adds bold to the view's current typeface and returns the view, so the call chains
             * with setText.
             */
            private TextView setBold(TextView v) {
                v.setTypeface(v.getTypeface(), Typeface.BOLD);
                return v;
            }

            /**
             * Typeface.create with NORMAL derives a non-bold face from the current one, which
             * undoes setBold. Holders are recycled, so views that last showed the title row can
             * come back as a data row.
             */
            private TextView setNormal(TextView v) {
                v.setTypeface(Typeface.create(v.getTypeface(), Typeface.NORMAL));
                return v;
            }

            /**
             * Reused on every bind to build the status letters; setLength(0) empties it first.
             */
            StringBuilder statusBuilder = new StringBuilder();

            public ViewHolder(View view) {
                super(view);
                ButterKnife.bind(this, view);
            }


            @Override
            public void bindView(SatelliteRow item, List<Object> payloads) {

                // Title row: every column gets a bold header string, and the flag image and its
                // frame are hidden while the header text shows. Returning early skips all
                // satellite data.
                if (item.highlighted) {
                    setBold(sv_id).setText(2131558718);
                    setBold(gnss_flag_header).setText(2131558716);
                    gnss_flag_header.setVisibility(View.VISIBLE);
                    gnss_flag.setVisibility(View.GONE);
                    gnss_flag_layout.setVisibility(View.GONE);
                    setBold(signal).setText(2131558717);
                    setBold(elevation).setText(2131558714);
                    setBold(azimuth).setText(2131558713);
                    setBold(status_flags).setText(2131558715);
                    return;
                }
                // data row
                // non bold

                gnss_flag_header.setVisibility(View.GONE);
                // Visibility is reset on every data bind because these views may last have shown
                // the title row, which hid the image and frame.
                gnss_flag.setVisibility(View.VISIBLE);
                gnss_flag_layout.setVisibility(View.VISIBLE);

                // Clears bold left over from a title-row bind.
                setNormal(sv_id);
                setNormal(gnss_flag_header);
                setNormal(signal);
                setNormal(elevation);
                setNormal(azimuth);
                setNormal(status_flags);

                synchronized (item.lock) {
                    // With no satellite set yet, no text, image or flags are written.
                    if (item.satellite != null) {

                        // The shown id comes from NmeaFormatter.getSvid applied to the satellite.
                        sv_id.setText(String.valueOf(NmeaFormatter.getSvid(item.satellite)));

                        // the constellation type wins over the constellation unless it is 0
                        int constellation = item.satellite.getConstellationType() == 0
                                ? item.satellite.getConstellation()
                                : item.satellite.getConstellationType();
                        // Values 1 to 7 each select one flag image and make it visible. Any other
                        // value makes the image INVISIBLE, which, unlike GONE, keeps its space in
                        // the row. The visibility checks skip the setter when the state already
                        // matches.
                        switch (constellation) {
                            case 1:
                                gnss_flag.setImageResource(2131165331);
                                if (gnss_flag.getVisibility() != View.VISIBLE)
                                    gnss_flag.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                gnss_flag.setImageResource(2131165329);
                                if (gnss_flag.getVisibility() != View.VISIBLE)
                                    gnss_flag.setVisibility(View.VISIBLE);
                                break;
                            case 3:
                                gnss_flag.setImageResource(2131165328);
                                if (gnss_flag.getVisibility() != View.VISIBLE)
                                    gnss_flag.setVisibility(View.VISIBLE);
                                break;
                            case 4:
                                gnss_flag.setImageResource(2131165326);
                                if (gnss_flag.getVisibility() != View.VISIBLE)
                                    gnss_flag.setVisibility(View.VISIBLE);
                                break;
                            case 5:
                                gnss_flag.setImageResource(2131165322);
                                if (gnss_flag.getVisibility() != View.VISIBLE)
                                    gnss_flag.setVisibility(View.VISIBLE);
                                break;
                            case 6:
                                gnss_flag.setImageResource(2131165324);
                                if (gnss_flag.getVisibility() != View.VISIBLE)
                                    gnss_flag.setVisibility(View.VISIBLE);
                                break;
                            case 7:
                                gnss_flag.setImageResource(2131165325);
                                if (gnss_flag.getVisibility() != View.VISIBLE)
                                    gnss_flag.setVisibility(View.VISIBLE);
                                break;
                            default:
                                if (gnss_flag.getVisibility() != View.INVISIBLE)
                                    gnss_flag.setVisibility(View.INVISIBLE);
                        }

                        // Signal, elevation and azimuth each pass through FloatFormatter.format
                        // with 1 as its second argument.
                        signal.setText(FloatFormatter.format(item.satellite.getSnr(), 1));
                        elevation.setText(FloatFormatter.format(item.satellite.getElevation(), 1));
                        azimuth.setText(FloatFormatter.format(item.satellite.getAzimuth(), 1));
                        statusBuilder.setLength(0);
                        // Letters are appended in a fixed order: A for almanac, E for ephemeris, U
                        // for used in fix. A satellite with an almanac that is used in the fix but
                        // has no ephemeris shows AU; one with none of these shows an empty string.
                        if (item.satellite.hasAlmanac()) statusBuilder.append('A');
                        if (item.satellite.hasEphemeris()) statusBuilder.append('E');
                        if (item.satellite.isUsedInFix()) statusBuilder.append('U');
                        status_flags.setText(statusBuilder.toString());
                    }
                }

            }

            /**
             * Nothing to release; the row holder subscribes to nothing.
             */
            @Override
            public void unbindView(SatelliteRow item) {

            }
        }
    }
}
