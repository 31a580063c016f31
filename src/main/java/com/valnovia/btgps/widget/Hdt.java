/*
 * Shows the true heading in a card built from the same layout as the magnetic heading widget. Its
 * ViewHolder registers with the default EventBus on bind and unregisters on unbind. In between,
 * onEventCompass accepts at most one CompassEvent per 250 ms on the main thread and writes the
 * m_compass_hdt value through FloatFormatter.
 */
package com.valnovia.btgps.widget;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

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

public class Hdt extends WidgetItem {

  @Override
  public RecyclerView.ViewHolder getViewHolder (View v) {
    return new ViewHolder(v);
  }

  @Override
  public int getType () {
    return 3;
  }

  @Override
  public int getLayoutRes () {
    return R.layout.magnetic_heading;
  }

  @Override
  public int getSpanSize () {
    return super.getSpanSize();
  }

  public class ViewHolder extends FastAdapter.ViewHolder<Hdt> {

    TextView tv1;

    TextView tv2;

    public ViewHolder (View v) {
      super(v);
      ButterKnife.bind(this, v);
    }

    @Override
    public void bindView (Hdt item, List<Object> list) {

      // The guard avoids EventBus's error when the same subscriber is registered twice, which
      // would happen if a holder is bound again.
      if (!EventBus
              .getDefault()
              .isRegistered(this))
        EventBus
                .getDefault()
                .register(this);

      tv1.setText(R.string.widget_label_heading_true);
      tv2.setText(R.string.widget_na);
    }

    @Override
    public void unbindView (Hdt item) {
      if (EventBus
              .getDefault()
              .isRegistered(this))
        EventBus
                .getDefault()
                .unregister(this);
      tv2.setText(R.string.widget_na);
    }

    private long lastUpdate = 0;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventCompass (AppEvents.CompassEvent event) {
      if (System.currentTimeMillis() - lastUpdate < 250) return;
      lastUpdate = System.currentTimeMillis();

      Bundle extras = event.bundle;

      // True Heading
      if (extras.containsKey("m_compass_hdt")) {
        final float hdt = extras.getFloat("m_compass_hdt");
        tv2.setText(FloatFormatter.format(hdt, 1));
      }

    }
  } // end ViewHolder
}
