/*
 * Shows a settings row whose radio group picks between two modes stored under
 * prefs_global_settings_cog_mode: 0 for the rbGnss button and 1 for rbHdt. Binding checks the
 * button that matches the stored value and attaches a listener. A permitted change writes the new
 * mode and asks the service to apply its preferences. It works like the rotation-lock row but
 * posts no event after saving.
 */
package com.valnovia.btgps.widget;

import android.os.RemoteException;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.valnovia.btgps.R;
import com.valnovia.btgps.RemoteService;
import com.mikepenz.fastadapter.FastAdapter;

import java.util.List;

/**
 * settings widget for the course over ground mode
 */
public class SettingWidgetCog extends AbstractTabItem {

    public SettingWidgetCog(RemoteService appInstance) {
        // Writes the static AbstractTabItem.appInstance, shared by all tab items.
        AbstractTabItem.appInstance = appInstance;
        enabled = true;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View v) {
        return new ViewHolderTestRow(v);
    }

    @Override
    public int getType() {
        return 206;
    }

    @Override
    public int getLayoutRes() {
        return 2131427464; // layout resource
    }

    class ViewHolderTestRow extends FastAdapter.ViewHolder<AbstractTabItem> {
        TextView tv;
        RadioGroup rgCogMode;
        RadioButton rbGnss;
        RadioButton rbHdt;

        public ViewHolderTestRow(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }


        private void syncRadioGroup() {
            try {
                // A missing setting reads as 0, and any value other than 1 checks the rbGnss
                // button.
                int mode = appInstance.getInt("prefs_global_settings_cog_mode", 0);
                switch (mode) {
                    case 1:
                        rgCogMode.check(R.id.widget_apptab_sett_cog_rb_hdt);
                        break;
                    default:
                        rgCogMode.check(R.id.widget_apptab_sett_cog_rb_gps);
                        break;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns without writing when appInstance is null. A RemoteException from any of the
         * three calls is printed, and the remaining calls are skipped.
         */
        private void saveCogMode(int mode) {
            if (appInstance == null) return;
            try {
                appInstance.putInt("prefs_global_settings_cog_mode", mode);
                appInstance.applyEnabled(true);
                appInstance.applyPreferences();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void bindView(AbstractTabItem item, List<Object> payloads) {
            syncRadioGroup();

            // Replaces any listener from an earlier bind of this holder.
            rgCogMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (SettingWidgetCog.this.enabled && !SettingWidgetCog.this.hidden) {
                        // reject the change and restore the saved mode
                        syncRadioGroup();
                        return;
                    }
                    // Ids other than the two buttons fall through without saving.
                    switch (checkedId) {
                        case R.id.widget_apptab_sett_cog_rb_gps:
                            saveCogMode(0);
                            break;
                        case R.id.widget_apptab_sett_cog_rb_hdt:
                            saveCogMode(1);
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
