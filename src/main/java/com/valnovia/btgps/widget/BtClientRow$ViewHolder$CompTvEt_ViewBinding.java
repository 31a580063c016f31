/*
 * Binds CompTvEt's TextView to R.id.text and its EditText to R.id.edittext in the source view.
 * Both lookups are required and throw on a missing or mistyped view.
 */
package com.valnovia.btgps.widget;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valnovia.btgps.R;

public class BtClientRow$ViewHolder$CompTvEt_ViewBinding implements Unbinder {
  public BtClientRow$ViewHolder$CompTvEt_ViewBinding(BtClientRow.ViewHolder.CompTvEt target,
      View source) {
    target.tv = Utils.findRequiredViewAsType(source, R.id.text, "field 'tv'", TextView.class);
    target.et = Utils.findRequiredViewAsType(source, R.id.edittext, "field 'et'", EditText.class);
  }

  @Override
  public void unbind() {
  }
}
