/*
 * Shows the compass accuracy as text in a card two spans wide. While bound, its ViewHolder is
 * subscribed to the default EventBus. onEventCompass sets no thread mode, so it runs on the
 * posting thread and applies the 250 ms throttle there. It then posts the text change to tv2's UI
 * thread.
 */
package com.valnovia.btgps.widget;

import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.valnovia.btgps.R;
import com.valnovia.btgps.util.AppEvents;
import com.mikepenz.fastadapter.FastAdapter;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MagAcc extends WidgetItem {

  @Override
  public RecyclerView.ViewHolder getViewHolder (View v) {
    return new ViewHolder(v);
  }

  @Override
  public int getType () {
    return 13;
  }

  @Override
  public int getLayoutRes () {
    return R.layout.magnetic_heading;
  }

  @Override
  public int getSpanSize () {
    return 2;
  }

  public class ViewHolder extends FastAdapter.ViewHolder<MagAcc> {

    TextView tv1;

    TextView tv2;

    public ViewHolder (View v) {
      super(v);
      ButterKnife.bind(this, v);
    }

    @Override
    public void bindView (MagAcc item, List<Object> list) {
      if (!EventBus.getDefault().isRegistered(this))
        EventBus.getDefault().register(this);

      tv1.setText(R.string.widget_label_magnetic_acc);
      tv2.setText(R.string.widget_na);
    }

    @Override
    public void unbindView (MagAcc item) {
      if (EventBus.getDefault().isRegistered(this))
        EventBus.getDefault().unregister(this);
      tv2.setText(R.string.widget_na);
    }

    private long lastUpdate = 0;

    @Subscribe
    public void onEventCompass (AppEvents.CompassEvent event) {
      // lastUpdate is read and written on the posting thread, before the post. An event within 250
      // ms of the last accepted one is dropped, so for events at 1000 and 1200 only the first
      // changes the text.
      if (System.currentTimeMillis() - lastUpdate < 250) return;
      lastUpdate = System.currentTimeMillis();
      tv2.post(new Runnable() {
        @Override
        public void run() {
          Bundle extras = event.bundle;

          // compass accuracy status indicator
          if (extras.containsKey("m_compass_acc")) {
            int acc = extras.getInt("m_compass_acc");
            // LOW, MEDIUM and HIGH each get their own string. UNRELIABLE and any other value fall
            // through to the unreliable text.
            switch (acc) {
              case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                tv2.setText(R.string.accuracy_low);
                break;
              case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                tv2.setText(R.string.accuracy_medium);
                break;
              case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                tv2.setText(R.string.accuracy_high);
                break;
              default:
                tv2.setText(R.string.accuracy_unreliable);
                break;
            }
          }
        }
      });
    }
  } // end ViewHolder
}
