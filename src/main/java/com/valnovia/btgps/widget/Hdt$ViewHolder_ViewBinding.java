/*
 * Assigns the label and value TextViews of a Hdt.ViewHolder by ID when ButterKnife.bind runs. A
 * missing or wrongly typed view makes findRequiredViewAsType throw an error that names the field.
 */
package com.valnovia.btgps.widget;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valnovia.btgps.R;

public class Hdt$ViewHolder_ViewBinding implements Unbinder {
  public Hdt$ViewHolder_ViewBinding (Hdt.ViewHolder viewHolder, View view) {
    viewHolder.tv1 = Utils.findRequiredViewAsType(view, R.id.label, "field 'tv1'", TextView.class);
    viewHolder.tv2 = Utils.findRequiredViewAsType(view, R.id.value, "field 'tv2'", TextView.class);
  }

  @Override
  public void unbind() {
  }
}
