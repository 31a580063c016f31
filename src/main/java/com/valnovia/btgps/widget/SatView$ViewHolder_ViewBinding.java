/*
 * Looks up the sky view's lock button and GpsSkyView by id and assigns them to the holder through
 * ButterKnife's findRequiredViewAsType, which fails with the field name if either is missing.
 * unbind leaves both set.
 */
package com.valnovia.btgps.widget;

import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valnovia.btgps.R;
import com.valnovia.btgps.widget.gpstest.GpsSkyView;

public class SatView$ViewHolder_ViewBinding implements Unbinder {
    public SatView$ViewHolder_ViewBinding(SatView.ViewHolder target, View source) {
        target.ibSkyViewLock = Utils.findRequiredViewAsType(source, R.id.widget_satview_btn_lock, "field 'ibSkyViewLock'", ImageButton.class);
        target.skyView = Utils.findRequiredViewAsType(source, R.id.widget_satview_skyview, "field 'skyView'", GpsSkyView.class);
    }

    @Override
    public void unbind() {
    }
}
