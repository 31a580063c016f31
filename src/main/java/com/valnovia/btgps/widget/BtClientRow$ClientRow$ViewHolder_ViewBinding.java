/*
 * Sets the holder's tv from R.id.text of the source view, and findRequiredViewAsType throws if
 * that view is absent or is not a TextView.
 */
package com.valnovia.btgps.widget;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valnovia.btgps.R;

public class BtClientRow$ClientRow$ViewHolder_ViewBinding implements Unbinder {
  public BtClientRow$ClientRow$ViewHolder_ViewBinding(BtClientRow$ClientRow$ViewHolder target,
      View source) {
    target.tv = Utils.findRequiredViewAsType(source, R.id.text, "field 'tv'", TextView.class);
  }

  @Override
  public void unbind() {
  }
}
