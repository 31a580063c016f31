/*
 * Declares a holder with a title TextView and three CheckBox fields, cbBoot, cbExtIntent and
 * cbExtServer. Its bindView and unbindView do nothing, and its constructor passes null as the item
 * view.
 */
package com.valnovia.btgps.widget;

import android.widget.CheckBox;
import android.widget.TextView;

import com.mikepenz.fastadapter.FastAdapter;

import java.util.List;

class SettingWidgetAutomation$ViewHolderTestRow extends FastAdapter.ViewHolder<AbstractTabItem> {
    TextView tv;
    CheckBox cbBoot;
    CheckBox cbExtIntent;
    CheckBox cbExtServer;

    protected SettingWidgetAutomation$ViewHolderTestRow() {
        super(null);
    }

    @Override
    public void bindView(AbstractTabItem item, List<Object> payloads) {
    }

    @Override
    public void unbindView(AbstractTabItem item) {
    }

}
