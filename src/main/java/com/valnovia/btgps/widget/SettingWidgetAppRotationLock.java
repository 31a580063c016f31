/*
 * Shows a settings row with a radio group that picks the app's screen rotation mode, stored as an
 * int under prefs_global_app_rotlock in the remote service. On bind, the group is set from the
 * stored value and a listener is attached. A permitted change maps the checked button to 0, 1 or
 * 2, writes it, asks the service to apply its preferences and posts a RotationChangedEvent.
 */
package com.valnovia.btgps.widget;

import android.os.RemoteException;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.valnovia.btgps.R;
import com.valnovia.btgps.RemoteService;
import com.valnovia.btgps.util.AppEvents;
import com.mikepenz.fastadapter.FastAdapter;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * settings widget for the app rotation lock mode
 */
public class SettingWidgetAppRotationLock extends AbstractTabItem {

    public SettingWidgetAppRotationLock(RemoteService appInstance) {
        // appInstance is a static field of AbstractTabItem, so this assignment replaces the
        // service for every tab item, not only this one.
        AbstractTabItem.appInstance = appInstance;
        enabled = true;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View v) {
        return new ViewHolderTestRow(v);
    }

    @Override
    public int getType() {
        return 214;
    }

    @Override
    public int getLayoutRes() {
        return 2131427462; // layout resource
    }

    class ViewHolderTestRow extends FastAdapter.ViewHolder<AbstractTabItem> {
        TextView tv;
        RadioGroup rgAppRotMode;

        public ViewHolderTestRow(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }


        /**
         * Stored modes are 0 landscape, 1 sensor and 2 portrait. Nothing stored reads as 1 (sensor),
         * the default MainActivity applies. Any other value shows landscape.
         */
        private void syncRadioGroup() {
            try {
                int mode = appInstance.getInt("prefs_global_app_rotlock", 1);
                switch (mode) {
                    case 1:
                        rgAppRotMode.check(R.id.widget_apptab_sett_app_rotmode_sensor);
                        break;
                    case 2:
                        rgAppRotMode.check(R.id.widget_apptab_sett_app_rotmode_port);
                        break;
                    default:
                        rgAppRotMode.check(R.id.widget_apptab_sett_app_rotmode_land);
                        break;
                }
            } catch (RemoteException e) {
                // A RemoteException leaves the group's current selection unchanged.
                e.printStackTrace();
            }
        }

        /**
         * The event is posted only after all three service calls return, and it is not posted at
         * all if one of them throws.
         */
        private void saveRotationMode(int mode) {
            if (appInstance == null) return;
            try {
                appInstance.putInt("prefs_global_app_rotlock", mode);
                appInstance.applyEnabled(true);
                appInstance.applyPreferences();
                EventBus.getDefault().post(new AppEvents.RotationChangedEvent());

            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void bindView(AbstractTabItem item, List<Object> payloads) {
            syncRadioGroup();

            // Replaces any listener from an earlier bind, so each group has one listener.
            rgAppRotMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (SettingWidgetAppRotationLock.this.enabled && !SettingWidgetAppRotationLock.this.hidden) {
                        // reject the change and restore the saved mode
                        syncRadioGroup();
                        return;
                    }
                    // Button ids map to stored modes: portrait 2, landscape 0, sensor 1. An id
                    // outside these three saves nothing.
                    switch (checkedId) {
                        case R.id.widget_apptab_sett_app_rotmode_port:
                            saveRotationMode(2);
                            break;
                        case R.id.widget_apptab_sett_app_rotmode_land:
                            saveRotationMode(0);
                            break;
                        case R.id.widget_apptab_sett_app_rotmode_sensor:
                            saveRotationMode(1);
                            break;
                    }

                }
            });


        }

        @Override
        public void unbindView(AbstractTabItem item) {

        }
    }

}
