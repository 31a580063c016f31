/*
 * Binds the satellite list widget's card, title text and inner RecyclerView to its holder by id
 * through ButterKnife's findRequiredViewAsType. That call throws, naming the field, when a view is
 * missing or of another class. unbind clears nothing.
 */
package com.valnovia.btgps.widget;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valnovia.btgps.R;

public class SatList$ViewHolder_ViewBinding implements Unbinder {
    public SatList$ViewHolder_ViewBinding(SatList.ViewHolder target, View source) {
        target.cv = Utils.findRequiredViewAsType(source, R.id.widget_satlist_cv, "field 'cv'", CardView.class);
        target.tv1 = Utils.findRequiredViewAsType(source, R.id.widget_satlist_tv1, "field 'tv1'", TextView.class);
        target.rv = Utils.findRequiredViewAsType(source, R.id.widget_satlist_rv, "field 'rv'", RecyclerView.class);
    }

    @Override
    public void unbind() {
    }
}
