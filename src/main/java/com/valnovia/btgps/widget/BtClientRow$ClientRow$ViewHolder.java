/*
 * View holder with a single TextView whose bind and unbind do nothing; its constructor hands a
 * null view to the superclass.
 */
package com.valnovia.btgps.widget;

import android.widget.TextView;

import java.util.List;

@SuppressWarnings("unused")
public class BtClientRow$ClientRow$ViewHolder extends com.mikepenz.fastadapter.FastAdapter.ViewHolder<Object> {
    TextView tv;

    protected BtClientRow$ClientRow$ViewHolder() {
        super(null);
    }

    @Override
    public void bindView(Object item, List<Object> payloads) {

    }

    @Override
    public void unbindView(Object item) {

    }
}
