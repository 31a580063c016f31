/*
 * Shows how many satellites are used in the fix out of all reported, such as 7/12. The ViewHolder
 * is registered on the default EventBus only while bound. On each SatelliteEvent, on the main
 * thread, it reads the m_loc_sat parcelable list and counts the entries whose isUsedInFix is true.
 * It then writes used/total into the value view.
 */
package com.valnovia.btgps.widget;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.valnovia.btgps.R;
import com.valnovia.btgps.service.GpsSatelliteInfo;
import com.valnovia.btgps.util.AppEvents;
import com.mikepenz.fastadapter.FastAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SatCount extends WidgetItem {

  @Override
  public RecyclerView.ViewHolder getViewHolder (View v) {
    return new ViewHolder(v);
  }

  @Override
  public int getType () {
    return 10;
  }

  @Override
  public int getLayoutRes () {
    return R.layout.magnetic_heading;
  }

  @Override
  public int getSpanSize () {
    return super.getSpanSize();
  }

  public class ViewHolder extends FastAdapter.ViewHolder<SatCount> {

    TextView tv1;

    TextView tv2;

    public ViewHolder (View v) {
      super(v);
      ButterKnife.bind(this, v);
    }

    @Override
    public void bindView (SatCount item, List<Object> list) {

      if (!EventBus
              .getDefault()
              .isRegistered(this))
        EventBus
                .getDefault()
                .register(this);

      tv1.setText(R.string.widget_label_sat_count);
      tv2.setText(R.string.widget_na);
    }

    @Override
    public void unbindView (SatCount item) {
      if (EventBus
              .getDefault()
              .isRegistered(this))
        EventBus
                .getDefault()
                .unregister(this);
      // Restores not-available so a recycled card shows no stale count.
      tv2.setText(R.string.widget_na);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSatelliteUpdate (AppEvents.SatelliteEvent event) {
      Bundle extras = event.bundle;

      // GPS SATELLITES
      if (extras.containsKey("m_loc_sat")) {
        ArrayList<GpsSatelliteInfo> sats = extras
                .getParcelableArrayList("m_loc_sat");

        // For example, 12 entries with 7 used in the fix give usedCount 7 and the text 7/12. An
        // empty list shows 0/0.
        int usedCount = 0;
        for (GpsSatelliteInfo gps_sat : sats)
          if (gps_sat.isUsedInFix()) usedCount++;

        // The builder is a holder field reused by every event, so clearing it first prevents
        // appending to text from earlier events.
        text.setLength(0);
        text.append(usedCount);
        text.append("/");
        text.append(sats.size());
        tv2.setText(text.toString());
      }
    }

    StringBuilder text = new StringBuilder();
  } // end ViewHolder
}
