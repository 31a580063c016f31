/*
 * Fills the magnetic-variation row holder's label and radio-group fields by finding each by id and
 * casting it; a view absent from the layout throws naming the field. The holder reaches the
 * buttons only through the group's checked ids.
 */
package com.valnovia.btgps.widget;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valnovia.btgps.R;

public class SettingWidgetRmcMagVar$ViewHolderTestRow_ViewBinding implements Unbinder {
  public SettingWidgetRmcMagVar$ViewHolderTestRow_ViewBinding(
      SettingWidgetRmcMagVar.ViewHolderTestRow target, View source) {
    target.tv = Utils.findRequiredViewAsType(source, R.id.enter_sentence_tv, "field 'tv'", TextView.class);
    target.rgMagVarMode =
        Utils.findRequiredViewAsType(source, R.id.settings_magvar_group, "field 'rgMagVarMode'", RadioGroup.class);
  }

  @Override
  public void unbind() {}
}
