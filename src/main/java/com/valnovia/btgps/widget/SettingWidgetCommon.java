/*
 * Shows a settings row with four check boxes whose states mirror boolean preferences held by the
 * RemoteService. Each bind first loads the stored values into the boxes and then attaches one
 * shared listener. On a toggle, the listener either stores the new value and asks the service to
 * apply its enabled state and preferences, or reloads the stored values, depending on the item's
 * enabled and hidden flags. The service reference is a static field of AbstractTabItem, so every
 * holder uses the service passed to the most recent constructor of any widget that assigns it.
 */
package com.valnovia.btgps.widget;

import android.os.RemoteException;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.valnovia.btgps.R;
import com.valnovia.btgps.RemoteService;
import com.mikepenz.fastadapter.FastAdapter;

import java.util.List;

public class SettingWidgetCommon extends AbstractTabItem {

    /**
     * Overwrites the shared static service, so holders created by earlier widgets also switch to
     * this instance.
     */
    public SettingWidgetCommon(RemoteService appInstance) {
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
        return 210;
    }

    @Override
    public int getLayoutRes() {
        return 2131427465;
    }


    /**
     * Being an inner class, its listener reads the enabled and hidden flags of the
     * SettingWidgetCommon that created the holder, not those of the item later passed to bindView.
     */
    class ViewHolderTestRow extends FastAdapter.ViewHolder<AbstractTabItem> {

        CheckBox cbRmc;
        CheckBox cbGga;
        CheckBox cbGsa;
        CheckBox cbGsv;
        /**
         * One instance serves all four boxes and tells them apart by view id.
         */
        CheckChangeListener listener = new CheckChangeListener();

        public ViewHolderTestRow(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        @Override
        public void bindView(AbstractTabItem item, List<Object> payloads) {
            // Loading runs before the listener is set, so on the first bind setChecked finds no
            // listener and nothing is written back. unbindView leaves the listener attached, so on
            // a rebind these setChecked calls reach it for any box whose state changes.
            syncCheckBoxes();
            cbRmc.setOnCheckedChangeListener(listener);
            cbGga.setOnCheckedChangeListener(listener);
            cbGsa.setOnCheckedChangeListener(listener);
            cbGsv.setOnCheckedChangeListener(listener);
        }

        /**
         * Each key defaults to true, so a box shows checked until false has been stored for it. A
         * RemoteException stops at the failing call, and the later boxes keep their previous
         * state.
         */
        private void syncCheckBoxes() {
            try {
                cbRmc.setChecked(appInstance.getBoolean("prefs_global_settings_common_rmc",
                        true));
                cbGga.setChecked(appInstance.getBoolean("prefs_global_settings_common_gga",
                        true));
                cbGsa.setChecked(appInstance.getBoolean("prefs_global_settings_common_gsa",
                        true));
                cbGsv.setChecked(appInstance.getBoolean("prefs_global_settings_common_gsv",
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
                // Writes happen only while enabled is false or hidden is true. In the other case
                // the reverted box fires this listener once more. The nested sync then finds every
                // box already matching, so setChecked raises no further callback and the chain
                // stops.
                if (!enabled || hidden) {
                    switch (compoundButton.getId()) {
                        case R.id.cbRmc:
                            try {
                                // Stores the value, then calls applyEnabled(true) and applyPreferences(). A
                                // RemoteException skips the remaining calls and is only printed,
                                // and the box keeps showing the new state.
                                appInstance.putBoolean("prefs_global_settings_common_rmc", isChecked);
                                appInstance.applyEnabled(true);
                                appInstance.applyPreferences();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            break;
                        case R.id.cbGga:
                            try {
                                appInstance.putBoolean("prefs_global_settings_common_gga", isChecked);
                                appInstance.applyEnabled(true);
                                appInstance.applyPreferences();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            break;
                        case R.id.cbGsa:
                            try {
                                appInstance.putBoolean("prefs_global_settings_common_gsa", isChecked);
                                appInstance.applyEnabled(true);
                                appInstance.applyPreferences();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            break;
                        case R.id.cbGsv:
                            try {
                                appInstance.putBoolean("prefs_global_settings_common_gsv", isChecked);
                                appInstance.applyEnabled(true);
                                appInstance.applyPreferences();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                } else {
                    // restore the stored state instead of saving the change
                    syncCheckBoxes();
                }
            }
        }
    }
}
