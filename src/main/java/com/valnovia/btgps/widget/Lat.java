/*
 * Shows the latitude in a card two spans wide. The ViewHolder subscribes to the default EventBus
 * only while bound. On each LocationEvent, delivered on the main thread, it formats the m_loc_lat
 * double with GpsTracker.formatCoordinate into the value view. Unlike the compass widgets, it
 * applies no rate limit.
 */
package com.valnovia.btgps.widget;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.valnovia.btgps.R;
import com.valnovia.btgps.service.GpsTracker;
import com.valnovia.btgps.util.AppEvents;
import com.mikepenz.fastadapter.FastAdapter;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Lat extends WidgetItem {

  @Override
  public RecyclerView.ViewHolder getViewHolder (View v) {
    return new ViewHolder(v);
  }

  @Override
  public int getType () {
    return 4;
  }

  @Override
  public int getLayoutRes () {
    return R.layout.magnetic_heading;
  }

  @Override
  public int getSpanSize () {
    return 2;
  }

  public class ViewHolder extends FastAdapter.ViewHolder<Lat> {

    TextView tv1;

    TextView tv2;

    public ViewHolder (View v) {
      super(v);
      ButterKnife.bind(this, v);
    }

    @Override
    public void bindView (Lat item, List<Object> list) {

      // Registration is guarded because bindView may run on a holder that is already registered,
      // and EventBus rejects a duplicate register.
      if (!EventBus
              .getDefault()
              .isRegistered(this))
        EventBus
                .getDefault()
                .register(this);

      tv1.setText(R.string.widget_label_location_latitude);
      tv2.setText(R.string.widget_na);
    }

    @Override
    public void unbindView (Lat item) {
      if (EventBus
              .getDefault()
              .isRegistered(this))
        EventBus
                .getDefault()
                .unregister(this);

      // Returns to not-available so a recycled card does not show an old position.
      tv2.setText(R.string.widget_na);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventLocation (AppEvents.LocationEvent event) {
      // A location event without m_loc_lat leaves the last shown latitude in place.
      Bundle extras = event.bundle;

      // Latitude
      if (extras.containsKey("m_loc_lat"))
        tv2.setText(GpsTracker
                .formatCoordinate(extras.getDouble("m_loc_lat"), 1));
    }
  } // end ViewHolder
}
