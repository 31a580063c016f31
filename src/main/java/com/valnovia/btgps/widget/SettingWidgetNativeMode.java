/*
 * Shows a settings row whose radio group mirrors the integer preference
 * prefs_global_settings_native_mode on the RemoteService. A stored 1 selects nativeModeAlways, and
 * anything else selects nativeModeAsNeeded. Each bind selects the stored button and then attaches
 * a listener. Depending on the enabled and hidden flags of the creating item, that listener saves
 * 0 or 1 and asks the service to apply it, or reselects the stored button. The service is the
 * static reference shared through AbstractTabItem.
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

public class SettingWidgetNativeMode extends AbstractTabItem {

    public SettingWidgetNativeMode(RemoteService appInstance) {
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
        return 212;
    }

    @Override
    public int getLayoutRes() {
        return 2131427472;
    }


    class ViewHolderTestRow extends FastAdapter.ViewHolder<AbstractTabItem> {

        TextView tv;
        RadioGroup rgNativeMode;

        public ViewHolderTestRow(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        @Override
        public void bindView(AbstractTabItem item, List<Object> payloads) {
            // Selecting before the new listener is attached keeps the first bind from saving. On a
            // rebind, the listener from the earlier bind sees this check.
            syncNativeMode();
            rgNativeMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    if (!enabled || hidden) {
                        // Ids other than the two buttons, such as -1 when the group is cleared,
                        // store nothing.
                        switch (checkedId) {
                            case R.id.nativeModeAsNeeded:
                                saveMode(0);
                                break;
                            case R.id.nativeModeAlways:
                                saveMode(1);
                                break;
                        }
                    } else {
                        // restore the stored state instead of saving the change
                        syncNativeMode();
                    }
                }
            });
        }

        private void syncNativeMode() {
            try {
                // Example: an unset key reads as 0, which is not 1, so nativeModeAsNeeded is
                // checked. Checking an id that is already selected raises no callback, which ends
                // the reselect chain from the listener.
                if (appInstance.getInt("prefs_global_settings_native_mode",
                        0) != 1) {
                    rgNativeMode.check(R.id.nativeModeAsNeeded);
                } else {
                    rgNativeMode.check(R.id.nativeModeAlways);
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
                // RemoteException skips the calls after it and is only printed.
                appInstance.putInt("prefs_global_settings_native_mode", mode);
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
