/*
 * Fills the tv, cbHdg and cbHdt fields of a SettingWidgetHeading row holder by looking each one up
 * by id. ButterKnife.bind finds this class by its name.
 */
package com.valnovia.btgps.widget;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valnovia.btgps.R;

public class SettingWidgetHeading$ViewHolderTestRow_ViewBinding implements Unbinder {
    public SettingWidgetHeading$ViewHolderTestRow_ViewBinding(SettingWidgetHeading.ViewHolderTestRow viewHolderTestRow,
            View view) {
        viewHolderTestRow.tv = Utils.findRequiredViewAsType(view, R.id.tv,
                "field 'tv'", TextView.class);
        // Each check box lookup throws if its id is absent or the view is not a CheckBox.
        viewHolderTestRow.cbHdg = Utils.findRequiredViewAsType(view,
                R.id.cbHdg, "field 'cbHdg'", CheckBox.class);
        viewHolderTestRow.cbHdt = Utils.findRequiredViewAsType(view,
                R.id.cbHdt, "field 'cbHdt'", CheckBox.class);
    }

    @Override
    public void unbind() {
    }
}
