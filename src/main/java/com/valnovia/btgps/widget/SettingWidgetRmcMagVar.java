/*
 * Builds a settings row with a three-way radio group backed by one integer preference of the
 * RemoteService. Buttons mode_1, mode_2 and mode_3 map to stored values 0, 1 and 2. Binding
 * selects the button for the stored value, then attaches a listener. That listener saves the new
 * mode and asks the service to apply it only while enabled is false or hidden is true; otherwise
 * it reselects from the stored value.
 */
package com.valnovia.btgps.widget;

import android.os.RemoteException;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valnovia.btgps.R;
import com.valnovia.btgps.RemoteService;
import com.mikepenz.fastadapter.FastAdapter;

import java.util.List;

public class SettingWidgetRmcMagVar extends AbstractTabItem {

  public SettingWidgetRmcMagVar(RemoteService settings) {
    appInstance = settings;
    enabled = true;
  }

  class ViewHolderTestRow extends FastAdapter.ViewHolder<AbstractTabItem> {

    @BindView(R.id.enter_sentence_tv) TextView tv;
    @BindView(R.id.settings_magvar_group) RadioGroup rgMagVarMode;

    public ViewHolderTestRow(View view) {
      super(view);
      ButterKnife.bind(this, view);
    }

    private void updateModeSelection() {
      try {
        // The default is 0 when unset. Any value other than 1 or 2, such as 5 or -1, also selects
        // the first button.
        int mode = appInstance.getInt("prefs_global_settings_magvar_mode", 0);
        switch (mode) {
          case 1:
            rgMagVarMode.check(R.id.settings_magvar_mode_2);
            break;
          case 2:
            rgMagVarMode.check(R.id.settings_magvar_mode_3);
            break;
          default:
            rgMagVarMode.check(R.id.settings_magvar_mode_1);
            break;
        }
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }

    /**
     * Does nothing without a service. A RemoteException is logged, and applyEnabled and
     * applyPreferences are skipped.
     */
    private void saveMagVarMode(int mode) {
      if (appInstance == null) return;
      try {
        appInstance.putInt("prefs_global_settings_magvar_mode", mode);
        appInstance.applyEnabled(true);
        appInstance.applyPreferences();
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void bindView(AbstractTabItem item, List<Object> payloads) {
      this.updateModeSelection();
      rgMagVarMode.setOnCheckedChangeListener(
          new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
              // A checked id outside the three saves nothing.
              if (!enabled || hidden) {
                switch (checkedId) {
                  case R.id.settings_magvar_mode_1:
                    saveMagVarMode(0);
                    break;
                  case R.id.settings_magvar_mode_2:
                    saveMagVarMode(1);
                    break;
                  case R.id.settings_magvar_mode_3:
                    saveMagVarMode(2);
                    break;
                }
                return;
              }
              // The check() inside fires this listener again with the stored choice. That call
              // lands here, finds the group already showing it and triggers no further change.
              updateModeSelection();
            }
          });
    }

    @Override
    public void unbindView(AbstractTabItem item) {}
  }

  @Override
  public int getType() {
    return 208;
  }

  @Override
  public int getLayoutRes() {
    return R.layout.settings_magvar;
  }

  @Override
  public RecyclerView.ViewHolder getViewHolder(View v) {
    return new ViewHolderTestRow(v);
  }
}
