/*
 * Fills the reset row holder's label and button fields by finding each by id and casting it. A
 * view absent from the layout throws with the field's name, and unbind clears nothing.
 */
package com.valnovia.btgps.widget;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valnovia.btgps.R;

public class SettingWidgetReset$ViewHolderTestRow_ViewBinding implements Unbinder {
  public SettingWidgetReset$ViewHolderTestRow_ViewBinding(
      SettingWidgetReset.ViewHolderTestRow target, View source) {
    target.tv = Utils.findRequiredViewAsType(source, R.id.enter_sentence_tv, "field 'tv'", TextView.class);
    target.bReset = Utils.findRequiredViewAsType(source, R.id.settings_reset_button, "field 'bReset'", Button.class);
  }

  @Override
  public void unbind() {}
}
