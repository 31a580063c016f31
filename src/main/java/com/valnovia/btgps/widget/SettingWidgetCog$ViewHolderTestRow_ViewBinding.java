/*
 * Fills the COG row holder with its title text, its radio group and the two radio buttons rbGnss
 * and rbHdt, each found by id through ButterKnife's findRequiredViewAsType. A missing id, or a
 * view of another class, throws an exception naming the field and stops the binding. unbind leaves
 * every field set.
 */
package com.valnovia.btgps.widget;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valnovia.btgps.R;

public class SettingWidgetCog$ViewHolderTestRow_ViewBinding implements Unbinder {
    public SettingWidgetCog$ViewHolderTestRow_ViewBinding(SettingWidgetCog.ViewHolderTestRow target, View source) {
        target.tv = Utils.findRequiredViewAsType(source, R.id.widget_apptab_sett_cog_tv, "field 'tv'", TextView.class);
        target.rgCogMode = Utils.findRequiredViewAsType(source, R.id.widget_apptab_sett_cog_rg, "field 'rgCogMode'", RadioGroup.class);
        target.rbGnss = Utils.findRequiredViewAsType(source, R.id.widget_apptab_sett_cog_rb_gps, "field 'rbGnss'", RadioButton.class);
        target.rbHdt = Utils.findRequiredViewAsType(source, R.id.widget_apptab_sett_cog_rb_hdt, "field 'rbHdt'", RadioButton.class);
    }

    @Override
    public void unbind() {
    }
}
