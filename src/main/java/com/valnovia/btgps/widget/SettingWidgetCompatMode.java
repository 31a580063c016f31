/*
 * Shows a settings row whose radio group mirrors an integer preference on the RemoteService. A
 * stored 1 selects compatModeAlways, and any other value selects compatModeAsNeeded. Each bind
 * selects the stored button and then attaches a listener. Depending on the item's enabled and
 * hidden flags, that listener either saves 0 or 1 and asks the service to apply it, or reselects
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

public class SettingWidgetCompatMode extends AbstractTabItem {

    public SettingWidgetCompatMode(RemoteService appInstance) {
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
        return 203;
    }

    @Override
    public int getLayoutRes() {
        return 2131427466;
    }


    class ViewHolderTestRow extends FastAdapter.ViewHolder<AbstractTabItem> {

        TextView tv;
        RadioGroup rgCompatMode;

        public ViewHolderTestRow(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }


        @Override
        public void bindView(AbstractTabItem item, List<Object> payloads) {
            // Selecting before the new listener is attached keeps the first bind from saving. On a
            // rebind, the listener from the earlier bind is still attached and sees this check
            // call.
            syncCompatMode();
            rgCompatMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    if (!enabled || hidden) {
                        // An id that matches neither button, such as -1 when the group is cleared,
                        // falls through and stores nothing.
                        switch (checkedId) {
                            case R.id.compatModeAsNeeded:
                                saveMode(0);
                                break;
                            case R.id.compatModeAlways:
                                saveMode(1);
                                break;
                        }
                    } else {
                        // restore the stored state instead of saving the change
                        syncCompatMode();
                    }
                }
            });
        }

        private void syncCompatMode() {
            try {
                // Calling check with the id that is already selected changes nothing and raises no
                // callback, which ends the reselect chain started from the listener.
                if (appInstance.getInt("prefs_global_settings_compat_mode", 0) == 1) {
                    rgCompatMode.check(R.id.compatModeAlways);
                } else {
                    rgCompatMode.check(R.id.compatModeAsNeeded);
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
                // The mode is stored before applyEnabled(true) and applyPreferences(). A
                // RemoteException from any of them skips the calls after it and is only printed.
                appInstance.putInt("prefs_global_settings_compat_mode", mode);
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
