/*
 * Shows a settings row whose radio group mirrors the integer preference
 * prefs_global_settings_dop_mode on the RemoteService. Each bind selects the stored button and
 * then attaches a listener. Depending on the item's enabled and hidden flags, the listener either
 * saves 0 for dopModeAuto or 1 for dopModeLimit and asks the service to apply them, or reselects
 * the stored button. The service is the static reference shared through AbstractTabItem.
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
import com.mikepenz.fastadapter.FastAdapter;

import java.util.List;

public class SettingWidgetDop extends AbstractTabItem {

    public SettingWidgetDop(RemoteService appInstance) {
        AbstractTabItem.appInstance = appInstance;
        enabled = true;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        return new ViewHolderTestRow(view);
    }

    @Override
    public int getType() {
        // Returned to the adapter as this row's view type.
        return 207;
    }

    @Override
    public int getLayoutRes() {
        return 2131427468;
    }


    class ViewHolderTestRow extends FastAdapter.ViewHolder<AbstractTabItem> {

        TextView tv;

        RadioGroup rgDopMode;

        public ViewHolderTestRow(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        @Override
        public void bindView(AbstractTabItem item, List<Object> payloads) {
            // The selection is made before the new listener is attached, so the first bind saves
            // nothing. On a rebind, the earlier listener is still attached and sees this check.
            syncDopMode();
            rgDopMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    if (!enabled || hidden) {
                        // An id that matches neither button, such as -1 after the group is
                        // cleared, stores nothing.
                        switch (checkedId) {
                            case R.id.dopModeAuto:
                                saveMode(0);
                                break;
                            case R.id.dopModeLimit:
                                saveMode(1);
                                break;
                        }
                    } else {
                        // restore the stored state instead of saving the change
                        syncDopMode();
                    }
                }
            });
        }

        private void syncDopMode() {
            try {
                // Any value other than 1 selects dopModeAuto. For example, an unset key reads as 0
                // and gives Auto, and a stored 2 also gives Auto.
                if (appInstance.getInt("prefs_global_settings_dop_mode", 0) != 1) {
                    rgDopMode.check(R.id.dopModeAuto);
                } else {
                    rgDopMode.check(R.id.dopModeLimit);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        private void saveMode(int mode) {
            // Returns without writing when no service has been set.
            if (AbstractTabItem.appInstance == null) {
                return;
            }
            try {
                // The mode is stored first, then applyEnabled(true) and applyPreferences() run. A
                // RemoteException skips the calls after it and is only printed.
                appInstance.putInt("prefs_global_settings_dop_mode", mode);
                appInstance.applyEnabled(true);
                appInstance.applyPreferences();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void unbindView(AbstractTabItem item) {
        }
    }
}
