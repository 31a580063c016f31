/*
 * Fills BtClientRow.ViewHolder's three TextViews: tvl from R.id.text_l, tv1 from R.id.text_1 and
 * tv3 from R.id.text_3. ButterKnife.bind in the holder's constructor runs it, and any missing view
 * throws.
 */
package com.valnovia.btgps.widget;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valnovia.btgps.R;

public class BtClientRow$ViewHolder_ViewBinding implements Unbinder {
  public BtClientRow$ViewHolder_ViewBinding(BtClientRow.ViewHolder target, View source) {
    target.tvl = Utils.findRequiredViewAsType(source, R.id.text_l, "field 'tvl'", TextView.class);
    target.tv1 = Utils.findRequiredViewAsType(source, R.id.text_1, "field 'tv1'", TextView.class);
    target.tv3 = Utils.findRequiredViewAsType(source, R.id.text_3, "field 'tv3'", TextView.class);
  }

  @Override
  public void unbind() {
  }
}
