/*
 * Assigns the tv field of a SettingWidgetHeader$ViewHolderTestRow by looking up R.id.tv in the
 * given view. The lookup throws if the view is absent or is not a TextView, and unbind releases
 * nothing.
 */
package com.valnovia.btgps.widget;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valnovia.btgps.R;

public class SettingWidgetHeader$ViewHolderTestRow_ViewBinding implements Unbinder {
    public SettingWidgetHeader$ViewHolderTestRow_ViewBinding(
            SettingWidgetHeader$ViewHolderTestRow
                    viewHolderTestRow, View view) {
        viewHolderTestRow.tv = Utils.findRequiredViewAsType(view, R.id.tv,
                "field 'tv'", TextView.class);
    }

    @Override
    public void unbind() {
    }
}
