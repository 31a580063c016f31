/*
 * Holder with a single TextView field, tv, which its binding class fills. bindView and unbindView
 * do nothing.
 */
package com.valnovia.btgps.widget;

import android.widget.TextView;

import com.mikepenz.fastadapter.FastAdapter;

import java.util.List;

class SettingWidgetDesc$ViewHolderTestRow extends FastAdapter.ViewHolder<AbstractTabItem> {

    TextView tv;

    protected SettingWidgetDesc$ViewHolderTestRow() {
        super(null);
    }

    @Override
    public void bindView(AbstractTabItem item, List<Object> payloads) {
    }

    @Override
    public void unbindView(AbstractTabItem item) {
    }
}
