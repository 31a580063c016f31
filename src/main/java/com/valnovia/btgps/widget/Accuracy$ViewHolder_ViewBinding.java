/*
 * Sets Accuracy.ViewHolder's label view from R.id.text_l and its value view from R.id.text_2.
 * ButterKnife.bind finds this class by the holder's binary name plus _ViewBinding, and each lookup
 * throws if its view is missing.
 */
package com.valnovia.btgps.widget;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valnovia.btgps.R;

public class Accuracy$ViewHolder_ViewBinding implements Unbinder {
  public Accuracy$ViewHolder_ViewBinding(Accuracy.ViewHolder target, View source) {
    target.tv1 = Utils.findRequiredViewAsType(source, R.id.text_l, "field 'tv1'", TextView.class);
    target.tv2 = Utils.findRequiredViewAsType(source, R.id.text_2, "field 'tv2'", TextView.class);
  }

  @Override
  public void unbind() {
  }
}
