package com.valnovia.btgps.widget;

import android.widget.TextView;

import com.mikepenz.fastadapter.b_2.e_2;

/**
 * Holder with only a text field, filled by its view binding; it is built with a null view.
 */
class SettingWidgetDesc$ViewHolderTestRow extends e_2<AbstractTabItem> {

    TextView tv;

    protected SettingWidgetDesc$ViewHolderTestRow() {
        super(null);
    }
}
