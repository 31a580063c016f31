/*
 * Fills a Hdg.ViewHolder's card, label and value fields from the inflated item view when
 * ButterKnife.bind runs. ButterKnife finds this class by the holder's binary name plus
 * _ViewBinding, which is why the name contains the $.
 */
package com.valnovia.btgps.widget;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valnovia.btgps.R;

public class Hdg$ViewHolder_ViewBinding implements Unbinder {
  public Hdg$ViewHolder_ViewBinding (Hdg.ViewHolder viewHolder, View view) {
    viewHolder.cv = Utils.findRequiredViewAsType(view, R.id.card_view, "field 'cv'", CardView.class);
    viewHolder.tv1 = Utils.findRequiredViewAsType(view, R.id.label, "field 'tv1'", TextView.class);
    viewHolder.tv2 = Utils.findRequiredViewAsType(view, R.id.value, "field 'tv2'", TextView.class);
  }

  @Override
  public void unbind() {
  }
}
