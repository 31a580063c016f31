/*
 * Builds a settings row with one button that asks the RemoteService to reset its preferences and
 * then tells the settings fragment to reload its items. Both collaborators come from this item's
 * own final fields, not the inherited appInstance, and either may be null, in which case that step
 * is skipped.
 */
package com.valnovia.btgps.widget;

import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valnovia.btgps.R;
import com.valnovia.btgps.RemoteService;
import com.valnovia.btgps.SettingsFragment;
import com.mikepenz.fastadapter.FastAdapter;

import java.util.List;

public class SettingWidgetReset extends AbstractTabItem {

  private final RemoteService settings;
  private final SettingsFragment resetCallback;

  public SettingWidgetReset(RemoteService settings, SettingsFragment resetCallback) {
    this.resetCallback = resetCallback;
    this.settings = settings;
  }

  class ViewHolderTestRow extends FastAdapter.ViewHolder<AbstractTabItem> {

    @BindView(R.id.enter_sentence_tv) TextView tv;

    @BindView(R.id.settings_reset_button) Button bReset;

    public ViewHolderTestRow(View view) {
      super(view);
      ButterKnife.bind(this, view);
      // The click handler is attached once per holder here, not on bind, so rebinding never adds
      // or replaces it.
      bReset.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // resetPreferences runs before the reload so reloaded items see its result. If it
              // fails, the error is logged and the reload still runs.
              if (settings != null) {
                try {
                  settings.resetPreferences();
                } catch (RemoteException e) {
                  e.printStackTrace();
                }
              }
              if (resetCallback != null) {
                resetCallback.reloadItems();
              }
            }
          });
    }

    /**
     * Nothing to refresh per bind, since the button does not depend on stored values.
     */
    @Override
    public void bindView(AbstractTabItem item, List<Object> payloads) {}

    @Override
    public void unbindView(AbstractTabItem item) {}
  }

  @Override
  public int getType() {
    return 211;
  }

  @Override
  public int getLayoutRes() {
    return R.layout.settings_reset;
  }

  @Override
  public RecyclerView.ViewHolder getViewHolder(View v) {
    return new ViewHolderTestRow(v);
  }
}
