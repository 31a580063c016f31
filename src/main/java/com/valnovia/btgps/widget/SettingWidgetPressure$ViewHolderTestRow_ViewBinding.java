/*
 * Fills the four view fields of the pressure row holder by finding each view by id in the row and
 * casting it to its widget type. ButterKnife.bind in the holder's constructor reaches this class
 * by the holder's binary name plus _ViewBinding.
 */
package com.valnovia.btgps.widget;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valnovia.btgps.R;

public class SettingWidgetPressure$ViewHolderTestRow_ViewBinding implements Unbinder {
  public SettingWidgetPressure$ViewHolderTestRow_ViewBinding(
      SettingWidgetPressure.ViewHolderTestRow target, View source) {
    // A view absent from the layout makes this throw, with the field description in the message.
    target.tv = Utils.findRequiredViewAsType(source, R.id.enter_sentence_tv, "field 'tv'", TextView.class);
    target.cbMda = Utils.findRequiredViewAsType(source, R.id.setting_pressure_setmda, "field 'cbMda'", CheckBox.class);
    target.cbMmb = Utils.findRequiredViewAsType(source, R.id.setting_pressure_setmmb, "field 'cbMmb'", CheckBox.class);
    target.cbXdr = Utils.findRequiredViewAsType(source, R.id.setting_pressure_setxdr, "field 'cbXdr'", CheckBox.class);
  }

  /**
   * Clears nothing, so the holder keeps its view references after unbinding.
   */
  @Override
  public void unbind() {}
}
