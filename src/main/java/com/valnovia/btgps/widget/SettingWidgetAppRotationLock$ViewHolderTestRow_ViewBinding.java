/*
 * Binds the rotation setting row's title text and mode RadioGroup to its holder by id through
 * ButterKnife's findRequiredViewAsType. That call throws, naming the field, if a view is missing
 * or of another class. unbind does nothing.
 */
package com.valnovia.btgps.widget;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valnovia.btgps.R;

public class SettingWidgetAppRotationLock$ViewHolderTestRow_ViewBinding implements Unbinder {
    public SettingWidgetAppRotationLock$ViewHolderTestRow_ViewBinding(SettingWidgetAppRotationLock.ViewHolderTestRow target, View source) {
        target.tv = Utils.findRequiredViewAsType(source, R.id.widget_apptab_sett_app_rotmode_tv, "field 'tv'", TextView.class);
        target.rgAppRotMode = Utils.findRequiredViewAsType(source, R.id.widget_apptab_sett_app_rotmode_rg, "field 'rgAppRotMode'", RadioGroup.class);
    }

    @Override
    public void unbind() {
    }
}
