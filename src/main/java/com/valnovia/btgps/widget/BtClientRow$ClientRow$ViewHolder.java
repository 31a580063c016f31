package com.valnovia.btgps.widget;

import android.widget.TextView;

import java.util.List;

@SuppressWarnings("unused")
public class BtClientRow$ClientRow$ViewHolder extends com.mikepenz.fastadapter.b_2.e_2<Object> {
    TextView tv;

    protected BtClientRow$ClientRow$ViewHolder() {
        super(null);
    }

    @Override
    public void a(Object item, List<Object> payloads) {

    }

    @Override
    public void d(Object item) {

    }
}
