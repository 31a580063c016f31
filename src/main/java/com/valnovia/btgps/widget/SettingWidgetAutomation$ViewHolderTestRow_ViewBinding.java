/*
 * Binds the automation row's title and its three checkboxes to tv, cbBoot, cbExtIntent and
 * cbExtServer by id. Each lookup uses ButterKnife's findRequiredViewAsType, which throws with the
 * quoted field name if the view is absent or not of the stated class. A layout missing any of
 * these ids therefore fails when the binding runs. unbind does nothing, so the fields keep their
 * views.
 */
package com.valnovia.btgps.widget;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valnovia.btgps.R;

public class SettingWidgetAutomation$ViewHolderTestRow_ViewBinding implements Unbinder {
    public SettingWidgetAutomation$ViewHolderTestRow_ViewBinding(SettingWidgetAutomation$ViewHolderTestRow target, View source) {
        target.tv = Utils.findRequiredViewAsType(source, R.id.widget_apptab_sett_auto_tv, "field 'tv'", TextView.class);
        target.cbBoot = Utils.findRequiredViewAsType(source, R.id.widget_apptab_sett_auto_cb_boot, "field 'cbBoot'", CheckBox.class);
        target.cbExtIntent = Utils.findRequiredViewAsType(source, R.id.widget_apptab_sett_auto_cb_extint, "field 'cbExtIntent'", CheckBox.class);
        target.cbExtServer = Utils.findRequiredViewAsType(source, R.id.widget_apptab_sett_auto_cb_extsvr, "field 'cbExtServer'", CheckBox.class);
    }

    @Override
    public void unbind() {
    }
}
