/*
 * Fills the seven view fields of the output-rate row holder: the radio group, its four choices,
 * the manual-entry field and the help text. Each is found by id and cast to its type. A view
 * absent from the layout throws, naming the field from its description string.
 */
package com.valnovia.btgps.widget;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valnovia.btgps.R;

public class SettingWidgetRate$ViewHolderTestRow_ViewBinding implements Unbinder {
  public SettingWidgetRate$ViewHolderTestRow_ViewBinding(
      SettingWidgetRate.ViewHolderTestRow target, View source) {
    target.rgOutputRate =
        Utils.findRequiredViewAsType(source, R.id.settings_rate_group, "field 'rgOutputRate'", RadioGroup.class);
    target.rb250msOutput =
        Utils.findRequiredViewAsType(source, R.id.settings_rate_250ms, "field 'rb250msOutput'", RadioButton.class);
    target.rb500msOutput =
        Utils.findRequiredViewAsType(source, R.id.settings_rate_500ms, "field 'rb500msOutput'", RadioButton.class);
    target.rb1000msOutput =
        Utils.findRequiredViewAsType(source, R.id.settings_rate_1000ms, "field 'rb1000msOutput'", RadioButton.class);
    target.rbOutputManual =
        Utils.findRequiredViewAsType(source, R.id.settings_rate_manual, "field 'rbOutputManual'", RadioButton.class);
    // The entry field and help text sit outside the radio group but are found from the same row
    // view.
    target.etOutputRate = Utils.findRequiredViewAsType(source, R.id.settings_rate_input, "field 'etOutputRate'", EditText.class);
    target.tvHelp = Utils.findRequiredViewAsType(source, R.id.settings_rate_help, "field 'tvHelp'", TextView.class);
  }

  /**
   * Does nothing, so the fields keep pointing at the row's views after unbind.
   */
  @Override
  public void unbind() {}
}
