/*
 * Fills the four check box fields of a SettingWidgetCommon row holder by looking up each one by id
 * in the row's view tree. ButterKnife.bind finds this class through its name and calls the
 * constructor.
 */
package com.valnovia.btgps.widget;

import android.view.View;
import android.widget.CheckBox;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valnovia.btgps.R;

public class SettingWidgetCommon$ViewHolderTestRow_ViewBinding implements Unbinder {
    public SettingWidgetCommon$ViewHolderTestRow_ViewBinding(SettingWidgetCommon.ViewHolderTestRow viewHolderTestRow, View view) {
        // Each lookup throws if the id is absent or the view is not a CheckBox, and the quoted
        // text names the field in that error.
        viewHolderTestRow.cbRmc = Utils.findRequiredViewAsType(view, R.id.cbRmc, "field 'cbRmc'", CheckBox.class);
        viewHolderTestRow.cbGga = Utils.findRequiredViewAsType(view, R.id.cbGga, "field 'cbGga'", CheckBox.class);
        viewHolderTestRow.cbGsa = Utils.findRequiredViewAsType(view, R.id.cbGsa, "field 'cbGsa'", CheckBox.class);
        viewHolderTestRow.cbGsv = Utils.findRequiredViewAsType(view, R.id.cbGsv, "field 'cbGsv'", CheckBox.class);
    }

    @Override
    public void unbind() {
    }
}
