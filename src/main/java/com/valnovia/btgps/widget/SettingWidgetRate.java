/*
 * Builds a settings row for an output interval in milliseconds, kept under one integer preference
 * of the RemoteService. Three preset radio buttons cover 250, 500 and 1000, and any other stored
 * value selects the manual button and unlocks a text field for typing it. Binding loads the stored
 * value, 1000 when absent, then attaches a text watcher and a radio-group listener. Both save only
 * under the same enabled/hidden gate, and otherwise the radio listener reloads from the service.
 * Typed values are clamped to 250..3600000 before saving.
 */
package com.valnovia.btgps.widget;

import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valnovia.btgps.R;
import com.valnovia.btgps.RemoteService;
import com.mikepenz.fastadapter.FastAdapter;

import java.util.List;

public class SettingWidgetRate extends AbstractTabItem {

  /**
   * Keeps the service in the inherited appInstance field and starts with enabled set.
   */
  public SettingWidgetRate(RemoteService settings) {
    appInstance = settings;
    enabled = true;
  }

  class ViewHolderTestRow extends FastAdapter.ViewHolder<AbstractTabItem> {

    @BindView(R.id.settings_rate_group) RadioGroup rgOutputRate;
    @BindView(R.id.settings_rate_250ms) RadioButton rb250msOutput;
    @BindView(R.id.settings_rate_500ms) RadioButton rb500msOutput;
    @BindView(R.id.settings_rate_1000ms) RadioButton rb1000msOutput;
    @BindView(R.id.settings_rate_manual) RadioButton rbOutputManual;

    @BindView(R.id.settings_rate_input) EditText etOutputRate;
    @BindView(R.id.settings_rate_help) TextView tvHelp;

    /** The watcher of the last bind, dropped when the holder is bound again. */
    TextWatcher rateWatcher;

    public ViewHolderTestRow(View view) {
      super(view);
      ButterKnife.bind(this, view);
    }

    /**
     * Puts the value in the text field first, then picks the matching button. For example, 750
     * selects manual and leaves the field editable, while 500 selects the 500 ms button and locks
     * the field.
     */
    private void updateRateUi(int interval) {
      etOutputRate.setText(String.valueOf(interval));
      switch (interval) {
        case 250:
          rgOutputRate.check(R.id.settings_rate_250ms);
          setInputEnabled(false);
          break;
        case 500:
          rgOutputRate.check(R.id.settings_rate_500ms);
          setInputEnabled(false);
          break;
        case 1000:
          rgOutputRate.check(R.id.settings_rate_1000ms);
          setInputEnabled(false);
          break;
        default:
          rbOutputManual.setChecked(true);
          setInputEnabled(true);
          break;
      }
    }

    /**
     * Turning off focus as well as enabled keeps a locked field from taking focus or the keyboard.
     */
    private void setInputEnabled(boolean inputEnabled) {
      etOutputRate.setEnabled(inputEnabled);
      etOutputRate.setFocusable(inputEnabled);
      etOutputRate.setFocusableInTouchMode(inputEnabled);
    }

    /**
     * Does nothing without a service. A RemoteException is logged, and applyEnabled and
     * applyPreferences are skipped.
     */
    private void saveOutputInterval(int interval) {
      if (appInstance == null) return;
      try {
        appInstance.putInt("prefs_global_settings_output_interval", interval);
        appInstance.applyEnabled(true);
        appInstance.applyPreferences();
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void bindView(AbstractTabItem item, List<Object> payloads) {
      etOutputRate.removeTextChangedListener(rateWatcher);
      try {
        // A RemoteException here skips the UI update, leaving whatever the field and group showed
        // before.
        updateRateUi(
            appInstance.getInt(
                "prefs_global_settings_output_interval",
                1000));
      } catch (RemoteException e) {
        e.printStackTrace();
      }

      // The previous bind's watcher is gone and this one is added after the initial text is set,
      // so loading the stored value does not write it back.
      etOutputRate.setImeOptions(EditorInfo.IME_ACTION_DONE);
      etOutputRate.addTextChangedListener(
          rateWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
              // not used
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
              // not used
            }

            @Override
            public void afterTextChanged(Editable s) {
              // The same gate as the radio group: only an unlocked row saves typed text.
              if (enabled && !hidden) return;
              try {
                // Every keystroke that leaves a number saves it, so typing 1500 saves 250 after 1,
                // 15 and 150, then saves 1500. Text that is not a decimal int throws, the
                // exception is logged below, and nothing is saved. The field keeps the unclamped
                // text.
                Integer interval = Integer.valueOf(s.toString());
                if (interval < 250) {
                  interval = 250;
                } else if (interval > 3600000) {
                  interval = 3600000;
                }
                saveOutputInterval(interval);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          });
      rgOutputRate.setOnCheckedChangeListener(
          new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
              // Saving happens only in this branch, and each save also calls applyEnabled and
              // applyPreferences.
              if (!enabled || hidden) {
                switch (checkedId) {
                  case R.id.settings_rate_250ms:
                    // setText also fires the watcher, which under the same gate saves the same
                    // value, so a preset pick writes the preference twice.
                    etOutputRate.setText(String.valueOf(250));
                    saveOutputInterval(250);
                    setInputEnabled(false);
                    break;
                  case R.id.settings_rate_500ms:
                    etOutputRate.setText(String.valueOf(500));
                    saveOutputInterval(500);
                    setInputEnabled(false);
                    break;
                  case R.id.settings_rate_1000ms:
                    etOutputRate.setText(String.valueOf(1000));
                    saveOutputInterval(1000);
                    setInputEnabled(false);
                    break;
                  // Manual unlocks the field and saves its current text as is, without the
                  // 250..3600000 clamp the watcher applies. Text that is not an int is logged, and
                  // nothing is saved.
                  case R.id.settings_rate_manual:
                    {
                      setInputEnabled(true);
                      try {
                        saveOutputInterval(Integer.valueOf(etOutputRate.getText().toString()));
                      } catch (Exception e) {
                        e.printStackTrace();
                      }
                      break;
                    }
                }
              } else {
                // Outside the gate, the selection and field are reset from the stored value, so
                // the row shows the stored choice again instead of the click.
                try {
                  updateRateUi(
                      appInstance.getInt(
                          "prefs_global_settings_output_interval",
                          1000));
                } catch (RemoteException e) {
                  e.printStackTrace();
                }
              }
            }
          });
      tvHelp.setText(R.string.settings_rate_pal);
    }

    @Override
    public void unbindView(AbstractTabItem item) {}
  }

  @Override
  public int getType() {
    return 202;
  }

  @Override
  public int getLayoutRes() {
    return R.layout.settings_rate;
  }

  @Override
  public RecyclerView.ViewHolder getViewHolder(View v) {
    return new ViewHolderTestRow(v);
  }
}
