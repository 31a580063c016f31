/*
 * Assigns Dop.ViewHolder's label view from R.id.text_l and its value view from R.id.text_2.
 * findRequiredViewAsType throws if either one is absent or is not a TextView.
 */
package com.valnovia.btgps.widget;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valnovia.btgps.R;

public class Dop$ViewHolder_ViewBinding implements Unbinder {
  public Dop$ViewHolder_ViewBinding(Dop.ViewHolder target, View source) {
    target.tv1 = Utils.findRequiredViewAsType(source, R.id.text_l, "field 'tv1'", TextView.class);
    target.tv2 = Utils.findRequiredViewAsType(source, R.id.text_2, "field 'tv2'", TextView.class);
  }

  @Override
  public void unbind() {
  }
}
