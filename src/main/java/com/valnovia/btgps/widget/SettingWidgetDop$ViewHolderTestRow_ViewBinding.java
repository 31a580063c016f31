/*
 * Fills the tv and rgDopMode fields of a SettingWidgetDop row holder from the row's view tree.
 * ButterKnife.bind finds this class by its name.
 */
package com.valnovia.btgps.widget;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valnovia.btgps.R;

public class SettingWidgetDop$ViewHolderTestRow_ViewBinding implements Unbinder {
    public SettingWidgetDop$ViewHolderTestRow_ViewBinding(SettingWidgetDop.ViewHolderTestRow viewHolderTestRow,
            View view) {
        viewHolderTestRow.tv = Utils.findRequiredViewAsType(view, R.id.tv, "field 'tv'", TextView.class);
        // Throws if rgDopMode is absent or is not a RadioGroup.
        viewHolderTestRow.rgDopMode = Utils.findRequiredViewAsType(view,
                R.id.rgDopMode, "field 'rgDopMode'", RadioGroup.class);
    }

    @Override
    public void unbind() {
    }
}
