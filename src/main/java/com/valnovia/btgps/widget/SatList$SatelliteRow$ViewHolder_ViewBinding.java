/*
 * Fills the eight view fields of a satellite-row holder from its row layout: five text views, the
 * flag frame, the flag header text and the flag image. Each lookup goes through ButterKnife's
 * findRequiredViewAsType. That call finds the view by id and casts it to the given class. It
 * throws, quoting the field name, when the view is absent or of another class.
 */
package com.valnovia.btgps.widget;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valnovia.btgps.R;

public class SatList$SatelliteRow$ViewHolder_ViewBinding implements Unbinder {
    public SatList$SatelliteRow$ViewHolder_ViewBinding(SatList.SatelliteRow.ViewHolder target, View source) {
        // ButterKnife.bind in the row holder's constructor reaches this constructor. An id missing
        // from the row layout stops the holder from being built.
        target.sv_id = Utils.findRequiredViewAsType(source, R.id.widget_satlist_satrow_sv_id, "field 'sv_id'", TextView.class);
        target.signal = Utils.findRequiredViewAsType(source, R.id.widget_satlist_satrow_signal, "field 'signal'", TextView.class);
        target.status_flags = Utils.findRequiredViewAsType(source, R.id.widget_satlist_satrow_status, "field 'status_flags'", TextView.class);
        target.elevation = Utils.findRequiredViewAsType(source, R.id.widget_satlist_satrow_elevation, "field 'elevation'", TextView.class);
        target.azimuth = Utils.findRequiredViewAsType(source, R.id.widget_satlist_satrow_azimuth, "field 'azimuth'", TextView.class);
        target.gnss_flag_layout = Utils.findRequiredViewAsType(source, R.id.widget_satlist_satrow_gnss_flag_layout, "field 'gnss_flag_layout'", FrameLayout.class);
        target.gnss_flag_header = Utils.findRequiredViewAsType(source, R.id.widget_satlist_satrow_gnss_flag_header, "field 'gnss_flag_header'", TextView.class);
        target.gnss_flag = Utils.findRequiredViewAsType(source, R.id.widget_satlist_satrow_gnss_flag, "field 'gnss_flag'", ImageView.class);
    }

    /**
     * Does nothing, so the holder's fields keep their views.
     */
    @Override
    public void unbind() {
    }
}
