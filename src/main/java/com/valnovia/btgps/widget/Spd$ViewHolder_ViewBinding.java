/*
 * Fills the speed widget holder's two text fields by finding each by id and casting it. A view
 * absent from the layout throws naming the field, and unbind leaves both set.
 */
package com.valnovia.btgps.widget;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valnovia.btgps.R;

public class Spd$ViewHolder_ViewBinding implements Unbinder {
  public Spd$ViewHolder_ViewBinding(Spd.ViewHolder target, View source) {
    target.tv1 = Utils.findRequiredViewAsType(source, R.id.widget_spd_tv1, "field 'tv1'", TextView.class);
    target.tv2 = Utils.findRequiredViewAsType(source, R.id.widget_spd_tv2, "field 'tv2'", TextView.class);
  }

  @Override
  public void unbind() {}
}
