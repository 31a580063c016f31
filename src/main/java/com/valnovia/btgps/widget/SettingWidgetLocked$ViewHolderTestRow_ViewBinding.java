/*
 * Fills the ll, tv and iv fields of a SettingWidgetLocked row holder by id from the row's view
 * tree. ButterKnife.bind finds this class by its name.
 */
package com.valnovia.btgps.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valnovia.btgps.R;

public class SettingWidgetLocked$ViewHolderTestRow_ViewBinding implements Unbinder {
    public SettingWidgetLocked$ViewHolderTestRow_ViewBinding(SettingWidgetLocked.ViewHolderTestRow viewHolderTestRow,
            View view) {
        // Throws if any id is absent or its view has a different type. unbind releases nothing, so
        // the holder keeps these references.
        viewHolderTestRow.ll = Utils.findRequiredViewAsType(view, R.id.ll,
                "field 'll'", ConstraintLayout.class);
        viewHolderTestRow.tv = Utils.findRequiredViewAsType(view, R.id.tv,
                "field 'tv'", TextView.class);
        viewHolderTestRow.iv = Utils.findRequiredViewAsType(view, R.id.iv,
                "field 'iv'", ImageView.class);
    }

    @Override
    public void unbind() {
    }
}
