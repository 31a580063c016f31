/*
 * Builds a settings row of three checkboxes, each mirroring one boolean preference of the
 * RemoteService given to the constructor. Binding loads the three stored values, true when absent,
 * into the boxes and then attaches one shared listener. That listener saves a box's new state and
 * asks the service to apply it only while enabled is false or hidden is true. In any other state
 * it reloads all three boxes, so the row shows the stored values again.
 */
package com.valnovia.btgps.widget;

import android.os.RemoteException;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valnovia.btgps.R;
import com.valnovia.btgps.RemoteService;
import com.mikepenz.fastadapter.FastAdapter;

import java.util.List;

public class SettingWidgetPressure extends AbstractTabItem {

  /**
   * appInstance and enabled are inherited fields, and every read and write in the holder goes
   * through this service.
   */
  public SettingWidgetPressure(RemoteService settings) {
    appInstance = settings;
    enabled = true;
  }

  class ViewHolderTestRow extends FastAdapter.ViewHolder<AbstractTabItem> {

    @BindView(R.id.enter_sentence_tv) TextView tv;
    @BindView(R.id.setting_pressure_setmda) CheckBox cbMda;
    @BindView(R.id.setting_pressure_setmmb) CheckBox cbMmb;
    @BindView(R.id.setting_pressure_setxdr) CheckBox cbXdr;

    CheckedChangeListener listener;

    public ViewHolderTestRow(View view) {
      super(view);
      listener = new CheckedChangeListener();
      ButterKnife.bind(this, view);
    }

    /**
     * A RemoteException stops at the failing read, so the boxes after it keep their current state.
     */
    private void updateCheckBoxes() {
      try {
        cbMda.setChecked(appInstance.getBoolean("prefs_global_settings_pressure_mda", true));
        cbMmb.setChecked(appInstance.getBoolean("prefs_global_settings_pressure_mmb", true));
        cbXdr.setChecked(appInstance.getBoolean("prefs_global_settings_pressure_xdr", true));
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void bindView(AbstractTabItem item, List<Object> payloads) {
      // On a fresh holder, loading the boxes before attaching the listener keeps the load from
      // triggering a save.
      this.updateCheckBoxes();
      cbMda.setOnCheckedChangeListener(listener);
      cbMmb.setOnCheckedChangeListener(listener);
      cbXdr.setOnCheckedChangeListener(listener);
    }

    @Override
    public void unbindView(AbstractTabItem item) {}

    class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // An id outside the three writes nothing but still returns without reloading.
        if (!enabled || hidden) {
          switch (buttonView.getId()) {
            case R.id.setting_pressure_setmda:
              try {
                appInstance.putBoolean("prefs_global_settings_pressure_mda", isChecked);
                // Every write is followed by applyEnabled(true) and applyPreferences(), in that
                // order. A RemoteException at any step is logged, and the steps after it are
                // skipped.
                appInstance.applyEnabled(true);
                appInstance.applyPreferences();
              } catch (RemoteException e) {
                e.printStackTrace();
              }
              break;
            case R.id.setting_pressure_setmmb:
              try {
                appInstance.putBoolean("prefs_global_settings_pressure_mmb", isChecked);
                appInstance.applyEnabled(true);
                appInstance.applyPreferences();
              } catch (RemoteException e) {
                e.printStackTrace();
              }
              break;
            case R.id.setting_pressure_setxdr:
              try {
                appInstance.putBoolean("prefs_global_settings_pressure_xdr", isChecked);
                appInstance.applyEnabled(true);
                appInstance.applyPreferences();
              } catch (RemoteException e) {
                e.printStackTrace();
              }
              break;
          }
          return;
        }
        // setChecked here fires this listener again for each box it changes. That call reloads the
        // same stored values, which changes nothing more, so the chain stops.
        updateCheckBoxes();
      }
    }
  }

  @Override
  public int getType() {
    // Adapter view type for this row; the other setting rows here use 202, 208 and 211.
    return 204;
  }

  @Override
  public int getLayoutRes() {
    return R.layout.settings_pressure;
  }

  @Override
  public RecyclerView.ViewHolder getViewHolder(View v) {
    return new ViewHolderTestRow(v);
  }
}
