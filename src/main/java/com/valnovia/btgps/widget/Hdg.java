/*
 * Shows the magnetic heading in a dashboard card and tints the value by compass accuracy. The
 * ViewHolder subscribes itself to the default EventBus in bindView and unsubscribes in unbindView,
 * so a card receives CompassEvents between bind and unbind. In that window onEventCompass runs on
 * the main thread and reads the event's Bundle. It recolors tv2 from the accuracy entry and writes
 * the heading through FloatFormatter.
 */
package com.valnovia.btgps.widget;

import android.content.res.ColorStateList;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.valnovia.btgps.R;
import com.valnovia.btgps.util.AppEvents;
import com.valnovia.btgps.util.FloatFormatter;
import com.mikepenz.fastadapter.FastAdapter;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Hdg extends WidgetItem {

  @Override
  public RecyclerView.ViewHolder getViewHolder (View v) {
    return new ViewHolder(v);
  }

  @Override
  public int getType () {
    return 2;
  }

  @Override
  public int getLayoutRes () {
    return R.layout.magnetic_heading;
  }

  @Override
  public int getSpanSize () {
    return super.getSpanSize();
  }

  public class ViewHolder extends FastAdapter.ViewHolder<Hdg> {

    CardView cv;

    TextView tv1;

    TextView tv2;

    public ViewHolder (View v) {
      super(v);
      ButterKnife.bind(this, v);
    }

    @Override
    public void bindView (Hdg item, List<Object> list) {

      // EventBus rejects a second register of the same subscriber, and bindView can run again on a
      // holder that is still registered. This check keeps a rebind from throwing.
      if (!EventBus
              .getDefault()
              .isRegistered(this))
        EventBus
                .getDefault()
                .register(this);

      tv1.setText(R.string.widget_label_heading_magnetic);
      tv2.setText(R.string.widget_na);
      // Captured on the first bind, before any tint; the accuracy branches below restore it.
      if (defaultTextColor == null) defaultTextColor = tv2.getTextColors();
    }

    @Override
    public void unbindView (Hdg item) {
      if (EventBus
              .getDefault()
              .isRegistered(this))
        EventBus
                .getDefault()
                .unregister(this);
      // Resetting to the not-available text keeps a recycled card from showing the last heading
      // before a new event arrives.
      tv2.setText(R.string.widget_na);
    }

    private ColorStateList defaultTextColor;
    /**
     * Time of the last event shown. Starting at 0 lets the first event always pass the throttle.
     */
    private long lastUpdate = 0;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventCompass (AppEvents.CompassEvent event) {
      // Drops any event that arrives within 250 ms of the last shown one. For example, if one is
      // shown at 1000, an event at 1100 is skipped (100 < 250) and one at 1260 is shown. A skipped
      // event's accuracy and heading are lost, not deferred.
      if (System.currentTimeMillis() - lastUpdate < 250) return;
      lastUpdate = System.currentTimeMillis();

      Bundle extras = event.bundle;

      // compass accuracy status indicator
      if (extras.containsKey("m_compass_acc")) {
        int acc = extras.getInt("m_compass_acc");

        switch (acc) {
          case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
            tv2.setTextColor(defaultTextColor);
            break;
          case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
          case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
            // Low and medium accuracy get the tint; high and unknown statuses restore the captured
            // color.
            tv2.setTextColor(ContextCompat.getColor(tv2.getContext(), R.color.colorCompass));
            break;
          default:
            tv2.setTextColor(defaultTextColor);
            break;
        }
      } else {
        // Without an accuracy entry, the value gets the platform's primary light-theme text color
        // rather than the captured default. Comparing first skips the setTextColor call when the
        // view already has that color.
        final int primaryTextColor = ContextCompat.getColor(tv2.getContext(), android.R.color.primary_text_light);
        if (tv2.getCurrentTextColor() != primaryTextColor)
          tv2.setTextColor(primaryTextColor);
      }

      if (extras.containsKey("m_compass_hdg")) {
        final float hdg = extras.getFloat("m_compass_hdg");
        tv2.setText(FloatFormatter.format(hdg, 1));
      }

    }
  } // end ViewHolder
}
