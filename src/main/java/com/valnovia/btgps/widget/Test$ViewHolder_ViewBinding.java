/*
 * ButterKnife binding for Test.ViewHolder: the constructor finds two required TextViews in the
 * item view and assigns them to tv1 and tv2, and each lookup fails if its view is missing or of
 * another type. unbind leaves the fields set.
 */
package com.valnovia.btgps.widget;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valnovia.btgps.R;

public class Test$ViewHolder_ViewBinding implements Unbinder {
  public Test$ViewHolder_ViewBinding(Test.ViewHolder target, View source) {
    target.tv1 = Utils.findRequiredViewAsType(source, R.id.power_tv1, "field 'tv1'", TextView.class);
    target.tv2 = Utils.findRequiredViewAsType(source, R.id.power_tv2, "field 'tv2'", TextView.class);
  }

  @Override
  public void unbind() {
  }
}
