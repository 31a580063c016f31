/*
 * Fills the tv and rgCompatMode fields of a SettingWidgetCompatMode row holder from the row's view
 * tree. ButterKnife.bind finds this class by its name.
 */
package com.valnovia.btgps.widget;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valnovia.btgps.R;

public class SettingWidgetCompatMode$ViewHolderTestRow_ViewBinding implements Unbinder {
    public SettingWidgetCompatMode$ViewHolderTestRow_ViewBinding(
            SettingWidgetCompatMode.ViewHolderTestRow viewHolderTestRow, View view) {
        viewHolderTestRow.tv = Utils.findRequiredViewAsType(view, R.id.tv, "field 'tv'", TextView.class);
        // Throws if rgCompatMode is absent or is not a RadioGroup.
        viewHolderTestRow.rgCompatMode = Utils.findRequiredViewAsType(view, R.id.rgCompatMode,
                "field 'rgCompatMode'", RadioGroup.class);
    }

    @Override
    public void unbind() {
    }
}
