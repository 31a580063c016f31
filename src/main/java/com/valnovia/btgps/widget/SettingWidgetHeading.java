/*
 * Shows a settings row with two check boxes mirroring boolean preferences on the RemoteService.
 * Each bind loads both stored values and then attaches one shared listener. On a toggle, the
 * listener either stores the new value and asks the service to apply its enabled state and
 * preferences, or reloads both boxes from storage, depending on the enabled and hidden flags of
 * the item that created the holder. The service is the static reference shared through
 * AbstractTabItem, so it is whichever one a widget constructor assigned last.
 */
package com.valnovia.btgps.widget;

import android.os.RemoteException;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.valnovia.btgps.R;
import com.valnovia.btgps.RemoteService;
import com.mikepenz.fastadapter.FastAdapter;

import java.util.List;

public class SettingWidgetHeading extends AbstractTabItem {

    /**
     * Replaces the shared static service for every existing holder as well.
     */
    public SettingWidgetHeading(RemoteService appInstance) {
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
        return 205;
    }

    @Override
    public int getLayoutRes() {
        return 2131427470;
    }


    /**
     * Inner class, so the enabled and hidden flags its listener checks are those of the enclosing
     * SettingWidgetHeading.
     */
    class ViewHolderTestRow extends FastAdapter.ViewHolder<AbstractTabItem> {

        TextView tv;
        CheckBox cbHdg;
        CheckBox cbHdt;
        /**
         * A single listener handles both boxes and switches on the view id.
         */
        CheckChangeListener listener = new CheckChangeListener();

        public ViewHolderTestRow(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        @Override
        public void bindView(AbstractTabItem item, List<Object> payloads) {
            // Values are loaded before the listener is attached, so the first bind writes nothing
            // back. unbindView leaves the listener in place, so on a rebind it sees any box whose
            // state changes here.
            syncHeadingChecks();
            cbHdg.setOnCheckedChangeListener(listener);
            cbHdt.setOnCheckedChangeListener(listener);
        }

        private void syncHeadingChecks() {
            try {
                // Both keys default to true, so an unset preference shows a checked box. If the
                // first getBoolean throws, cbHdt keeps whatever state it had.
                cbHdg.setChecked(appInstance.getBoolean("prefs_global_settings_heading_hdg",
                        true));
                cbHdt.setChecked(appInstance.getBoolean("prefs_global_settings_heading_hdt",
                        true));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void unbindView(AbstractTabItem item) {
        }

        class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // For example, with enabled false, unchecking cbHdt stores false under the hdt
                // key. With enabled true and hidden false, the box is set back from storage, which
                // fires this listener once more. The nested sync then finds both boxes already
                // matching, so it stops there.
                if (!enabled || hidden) {
                    switch (compoundButton.getId()) {
                        case R.id.cbHdg:
                            try {
                                // Stores the value, then calls applyEnabled(true) and applyPreferences(). A
                                // RemoteException skips the remaining calls and is only printed.
                                appInstance.putBoolean("prefs_global_settings_heading_hdg", isChecked);
                                appInstance.applyEnabled(true);
                                appInstance.applyPreferences();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            break;
                        case R.id.cbHdt:
                            try {
                                appInstance.putBoolean("prefs_global_settings_heading_hdt", isChecked);
                                appInstance.applyEnabled(true);
                                appInstance.applyPreferences();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                } else {
                    // restore the stored state instead of saving the change
                    syncHeadingChecks();
                }
            }
        }
    }
}
